/*
 * Completion callback for the last registration request. On success it deletes the
 * need_complete_profile_key setting, then on the UI thread it clears the pending request and
 * starts the session. On error it hands any server error list in the exception payload to the
 * activity, then clears the pending request.
 */
package app.ui.listeners;

import org.json.JSONArray;
import org.json.JSONException;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import tv.ip.my.activities.MyRegistrationActivity;

public class InvitationFinishListener extends JsonResponseCallback {

    final MyRegistrationActivity activity;

    public InvitationFinishListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(ApiException apiException, Object response, ChatNotification.NotificationType notificationType) {
        // The payload is parsed only when both the exception and the payload are non-null, and it
        // is cast to String. A payload that is not a JSON array is logged and skipped, and the
        // pending request is still cleared.
        if (!(apiException == null || apiException.payload == null)) {
            try {
                JSONArray errors = new JSONArray((String) apiException.payload);
                this.activity.handleServerErrors(errors);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                MyRegistrationActivity myRegistrationActivity = InvitationFinishListener.this.activity;
                myRegistrationActivity.cancelPendingRequest();
            }
        });
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) {
        ChatDatabase.instance.deleteSetting("need_complete_profile_key");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                MyRegistrationActivity myRegistrationActivity = InvitationFinishListener.this.activity;
                myRegistrationActivity.cancelPendingRequest();
                InvitationFinishListener.this.activity.startSession();
            }
        });
    }
}
