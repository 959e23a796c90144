package app.ui.listeners;

import tv.ip.mano.R;
import tv.ip.my.activities.MyRegistrationActivity;

public
class InvitationCodeErrorNotifier
  implements Runnable
{
  public final MyRegistrationActivity activity;

  public InvitationCodeErrorNotifier(MyRegistrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public
  void run()
  {
    // Unlike the other registration notifiers, any exception from showing the dialog is swallowed,
    // so nothing is shown.
    try
    {
      this.activity.showMessageDialog(this.activity.getString(R.string.invitation_code_not_exist_title), this.activity.getString(R.string.invitation_code_not_exist_message));
    }
    catch (Exception ignored)
    {
    }
  }
}
