package app.ui.listeners;

import android.view.View;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandType;

/**
 * Cloud recorder: plays the playlist, or resumes it.
 */
public class AudioClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public AudioClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Plays the playlist from stopped, or resumes it from paused.
     */
    @Override
    public void onClick(View view) {
        // false disables the buttons without remembering the lock, so a later unlock without force
        // can enable them again.
        activity.lockClsControls(false);
        CommandType command = activity.clsController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)
                ? CommandType.RESUME : CommandType.PLAY;
        // The state is set before the command is sent, so the buttons change at once, before the
        // bot answers.
        activity.clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING);
        activity.clsController.sendCommand(command, new HideProgressCallback(activity));
        // Redraws the buttons for the new state.
        activity.setupClsControls();
    }
}
