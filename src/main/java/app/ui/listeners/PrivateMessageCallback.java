/*
 * Handles the profile lookup for the private chat partner. When the response's body field is a
 * JSON object, it is parsed into a Contact. The contact's display name becomes the activity title,
 * and the title view and avatar are then updated on the UI thread. Errors are passed to the
 * activity's controller together with targetUser.
 */
package app.ui.listeners;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.Contact;
import app.model.User;
import app.util.ChatNotification.NotificationType;
import tv.ip.my.activities.MyPrivateMessageActivity;

public class PrivateMessageCallback extends JsonResponseCallback {

    public final MyPrivateMessageActivity activity;

    public PrivateMessageCallback(MyPrivateMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object response, NotificationType notificationType) throws JSONException {
        JSONObject body = (JSONObject)response;
        // The class is compared exactly, so a JSON array, JSONObject.NULL or another type skips
        // the update. A missing body field throws JSONException out of this method.
        if (body.get("body").getClass() == JSONObject.class) {
            final Contact user = User.fromJsonBasic(body.getJSONObject("body"));
            // title is assigned before posting, so the runnable reads the new value.
            activity.title = user.getDisplayName();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.titleView.setText(activity.title);
                    // The avatar thumbnail URL is built from targetUser, not from the parsed
                    // contact.
                    activity.avatarView.setImageURI(Uri.parse(
                            AppController.instance.settings.getUserAvatarThumbUrl(
                                    activity.targetUser
                            )
                    ));
                }
            });
        }
    }

    @Override
    public void onError(ApiException error, Object response, NotificationType notificationType) {
        activity.controller.handleError(error, notificationType, activity.targetUser);
    }
}
