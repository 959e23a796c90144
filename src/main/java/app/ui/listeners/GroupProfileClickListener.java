/*
 * Handles a click by calling MyGroupProfileActivity.showAvatarDialog with the activity held by the
 * adapter it was built with, and null as the second argument.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupProfileClickListener implements View.OnClickListener {
    private final MyGroupProfileActivity.GroupProfileAdapter groupProfileHandler;

    public GroupProfileClickListener(MyGroupProfileActivity.GroupProfileAdapter groupProfileHandler) {
        this.groupProfileHandler = groupProfileHandler;
    }

    @Override
    public void onClick(View v) {
        MyGroupProfileActivity.showAvatarDialog(groupProfileHandler.activity, null);
    }
}
