/*
 * Runnable for the main thread that reloads the current video through the player's VideoFragment;
 * playerView must be a VideoFragment.
 */
package app.video.playlist;

import app.chat.ui.VideoFragment;

public class ControlsRefreshTask implements Runnable {
    public final YouTubePlayerController player;

    public ControlsRefreshTask(YouTubePlayerController player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((VideoFragment) player.playerView).loadVideo();
    }
}
