/*
 * Creates one DefaultPageCache lazily on the first getInstance call and returns that same object
 * afterwards.
 */
package app.cache;

public class DefaultPageCache extends PageCache
{
    public static DefaultPageCache instance = null;

    public static DefaultPageCache getInstance()
    {
        if ( instance == null )
        {
            instance = new DefaultPageCache();
        }

        return instance;
    }

}
