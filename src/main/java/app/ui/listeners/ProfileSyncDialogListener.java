/*
 * Dialog button listener that turns location sharing off in the server info settings and then
 * syncs the profile switch to the controller's sharing state.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ProfileActivity;

public class ProfileSyncDialogListener implements DialogInterface.OnClickListener {
    public final ProfileActivity activity;

    public ProfileSyncDialogListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.controller.settings.serverInfo.setSharingLocation(false, true);

        // Reads the state back from the controller rather than setting false directly.
        this.activity.locationSwitch.setChecked(this.activity.controller.isSharingLocation());
    }
}
