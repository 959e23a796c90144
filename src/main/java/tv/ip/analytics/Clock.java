package tv.ip.analytics;

// The analytics library's time: seconds since the epoch, as fact buckets and intervals count it.
public class Clock {

    public static long now() {
        // Integer division truncates, so 1999 ms becomes 1 second.
        return System.currentTimeMillis() / 1000;
    }
}
