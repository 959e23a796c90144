/*
 * Response callback for an incoming-call screen. On success it reads the caller's basic profile
 * from the reply body, copies the display name and avatar id into the activity's contact, and
 * refreshes the name and avatar views on the UI thread. On failure it passes the error, the
 * request's notification type and that contact to the app controller.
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
import app.util.ChatNotification;
import tv.ip.my.activities.MyIncomingCallActivity;

public class CallEventListener extends JsonResponseCallback {

    final MyIncomingCallActivity activity;

    public CallEventListener(MyIncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(ApiException apiException, Object response, ChatNotification.NotificationType notificationType) {
        AppController.instance.handleError(apiException, notificationType, this.activity.contact);
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) throws JSONException {
        JSONObject object = (JSONObject) response;
        // Only a JSON object body is handled; a body of any other type leaves the contact and the
        // views unchanged.
        if (object.get("body").getClass() == JSONObject.class) {
            Contact user = User.fromJsonBasic(object.getJSONObject("body"));
            this.activity.contact.name = user.getDisplayName();
            this.activity.contact.avatarId = user.avatarId;
            // View updates are posted to the UI thread because Android views must be changed
            // there; the avatar URL is built from the contact's nick, not from the avatar id
            // stored just above.
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    CallEventListener.this.activity.nameView.setText(CallEventListener.this.activity.contact.getDisplayName());
                    CallEventListener.this.activity.avatarView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarFullUrl(CallEventListener.this.activity.contact.nick)));
                }
            });
        }
    }
}
