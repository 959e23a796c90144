package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import app.call.audio.AppController;
import tv.ip.mano.R;
import tv.ip.my.activities.MyConversationListActivity;

/**
 * Opens the conversations and clears the highlight of a private message.
 */
public class AlertClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public AlertClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The accent that marks a new private message is reset to white when the conversations are
        // opened.
        activity.alertButton.setColorFilter(AppController.getColor(activity, R.color.white));
        activity.startActivity(new Intent(activity, MyConversationListActivity.class));
    }
}
