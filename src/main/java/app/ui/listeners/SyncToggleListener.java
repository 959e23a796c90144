package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyProfileActivity;

public class SyncToggleListener implements DialogInterface.OnClickListener {

    public final MyProfileActivity activity;

    public SyncToggleListener(MyProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.controller.settings.serverInfo.setSyncEnabled(false, true);
        activity.locationSwitch.setChecked(activity.controller.isLocationEnabled());
    }
}
