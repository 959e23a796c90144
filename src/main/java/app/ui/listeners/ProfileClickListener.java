package app.ui.listeners;

import android.view.View;

/**
 * Opens the profile of the channel owner, with the follow button.
 */
public class ProfileClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public ProfileClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Reads the channel name at click time, so it follows channel changes.
        activity.openProfile(activity.controller.channelName, true, false);
    }
}
