package app.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

// Pages and media lines kept for a while; the cleaner drops the old ones every 30 seconds
public abstract class PageCache {

    public static class Page {
        // when it was cached: the cleaner drops it 30 seconds later
        public final long createdAt = System.currentTimeMillis();
    }

    public final ArrayList<Page> pages = new ArrayList<>();
    public final ArrayList<MediaLineParser> lines = new ArrayList<>();
    public Handler handler;
    public Cleaner cleaner;

    public PageCache() {
        handler = new Handler(Looper.getMainLooper());
        cleaner = new Cleaner(this);
        handler.postDelayed(cleaner, 30000L);
    }

    // gives back the room of the pages dropped
    public void compact() {
        synchronized (pages) {
            pages.trimToSize();
        }
    }

    // the pages of a media line go with it; pages are not kept per line, so only the room is given back
    public void evict(String line) {
        synchronized (lines) {
            lines.trimToSize();
        }
    }
}
