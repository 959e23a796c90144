package app.ui.listeners;

import android.view.View;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandType;

/**
 * Cloud recorder: resumes a paused recording, or starts one after a short countdown.
 */
public class FloatingFullscreenClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public FloatingFullscreenClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A paused recording is resumed at once with RESUME, without a countdown.
        if (activity.clsController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)) {
            activity.lockClsControls(false);
            activity.clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING);
            activity.clsController.sendRecorderCommand(CommandType.RESUME, new PollTimerStartCallback(activity));
            activity.setupClsControls();
            return;
        }
        // Any other state starts the countdown; removing a pending run first keeps repeated taps
        // from stacking two countdowns.
        activity.countdownContainer.setVisibility(View.VISIBLE);
        activity.countdownHandler.removeCallbacks(activity.countdownRunnable);
        activity.countdownHandler.post(activity.countdownRunnable);
    }
}
