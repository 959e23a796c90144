/*
 * Names the my_groups table and its columns and builds its CREATE TABLE statement; the
 * my_group_user and my_group_message_status tables point foreign keys at its id column.
 */
package tv.ip.my.database;

import android.provider.BaseColumns;

public class MyGroupContract {
    public static abstract class MyGroupEntry implements BaseColumns {
        public static final String TABLE = "my_groups";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_AVATAR = "avatar";
        public static final String COLUMN_MUTE = "mute";
        public static final String COLUMN_OWNER = "owner";
        public static final String COLUMN_ADMIN = "admin";
        public static final String COLUMN_LOCKED = "locked";
        public static final String COLUMN_BROADCAST = "broadcast";
        public static final String COLUMN_BROADCAST_FOLLOWERS = "broadcast_followers";

        /**
         * Only id is NOT NULL, and no primary key or unique constraint is declared on it. The
         * INTEGER columns mute through broadcast_followers have no defaults, so each reads null
         * until a value is written.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "(" +
            COLUMN_ID + " TEXT NOT NULL," +
            COLUMN_NAME + " TEXT," +
            COLUMN_AVATAR + " TEXT," +
            COLUMN_MUTE + " INTEGER," +
            COLUMN_OWNER + " INTEGER," +
            COLUMN_ADMIN + " INTEGER," +
            COLUMN_LOCKED + " INTEGER," +
            COLUMN_BROADCAST + " INTEGER," +
            COLUMN_BROADCAST_FOLLOWERS + " INTEGER" + ")";
    }
}
