package app.ui.listeners;

import android.view.View;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandType;

/**
 * Cloud recorder: pauses the recording.
 */
public class CastClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public CastClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Controls are unlocked and the state set to paused before PAUSE is sent; setupClsControls
        // then redraws them from that state.
        activity.lockClsControls(false);
        activity.clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED);
        activity.clsController.sendRecorderCommand(CommandType.PAUSE, new PollTimerStopCallback(activity));
        activity.setupClsControls();
    }
}
