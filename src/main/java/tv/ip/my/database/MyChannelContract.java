/*
 * Names the my_channel table and its columns and builds a CREATE TABLE statement from them.
 */
package tv.ip.my.database;

import android.provider.BaseColumns;

public class MyChannelContract {
    /* Inner class that defines the table contents */
    public static abstract class MyChannelEntry implements BaseColumns {
        public static final String TABLE = "my_channel";
        public static final String COLUMN_CHANNEL = "channel";
        public static final String COLUMN_LAST_TS = "last_ts";
        public static final String COLUMN_FEATURED_ID = "featured_id";
        public static final String COLUMN_AVATAR_ID = "avatar_id";

        /**
         * channel is NOT NULL and the primary key, so each channel has at most one row; last_ts,
         * featured_id and avatar_id may be null.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "(" +
                COLUMN_CHANNEL + " TEXT  NOT NULL, " +
                COLUMN_LAST_TS + " INTEGER, " +
                COLUMN_FEATURED_ID + " TEXT, " +
                COLUMN_AVATAR_ID + " TEXT, " +
                "PRIMARY KEY (" + COLUMN_CHANNEL + ")" + ")";
    }
}
