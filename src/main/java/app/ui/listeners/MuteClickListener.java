package app.ui.listeners;

import android.view.View;

/**
 * Cloud recorder: cancels the countdown before a recording.
 */
public class MuteClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public MuteClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Cancel the pending tick first so it can't fire and change the value just reset; 3 is
        // where the next countdown starts.
        activity.countdownHandler.removeCallbacks(activity.countdownRunnable);
        activity.countdownValue = 3L;
        activity.countdownContainer.setVisibility(View.GONE);
    }
}
