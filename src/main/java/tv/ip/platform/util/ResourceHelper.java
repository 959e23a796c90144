package tv.ip.platform.util;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

public class ResourceHelper {

    /** The color of a resource id, in the context's theme. */
    public static int getColor(Context context, @ColorRes int colorId) {
        // ContextCompat uses the theme-aware lookup on API levels that have it and the older one
        // below.
        return ContextCompat.getColor(context, colorId);
    }
}
