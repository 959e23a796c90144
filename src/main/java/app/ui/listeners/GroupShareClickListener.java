/*
 * Click handler that opens the group profile activity's avatar dialog for the current group id
 * through its static helper.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupShareClickListener implements View.OnClickListener {

    final MyGroupProfileActivity.GroupProfileAdapter adapter;

    public GroupShareClickListener(MyGroupProfileActivity.GroupProfileAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        MyGroupProfileActivity myGroupProfileActivity = this.adapter.activity;
        MyGroupProfileActivity.showAvatarDialog(myGroupProfileActivity, myGroupProfileActivity.groupId);
    }
}
