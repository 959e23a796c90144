package app.ui.listeners;

import android.view.View;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandType;

/**
 * Cloud recorder: stops the recording and offers it to the playlist.
 */
public class SettingsClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public SettingsClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * State is set before the command is sent, so setupClsControls draws the stopped state without
     * waiting for the answer.
     */
    @Override
    public void onClick(View view) {
        activity.lockClsControls(false);
        activity.clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED);
        activity.clsController.sendRecorderCommand(CommandType.STOP, new DateFormatCallback(activity));
        activity.setupClsControls();
    }
}
