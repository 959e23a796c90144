/*
 * Runs the page's backward() script in the host fragment's WebView, then hands the host's stored
 * state fields, with false as the fourth argument, to its player model.
 */
package app.video.playlist;

import android.os.Build;
import android.webkit.WebView;

/**
 * Skips backward in the web player and reports the current player state.
 */
public class BackwardRunnable implements Runnable {

    public final YtFragment host;

    public BackwardRunnable(YtFragment host) {
        this.host = host;
    }

    @Override
    public void run() {
        WebView webView = host.webView;
        // With no WebView, nothing runs and no state is reported.
        if (webView == null) return;

        // evaluateJavascript exists only from KitKat; older versions run the script by loading a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("backward();", null);
        } else {
            webView.loadUrl("javascript:backward();");
        }

        host.playerModel.onPlayerStateChange(host.playerState, host.duration, host.position, false, host.volume, host.lastFlag);
    }
}
