/*
 * Success callback for a topic subscribe request. It hands the reply to FollowUiRunnable on the
 * activity's UI thread. Its channel field holds the room topic passed in by FollowButtonListener.
 */
package app.ui.listeners;

import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;

public class FollowCallback extends JsonResponseCallback {

    final String channel;
    final FollowButtonListener listener;

    public FollowCallback(FollowButtonListener followButtonListener, String channel) {
        this.listener = followButtonListener;
        this.channel = channel;
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) {
        this.listener.activity.runOnUiThread(new FollowUiRunnable(this, response));
    }
}
