/*
 * Runnable that runs the page's stopVideo() script in the fragment's web view, via
 * evaluateJavascript from KitKat or a javascript: URL before; does nothing when the web view is
 * null.
 */
package app.video.playlist;

import android.os.Build;

import static android.os.Build.VERSION_CODES.KITKAT;

public class StopVideoTask implements Runnable {
	public final YtFragment player;

	public StopVideoTask(YtFragment player) {
		this.player = player;
	}

	@Override
	public void run() {
		if(player.webView == null) return;
		if (Build.VERSION.SDK_INT >= KITKAT) {
			player.webView.evaluateJavascript("stopVideo();",null);
		} else player.webView.loadUrl("javascript:stopVideo();");
	}
}
