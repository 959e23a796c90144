package app.storage;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Helpers for database upgrades.
 */
public class DbUpgradeHelper {

    // a table that could not be changed in place is dropped and created anew
    public static void recreateTable(Exception e, SQLiteDatabase db, String dropSql, String createSql) {
        e.printStackTrace();
        Log.w("DATABASELOG", "recreateTable: " + e.getMessage());
        // The drop runs first so the create does not meet the old table. All rows of the table are
        // lost.
        db.execSQL(dropSql);
        db.execSQL(createSql);
    }
}
