package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.AppController;
import app.chat.JsonProvider;
import app.storage.ChatDatabase;

/**
 * Represents a call request.
 */
public class CallRequest implements JsonProvider
{
    public String id;

    /** The source of the call. */
    public String source;

    /** Whether it is a group call. */
    public boolean isGroup;

    /** The group ID related to the call. */
    public String groupId;

    /** The server timestamp for the notification. */
    public long serverTime;

    public int mediaType;

    /** The invitation text (column "message" of my_invite). */
    public String message;

    /** The call password. */
    public String password;

    /** The call channel. */
    public String channel;

    public String key;

    public String callId;

    /** Media type of the call; any value other than 3 is sent as audio only. */
    public int mediaType2;

    public int flags;

    /** Type of call. */
    public String callType = "call";

    /**
     * Builds the call notification JSON. "to" is the stored group's name for a group call, falling
     * back to the local user's nick when the group is not stored, and always the local nick
     * otherwise.
     */
    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("source", source);
            String to;
            if (isGroup) {
                object.put("group", groupId);
                GroupInfo group = ChatDatabase.instance.getGroup(groupId);
                to = group != null ? group.name : AppController.instance.getOwnNick();
            } else {
                to = AppController.instance.getOwnNick();
            }
            object.put("to", to);
            // The timestamp is sent in whole seconds, e.g. serverTime 12345678 ms becomes 12345.
            object.put("ts", serverTime / 1000L);
            object.put("password", password);
            object.put("channel", channel);
            // Only mediaType 3 clears audio_only; every other value, including 0, is sent as audio
            // only.
            object.put("audio_only", mediaType != 3);
            object.put("type", callType);
        } catch (JSONException e) { e.printStackTrace(); }
        return object;
    }

    public long getServerTime() {
        // Shifts serverTime by the configured offset, in the same units; Contact.getSortKey
        // applies the same shift to lastUpdate.
        return serverTime + AppController.instance.settings.serverTimeDiff;
    }
}
