/*
 * Abstract media item holding its path, URL, title, size, duration and order, while subclasses
 * decide caching, preparation and supported formats.
 */
package app.util;

import android.content.Context;

public abstract class BaseMedia
{
    public String path;
    public String url;
    public String title;
    public long size;
    public int durationSeconds;
    public long order;

    public abstract boolean isCached();

    public abstract void prepare(Context context, int action);

    public String getPath()
    {
        return path;
    }

    public abstract String[] getSupportedFormats();
}
