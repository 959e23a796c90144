package app.ui.listeners;

/**
 * The channel was just created by its owner: set the screen up for the own channel.
 */
public class ChannelCreatedTask implements Runnable {
    public final BaseVideoActivity activity;

    public ChannelCreatedTask(BaseVideoActivity activity) {
        this.activity = activity;
    }

    /**
     * Wraps setupChannel so it can be posted and run later.
     */
    @Override
    public void run() {
        activity.setupChannel();
    }
}
