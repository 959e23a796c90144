package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyRegistrationActivity;

public
class RegistrationConfirmListener
  implements DialogInterface.OnClickListener
{
  public final MyRegistrationActivity activity;

  public RegistrationConfirmListener(MyRegistrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public
  void onClick(DialogInterface dialog, int which)
  {
    // Turns location sharing off. The switch then reads isSharingLocation() rather than being set
    // to false, so it shows the controller's actual state.
    this.activity.controller.settings.serverInfo.setSharingLocation(false, true);
    this.activity.locationSwitch.setChecked(this.activity.controller.isSharingLocation());
  }
}
