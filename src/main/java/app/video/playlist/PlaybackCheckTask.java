/*
 * Runnable that reloads the current video through the player's VideoFragment; playerView must be a
 * VideoFragment or the cast fails.
 */
package app.video.playlist;

import app.chat.ui.VideoFragment;

public class PlaybackCheckTask implements Runnable {
    public final YouTubePlayerController player;

    public PlaybackCheckTask(YouTubePlayerController player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((VideoFragment) player.playerView).loadVideo();
    }
}
