package app.call.audio;

public interface ForegroundListener {
    /**
     * Called when the app comes back to the foreground.
     */
    void onAppForeground();
}
