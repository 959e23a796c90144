package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyPlaylistActivity;

/**
 * Opens the playlist of the cloud recorder.
 */
public class PlayPauseClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public PlayPauseClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * No flags: the playlist screen opens above this activity, which stays below it.
     */
    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, MyPlaylistActivity.class));
    }
}
