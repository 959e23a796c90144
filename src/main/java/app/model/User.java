package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.call.audio.AppController;
import app.storage.ChatDatabase;

/**
 * Represents a user.
 */
public class User extends Contact {

    /**
     * Reads the row at the cursor's current position. Flags are true only when stored as exactly
     * 1, and every named column must exist.
     */
    public static User fromCursor(Cursor cursor) {
        User user = new User();
        user.nick = cursor.getString(cursor.getColumnIndex("nick"));
        user.name = cursor.getString(cursor.getColumnIndex("name"));
        user.avatarId = cursor.getString(cursor.getColumnIndex("avatar_id"));
        user.blocked = cursor.getInt(cursor.getColumnIndex("blocked")) == 1;
        user.follower = cursor.getInt(cursor.getColumnIndex("follower")) == 1;
        user.following = cursor.getInt(cursor.getColumnIndex("following")) == 1;
        user.chatting = cursor.getInt(cursor.getColumnIndex("chatting")) == 1;
        user.irmUser = cursor.getInt(cursor.getColumnIndex("irm_user")) == 1;
        user.lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
        user.phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
        cursor.getInt(cursor.getColumnIndex("is_bot"));
        user.awaySince = cursor.getLong(cursor.getColumnIndex("away_since"));
        user.lives = cursor.getInt(cursor.getColumnIndex("lives"));
        return user;
    }

    /**
     * Parses a user and upserts it into my_user. A missing or empty nick returns a bare user and
     * writes nothing. The count is read from the "lifes" key.
     */
    public static User fromJsonBasic(JSONObject object) {
        User user = new User();
        user.nick = object.optString("nick", "");
        if (user.nick.isEmpty()) {
            return user;
        }
        // name defaults to the nick when absent.
        user.name = object.optString("name", user.nick);
        user.avatarId = object.optString("avatar_id", "");
        user.awaySince = object.optLong("away_since", 0);
        user.lives = object.optInt("lifes", 0);

        // Stamping now keeps isStale false for the next five minutes.
        user.lastUpdate = System.currentTimeMillis();

        ChatDatabase database = ChatDatabase.instance;
        // The lookup and the write happen under one lock on the shared helper, so two updates for
        // one nick cannot both insert.
        synchronized (database) {
            if (user.nick != null && !user.nick.isEmpty()) {
                // Rows are keyed by the lowercased nick, so "Bob" and "bob" share one record.
                String nick = user.nick.toLowerCase();

                // Looks up the stored record for this nickname.
                Contact existingUser = database.getUser(nick);
                if (existingUser != null) {

                    // The avatar differs from the stored one.
                    String storedAvatarId = existingUser.avatarId;
                    String newAvatarId = user.avatarId;
                    try {
                        // A null stored avatar never equals the new one, so it also triggers
                        // onAvatarChanged.
                        if (!newAvatarId.equalsIgnoreCase(storedAvatarId)) {
                            AppController.onAvatarChanged(user.nick);
                        }
                    } catch (Exception e) { }
                }

                SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Stores getDisplayName(), which is the nick, not the JSON name, while
                // showUserList is on.
                values.put("name", user.getDisplayName());
                values.put("avatar_id", user.avatarId);
                values.put("away_since", user.awaySince);
                values.put("lives", user.lives);
                values.put("last_update", user.lastUpdate);

                if (existingUser != null) {
                    // Updates by the nick as stored in the existing row.
                    sqLiteDatabase.update("my_user", values, "nick=?", new String[] {
                            existingUser.nick });
                } else {
                    // New rows get the lowercased nick.
                    values.put("nick", nick);
                    sqLiteDatabase.insert("my_user", null, values);
                }
            }
        }
        return user;
    }

    /**
     * Same upsert as fromJsonBasic, but also reads and stores following, follower and blocked,
     * each defaulting to false.
     */
    public static User fromJsonFull(JSONObject object) {

        User user = new User();
        user.nick = object.optString("nick", "");
        if (user.nick.isEmpty()) {
            return user;
        }
        user.name = object.optString("name", user.nick);
        user.avatarId = object.optString("avatar_id", "");
        user.awaySince = object.optLong("away_since", 0);
        user.lives = object.optInt("lifes", 0);
        user.following = object.optBoolean("following", false);
        user.follower = object.optBoolean("follower", false);
        user.blocked = object.optBoolean("blocked", false);

        user.lastUpdate = System.currentTimeMillis();

        ChatDatabase database = ChatDatabase.instance;
        synchronized (database) {
            if (user.nick != null && !user.nick.isEmpty()) {
                String nick = user.nick.toLowerCase();

                // Looks up the stored record for this nickname.
                Contact existingUser = database.getUser(nick);
                if (existingUser != null) {
                    
                    // The avatar differs from the stored one.
                    String storedAvatarId = existingUser.avatarId;
                    String newAvatarId = user.avatarId;
                    try {
                        if (!newAvatarId.equalsIgnoreCase(storedAvatarId)) {
                            AppController.onAvatarChanged(user.nick);
                        }
                    } catch (Exception e) { }
                }

                SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("name", user.getDisplayName());
                values.put("avatar_id", user.avatarId);
                values.put("away_since", user.awaySince);
                values.put("lives", user.lives);
                // Booleans are stored as 1 or 0, which matches the == 1 checks in fromCursor.
                values.put("following", user.following);
                values.put("follower", user.follower);
                values.put("blocked", user.blocked);
                values.put("last_update", user.lastUpdate);

                if (existingUser != null) {
                    sqLiteDatabase.update("my_user", values, "nick=?", new String[] {
                            existingUser.nick });
                } else {
                    values.put("nick", nick);
                    sqLiteDatabase.insert("my_user", null, values);
                }
            }
        }
        return user;
    }

    /** Whether the user is being followed by the local user. */
    public boolean following = false;

    /** Whether the user is following the local user. */
    public boolean follower = false;

    /** Whether the user has been blocked by the local user. */
    public boolean blocked = false;

    public boolean isBot = false;

    public boolean verified = false;

    public boolean irmUser = false;

    public String phoneNumber ;

    /** The time since this idle user has been away. */
    public long awaySince = 0;

    /** Number of lives of the user. */
    public int lives = 0;

    public boolean chatting = false;

    public double ratio;

    /* User activity notion. */

    /** Milliseconds after the last update during which the user is not stale. */
    public final long activeWindowMillis = TimeUnit.MINUTES.toMillis(5);

    /** Milliseconds after the last update after which a named user is stale. */
    public final long awayWindowMillis = TimeUnit.HOURS.toMillis(1);

    public User() {
    }

    public User(String nick) {
        this.nick = nick;
    }

    /**
     * Returns whether the user has been blocked by the local user.
     *
     * @return `true` if the user has been blocked by the local user, `false`
     *         otherwise.
     */
    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Checks whether the user is following the local user.
     *
     * @return `true` if the user is following the local user, `false`
     *         otherwise.
     */
    public boolean isFollower() {
        return follower;
    }

    /**
     * Checks whether the local user is following the user.
     *
     * @return `true` if the local user is following the user, `false`
     *         otherwise.
     */
    public boolean isFollowing() {
        return following;
    }

    /**
     * Chat is refused while the user list is shown and for blocked users.
     * privacy_private_chat_key: missing or 0 allows anyone, 1 requires mutual follow, 2 refuses
     * everyone, and other values act like 0.
     */
    public boolean isChatAllowed() {
        if(AppController.instance.settings.showUserList) { return false; }
        Integer privacy_private_chat_key = ChatDatabase.instance.getIntSetting("privacy_private_chat_key");
        if(privacy_private_chat_key == null) { privacy_private_chat_key = 0; }
        // Mutual follow needs both directions.
        boolean is_followed = isFollower() && isFollowing();
        return !isBlocked() && privacy_private_chat_key != 2 && (privacy_private_chat_key != 1 || is_followed);
    }

    /**
     * Checks whether the user's stale or active.
     *
     * @return `true` if the user is stale, `false` otherwise.
     */
    public boolean isStale() {
        long currentTime = System.currentTimeMillis();

        // With lastUpdate at 0, a user is active until 5 minutes. A named user is stale only after
        // 60 minutes; an unnamed one is stale from 5 minutes on.
        if (currentTime < (lastUpdate + activeWindowMillis)) {
            // User is active.
            return false;
        }

        // A user without a name is stale as soon as the active window ends.
        if (name == null || name.isEmpty()) {
            return true;
        }

        // Strictly greater, so exactly 60 minutes after lastUpdate still counts as not stale.
        return currentTime > (lastUpdate + awayWindowMillis);
    }


    /**
     * Sets the user as blocked or not by the local user.
     *
     * @param blocked The blocked status of the user from the local user
     *                standpoint.
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Sets if the user is following or not the local user.
     *
     * @param follower Whether the user is following or not the local user.
     */
    public void setFollower(boolean follower) {
        this.follower = follower;
    }

    /**
     * Sets if the local user is following or not the user.
     *
     * @param following Whether the local user is following or not the
     *                  user.
     */
    public void setFollowing(boolean following) {
        this.following = following;
    }
}
