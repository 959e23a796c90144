/*
 * Accepts a file name only when it begins with the given prefix.
 */
package app.storage;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilter implements FilenameFilter {

    public final String prefix;

    public PrefixFilter(ChatDatabase chatDatabase, String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Matching is case-sensitive, and an empty prefix accepts every name.
        return name.startsWith(prefix);
    }
}
