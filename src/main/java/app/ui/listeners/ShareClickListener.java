package app.ui.listeners;

import android.view.View;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandType;

/**
 * Cloud recorder: stops the playlist.
 */
public class ShareClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public ShareClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Stopped state is set before STOP is sent, so the controls redraw at once.
     */
    @Override
    public void onClick(View view) {
        activity.lockClsControls(false);
        activity.clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED);
        activity.clsController.sendCommand(CommandType.STOP, new HideProgressCallbackFour(activity));
        activity.setupClsControls();
    }
}
