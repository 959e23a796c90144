/*
 * Click listener that builds an invite message from the group URL string plus the group
 * description, hands it to the controller for sharing, then finishes the group profile activity.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.mano.R;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupShareClickListener2 implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupProfileAdapter holder;

    public GroupShareClickListener2(MyGroupProfileActivity.GroupProfileAdapter groupProfileViewHolder) {
        this.holder = groupProfileViewHolder;
    }

    @Override
    public void onClick(View view) {
        // The message resource is a format string; its placeholder receives the URL joined
        // directly to the description with no separator.
        String text = String.format(holder.activity.getString(R.string.group_share_invite_message),
                holder.activity.getString(R.string.group_url)
                        .concat(holder.activity.groupInfo.getDescription()));
        holder.activity.controller.shareGroupInvite(holder.activity, text);
        holder.activity.finish();
    }
}
