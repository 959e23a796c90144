/*
 * Records the delivery state of one group message for one member: group id, message id, member
 * nick, status code, and received and read timestamps. It also carries display fields for name,
 * avatar and a list header. Instances are built from a database row by the static parse method,
 * and the display fields are filled in afterwards through the setters.
 */
package tv.ip.my.model;

import android.database.Cursor;

public class GroupMessageStatus {

    private String groupId;
    private long messageId;
    private String nick;
    private String name;
    private String avatarId;
    private int status;
    private long tsReceived;
    private long tsRead;
    /**
     * Set explicitly so an item parsed from a row shows no header and an empty title until a
     * caller changes them.
     */
    private boolean hasHeader = false;
    private String txtHeader = "";

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupnick) {
        this.groupId = groupnick;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTsReceived() {
        return tsReceived;
    }

    public void setTsReceived(long tsReceived) {
        this.tsReceived = tsReceived;
    }

    public long getTsRead() {
        return tsRead;
    }

    public void setTsRead(long tsRead) {
        this.tsRead = tsRead;
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public String getTxtHeader() {
        return txtHeader;
    }

    public void setTxtHeader(String txtHeader) {
        this.txtHeader = txtHeader;
    }

    /**
     * Reads only the cursor's current row, so the caller must move the cursor to a valid row first
     * and keeps ownership of closing it. Each column index is looked up by name. name and avatarId
     * are not read and stay null.
     */
    public static GroupMessageStatus parse(Cursor cursor) {
        GroupMessageStatus gms = new GroupMessageStatus();

        gms.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
        gms.setNick(cursor.getString(cursor.getColumnIndex("nick")));
        gms.setMessageId(cursor.getLong(cursor.getColumnIndex("message_id")));
        gms.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        gms.setTsReceived(cursor.getLong(cursor.getColumnIndex("ts_received")));
        gms.setTsRead(cursor.getLong(cursor.getColumnIndex("ts_read")));

        return gms;
    }

}
