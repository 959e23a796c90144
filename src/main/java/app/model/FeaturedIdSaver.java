/*
 * A Runnable that writes a channel's pendingFeaturedId into the my_channel table, first
 * invalidating the channel when the value differs from the stored one. It reads featured_id for
 * the channel under the ChatDatabase.instance lock and compares the two ignoring case. It then
 * updates the existing row or inserts a new one under the same lock.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.call.audio.AppController;
import app.storage.ChatDatabase;

public class FeaturedIdSaver implements Runnable {
    public final CachedChannel entry;

    public FeaturedIdSaver(CachedChannel cachedChannel) {
        this.entry = cachedChannel;
    }

    @Override
    public void run() {
        SQLiteOpenHelper database = ChatDatabase.instance;
        String channelName = this.entry.channelName;
        String storedFeaturedId;
        synchronized (database) {
            // A null channel name skips the query and counts as no stored id, so the channel is
            // still invalidated below but nothing is written.
            if (channelName == null) {
                storedFeaturedId = null;
            } else {
                String query = String.format("SELECT %s FROM %s WHERE %s = ?", "featured_id", "my_channel", "channel");
                SQLiteDatabase readableDatabase = database.getReadableDatabase();
                Cursor cursor = null;
                try {
                    cursor = readableDatabase.rawQuery(query, new String[]{channelName});
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        storedFeaturedId = cursor.getString(cursor.getColumnIndex("featured_id"));
                    } else {
                        storedFeaturedId = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    storedFeaturedId = null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // Example: stored "abc" and pending "ABC" match, so there is no invalidation. A missing
        // row or a read error leaves null and always invalidates.
        if (storedFeaturedId == null || !storedFeaturedId.equalsIgnoreCase(this.entry.pendingFeaturedId)) {
            AppController.invalidateChannel(this.entry.channelName);
        }
        ChatDatabase instance = ChatDatabase.instance;
        if (instance != null) {
            CachedChannel cachedChannel = this.entry;
            String name = cachedChannel.channelName;
            String featuredId = cachedChannel.pendingFeaturedId;
            synchronized (instance) {
                if (name != null) {
                    // The existence check and the write happen within one hold of the lock, so no
                    // other code locking on the same instance can add the row in between. An
                    // update changes only featured_id, while an insert creates the row with both
                    // channel and featured_id.
                    boolean exists = instance.channelExists(name);
                    SQLiteDatabase writableDatabase = instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("featured_id", featuredId);
                    if (exists) {
                        writableDatabase.update("my_channel", values, "channel=?", new String[]{name});
                    } else {
                        values.put("channel", name);
                        writableDatabase.insert("my_channel", null, values);
                    }
                }
            }
        }
    }
}
