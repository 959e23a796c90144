package app.ui.listeners;

import android.app.AlertDialog;
import android.view.View;

import app.util.AppHelper;

// Cancel button of the change password dialog (AccountOptionsActivity)
public class DismissDialogClickListener implements View.OnClickListener {
    public final AppHelper helper;
    public final AlertDialog dialog;

    public DismissDialogClickListener(AppHelper helper, AlertDialog dialog) {
        this.helper = helper;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Nothing is sent to the server; closing the dialog is the only effect.
        dialog.dismiss();
    }
}
