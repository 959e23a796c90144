/*
 * Notifies every non-null listener registered on the controller with onCleared, holding the lock
 * on the listener collection for the whole loop.
 */
package app.call.audio;

public class SuspendRequestsTask implements Runnable {
    public final AppController controller;

    public SuspendRequestsTask(AppController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        synchronized (controller.listeners) {
            for (SyncListener listener : controller.listeners) {
                if (listener != null) {
                    listener.onCleared();
                }
            }
        }
    }
}
