/*
 * Runnable that runs the page's mute() script in the fragment's web view, via evaluateJavascript
 * from KitKat or a javascript: URL before, then reports muted=true with the fragment's cached
 * playback values; skipped when the web view is null.
 */
package app.video.playlist;

import android.os.Build;

import static android.os.Build.VERSION_CODES.KITKAT;

	public class MuteTask implements Runnable {
		public final YtFragment player;

		public MuteTask(YtFragment player) {
			this.player = player;
		}

		@Override
		public void run() {
			if(player.webView == null) return;
			if (Build.VERSION.SDK_INT >= KITKAT) {
				player.webView.evaluateJavascript("mute();",null);
			} else player.webView.loadUrl("javascript:mute();");

			player.playerModel.onPlayerStateChange(player.playerState, player.duration, player.position, true, player.volume, player.lastFlag);
		}
	}
