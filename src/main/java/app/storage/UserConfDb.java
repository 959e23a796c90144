/*
 * Stores device user accounts and a key-value settings table in an Android SQLite database, with
 * one shared instance created through init. onCreate builds the version 7 schema directly,
 * onUpgrade moves older databases forward through cumulative per-version steps, and onDowngrade
 * wipes and rebuilds both tables. Account rows live in user_conf, where the active flag marks the
 * current account; hasActiveUser and getActiveUser read that flag, and deactivateAll and addUser
 * change it. Settings live in my_settings as values under a unique key, and each typed put first
 * calls its matching get to choose between update and insert. The public data methods are
 * synchronized on the instance, so calls through the shared instance run one at a time.
 */
package app.storage;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.UserAccount;

public class UserConfDb extends SQLiteOpenHelper {

    /**
     * Shared instance, set once by init and null until then.
     */
    public static UserConfDb instance;

    public UserConfDb(Context context) {
        // Version 7 selects which of onCreate, onUpgrade or onDowngrade runs when the database is
        // first opened.
        super(context, "user_conf.db", null, 7);
    }


    public static void init(Application application){
        // Only the first call creates the helper, and later calls keep the existing instance.
        if(instance == null){
            instance = new UserConfDb(application);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get every column up to version 7 at once, so the columns that upgrades
        // add with DEFAULT values (is_guest, birth_date, active and others) have no default here
        // and stay NULL unless a row sets them.
        String sql = "CREATE TABLE user_conf("
                + "device_nick TEXT,"
                + "device_id TEXT, "
                + "device_password TEXT, "
                + "phone_prefix_0 TEXT, "
                + "phone_prefix_1 TEXT, "
                + "phone_number TEXT, "
                + "is_guest INTEGER,"
                + "user_name TEXT, "
                + "user_email TEXT, "
                + "user_password TEXT, "
                + "user_location TEXT, "
                + "is_sharing_location INTEGER, "
                + "user_avatar_id TEXT, "
                + "birth_date INTEGER, "
                + "gender TEXT, "
                + "active INTEGER, "
                + "database_name TEXT" +
                ")";

        db.execSQL(sql);

        // The settings table is created together with the account table, so a new database needs
        // no upgrade step.
        original_DB_creation(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going back to an older version discards every stored account and setting.
        db.execSQL("DROP TABLE IF EXISTS user_conf");
        db.execSQL("DROP TABLE IF EXISTS my_settings");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DBLOG", "oldVersion: " + oldVersion  + " newVersion: "+newVersion);
        // The steps are cumulative: for example, oldVersion 3 with newVersion 7 skips the first
        // two blocks and runs the blocks for 4, 5, 6 and 7 in order. Each step catches and logs
        // its own SQLiteException, so a failed step does not stop the later steps or the version
        // change.
        if (oldVersion == 1) {
            if(newVersion >= 2) {
                try {
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN is_guest INTEGER DEFAULT 0");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }
        if (oldVersion <= 2) {
            if(newVersion >= 3){
                // one failing statement skips the rest of this step
                try {
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN user_name TEXT");
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN user_email TEXT");
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN user_password TEXT");
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN user_location TEXT");
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN is_sharing_location INTEGER DEFAULT 0");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }
        if (oldVersion <= 3){
            if(newVersion >= 4){
                try {
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN user_avatar_id TEXT");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }
        if (oldVersion <= 4){
            if(newVersion >= 5){
                try {
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN birth_date INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN gender TEXT");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }
        if (oldVersion <= 5){
            if(newVersion >= 6){
                try {
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN active INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE user_conf ADD COLUMN database_name TEXT");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }
        if(oldVersion <= 6){
            if(newVersion >= 7){
                try {
                    // Reaching version 7 recreates my_settings, so any settings stored under an
                    // older version are lost.
                    db.execSQL("DROP TABLE IF EXISTS my_settings");
                    db.execSQL("CREATE TABLE my_settings(key TEXT UNIQUE NOT NULL ,value TEXT)");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Maps every user_conf row through UserAccount.fromCursor in cursor order and returns an empty
     * list for an empty table. If an exception is thrown partway through, the rows read so far are
     * still returned.
     */
    public synchronized List<UserAccount> getAllUserConfs() {
        String sql = String.format("SELECT * FROM %s", "user_conf");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        List<UserAccount> userConfs = new ArrayList<>();
        try {
            cursor = db.rawQuery(sql, null);
            if(cursor.moveToFirst()){
                do{
                    UserAccount conf = UserAccount.fromCursor(cursor);
                    userConfs.add(conf);
                }while(cursor.moveToNext());
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null)cursor.close();
        }
        return userConfs;
    }


    /**
     * Returns null both when the key has no row and when the lookup throws, and getString also
     * yields null for a stored NULL value.
     */
    public synchronized String getStringSetting(String key){
        String sql = String.format("SELECT * FROM %s WHERE %s = ?",
                "my_settings", "key");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        String value = null;
        try {
            // The key is bound as an argument, so it is never spliced into the SQL text.
            cursor = db.rawQuery(sql, new String[]{key});
            if(cursor != null) cursor.moveToFirst();
            if(cursor != null && cursor.getCount() > 0){
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)cursor.close();

        }
        return value;
    }


    public synchronized void putStringSetting(String key, String value){
        // The lookup decides between update and insert. A row holding a NULL value reads as absent
        // here, and the insert below then replaces that row through CONFLICT_REPLACE instead of
        // failing on the UNIQUE key.
        String priorValue = getStringSetting(key);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        if(priorValue != null){
            db.update("my_settings", cv, "key=?", new String[]{key});
        } else {
            cv.put("key", key);
            db.insertWithOnConflict("my_settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }


    /**
     * The value column has TEXT affinity, so an int is stored as text and parsed back by getInt.
     */
    public synchronized Integer getIntSetting(String key){
        String sql = String.format("SELECT * FROM %s WHERE %s = ?",
                "my_settings", "key");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        Integer value = null;
        try {
            cursor = db.rawQuery(sql, new String[]{key});
            if(cursor != null) cursor.moveToFirst();
            if(cursor != null && cursor.getCount() > 0){
                value = cursor.getInt(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)cursor.close();
        }
        return value;
    }


    public synchronized void putIntSetting(String key, Integer value){
        // Unlike putStringSetting, the insert branch uses a plain insert. If a row for the key
        // exists but the lookup returned null, SQLiteDatabase.insert fails on the UNIQUE key and
        // returns -1 instead of throwing.
        Integer priorValue = getIntSetting(key);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        if(priorValue != null){
            db.update("my_settings", cv, "key=?", new String[]{key});
        } else {
            cv.put("key", key);
            db.insert("my_settings", null, cv);
        }
    }

    /**
     * Same lookup as getIntSetting but reads the value as a 64-bit long. It returns null for a
     * missing key or a failed query.
     */
    public synchronized Long getLongSetting(String key){
        String sql = String.format("SELECT * FROM %s WHERE %s = ?",
                "my_settings", "key");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        Long value = null;
        try {
            cursor = db.rawQuery(sql, new String[]{key});
            if(cursor != null) cursor.moveToFirst();
            if(cursor != null && cursor.getCount() > 0){
                value = cursor.getLong(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)cursor.close();
        }
        return value;
    }


    /**
     * Same update-or-insert choice as putIntSetting, with the same plain insert when no prior
     * value is found.
     */
    public synchronized void putLongSetting(String key, Long value){
        Long priorValue = getLongSetting(key);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        if(priorValue != null){
            db.update("my_settings", cv, "key=?", new String[]{key});
        } else {
            cv.put("key", key);
            db.insert("my_settings", null, cv);
        }
    }


    /**
     * Booleans are stored as 1 or 0. For example, a stored 1 reads back as true, while 0 or any
     * other number such as 2 reads as false. A missing key returns null.
     */
    public synchronized Boolean getBooleanSetting(String key){
        String sql = String.format("SELECT * FROM %s WHERE %s = ?",
                "my_settings", "key");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        Boolean value = null;
        try {
            cursor = db.rawQuery(sql, new String[]{key});
            if(cursor != null) cursor.moveToFirst();
            if(cursor != null && cursor.getCount() > 0){
                int intValue = cursor.getInt(cursor.getColumnIndex("value"));
                if(1 == intValue){
                    value = true;
                } else {
                    value = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)cursor.close();
        }
        return value;
    }


    /**
     * ContentValues writes true as 1 and false as 0, which is the encoding getBooleanSetting
     * expects.
     */
    public synchronized void putBooleanSetting(String key, Boolean value){
        Boolean priorValue = getBooleanSetting(key);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        if(priorValue != null){
            db.update("my_settings", cv, "key=?", new String[]{key});
        } else {
            cv.put("key", key);
            db.insert("my_settings", null, cv);
        }
    }



    /**
     * True when at least one row has active = 1. The query already filters on that, so the check
     * below only confirms the first matching row. A failed query yields false.
     */
    public synchronized  boolean hasActiveUser() {
        String sql = String.format("SELECT * FROM %s WHERE %s = 1",
                "user_conf", "active");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        boolean hasActiveUser = false;
        try {
            cursor = db.rawQuery(sql, null);
            if(cursor != null) cursor.moveToFirst();
            if(cursor != null && cursor.getCount() > 0){
                int active = cursor.getInt(cursor.getColumnIndex("active"));
                hasActiveUser = 1 == active;
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null)cursor.close();
        }
        return hasActiveUser;
    }


    /**
     * Clears the flag on every active row at once. addUser does not clear other rows, so the
     * current account is switched only when this runs before it.
     */
    public synchronized  void deactivateAll() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("active", 0);
        db.update("user_conf", cv, "active=?", new String[]{"1"});
    }


    public synchronized void addUser(String deviceNick, String deviceId, String devicePassword) {
        // A null or empty value in any of the three fields silently skips the insert, and the
        // caller gets no signal.
        if(deviceNick == null || deviceNick.isEmpty() ||
                deviceId == null || deviceId.isEmpty() ||
                devicePassword == null || devicePassword.isEmpty()){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("device_nick", deviceNick);
        cv.put("device_id", deviceId);
        cv.put("device_password", devicePassword);
        // The Boolean true is stored as 1, matching the active = 1 filter used by hasActiveUser
        // and getActiveUser.
        cv.put("active", true);
        db.insert("user_conf", null, cv);
    }


    /**
     * Returns the first row with active = 1 in cursor order, so if several rows are active, which
     * one is returned is not fixed by the query. It returns null when no row is active or the
     * query fails.
     */
    public synchronized UserAccount getActiveUser(){
        String sql = String.format("SELECT * FROM %s WHERE %s = 1",
                "user_conf", "active");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        UserAccount activeUser = null;
        try {
            cursor = db.rawQuery(sql, null);
            if(cursor != null) cursor.moveToFirst();
            if(cursor != null && cursor.getCount() > 0){
                activeUser = UserAccount.fromCursor(cursor);
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null)cursor.close();
        }
        return activeUser;
    }

    /**
     * Same schema as the version 7 upgrade step, so both definitions must change together.
     */
    private void original_DB_creation(SQLiteDatabase db) {
        String sql = "CREATE TABLE my_settings("
                + "key TEXT UNIQUE NOT NULL ,"
                + "value TEXT" +
                ")";

        db.execSQL(sql);
    }
}
