/*
 * Runnable whose run method does nothing.
 */
package app.wallet;

public class PendingTask implements Runnable {
    @Override
    public void run() {
    }
}
