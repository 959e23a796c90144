/*
 * Removes one key from the controller's pendingKeys when run; if the key is absent, nothing
 * happens.
 */
package app.call.audio;

public class RemoveKeyRunnable implements Runnable {
    public final AppController owner;
    public final String key;

    public RemoveKeyRunnable(AppController owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void run() {
        if (this.owner.pendingKeys.contains(this.key)) {
            this.owner.pendingKeys.remove(this.key);
        }
    }
}
