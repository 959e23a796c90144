/*
 * Base record for list items such as conversations, carrying a type code, nick, name, avatar id,
 * timestamp, header flag and group flag. The fields are protected so subclasses such as
 * Conversation read them directly instead of through the getters.
 */
package tv.ip.my.model;

import tv.ip.my.controller.AppController;

public class GenericItem {

    /**
     * Values for the type field; setType accepts any int and never checks it against these.
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_CONVERSATION = 2;
    public static final int TYPE_CONTACT = 3;
    public static final int TYPE_OTHER = 4;

    protected int type;
    protected String nick;
    protected String name;
    protected String avatarId;
    protected long timestamp;
    protected boolean hasHeader;
    protected boolean isGroup;

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String mAvatarId) {
        this.avatarId = mAvatarId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimestampWithOffset() {
        // Adds the server time difference held by AppController at the moment of the call. The
        // stored timestamp stays unchanged, and the result follows any later change to that
        // difference.
        return timestamp + AppController.getInstance().getServerTsDiff();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isGroup() {
        return this.isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
