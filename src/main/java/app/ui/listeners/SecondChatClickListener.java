package app.ui.listeners;

import android.view.View;

/**
 * Asks the channel owner for a turn to transmit.
 */
public class SecondChatClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public SecondChatClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Only sends the request; nothing here starts a transmission.
        activity.requestMediaTx2();
    }
}
