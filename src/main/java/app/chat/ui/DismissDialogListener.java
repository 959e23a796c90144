/*
 * Dialog button listener that only dismisses the dialog; the fragment passed to the constructor is
 * ignored.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener(FriendsListFragment owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
