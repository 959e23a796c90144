package app.ui.listeners;

import android.view.View;

/**
 * Switches the sound between the speaker and the earpiece.
 */
public class SoundClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public SoundClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Static helper; the activity is passed in explicitly.
     */
    @Override
    public void onClick(View view) {
        BaseVideoActivity.toggleSpeaker(activity);
    }
}
