package tv.ip.my.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** Web view of the web tab; keeps its load state so a shared instance can be moved between screens. */
public class AppWebView extends WebView {

    /**
     * Implemented by the screen hosting pull-to-refresh; told whether refreshing may start.
     */
    public interface WebViewListener {
        void disableRefresh();

        void enableRefresh();
    }

    public WebViewListener listener;
    /**
     * Each of these fields holds only what its setter last set.
     */
    public boolean loading = false;
    public boolean reloadPending = false;
    public int loadProgress = 0;

    public AppWebView(Context context) {
        super(context);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Stored as given, with no clamping.
     */
    public void setLoadProgress(int progress) {
        loadProgress = progress;
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    /**
     * reloadPending is cleared only by a later call with false.
     */
    public void setPageError(boolean error) {
        // a page that failed is reloaded when the tab is shown again
        reloadPending = error;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // pull-to-refresh only while the page is at its top
        if (listener != null) {
            // A scroll offset t of 0 means the page is at its top. With a null listener scrolling
            // changes nothing.
            if (t == 0) {
                listener.enableRefresh();
            } else {
                listener.disableRefresh();
            }
        }
    }
}
