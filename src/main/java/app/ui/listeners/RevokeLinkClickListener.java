/*
 * Click listener that shows a yes/cancel confirmation for revoking the group link and stores it in
 * the activity's deprecatedDialog; Yes goes to GroupRevokeListener and Cancel to
 * GroupDismissListener.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.view.View;

import tv.ip.mano.R;
import tv.ip.my.activities.MyGroupProfileActivity;

public class RevokeLinkClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupProfileAdapter holder;

    public RevokeLinkClickListener(MyGroupProfileActivity.GroupProfileAdapter groupProfileViewHolder) {
        this.holder = groupProfileViewHolder;
    }

    @Override
    public void onClick(View view) {
        MyGroupProfileActivity activity = holder.activity;
        // show() both creates and displays the dialog, returning it for the field.
        activity.deprecatedDialog = new AlertDialog.Builder(activity).setMessage(R.string.group_revoke_link_msg)
                .setPositiveButton(R.string.yes, new GroupRevokeListener(activity))
                .setNegativeButton(R.string.cancel, new GroupDismissListener(activity))
                .show();
    }
}
