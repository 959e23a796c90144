/*
 * Click listener that toggles the holder's invite user view between visible and gone; the adapter
 * argument is ignored.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class PanelToggleClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupProfileViewHolder panel;

    public PanelToggleClickListener(MyGroupProfileActivity.GroupProfileAdapter groupProfileViewHolder, MyGroupProfileActivity.GroupProfileViewHolder holder) {
        this.panel = holder;
    }

    @Override
    public void onClick(View view) {
        // INVISIBLE counts as not visible, so it becomes VISIBLE.
        final int visibility = panel.inviteUserView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        panel.inviteUserView.setVisibility(visibility);
    }
}
