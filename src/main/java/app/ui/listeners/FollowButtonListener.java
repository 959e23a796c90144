/*
 * Follow button handler for the current channel. It looks up the channel's room topic. If the
 * settings already hold that topic, it asks in a dialog whether to unsubscribe, and
 * UnsubscribeClickListener handles the yes button. Otherwise it subscribes to the topic at once,
 * and FollowCallback handles the reply.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.call.audio.AppController;
import tv.ip.mano.R;

public class FollowButtonListener implements View.OnClickListener {

    public final BaseVideoActivity activity;

    public FollowButtonListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AppController controller = this.activity.controller;
        String channelName = controller.channelName;
        String roomTopic = controller.settings.getRoomTopic(channelName);
        if (controller.settings.hasSnsTopic(roomTopic)) {
            // Any open auth progress dialog is closed before the confirmation dialog is stored in
            // the activity's dialog field.
            this.activity.dismissAuthDialog();
            this.activity.deprecatedDialog = new AlertDialog.Builder(this.activity).setMessage(R.string.unsubscribe_channel_topic_dialog_message).setPositiveButton(R.string.yes_unsubscribe, new UnsubscribeClickListener(this, roomTopic, channelName)).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            // The dialog is shown only while the activity is not finishing; in both cases the
            // method returns without subscribing.
            if (!this.activity.isFinishing()) {
                this.activity.deprecatedDialog.show();
                return;
            }
            return;
        }
        controller.notificationController.subscribeSnsTopic(roomTopic, new FollowCallback(this, roomTopic));
    }
}
