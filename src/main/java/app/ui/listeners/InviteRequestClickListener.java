/*
 * Click listener that asks the group profile activity to open its member picker with request code
 * 101.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class InviteRequestClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupProfileAdapter holder;

    public InviteRequestClickListener(MyGroupProfileActivity.GroupProfileAdapter groupProfileViewHolder) {
        this.holder = groupProfileViewHolder;
    }

    @Override
    public void onClick(View view) {
        holder.activity.startMemberPicker(101);
    }
}
