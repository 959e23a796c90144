/*
 * Holds one message receipt. fromCursor fills nick, status and the received and read times from a
 * query row, leaving groupId null, isDelivered false and extra empty.
 */
package app.model;

import android.database.Cursor;

public class MessageReceipt {

    public boolean isDelivered = false;
    public int status;
    public long receivedAt;
    public long readAt;
    public String nick;
    public String groupId;
    public String extra = "";

    /**
     * The cursor must already point at a row; it is neither moved nor closed here.
     */
    public static MessageReceipt fromCursor(Cursor c) {
        MessageReceipt item = new MessageReceipt();
        c.getString(c.getColumnIndex("group_id"));
        item.nick = c.getString(c.getColumnIndex("nick"));
        c.getLong(c.getColumnIndex("message_id"));
        item.status = c.getInt(c.getColumnIndex("status"));
        item.receivedAt = c.getLong(c.getColumnIndex("ts_received"));
        item.readAt = c.getLong(c.getColumnIndex("ts_read"));
        return  item;
    }
}
