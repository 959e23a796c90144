package app.ui.listeners;

/**
 * Runs a few seconds after the channel screen first shows: the channel is then in sync and a
 * transmission may be restarted.
 */
public class DelayedSetupRunnable implements Runnable {
    public final BaseVideoActivity activity;

    public DelayedSetupRunnable(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only ever sets the flag to true; nothing here sets it back.
        activity.channelSynchronized = true;
    }
}
