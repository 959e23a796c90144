/*
 * Fills a user list entry from a basic profile response: name, avatar ID and last update are
 * copied from the parsed body, and the activity is asked on the UI thread to schedule an adapter
 * refresh. Errors go to the controller's error handler together with the entry.
 */
package app.ui.listeners;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.model.Contact;
import app.model.User;
import app.util.ChatNotification;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MyUserListActivity;

/**
 * A {@link JsonResponseCallback} that handles the response for user profile information.
 * It is called after a user-related data is loaded from the server.
 */
public class UserListLoadCallback extends JsonResponseCallback {
    public final MyUserListActivity activity;
    /**
     * Entry updated in place by onSuccess.
     */
    public final User listModel;

    public UserListLoadCallback(MyUserListActivity activity, User userListItem) {
        this.activity = activity;
        this.listModel = userListItem;
    }

    @Override
    public void onSuccess(Object responseObj, ChatNotification.NotificationType notificationType) throws JSONException {
        JSONObject result = (JSONObject) responseObj;
        // Only a JSON object body is used; a string, array or other body leaves the entry
        // untouched and triggers no refresh, while a missing body makes get throw JSONException.
        if (result.get("body").getClass() == JSONObject.class) {
            final Contact userInfo = User.fromJsonBasic(result.getJSONObject("body"));
            listModel.name = userInfo.getDisplayName();
            listModel.avatarId = userInfo.avatarId;
            listModel.lastUpdate = userInfo.lastUpdate;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.scheduleAdapterRefresh();
                }
            });
        }
    }

    @Override
    public void onError(ApiException ex, Object responseObj, ChatNotification.NotificationType notificationType) {
        activity.controller.handleError(ex, notificationType, listModel);
    }
}
