/*
 * Dialog button listener that cancels its dialog; the activity argument is ignored.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(BaseActivity myBaseActivity) {

    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
