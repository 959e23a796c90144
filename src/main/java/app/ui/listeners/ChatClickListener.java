package app.ui.listeners;

import android.view.View;

/**
 * Turns the microphone of the transmission off or on.
 */
public class ChatClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public ChatClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Toggles from the current micMuted value, so two taps bring it back to the first state.
        if (activity.controller.micMuted) {
            activity.controller.unmuteMic();
        } else {
            activity.controller.muteMic();
        }
        activity.disconnect();
    }
}
