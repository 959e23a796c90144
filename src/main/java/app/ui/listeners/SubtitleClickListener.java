package app.ui.listeners;

import android.view.View;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandType;

/**
 * Cloud recorder: pauses the playlist.
 */
public class SubtitleClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public SubtitleClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Paused state is set before PAUSE is sent, so setupClsControls reflects it immediately.
     */
    @Override
    public void onClick(View view) {
        activity.lockClsControls(false);
        activity.clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED);
        activity.clsController.sendCommand(CommandType.PAUSE, new HideProgressCallbackThree(activity));
        activity.setupClsControls();
    }
}
