/*
 * Notifies every non-null listener registered on the controller with onLoginRequired, holding the
 * lock on the listener collection for the whole loop.
 */
package app.call.audio;

public class ResumeRequestsTask implements Runnable {
    public final AppController controller;


    public ResumeRequestsTask(AppController controller) {
        this.controller = controller;
    }


    @Override
    public void run() {
        synchronized (controller.listeners) {
            for (SyncListener listener : controller.listeners) {
                if (listener != null) {
                    listener.onLoginRequired();
                }
            }
        }
    }
    
}
