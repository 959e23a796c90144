/*
 * Removes one name from the controller's pendingNames when run; if the name is absent, nothing
 * happens.
 */
package app.call.audio;

public class RemoveNameRunnable implements Runnable {
    public final AppController owner;
    public final String key;

    public RemoveNameRunnable(AppController owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void run() {
        if (this.owner.pendingNames.contains(this.key)) {
            this.owner.pendingNames.remove(this.key);
        }
    }
}
