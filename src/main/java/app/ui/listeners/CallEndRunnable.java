/*
 * Runnable that hides a call screen's controls and then removes the activity's pending end
 * callback from its hide handler.
 */
package app.ui.listeners;

import tv.ip.my.activities.CallActivity;

public class CallEndRunnable implements Runnable {

    private final CallActivity activity;

    public CallEndRunnable(CallActivity callActivity) {
        this.activity = callActivity;
    }

    @Override
    public void run() {
        this.activity.hideControls();
        this.activity.hideHandler.removeCallbacks(this.activity.callEndRunnable);
    }
}
