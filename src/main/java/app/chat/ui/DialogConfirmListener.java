/*
 * Dialog button listener that dismisses the dialog first and then asks the owning
 * FriendsListFragment to request the contacts permission.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final FriendsListFragment owner;

    public DialogConfirmListener(FriendsListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.requestContactsPermission();
    }
}
