package app.ui.listeners;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Group update callback. On success it refreshes the group. On either outcome it closes the auth
 * dialog.
 */
public
class GroupProfileRefreshCallback
  extends JsonResponseCallback
{
  public final MyGroupProfileActivity activity;

  public GroupProfileRefreshCallback(MyGroupProfileActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public
  void onError(ApiException error, Object id, ChatNotification.NotificationType type)
  {
    // Errors go to the activity's own group handler with the response id, not to
    // controller.handleError.
    this.activity.handleGroupError(id);
    this.activity.dismissAuthDialog();
  }

  @Override
  public
  void onSuccess(Object id, ChatNotification.NotificationType type)
  {
    // A null id throws here, before the refresh and the dialog dismissal run.
    Log.d("MyGroupProfileActivity", new StringBuilder("updateGroup: onSuccess: ")
                                    .append(id.toString())
                                    .toString());

    MyGroupProfileActivity.refreshGroup(activity);
    this.activity.dismissAuthDialog();
  }
}
