package app.ui.listeners;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.JsonResponseCallback;
import app.model.Contact;
import app.model.User;
import app.util.ChatNotification.NotificationType;
import support.text.StringUtils;
import tv.ip.my.activities.MatchesActivity;

public class MatchesUserInfoCallback extends JsonResponseCallback {

    public final MatchesActivity activity;

    public MatchesUserInfoCallback(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType logType) throws JSONException {
        StringBuilder sb = StringUtils.startLog("loadUserInfo: onSuccess");
        StringUtils.appendAndLog(sb, activity.currentMatch, "POLLLOG");
        JSONObject jsonObject = (JSONObject) result;
        if (jsonObject.get("body").getClass() == JSONObject.class) {
            Contact u = User.fromJsonBasic(jsonObject.getJSONObject("body"));
            activity.lastMatch = u.getDisplayName();
            sb = StringUtils.startLog("loadUserInfo: Name from Services: ");
            StringUtils.appendAndLog(sb, activity.lastMatch, "POLLLOG");
            activity.runOnUiThread(new AddedMatchDialogTask(activity));
        }
    }
}
