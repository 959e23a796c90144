/*
 * Dialog button handler that turns location sharing off through setSharingLocation(false, true).
 * It then sets locationSwitch from isSharingLocation(), so the switch shows the resulting state
 * rather than assuming off.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ProfileActivity;

public class SyncToggleListener implements DialogInterface.OnClickListener {

    public final ProfileActivity activity;

    public SyncToggleListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.controller.settings.serverInfo.setSharingLocation(false, true);
        activity.locationSwitch.setChecked(activity.controller.isSharingLocation());
    }
}
