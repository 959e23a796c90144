/*
 * Runnable that starts the preview by calling the page's playVideo() in the fragment's WebView.
 */
package app.chat.ui;

import android.os.Build;

public class PlayVideoRunnable implements Runnable {
    public final SetupYtPlaylistFragment fragment;

    public PlayVideoRunnable(SetupYtPlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // KITKAT is API 19, where evaluateJavascript first exists; older versions load a
        // javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            this.fragment.webView.evaluateJavascript("playVideo();", null);
        else
            this.fragment.webView.loadUrl("javascript:playVideo();");
    }
}
