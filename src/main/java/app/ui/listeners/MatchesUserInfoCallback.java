/*
 * Handles a user-info reply for the current match on the matches screen. When the body is a JSON
 * object, it stores that user's display name as lastMatch and posts AddedMatchDialogTask to the UI
 * thread. Any other body type is only logged.
 */
package app.ui.listeners;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.JsonResponseCallback;
import app.model.Contact;
import app.model.User;
import app.util.ChatNotification.NotificationType;
import tv.ip.my.activities.MatchesActivity;

public class MatchesUserInfoCallback extends JsonResponseCallback {

    public final MatchesActivity activity;

    public MatchesUserInfoCallback(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType logType) throws JSONException {
        StringBuilder sb = new StringBuilder("loadUserInfo: onSuccess");
        Log.d("POLLLOG", sb.append(activity.currentMatch).toString());
        JSONObject jsonObject = (JSONObject) result;
        // Exact class check, so a body that is an array, string or JSONObject subclass is skipped;
        // a missing body throws JSONException.
        if (jsonObject.get("body").getClass() == JSONObject.class) {
            Contact u = User.fromJsonBasic(jsonObject.getJSONObject("body"));
            activity.lastMatch = u.getDisplayName();
            sb = new StringBuilder("loadUserInfo: Name from Services: ");
            Log.d("POLLLOG", sb.append(activity.lastMatch).toString());
            activity.runOnUiThread(new AddedMatchDialogTask(activity));
        }
    }
}
