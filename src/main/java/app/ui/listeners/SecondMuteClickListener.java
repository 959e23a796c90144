package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyClassesListActivity;

/**
 * Opens the list of rooms.
 */
public class SecondMuteClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public SecondMuteClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the room list above the video activity.
     */
    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, MyClassesListActivity.class));
    }
}
