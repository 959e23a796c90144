/*
 * Represents one entry of a conversation list, the latest message exchanged with a user or group,
 * and turns it into a JSON object for the web chat through getWebJson. It reuses the nick, name,
 * type, timestamp and isGroup fields inherited from GenericItem, and adds target, status,
 * direction and sequence data. getWebJson pulls the unread count and the avatar id from the
 * MyDatabaseHelper singleton on every call, so that helper must be ready before it runs.
 */
package tv.ip.my.model;

import com.android.internal.util.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.webchat.IWebChatMessage;
import tv.ip.platform.NotificationParams;

public class Conversation extends GenericItem implements IWebChatMessage {


    public enum ConversationType {
        CONVERSATION,
        GROUP,
        USER
    }

    private int status;
    private boolean isMyMessage;
    private boolean isOnline;
    private long messageSeq;
    private String targetUser;
    private String lastMessage;
    private ConversationType conversationType;

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String mLastMessage) {
        this.lastMessage = mLastMessage;
    }

    public String getTargetUser() {
        return this.targetUser;
    }

    public void setTargetUser(String targetNick) {
        this.targetUser = targetNick;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isMyMessage() {
        return this.isMyMessage;
    }

    public void setIsMyMessage(boolean isMyMessage) {
        this.isMyMessage = isMyMessage;
    }

    public boolean isOnline() {
        return this.isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public long getMessageSeq() {
        return this.messageSeq;
    }

    public void setMessageSeq(long messageSeq) {
        this.messageSeq = messageSeq;
    }

    /**
     * Builds a filter that ignores this instance and matches any conversation whose targetUser
     * equals str. A tested conversation with a null targetUser makes the predicate throw a
     * NullPointerException.
     */
    public Predicate<Conversation> targetEqualsTo(final String str) {
        return new Predicate<Conversation>() {
            public boolean apply(Conversation tt) {
                return tt.getTargetUser().equals(str);
            }
        };
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getWebLastMessage() {
        if (lastMessage == null) {
            return "";
        }

        // Caps the preview at 60 characters: a 75-character message becomes its first 60
        // characters plus one ellipsis character, 61 in all. A null message yields an empty
        // string.
        if (lastMessage.length() > 60) {
            return lastMessage.substring(0, 60).concat("…");
        } else {
            return lastMessage;
        }
    }

    public String getWebAvatarId() {

        // Group avatars and user avatars come from separate lookups, both keyed by targetUser.
        if (this.isGroup) {
            return MyDatabaseHelper.getInstance().getGroupAvatarId(this.targetUser);
        }

        return MyDatabaseHelper.getInstance().getAvatarId(this.targetUser);
    }

    @Override
    public JSONObject getWebJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("target", this.targetUser);
            json.put("group", this.isGroup);
            json.put("source", this.nick);
            json.put("unread", MyDatabaseHelper.getInstance().getUnreadMessagesCountFromTarget(this.targetUser));
            // The inherited timestamp is divided by 1000 with integer division, so 1,700,500
            // becomes 1,700 and the remainder is dropped.
            json.put("ts", timestamp / 1000);
            json.put("sequence", messageSeq);
            json.put("direction", this.isMyMessage ? NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal() : NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal());
            json.put("status", status);
            json.put("type", NotificationParams.convertMediaTypeToWebChatType(this.type).getInt());
            json.put("mode", 0);
            json.put("text", getWebLastMessage());
            json.put("name", this.name);
            json.put("avatar_id", getWebAvatarId());

        } catch (JSONException e) {
            // A JSONException is only logged, so the caller gets whatever keys were put before the
            // failure.
            e.printStackTrace();
        }
        return json;
    }
}
