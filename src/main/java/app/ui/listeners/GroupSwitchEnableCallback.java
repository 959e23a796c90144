package app.ui.listeners;

import android.util.Log;

import androidx.appcompat.widget.SwitchCompat;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Re-enables the switch once the group update answers, whether it succeeds or fails.
 */
public
class GroupSwitchEnableCallback
  extends JsonResponseCallback
{
  public final MyGroupProfileActivity activity;
  public final SwitchCompat switchView;

  public GroupSwitchEnableCallback(MyGroupProfileActivity activity, SwitchCompat switchView)
  {
    this.activity = activity;
    this.switchView = switchView;
  }

  @Override
  public
  void onError(ApiException error, Object id, ChatNotification.NotificationType type)
  {
    this.activity.controller.handleError(error, type, null);
    // Views may only be changed on the UI thread, so the re-enable is posted through
    // runOnUiThread.
    this.activity.runOnUiThread(new Runnable()
    {
      @Override
      public
      void run()
      {
        switchView.setEnabled(true);
      }
    });
  }

  @Override
  public
  void onSuccess(Object id, ChatNotification.NotificationType type)
  {
    Log.d("MyGroupProfileActivity", new StringBuilder("updateGroup: onSuccess: ")
                                    .append(id.toString())
                                    .toString());
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public
      void run()
      {
        switchView.setEnabled(true);
      }
    });
    // Runs on the calling thread, not inside the posted Runnable, so the refresh can start before
    // the switch is re-enabled.
    MyGroupProfileActivity.refreshGroup(activity);
  }
}
