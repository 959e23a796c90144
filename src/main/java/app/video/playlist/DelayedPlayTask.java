/*
 * Posted 500 ms after the player reports PLAYING: tells AppController the video is playing,
 * updates its player state and refreshes the controls.
 */
package app.video.playlist;

import app.call.audio.AppController;

public class DelayedPlayTask implements Runnable {
    public DelayedPlayTask(YouTubePlayerController youTubePlayerController) {
    }

    @Override
    public void run() {
        AppController.instance.onVideoPlaying();
        AppController.instance.updatePlayerState(true,false);
        AppController.instance.refreshControls();
    }
}
