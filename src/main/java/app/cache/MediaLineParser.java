package app.cache;

import java.util.regex.Pattern;

public class MediaLineParser {

    // when it was cached: the cleaner drops it 30 seconds later
    public final long createdAt = System.currentTimeMillis();

    // Expression for MEDIA lines; the compiled pattern is not kept
    static {
        Pattern.compile(":(\\S+)[ ]+MEDIA[ ]+(\\d+)[ ]+(\\S+)[ ]+(\\S+)[ ]+([a-zA-Z]+)[ ]+(\\d+)(?:[ ]+\\$(\\d+)[ ]+(.+))?");
    }

    @Override
    public boolean equals(Object o) {
        if ( o instanceof MediaLineParser ) {
            return true;
        }

        return false;
    }

}
