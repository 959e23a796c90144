/*
 * Names a key and value my_settings table and builds its CREATE TABLE statement.
 */
package tv.ip.my.database;

import android.provider.BaseColumns;

public class MySettingsContract {
    /* Inner class that defines the table contents */
    public static abstract class MySettingsEntry implements BaseColumns {
        public static final String TABLE = "my_settings";
        public static final String COLUMN_KEY = "key";
        public static final String COLUMN_VALUE = "value";

        /**
         * key is UNIQUE and NOT NULL, so a plain insert of an existing key fails unless a conflict
         * strategy is used; value may be null.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "(" +
                COLUMN_KEY + " TEXT UNIQUE NOT NULL ," +
                COLUMN_VALUE + " TEXT" + ")";
    }
}
