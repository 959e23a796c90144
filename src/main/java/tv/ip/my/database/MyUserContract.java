/*
 * Names the my_user table and builds its CREATE TABLE statement; my_group_user and
 * my_group_message_status point their nick foreign keys at this table's nick column.
 */
package tv.ip.my.database;

import android.provider.BaseColumns;

public final class MyUserContract {

    /* Inner class that defines the table contents */
    public static abstract class MyUserEntry implements BaseColumns {
        public static final String TABLE = "my_user";
        public static final String COLUMN_NICK = "nick";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_AVATAR_ID = "avatar_id";
        public static final String COLUMN_FOLLOWING = "following";
        public static final String COLUMN_FOLLOWER = "follower";
        public static final String COLUMN_BLOCKED = "blocked";
        public static final String COLUMN_CHATTING = "chatting";
        public static final String COLUMN_IRM_USER = "irm_user";
        public static final String COLUMN_LAST_UPDATE = "last_update";
        public static final String COLUMN_PHONE_NUMBER = "phone_number";
        public static final String COLUMN_IS_BOT = "is_bot";

        /**
         * nick is UNIQUE NOT NULL, which meets SQLite's rule that the parent column of a foreign
         * key must be unique. following, follower, blocked, chatting, irm_user and is_bot default
         * to 0, so an insert that names only the nick yields a row with each of them 0.
         * last_update and phone_number have no default and start null.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "(" +
                COLUMN_NICK + " TEXT UNIQUE NOT NULL ," +
                COLUMN_NAME + " TEXT," +
                COLUMN_AVATAR_ID + " TEXT," +
                COLUMN_FOLLOWING  + " INTEGER DEFAULT 0," +
                COLUMN_FOLLOWER  + " INTEGER DEFAULT 0," +
                COLUMN_BLOCKED  + " INTEGER DEFAULT 0," +
                COLUMN_CHATTING + " INTEGER DEFAULT 0," +
                COLUMN_IRM_USER + " INTEGER DEFAULT 0," +
                COLUMN_LAST_UPDATE + " INTEGER, " +
                COLUMN_PHONE_NUMBER + " TEXT, " +
                COLUMN_IS_BOT + " INTEGER DEFAULT 0" +
                ")";
    }
}
