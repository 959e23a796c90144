package app.ui.listeners;

import android.view.View;

/**
 * Starts the transmission, or stops the one running.
 */
public class VideoClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public VideoClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Starting goes through the permission request, not straight to transmission.
        if (activity.controller.isTransmitting()) {
            activity.stopTransmission();
        } else {
            activity.requestTxPermissions();
        }
    }
}
