/*
 * Dialog button handler that dismisses the dialog it belongs to, whichever button was pressed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyUserListActivity;

public class UserListCancelListener implements DialogInterface.OnClickListener {

    public UserListCancelListener(MyUserListActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
