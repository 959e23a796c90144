/*
 * Applies a successful subscribe reply on the UI thread. Only if the controller finds that the
 * reply matches the topic does it tint the follow button with the accent color and add the topic
 * to settings, so the next follow tap offers to unsubscribe.
 */
package app.ui.listeners;

import app.call.audio.AppController;
import tv.ip.mano.R;

public class FollowUiRunnable implements Runnable {

    private final FollowCallback callback;
    private final Object response;

    public FollowUiRunnable(FollowCallback followCallback, Object response) {
        this.callback = followCallback;
        this.response = response;
    }

    @Override
    public void run() {
        if (this.callback.listener.activity.controller.matchesChannel(this.response, this.callback.channel)) {
            BaseVideoActivity activity = this.callback.listener.activity;
            activity.topicSubscribeButton.setColorFilter(AppController.getColor(activity, R.color.accentColor));
            this.callback.listener.activity.controller.settings.addSnsTopic(this.callback.channel);
        }
    }
}
