/*
 * Names the my_group_message_status table and builds its CREATE TABLE statement, which joins the
 * group, message and user tables through three foreign keys.
 */
package tv.ip.my.database;

import android.provider.BaseColumns;

public class MyGroupMessageStatusContract {
    public static abstract class  MyGroupMessageStatusEntry implements BaseColumns {
        public static final String TABLE = "my_group_message_status";
        public static final String COLUMN_MESSAGE_ID = "message_id";
        public static final String COLUMN_GROUP_ID = "group_id";
        public static final String COLUMN_NICK = "nick";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_TS_RECV = "ts_received";
        public static final String COLUMN_TS_READ = "ts_read";

        /**
         * The composite primary key (group_id, message_id, nick) allows one status row per nick
         * for each message in each group. message_id refers to my_private_message.seq, so group
         * messages are identified by that table's autoincrement sequence. SQLite enforces these
         * foreign keys only when foreign key support is switched on for the connection. Both
         * received and read timestamps are plain INTEGER columns with no default.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "(" +
                COLUMN_GROUP_ID + " TEXT  NOT NULL, " +
                COLUMN_MESSAGE_ID + " INTEGER, " +
                COLUMN_NICK + " TEXT NOT NULL, " +
                COLUMN_STATUS + " INTEGER, " +
                COLUMN_TS_RECV + " INTEGER, " +
                COLUMN_TS_READ + " INTEGER, " +
                "FOREIGN KEY (" + COLUMN_GROUP_ID + ") REFERENCES " + MyGroupContract.MyGroupEntry.TABLE + "(" + MyGroupContract.MyGroupEntry.COLUMN_ID + "), " +
                "FOREIGN KEY (" + COLUMN_MESSAGE_ID + ") REFERENCES " + MyPrivateMessageContract.MyPrivateMessageEntry.TABLE + "(" + MyPrivateMessageContract.MyPrivateMessageEntry.COLUMN_SEQ + "), " +
                "FOREIGN KEY (" + COLUMN_NICK + ") REFERENCES " + MyUserContract.MyUserEntry.TABLE + "(" + MyUserContract.MyUserEntry.COLUMN_NICK + "), " +
                "PRIMARY KEY (" + COLUMN_GROUP_ID + "," + COLUMN_MESSAGE_ID + "," + COLUMN_NICK + ")" + ")";
    }
}
