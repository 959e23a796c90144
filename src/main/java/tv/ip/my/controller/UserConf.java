/*
 * Stores one user's configuration in a single-row SQLite table and mirrors it into AppSettings as
 * a UserInfo. createDatabase inserts that row with empty strings and zeros; most writes are UPDATE
 * statements with no WHERE clause, so they hit whatever rows exist, while SaveUserData and
 * setUserAsGuest match on the stored nick. After each write, updateUserInfo rereads the first row
 * and replaces the UserInfo held by AppSettings. Phone data given before registration stays in
 * memory in PreRegister and is replaced by a fresh, empty instance once SaveUserData sees valid
 * user info. Upgrades add columns step by step; a downgrade drops the table and loses its data.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

public class UserConf extends SQLiteOpenHelper {
    /**
     * Raising this number needs a matching branch in onUpgrade and a matching column in
     * createDatabase, or fresh and upgraded installs end up with different tables.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "user_conf.db";
    private static final String TABLE_USER_CONF = "user_conf";

    // store user settings
    private static final String DEVICE_NICK = "device_nick";
    private static final String DEVICE_PASSWORD = "device_password";
    private static final String DEVICE_ID = "device_id";
    private static final String PHONE_PREFIX_0 = "phone_prefix_0";
    private static final String PHONE_PREFIX_1 = "phone_prefix_1";
    private static final String PHONE_NUMBER = "phone_number";
    /**
     * Stored as INTEGER 0 or 1, and read back by comparing with 1 when turned into a boolean.
     */
    private static final String IS_GUEST = "is_guest";
    private static final String USER_NAME = "user_name";
    private static final String USER_AVATAR_ID = "user_avatar_id";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_PASSWORD = "user_password";
    private static final String IS_SHARING_LOCATION = "is_sharing_location";
    private static final String USER_LOCATION = "user_location";


    /**
     * In-memory only: nothing in this class writes it to the table or reads it back, so it is lost
     * when the object is dropped.
     */
    private PreRegister mPreRegister = new PreRegister();

    private class PreRegister {
        private String mPrefix0 = "";
        private String mPrefix1 = "";
        private String mNumber = "";
        private String mCountryKey = "";

        public String getPrefix0() {
            return mPrefix0;
        }

        public void setPrefix0(String prefix0) {
            this.mPrefix0 = prefix0;
        }

        public String getPrefix1() {
            return mPrefix1;
        }

        public void setPrefix1(String prefix1) {
            this.mPrefix1 = prefix1;
        }

        public String getNumber() {
            return mNumber;
        }

        public void setNumber(String number) {
            this.mNumber = number;
        }

        public String getCountryKey() {
            return mCountryKey;
        }

        public void setCountryKey(String countryKey) {
            this.mCountryKey = countryKey;
        }
    }

    /**
     * SQLiteOpenHelper opens the file lazily on the first get*Database call, and that call runs
     * onCreate or onUpgrade as needed.
     */
    public UserConf(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version-1 file lacks is_guest; existing rows get the default 0.
        if (oldVersion == 1 && newVersion >= 2) {
            try {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_USER_CONF, IS_GUEST));
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        // Versions 1 and 2 get five columns in one try block, so a failure on one skips the ones
        // after it. Going from 1 to 4 runs all three blocks in order.
        if (oldVersion <= 2 && newVersion >= 3) {
            try {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_USER_CONF, USER_NAME));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_USER_CONF, USER_EMAIL));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_USER_CONF, USER_PASSWORD));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_USER_CONF, USER_LOCATION));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_USER_CONF, IS_SHARING_LOCATION));
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        // Tested against the target version only, so any upgrade ending at 4 tries to add the
        // avatar column; a file that already has it throws, and the catch swallows the error.
        if(newVersion == 4) {
            try{
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_USER_CONF, USER_AVATAR_ID));
            } catch (SQLiteException e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all stored data; onCreate then inserts a fresh empty row.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_USER_CONF));
        onCreate(db);
    }

    /**
     * Country key is kept only in memory; nothing in this class stores it in the table.
     */
    public void setPreRegisterInfo(String prefix0,String prefix1, String msisdn, String contryKey) {
        mPreRegister.setPrefix0(prefix0);
        mPreRegister.setPrefix1(prefix1);
        mPreRegister.setNumber(msisdn);
        mPreRegister.setCountryKey(contryKey);
    }

    /**
     * The three-argument form sets the second prefix to "" so a value left by the four-argument
     * form does not linger.
     */
    public void setPreRegisterInfo(String prefix, String msisdn, String contryKey) {
        mPreRegister.setPrefix0(prefix);
        mPreRegister.setPrefix1("");
        mPreRegister.setNumber(msisdn);
        mPreRegister.setCountryKey(contryKey);
    }


    /**
     * Updates the row whose nick equals the current user's nick, or "" when there is no valid user
     * info. On a fresh table the row's nick is "", so the first registration matches it. The guest
     * flag is always reset to 0, and AppSettings is refreshed afterwards.
     */
    public void SaveUserData(String nick, String password, String deviceid, Context context, AppSettings appSettings) {
        UserInfo userInfo;
        String oldNick = "";

        SQLiteDatabase db = getWritableDatabase();

        String update = String.format("UPDATE %s SET %s=?, %s=?, %s=?, %s=? WHERE %s=?", TABLE_USER_CONF, DEVICE_NICK, DEVICE_PASSWORD, DEVICE_ID, IS_GUEST, DEVICE_NICK);
        userInfo = appSettings.getUserInfo();

        if (userInfo != null && userInfo.isValidUserInfo()) {
            mPreRegister = new PreRegister();
            oldNick = userInfo.getNick();
        }

        // Bind positions follow the placeholder order of the UPDATE above; the fifth is the WHERE
        // value.
        SQLiteStatement q = db.compileStatement(update);
        q.bindString(1, nick);
        q.bindString(2, password);
        q.bindString(3, deviceid);
        q.bindLong(4, 0);
        q.bindString(5, oldNick);
        q.executeUpdateDelete();

        updateUserInfo(context, appSettings);
    }

    /**
     * Sets the guest flag to 1 only on the row whose nick matches; an unknown nick changes
     * nothing, though AppSettings is still refreshed.
     */
    public void setUserAsGuest(String nick, Context context, AppSettings appSettings) {
        SQLiteDatabase db = getWritableDatabase();

        String update = String.format("UPDATE %s SET %s=? WHERE %s=?", TABLE_USER_CONF, IS_GUEST, DEVICE_NICK);

        SQLiteStatement q = db.compileStatement(update);
        q.bindLong(1, 1);
        q.bindString(2, nick);
        q.executeUpdateDelete();

        updateUserInfo(context, appSettings);
    }

    /**
     * Runs two separate updates, and each one rereads the row into AppSettings; the second prefix
     * is left as it is.
     */
    public void setPhone(String prefix, String msisdn, Context context, AppSettings appSettings) {
        updateRow(prefix, PHONE_PREFIX_0, context, appSettings);
        updateRow(msisdn, PHONE_NUMBER, context, appSettings);
    }

    public void setUserName(String userName, Context context, AppSettings appSettings) {
        updateRow(userName, USER_NAME, context, appSettings);
    }

    public void setNick(String nick, Context context, AppSettings appSettings) {
        updateRow(nick, DEVICE_NICK, context, appSettings);
    }

    public void setUserEmail(String userEmail, Context context, AppSettings appSettings) {
        updateRow(userEmail, USER_EMAIL, context, appSettings);
    }

    public void setUserAvatar(String userAvatarId, Context context, AppSettings appSettings) { updateRow(userAvatarId, USER_AVATAR_ID, context, appSettings); }

    public void setSharingLocation(boolean isSharingLocation, Context context, AppSettings appSettings) {
        updateRow(isSharingLocation, IS_SHARING_LOCATION, context, appSettings);
    }

    /**
     * No WHERE clause, so every row gets the value. The column name is formatted into the SQL
     * text, and bindString rejects null, so param must be non-null.
     */
    private void updateRow(String param, String column, Context context, AppSettings appSettings) {
        SQLiteDatabase db = getWritableDatabase();
        String update = String.format("UPDATE %s SET %s=?", TABLE_USER_CONF, column);

        SQLiteStatement q = db.compileStatement(update);
        q.bindString(1, param);
        q.executeUpdateDelete();

        updateUserInfo(context, appSettings);
    }

    /**
     * Booleans are stored as 1 or 0 to match the INTEGER columns.
     */
    private void updateRow(boolean param, String column, Context context, AppSettings appSettings) {
        SQLiteDatabase db = getWritableDatabase();
        String update = String.format("UPDATE %s SET %s=?", TABLE_USER_CONF, column);

        SQLiteStatement q = db.compileStatement(update);
        q.bindLong(1, param ? 1 : 0);
        q.executeUpdateDelete();

        updateUserInfo(context, appSettings);
    }

    /**
     * Checks the file first, because getReadableDatabase would create a missing database; when the
     * file is missing or the table has no row, AppSettings receives null.
     */
    public void updateUserInfo(Context context, AppSettings appSettings) {
        UserInfo userInfo = null;

        File database = context.getDatabasePath(DATABASE_NAME);

        if (database.exists()) {
            SQLiteDatabase db = this.getReadableDatabase();

            String select = String.format("SELECT * from %s", TABLE_USER_CONF);
            Cursor cursor = db.rawQuery(select, null);
            // Only the first row is read; the single-row layout relies on createDatabase being the
            // only insert.
            if (cursor != null && cursor.moveToFirst()) {
                String nick = cursor.getString(cursor.getColumnIndex(DEVICE_NICK));
                String password = cursor.getString(cursor.getColumnIndex(DEVICE_PASSWORD));
                String deviceId = cursor.getString(cursor.getColumnIndex(DEVICE_ID));
                String prefix0 = cursor.getString(cursor.getColumnIndex(PHONE_PREFIX_0));
                String prefix1 = cursor.getString(cursor.getColumnIndex(PHONE_PREFIX_1));
                String msisdn = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));
                String userName = cursor.getString(cursor.getColumnIndex(USER_NAME));
                String userAvatarid = cursor.getString(cursor.getColumnIndex(USER_AVATAR_ID));
                String userPassword = cursor.getString(cursor.getColumnIndex(USER_PASSWORD));
                String userEmail = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                String userLocation = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                int isGuest = cursor.getInt(cursor.getColumnIndex(IS_GUEST));
                int isSharingLocation = cursor.getInt(cursor.getColumnIndex(IS_SHARING_LOCATION));

                // is_guest goes to the constructor as the raw int; the remaining columns are
                // applied through setters.
                userInfo = new UserInfo(nick, password, deviceId, prefix0, prefix1, msisdn, isGuest);
                userInfo.setUserName(userName);
                userInfo.setUserPasword(userPassword);
                userInfo.setUserEmail(userEmail);
                userInfo.setUserLocation(userLocation);
                userInfo.setIsSharingLocation(isSharingLocation == 1 ? true : false);
                userInfo.setAvatarId(userAvatarid);
            }
        }

        appSettings.setUserInfo(userInfo);
    }

    /**
     * Same read as updateUserInfo, but the result is returned instead of being pushed into
     * AppSettings; a new column must be added to both.
     */
    public UserInfo getUserInfo(Context context) {
        UserInfo userInfo = null;

        File database = context.getDatabasePath(DATABASE_NAME);

        if (database.exists()) {
            SQLiteDatabase db = this.getReadableDatabase();

            String select = String.format("SELECT * from %s", TABLE_USER_CONF);
            Cursor cursor = db.rawQuery(select, null);
            if (cursor != null && cursor.moveToFirst()) {
                String nick = cursor.getString(cursor.getColumnIndex(DEVICE_NICK));
                String password = cursor.getString(cursor.getColumnIndex(DEVICE_PASSWORD));
                String deviceId = cursor.getString(cursor.getColumnIndex(DEVICE_ID));
                String prefix0 = cursor.getString(cursor.getColumnIndex(PHONE_PREFIX_0));
                String prefix1 = cursor.getString(cursor.getColumnIndex(PHONE_PREFIX_1));
                String msisdn = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));
                String userName = cursor.getString(cursor.getColumnIndex(USER_NAME));
                String userAvatarid = cursor.getString(cursor.getColumnIndex(USER_AVATAR_ID));
                String userPassword = cursor.getString(cursor.getColumnIndex(USER_PASSWORD));
                String userEmail = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                String userLocation = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                int isGuest = cursor.getInt(cursor.getColumnIndex(IS_GUEST));
                int isSharingLocation = cursor.getInt(cursor.getColumnIndex(IS_SHARING_LOCATION));

                userInfo = new UserInfo(nick, password, deviceId, prefix0, prefix1, msisdn, isGuest);
                userInfo.setUserName(userName);
                userInfo.setUserPasword(userPassword);
                userInfo.setUserEmail(userEmail);
                userInfo.setUserLocation(userLocation);
                userInfo.setIsSharingLocation(isSharingLocation == 1 ? true : false);
                userInfo.setAvatarId(userAvatarid);
            }
        }

        return userInfo;
    }

    private void createDatabase(SQLiteDatabase db) {

        // Thirteen columns, in the order the INSERT below binds them: six text, is_guest, four
        // text, is_sharing_location, avatar id.
        String create = String.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER,%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s TEXT )", TABLE_USER_CONF, DEVICE_NICK, DEVICE_PASSWORD, DEVICE_ID, PHONE_PREFIX_0, PHONE_PREFIX_1, PHONE_NUMBER, IS_GUEST, USER_NAME, USER_EMAIL, USER_PASSWORD, USER_LOCATION, IS_SHARING_LOCATION, USER_AVATAR_ID);
        db.execSQL(create);

        // Positional VALUES with no column list, so the placeholder count must equal the column
        // count in the CREATE statement.
        SQLiteStatement q = db.compileStatement(String.format("INSERT INTO %s VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", TABLE_USER_CONF));
        // Positions 1-6 cover nick through phone number; 7 and 12 are the INTEGER flags; 8-11 and
        // 13 are the remaining text columns.
        for (int i = 1; i <= 6; i++) {
            q.bindString(i, "");
        }

        q.bindLong(7, 0);

        for (int i = 8; i <= 11; i++) {
            q.bindString(i, "");
        }
        q.bindLong(12, 0);

        q.bindString(13, "");

        q.executeInsert();
    }

    /**
     * Clears the nick, password and device id (guest flag back to 0) through SaveUserData, matched
     * on the current nick, then the name, email and avatar. The phone, location, sharing flag and
     * user password stay. AppSettings is left holding a UserInfo with empty fields, not null.
     */
    public void unregister(Context context, AppSettings appSettings) {
        SaveUserData("", "", "", context, appSettings);
        setUserName("", context, appSettings);
        setUserEmail("", context, appSettings);
        setUserAvatar("",context, appSettings);
    }
}
