package app.ui.listeners;

import android.view.View;

/**
 * Pauses or resumes the camera of the transmission.
 */
public class CameraToggleClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public CameraToggleClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The flag is flipped before the activity call, so onStop2 and dismissAll already see the
        // new value.
        if (activity.controller.cameraPaused) {
            activity.controller.cameraPaused = false;
            activity.onStop2();
        } else {
            activity.controller.cameraPaused = true;
            activity.dismissAll();
        }
    }
}
