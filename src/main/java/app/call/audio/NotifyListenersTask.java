/*
 * Runnable that reports one call status, given as a sequence number, a status and a persistent
 * flag, to every non-null registered SyncListener. It holds the listeners lock during the loop, so
 * other code synchronized on that list cannot change it meanwhile.
 */
package app.call.audio;

import app.util.ChatNotification;

public class NotifyListenersTask implements Runnable {

    public final AppController controller;
    public final long sequence;
    public final ChatNotification.NotificationStatus status;
    public final boolean persistent;

    public NotifyListenersTask(AppController controller, long sequence, ChatNotification.NotificationStatus status, boolean persistent) {
        this.controller = controller;
        this.sequence = sequence;
        this.status = status;
        this.persistent = persistent;
    }

    @Override
    public void run() {
        synchronized (controller.listeners) {
            for (SyncListener l: controller.listeners) {
                if (l != null) {
                    l.onCallStatus(sequence, status, persistent);
                }
            }
        }
    }
}
