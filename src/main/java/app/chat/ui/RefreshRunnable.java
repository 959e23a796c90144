/*
 * Runnable that, when run, asks the audience fragment's host to requestFocus.
 */
package app.chat.ui;

public class RefreshRunnable implements Runnable {

    public final AudienceFragment owner;

    public RefreshRunnable(AudienceFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.host.requestFocus();
    }
}
