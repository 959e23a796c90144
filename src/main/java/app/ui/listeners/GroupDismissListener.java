/*
 * Dialog button handler that closes the profile screen's deprecatedDialog, rather than the dialog
 * passed to onClick, whichever button fired.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupDismissListener implements DialogInterface.OnClickListener {

    public final MyGroupProfileActivity activity;
    public GroupDismissListener(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deprecatedDialog.dismiss();
    }
}
