package app.ui.listeners;

// Screen of a channel that asks the user before going on (entering a channel, a transmission …)
public interface ChannelHost {
    /**
     * Each implementing screen decides how flag and text are used.
     */
    void confirm(String channel, boolean flag, String text);
}
