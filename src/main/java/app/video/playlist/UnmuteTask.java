/*
 * Runnable that runs the page's unMute() script in the fragment's web view, via evaluateJavascript
 * from KitKat or a javascript: URL before, then reports muted=false with the fragment's cached
 * playback values; skipped when the web view is null.
 */
package app.video.playlist;

import android.os.Build;

import static android.os.Build.VERSION_CODES.KITKAT;

public class UnmuteTask implements Runnable {
	public final YtFragment player;

	public UnmuteTask(YtFragment player) {
		this.player = player;
	}

	@Override
	public void run() {
		if(player.webView == null) return;
		if (Build.VERSION.SDK_INT >= KITKAT) {
			player.webView.evaluateJavascript("unMute();", null);
		} else player.webView.loadUrl("javascript:unMute();");

		player.playerModel.onPlayerStateChange(player.playerState, player.duration, player.position, false, player.volume, player.lastFlag);
	}
}
