package app.ui.listeners;

import android.view.View;

/**
 * Unmutes the microphone of the transmission.
 */
public class CameraClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    /**
     * Unmutes before calling disconnect; MicClickListener does the same with muteMic instead.
     */
    public CameraClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.controller.unmuteMic();
        activity.disconnect();
    }
}
