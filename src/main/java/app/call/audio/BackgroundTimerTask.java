/*
 * Timer task that sets the controller's inBackground flag before calling onEnterBackground, so the
 * flag is already true inside that hook.
 */
package app.call.audio;

import java.util.TimerTask;

public class BackgroundTimerTask extends TimerTask {

    public final AppController controller;

    public BackgroundTimerTask(AppController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.inBackground = true;
        controller.onEnterBackground();
    }
}
