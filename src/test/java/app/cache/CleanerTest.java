/*
 * Checks that one cleaner run on a fresh DefaultPageCache keeps a page and a line parser added
 * just before it, leaving each list with exactly one entry.
 */
package app.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanerTest {

    @Test
    public void aRunKeepsWhatWasCachedLessThan30SecondsAgo() {
        PageCache cache = new DefaultPageCache();
        cache.pages.add(new PageCache.Page());
        cache.lines.add(new MediaLineParser());
        cache.cleaner.run();
        assertEquals(1, cache.pages.size());
        assertEquals(1, cache.lines.size());
    }
}
