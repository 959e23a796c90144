/*
 * Calls the page's JavaScript function stopVideo() in the owner fragment's webView. From KitKat on
 * it uses evaluateJavascript, which needs that API level, and before that it loads a javascript:
 * URL. Run it on the UI thread, as WebView calls require.
 */
package app.chat.ui;

import android.os.Build;

public class StopVideoRunnable implements Runnable {

    public final SetupYtPlaylistFragment owner;

    public StopVideoRunnable(final SetupYtPlaylistFragment owner)  {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            owner.webView.evaluateJavascript(
                    "stopVideo();",
                    null);
        } else {
            owner.webView.loadUrl(
                    "javascript:stopVideo();");
        }
    }
}
