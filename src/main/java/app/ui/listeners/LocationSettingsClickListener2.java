/*
 * Dialog button handler that starts the system location source settings screen from
 * ProfileActivity.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import tv.ip.my.activities.ProfileActivity;

public class LocationSettingsClickListener2 implements DialogInterface.OnClickListener {
    private final ProfileActivity profileActivity;

    public LocationSettingsClickListener2(ProfileActivity profileActivity) {
        this.profileActivity = profileActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every dialog button wired to this listener opens the
        // settings screen.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        profileActivity.startActivity(intent);
    }
}
