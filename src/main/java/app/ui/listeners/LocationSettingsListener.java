package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import tv.ip.my.activities.MyRegistrationActivity;

public 
class LocationSettingsListener
  implements DialogInterface.OnClickListener
{
  public final MyRegistrationActivity activity;

  public LocationSettingsListener(MyRegistrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    // Opens the system location settings screen. Nothing is reread here, so any change is seen
    // only when the activity next checks.
    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    this.activity.startActivity(gpsOptionsIntent);
  }
}
