/*
 * Names the my_group_user join table, which pairs group ids with user nicks, and builds its CREATE
 * TABLE statement.
 */
package tv.ip.my.database;

import android.provider.BaseColumns;

public class MyGroupUserRelationContract {
    public static abstract class MyGroupUserRelationEntry implements BaseColumns {
        public static final String TABLE = "my_group_user";
        public static final String COLUMN_GROUP_ID = "group_id";
        public static final String COLUMN_NICK = "nick";

        /**
         * The composite primary key makes each group and nick pair unique, so inserting an
         * existing pair a second time violates the constraint. group_id refers to my_groups.id and
         * nick refers to my_user.nick.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "(" +
                COLUMN_GROUP_ID + " TEXT  NOT NULL, " +
                COLUMN_NICK + " TEXT NOT NULL, " +
                "FOREIGN KEY (" + COLUMN_GROUP_ID + ") REFERENCES " + MyGroupContract.MyGroupEntry.TABLE + "(" + MyGroupContract.MyGroupEntry.COLUMN_ID + "), " +
                "FOREIGN KEY (" + COLUMN_NICK + ") REFERENCES " + MyUserContract.MyUserEntry.TABLE + "(" + MyUserContract.MyUserEntry.COLUMN_NICK + "), " +
                "PRIMARY KEY (" + COLUMN_GROUP_ID + "," + COLUMN_NICK + ")" + ")";
    }
}
