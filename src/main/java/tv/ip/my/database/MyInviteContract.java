/*
 * Names the my_invite table and its columns and builds its CREATE TABLE statement; no foreign keys
 * tie it to the other tables.
 */
package tv.ip.my.database;

import android.provider.BaseColumns;

public class MyInviteContract {

    public static abstract class MyInviteEntry implements BaseColumns {
        public static final String TABLE = "my_invite";
        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_CHANNEL = "channel";
        public static final String COLUMN_PASSWORD = "password";
        public static final String COLUMN_TOPIC = "topic";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_GROUPID = "group_id";
        public static final String COLUMN_IS_GROUP = "is_group";

        /**
         * Only source is NOT NULL. Every other column, id included, may be null, and with no
         * primary key or unique constraint the same invite can be stored more than once. is_group
         * is INTEGER because SQLite has no boolean type, and it has no default.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "(" +
                COLUMN_SOURCE + " TEXT NOT NULL ," +
                COLUMN_ID + " TEXT," +
                COLUMN_TYPE + " INTEGER," +
                COLUMN_CHANNEL + " TEXT," +
                COLUMN_PASSWORD + " TEXT," +
                COLUMN_TOPIC + " TEXT," +
                COLUMN_MESSAGE + " TEXT," +
                COLUMN_STATUS + " INTEGER," +
                COLUMN_TIMESTAMP + " INTEGER," +
                COLUMN_GROUPID + " TEXT," +
                COLUMN_IS_GROUP + " INTEGER" + ")";
    }
}
