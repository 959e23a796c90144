package app.ui.listeners;

import tv.ip.mano.R;
import tv.ip.my.activities.MyRegistrationActivity;

/**
 * Shows the invalid-nick dialog. As a Runnable it can be posted to the UI thread.
 */
public
class InvalidNickNotifier
  implements Runnable
{
  public final MyRegistrationActivity activity;

  public InvalidNickNotifier(MyRegistrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public
  void run()
  {
    this.activity.showMessageDialog(this.activity.getString(R.string.invalid_nick), this.activity.getString(R.string.invalid_nick_message));
  }
}
