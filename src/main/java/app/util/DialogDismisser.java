/*
 * A Runnable that ProgressDialogManager.show posts on its Handler. When it fires, it closes the
 * dialog, clears the manager's dialog field and tells the listener the close came from a timeout.
 */
package app.util;

import android.app.ProgressDialog;

// Closes the manager's dialog once its timeout has elapsed.
public class DialogDismisser implements Runnable {

    public final ProgressDialogManager dialogManager;

    public DialogDismisser(ProgressDialogManager dialogManager) {
        this.dialogManager = dialogManager;
    }

    @Override
    public void run() {
        ProgressDialog progressDialog = dialogManager.progressDialog;
        if (progressDialog != null) {
            // Errors from dismiss are swallowed so the field is still cleared and the listener is
            // still told.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            dialogManager.progressDialog = null;
        }
        ProgressDialogManager.DismissListener listener = dialogManager.listener;
        if (listener != null) {
            // Passes true, unlike ProgressDialogManager.dismiss, which passes false.
            listener.onDismiss2(dialogManager, true);
        }
    }
}
