/*
 * Click handler in the group profile adapter that copies the followers switch's checked state into
 * followersEnabled. The value is only stored here and nothing is sent.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class VisibilityToggleListener implements View.OnClickListener {

    public final MyGroupProfileActivity.GroupProfileAdapter wrapper;
    public final MyGroupProfileActivity.GroupProfileViewHolder holder;

    public VisibilityToggleListener(MyGroupProfileActivity.GroupProfileAdapter wrapper, MyGroupProfileActivity.GroupProfileViewHolder holder) {
        this.wrapper = wrapper;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The state is read after the click has toggled the switch.
        wrapper.activity.followersEnabled = holder.followersSwitch.isChecked();
    }
}
