/*
 * Expires entries from a shared cache on a timer. Each run scans the cache's page list and then
 * its parsed-line list, holding each list's monitor while it works, and removes entries created
 * more than 30 seconds earlier. It calls compact after pages are removed and evict after lines are
 * removed, then queues the cache's cleaner to run again 30 seconds later.
 */
package app.cache;

import java.util.ArrayList;
import java.util.List;

public class Cleaner implements Runnable
{
    public final PageCache cache;

    public Cleaner(PageCache cache)
    {
        this.cache = cache;
    }

    @Override
    public void run()
    {
        synchronized ( cache.pages )
        {
            long time = System.currentTimeMillis();
            // Expired entries are gathered first and removed afterwards, because removing from the
            // list inside the for-each loop would throw ConcurrentModificationException.
            List<PageCache.Page> remove = new ArrayList<>();

            for ( PageCache.Page p : cache.pages )
            {
                // Strictly greater: an entry created at 1000 ms is kept at 31000 ms and removed at
                // 31001 ms.
                if ( time - p.createdAt > 30000L )
                {
                    remove.add(p);
                }
            }

            if ( !remove.isEmpty() )
            {
                cache.pages.removeAll(remove);
                cache.compact();
            }
        }

        synchronized ( cache.lines )
        {
            long time = System.currentTimeMillis();
            List<MediaLineParser> remove = new ArrayList<>();
            androidx.collection.ArraySet<String> removeLocalPages = new androidx.collection.ArraySet<>(0);

            for ( MediaLineParser p : cache.lines )
            {
                if ( time - p.createdAt > 30000L )
                {
                    remove.add(p);
                    removeLocalPages.add(null);
                }
            }

            if ( !remove.isEmpty() )
            {
                cache.lines.removeAll(remove);

                for (String line : removeLocalPages)
                {
                    cache.evict(line);
                }
            }
        }

        // Clearing pending posts before posting keeps repeated runs from stacking extra delayed
        // copies on the handler.
        cache.handler.removeCallbacks(cache.cleaner);
        cache.handler.postDelayed(cache.cleaner, 30000L);
    }
}
