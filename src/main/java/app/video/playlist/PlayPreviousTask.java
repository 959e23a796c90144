package app.video.playlist;

import app.chat.ui.VideoFragment;

// Plays the previous playlist item (the current index was moved back)
public class PlayPreviousTask implements Runnable {
    public final YouTubePlayerController controller;

    public PlayPreviousTask(YouTubePlayerController controller) {
        this.controller = controller;
    }

    /**
     * The cast throws ClassCastException unless controller.playerView is a VideoFragment.
     */
    @Override
    public void run() {
        ((VideoFragment) controller.playerView).loadVideo();
    }
}
