/*
 * Parses a push message JSON string into its body, its target and an optional action that has its
 * own body, target and type. Missing strings become empty, and a malformed string makes the
 * constructor throw JSONException.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PushPayload {
    public PushAction action;
    public String body;
    public String target;

    public static class PushAction {
        public String body;
        public String target;
        public ActionType type;

        /**
         * A missing action object leaves all three fields null, and getType then reports Unknown.
         */
        public PushAction(JSONObject jSONObject) {
            if (jSONObject != null) {
                this.body = jSONObject.optString("body", "");
                this.target = jSONObject.optString("target", "");
                String optString = jSONObject.optString("type", "");
                // The type text is matched ignoring case, so "LINK" gives link; any other text,
                // including empty, gives Unknown.
                this.type = optString.equalsIgnoreCase("link") ? ActionType.link : optString.equalsIgnoreCase("message") ? ActionType.message : ActionType.Unknown;
            }
        }

        public ActionType getType() {
            return type == null ? ActionType.Unknown : type;
        }
    }

    public enum TargetType {
        Channel,
        User
    }

    public enum ActionType {
        Unknown,
        message,
        link
    }

    public PushPayload(String str) throws JSONException {
        JSONObject jSONObject = new JSONObject(str);
        this.action = new PushAction(jSONObject.optJSONObject("action"));
        this.target = jSONObject.optString("target", "");
        this.body = jSONObject.optString("body", "");
    }

    // a target "#name" is a channel, any other a user
    public TargetType getScope() {
        return target.startsWith("#") ? TargetType.Channel : TargetType.User;
    }

    public String getChannel() {
        // Every '#' is removed, not only the first, so "#a#b" gives "ab".
        return target.replace("#", "");
    }
}
