/*
 * Handles the reply to a user lookup made for the notification list. On success it stores the
 * parsed display name and avatar id in the User passed in and copies the display name into the
 * CallRequest's callId. It then asks the fragment to schedule an adapter refresh on the UI thread.
 * On error it forwards the exception with the request's source to the app controller.
 */
package app.chat.ui;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.CallRequest;
import app.model.Contact;
import app.model.User;
import app.util.ChatNotification.NotificationType;

public class UserInfoResponseHandler extends JsonResponseCallback {
    public final User parser;
    public final CallRequest settings;
    public final NotificationListFragment fragment;

    public UserInfoResponseHandler(NotificationListFragment fragment, User parser, CallRequest settings) {
        this.fragment = fragment;
        this.parser = parser;
        this.settings = settings;
    }

    @Override
    public void onSuccess(Object response, NotificationType type) throws JSONException {
        Log.d("NotificationListFrag", "updateUserInfo NOT hasName or NOT has avatar response onSuccess");
        JSONObject jsonResponse = (JSONObject) response;

        // Bodies that are not exactly a JSONObject are ignored, leaving both objects unchanged.
        if (jsonResponse.get("body").getClass() == JSONObject.class) {
            JSONObject data = jsonResponse.getJSONObject("body");
            Contact user = User.fromJsonBasic(data);
            parser.name = user.getDisplayName();
            parser.avatarId = user.avatarId;
            settings.callId = user.getDisplayName();
            try {
                // If the fragment is detached, getActivity() returns null and the resulting
                // exception is caught and printed, so the parsed values stay stored but no refresh
                // is scheduled.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.scheduleAdapterRefresh();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(ApiException bootstrapException, Object response, NotificationType notify) {
        Log.d("NotificationListFrag", "updateUserInfo NOT hasName or NOT has avatar response onHttpError");
        AppController.instance.handleError(bootstrapException, notify, settings.source);
    }
}
