/*
 * Dialog button handler that only dismisses its dialog; the NotificationListFragment passed to the
 * constructor is not kept.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class DismissDialogListener3 implements DialogInterface.OnClickListener {

    public DismissDialogListener3(NotificationListFragment arg0) {
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        dialog.dismiss();
    }
}
