package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyRegistrationActivity;

// "Fechar" of the dialog offering to resend the registration code
public class ResendDialogCloseListener implements DialogInterface.OnClickListener {

    public final MyRegistrationActivity activity;

    public ResendDialogCloseListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    /**
     * Clearing currentDialog keeps the activity from treating this dismissed dialog as still
     * shown.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.currentDialog = null;
    }
}
