package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyConversationListActivity;

/**
 * Opens the conversations.
 */
public class PrevChannelClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public PrevChannelClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the conversation list above the video activity.
     */
    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, MyConversationListActivity.class));
    }
}
