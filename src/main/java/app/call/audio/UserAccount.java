package app.call.audio;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.storage.UserConfDb;

/**
 * One row of the user_conf table of UserConfDb: the account of a user of this device.
 * Each setter takes the new value and whether to save the row at once.
 */
public class UserAccount {
    public String nick;
    public String token;
    public String userId;
    public String phonePrefix;
    public String phoneNumber;
    public boolean guest;
    public String userName;
    public String email;
    public String avatarId;
    public boolean sharingLocation;
    public long birthDate;
    public String gender;
    public boolean active;
    public String databaseName;

    // the device_id of the row when it was read or last saved
    private String savedId;

    /**
     * The database name follows the nick, e.g. nick "x1" gives "my_database_x1".
     */
    public UserAccount(String nick, String userId, String token, String phonePrefix, String phoneNumber, boolean guest, boolean active) {
        this.nick = nick;
        this.token = token;
        this.userId = userId;
        this.phonePrefix = phonePrefix;
        this.phoneNumber = phoneNumber;
        this.guest = guest;
        this.active = active;
        this.databaseName = "my_database_" + nick;
    }

    /**
     * database_name from the row replaces the one derived from the nick; savedId ties later saves
     * to this row.
     */
    public static UserAccount fromCursor(Cursor cursor) {
        UserAccount account = new UserAccount(
                cursor.getString(cursor.getColumnIndex("device_nick")),
                cursor.getString(cursor.getColumnIndex("device_id")),
                cursor.getString(cursor.getColumnIndex("device_password")),
                cursor.getString(cursor.getColumnIndex("phone_prefix_0")),
                cursor.getString(cursor.getColumnIndex("phone_number")),
                cursor.getInt(cursor.getColumnIndex("is_guest")) == 1,
                cursor.getInt(cursor.getColumnIndex("active")) == 1);
        account.userName = cursor.getString(cursor.getColumnIndex("user_name"));
        account.email = cursor.getString(cursor.getColumnIndex("user_email"));
        account.avatarId = cursor.getString(cursor.getColumnIndex("user_avatar_id"));
        account.sharingLocation = cursor.getInt(cursor.getColumnIndex("is_sharing_location")) == 1;
        account.birthDate = cursor.getLong(cursor.getColumnIndex("birth_date"));
        account.gender = cursor.getString(cursor.getColumnIndex("gender"));
        account.databaseName = cursor.getString(cursor.getColumnIndex("database_name"));
        account.savedId = account.userId;
        return account;
    }

    public String getDatabaseName() {
        // A null or empty name falls back to the shared "my_database".
        if (databaseName == null || databaseName.isEmpty()) {
            return "my_database";
        }
        return databaseName;
    }

    public String getDeviceNick() {
        return nick;
    }

    public boolean isLoggedIn() {
        // Needs nick, id and token all non-empty; clearCredentials empties exactly these three.
        return nick != null && !nick.isEmpty() && userId != null && !userId.isEmpty()
                && token != null && !token.isEmpty();
    }

    private void save() {
        SQLiteDatabase db = UserConfDb.instance.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("device_nick", nick);
        cv.put("device_password", token);
        cv.put("device_id", userId);
        cv.put("phone_prefix_0", phonePrefix);
        cv.put("phone_number", phoneNumber);
        cv.put("is_guest", guest ? 1 : 0);
        cv.put("user_name", userName);
        cv.put("user_email", email);
        cv.put("user_avatar_id", avatarId);
        cv.put("is_sharing_location", sharingLocation ? 1 : 0);
        cv.put("birth_date", birthDate);
        cv.put("gender", gender);
        cv.put("active", active ? 1 : 0);
        cv.put("database_name", databaseName);
        // Updates the row stored under savedId, so a changed userId rewrites that row instead of
        // adding one. Inserts when the row was never saved or when no row matched.
        if (savedId == null || db.update("user_conf", cv, "device_id=?", new String[]{savedId}) == 0) {
            db.insert("user_conf", null, cv);
        }
        // Later saves find the row by the id just written.
        savedId = userId;
    }

    // forgets the login, keeping the row
    public void clearCredentials() {
        nick = "";
        userId = "";
        token = "";
        save();
    }

    // removes the account from this device
    public void clear() {
        // Deletes the stored row; guest, active, birth date, gender and location sharing stay in
        // memory, and a later save inserts a new row.
        if (savedId != null) {
            UserConfDb.instance.getWritableDatabase().delete("user_conf", "device_id=?", new String[]{savedId});
        }
        nick = "";
        userId = "";
        token = "";
        phonePrefix = "";
        phoneNumber = "";
        userName = "";
        email = "";
        avatarId = "";
        savedId = null;
    }

    public void setActive(boolean active, boolean save) {
        if (active) {
            // Activating first turns off every row through deactivateAll, even when this row is
            // not saved.
            UserConfDb.instance.deactivateAll();
        }
        this.active = active;
        if (save) save();
    }

    // the chat database follows the nick
    public void setDeviceNick(String nick, boolean save) {
        this.nick = nick;
        // The nick now points to another database; this code does not move data stored under the
        // old name.
        this.databaseName = "my_database_" + nick;
        if (save) save();
    }

    public void setUserName(String userName, boolean save) {
        this.userName = userName;
        if (save) save();
    }

    public void setToken(String token, boolean save) {
        this.token = token;
        if (save) save();
    }

    public void setGuest(boolean guest, boolean save) {
        this.guest = guest;
        if (save) save();
    }

    public void setPhoneNumber(String phoneNumber, boolean save) {
        this.phoneNumber = phoneNumber;
        if (save) save();
    }

    public void setEmail(String email, boolean save) {
        this.email = email;
        if (save) save();
    }

    public void setAvatarId(String avatarId, boolean save) {
        this.avatarId = avatarId;
        if (save) save();
    }

    public void setSharingLocation(boolean sharingLocation, boolean save) {
        this.sharingLocation = sharingLocation;
        if (save) save();
    }

    public void setBirthDate(long birthDate, boolean save) {
        this.birthDate = birthDate;
        if (save) save();
    }

    public void setGender(String gender, boolean save) {
        this.gender = gender;
        if (save) save();
    }
}
