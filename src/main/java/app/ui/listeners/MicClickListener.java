package app.ui.listeners;

import android.view.View;

/**
 * Mutes the microphone of the transmission.
 */
public class MicClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public MicClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Mutes, then disconnects; CameraClickListener unmutes before the same call.
        activity.controller.muteMic();
        activity.disconnect();
    }
}
