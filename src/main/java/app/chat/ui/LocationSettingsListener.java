/*
 * Opens the system location source settings screen from the fragment when the dialog button is
 * clicked, then closes the dialog.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.content.Intent;

public class LocationSettingsListener implements DialogInterface.OnClickListener {
    public final BaseChatFragment fragment;

    public LocationSettingsListener(BaseChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.startActivity(callGPSSettingIntent);
        // The dialog is cancelled rather than dismissed, so any cancel listener set on it also
        // runs.
        dialog.cancel();
    }
}
