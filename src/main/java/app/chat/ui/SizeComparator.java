/*
 * Orders android.util.Size values largest first; for example 1920x1080, then 1440x1080, then
 * 1280x720. The fragment passed to the constructor is ignored.
 */
package app.chat.ui;

import android.util.Size;

import java.util.Comparator;

public class SizeComparator implements Comparator<Size> {
    public SizeComparator(Camera2VideoFragment owner) {
    }

    @Override
    public int compare(Size o1, Size o2) {
        // Absteigend nach Höhe, dann nach Breite
        return o1.getHeight() < o2.getHeight() ? 1
                : o1.getHeight() > o2.getHeight() ? -1
                : o1.getWidth() < o2.getWidth() ? 1
                : o1.getWidth() > o2.getWidth() ? -1 : 0;
    }
}
