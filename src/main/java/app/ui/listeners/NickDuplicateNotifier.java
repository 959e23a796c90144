package app.ui.listeners;

import tv.ip.mano.R;
import tv.ip.my.activities.MyRegistrationActivity;

/**
 * Shows the duplicate-nick dialog. As a Runnable, callers can post it to the UI thread.
 */
public
class NickDuplicateNotifier
  implements Runnable
{
  public final MyRegistrationActivity activity;

  public NickDuplicateNotifier(MyRegistrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public
  void run()
  {
    this.activity.showMessageDialog(this.activity.getString(R.string.nick_duplicate), this.activity.getString(R.string.nick_duplicate_message));
  }
}
