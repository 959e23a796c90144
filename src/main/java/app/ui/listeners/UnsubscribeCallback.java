/*
 * Success callback for a topic unsubscribe request. It posts UnsubscribeUiRunnable with the reply
 * onto the UI thread of the follow button's activity, where local state is updated.
 */
package app.ui.listeners;

import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;

public class UnsubscribeCallback extends JsonResponseCallback {

    final UnsubscribeClickListener clickListener;

    public UnsubscribeCallback(UnsubscribeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) {
        this.clickListener.listener.activity.runOnUiThread(new UnsubscribeUiRunnable(this, response));
    }
}
