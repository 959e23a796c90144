/*
 * Response callback that parses a JSON object body as a basic user and discards the result; other
 * body types are ignored, and the activity argument is not stored.
 */
package app.ui.listeners;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.JsonResponseCallback;
import app.model.User;
import app.util.ChatNotification;

public class UserCallback extends JsonResponseCallback {

    public UserCallback(BaseVideoActivity baseVideoActivity) {
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) throws JSONException {
        JSONObject object = (JSONObject) response;
        if (object.get("body").getClass() == JSONObject.class) {
            User.fromJsonBasic(object.getJSONObject("body"));
        }
    }
}
