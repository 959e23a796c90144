/*
 * Main-thread step after a download: hands the updated notification to the controller's
 * updateNotificationFile.
 */
package app.call.audio;

public class DownloadFinishRunnable implements Runnable {
    public final DownloadCallback owner;

    public DownloadFinishRunnable(DownloadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.controller.updateNotificationFile(owner.notification);
    }
}
