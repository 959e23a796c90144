/*
 * Dialog button listener that opens the system location source settings screen from the profile
 * activity, ignoring which button was pressed.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import tv.ip.my.activities.ProfileActivity;

public class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    public final ProfileActivity activity;

    public LocationSettingsClickListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }
}
