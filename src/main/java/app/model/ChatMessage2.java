/*
 * Models one conversation entry on top of Contact and turns it into a summary JSON object. toJson
 * reads the unread count and, through getAvatarId, the avatar from the shared ChatDatabase
 * instance. Those two reads make each call cost database work. getAvatarId chooses by isGroup:
 * groups are looked up in the my_groups table by target, and other contacts go through the
 * database's user avatar lookup. getDisplayName follows the same group rule as Contact but shows
 * target rather than nick when the user list setting is on.
 */
package app.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.AppController;
import app.chat.JsonProvider;
import app.storage.ChatDatabase;
import app.util.ChatNotification;

public class ChatMessage2 extends Contact implements JsonProvider {

    /** Sequence number of the message. */
    public long sequence;

    /** Target user, topic, or group ID. */
    public String target;

    /** The body text of the message. */
    public String text;

    /** Whether the message is outgoing or incoming. */
    public boolean outgoing;

    /** Status of the message. */
    public int status;

    /**
     * Starts at -1; toJson does not send this field and sends the media code derived from kind
     * instead.
     */
    public int type = -1;

    /** The type of conversation the message belongs to. */
    public ChatType chatType ;

    /** Whether the conversation is muted. */
    public boolean muted;

    public boolean broadcast;

    /** Defines the possible types of chat messages. */
    public enum ChatType {

        CONVERSATION,

        GROUP,

        USER

    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("target", target);
            object.put("group", isGroup);
            object.put("source", nick);
            object.put("unread", ChatDatabase.instance.countUnreadFrom(target));
            // lastUpdate is in milliseconds; integer division sends whole seconds, so 12345678
            // becomes 12345.
            object.put("ts", lastUpdate / 1000L);
            object.put("sequence", sequence);
            // Direction code is 1 for outgoing and 2 for incoming.
            object.put("direction", outgoing ? 1 : 2);
            object.put("status", status);
            object.put("type", ChatNotification.toMediaType(kind).code);
            object.put("mode", 0);
            // Null text is sent as an empty string. A body longer than 60 characters keeps its
            // first 60 plus an ellipsis, so a 75-character body is sent as 61 characters.
            object.put("text", text == null ? "" : text.length() > 60 ? text.substring(0, 60) + "…" : text);
            object.put("name", name);
            object.put("mute", muted);
            object.put("avatar_id", getAvatarId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String getDisplayName() {
        // Groups, and every contact while showUserList is off, return name through Contact's rule;
        // otherwise the target is shown instead of nick.
        if (isGroup || !AppController.instance.settings.showUserList) {
            return super.getDisplayName();
        } else {
            return target;
        }
    }

    public String getAvatarId()	{
        if(isGroup) {
            SQLiteOpenHelper database = ChatDatabase.instance;
            String groupId = this.target;
            String avatar;
            // Locks the shared helper instance so this read does not interleave with other code
            // synchronizing on the same object.
            synchronized (database) {
                avatar = null;
                // A null or empty group id skips the query, and the method returns null.
                if (groupId != null && !groupId.isEmpty()) {
                    String query = String.format("SELECT %s FROM %s WHERE %s = ?", "avatar", "my_groups", "id");
                    SQLiteDatabase readableDatabase = database.getReadableDatabase();
                    Cursor cursor = null;
                    try {
                        cursor = readableDatabase.rawQuery(query, new String[]{groupId});
                        if (cursor != null) {
                            cursor.moveToFirst();
                        }
                        // With zero rows getCount is 0 and avatar stays null; otherwise the column
                        // is read from the first matching row.
                        if (cursor != null && cursor.getCount() > 0) {
                            avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                        }
                    } catch (Exception e) {
                        // Any query failure is printed and the method returns null.
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed on both the success and failure paths.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            return avatar;
        } else {
            return ChatDatabase.instance.getUserAvatarId(target);
        }
    }
}
