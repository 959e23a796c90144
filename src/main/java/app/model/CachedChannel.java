/*
 * Holds one channel's listing data and decides whether it has something new. hasNews is true when
 * the unread flag is set. Otherwise it compares activeAt against the last_ts stored for the
 * channel in the my_channel table, and when no row is found it treats activity within the last six
 * hours of server time as new. Ordering puts rank-3 channels first and treats all others as equal,
 * and equality is by id alone.
 */
package app.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.storage.ChatDatabase;

public class CachedChannel implements Comparable {
    public String baseChannel;
    public long activeAt;
    public boolean unread;
    public String channelName;
    public int audience;
    public String description;
    public String displayName;
    public String featuredId;
    public String eventTitle;
    public String categoryId;
    public int id;
    public int followers;
    public boolean pinned;
    public String pendingFeaturedId = "";
    public int rank;
    public String avatarThumbUrl = "";
    public String featuredUrl = "";
    public long eventTime;

    public CachedChannel(String channelName, String displayName, int audience, int rank, int id, String categoryId) {
        this.channelName = channelName;
        this.displayName = displayName;
        this.audience = audience;
        this.rank = rank;
        this.id = id;
        this.categoryId = categoryId;
        // A name ending in "-p" gives the name without that suffix, e.g. "news-p" gives "news";
        // any other name leaves baseChannel null.
        this.baseChannel = channelName.endsWith("-p") ? channelName.substring(0, channelName.length() - 2) : null;
    }

    @Override
    public int compareTo(Object obj) {
        CachedChannel cachedChannel = (CachedChannel) obj;
        // Returns -1 when only this channel has rank 3, so it sorts ahead. Two channels with rank
        // 3, or two without it, compare as 0, so a stable sort keeps their existing order.
        if (this.rank == 3) {
            return cachedChannel.rank == 3 ? 0 : -1;
        }
        return cachedChannel.rank == 3 ? 1 : 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && (obj instanceof CachedChannel) && this.id == ((CachedChannel) obj).id;
    }

    public boolean hasNews() {
        if (this.unread) {
            return true;
        }
        SQLiteOpenHelper database = ChatDatabase.instance;
        String str = this.channelName;
        Long lastSeen;
        // The read runs under the ChatDatabase.instance lock, the same object FeaturedIdSaver
        // locks on.
        synchronized (database) {
            if (str == null) {
                lastSeen = 0L;
            } else {
                String format = String.format("SELECT * FROM %s WHERE %s = ?", "my_channel", "channel");
                SQLiteDatabase readableDatabase = database.getReadableDatabase();
                Cursor cursor = null;
                lastSeen = null;
                try {
                    cursor = readableDatabase.rawQuery(format, new String[]{str});
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        lastSeen = cursor.getLong(cursor.getColumnIndex("last_ts"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // A stored last_ts takes precedence over the six-hour window even when it is older than
        // six hours.
        if (lastSeen != null) {
            return this.activeAt > lastSeen;
        }
        return this.activeAt > AppController.instance.getServerTime() - TimeUnit.HOURS.toMillis(6L);
    }

    public CachedChannel() {
    }
}
