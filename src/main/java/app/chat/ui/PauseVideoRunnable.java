/*
 * Runnable that calls the page's pauseVideo() in the fragment's WebView, using evaluateJavascript
 * on API 19 and later and a javascript: URL otherwise.
 */
package app.chat.ui;

import android.os.Build;

public class PauseVideoRunnable implements Runnable {
    public final SetupYtPlaylistFragment mf;

    public PauseVideoRunnable(SetupYtPlaylistFragment fragment) {
        mf = fragment;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= 19) {
            mf.webView.evaluateJavascript("pauseVideo();", null);
        } else {
            mf.webView.loadUrl("javascript:pauseVideo();");
        }
    }
}
