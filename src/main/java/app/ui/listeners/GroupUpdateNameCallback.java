package app.ui.listeners;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import tv.ip.my.activities.MyGroupProfileActivity;

// Answer to the new name of a group: the group is loaded again with it
public class GroupUpdateNameCallback extends JsonResponseCallback {

    public final MyGroupProfileActivity activity;

    public GroupUpdateNameCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(ApiException error, Object id, ChatNotification.NotificationType type) {
        // Errors go to the shared handler; the auth dialog closes after either answer.
        this.activity.controller.handleError(error, type, null);
        this.activity.dismissAuthDialog();
    }

    @Override
    public void onSuccess(Object id, ChatNotification.NotificationType type) {
        // id must not be null here, since toString is called on it.
        Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + id.toString());
        // The group is loaded again before the dialog closes.
        MyGroupProfileActivity.refreshGroup(activity);
        this.activity.dismissAuthDialog();
    }
}
