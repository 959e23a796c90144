/*
 * Dialog button handler that only dismisses its own dialog; the NotificationListFragment passed to
 * the constructor is not kept.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(NotificationListFragment arg0) {
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        dialog.dismiss();
    }
}
