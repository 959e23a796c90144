package app.call.audio;

import app.util.ChatNotification;

public class NotifyListenersTask implements Runnable {

    public final AppController controller;
    public final long timestamp;
    public final ChatNotification.NotificationStatus status;
    public final boolean persistent;

    public NotifyListenersTask(AppController controller, long timestamp, ChatNotification.NotificationStatus status, boolean persistent) {
        this.controller = controller;
        this.timestamp = timestamp;
        this.status = status;
        this.persistent = persistent;
    }

    @Override
    public void run() {
        synchronized (controller.listeners) {
            for (SyncListener l: controller.listeners) {
                if (l != null) {
                    l.onCallStatus(timestamp, status, persistent);
                }
            }
        }
    }
}
