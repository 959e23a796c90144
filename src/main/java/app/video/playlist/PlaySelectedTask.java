package app.video.playlist;

import app.chat.ui.VideoFragment;

// Plays the playlist item the user picked (the current index was moved to it)
public class PlaySelectedTask implements Runnable {
    public final YouTubePlayerController controller;

    public PlaySelectedTask(YouTubePlayerController controller) {
        this.controller = controller;
    }

    /**
     * As in PlayPreviousTask, controller.playerView must be a VideoFragment. The field is read
     * when this runs, not when the task is built.
     */
    @Override
    public void run() {
        ((VideoFragment) controller.playerView).loadVideo();
    }
}
