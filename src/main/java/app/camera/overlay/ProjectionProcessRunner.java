package app.camera.overlay;

// Runs the screen projection recording on a recorder thread, with the start and stop timeouts
public class ProjectionProcessRunner extends TimeoutStateRunner {
    /**
     * The current recording's thread; RecorderThread.finish sets it back to null.
     */
    public RecorderThread activeThread;

    public ProjectionProcessRunner(String tag, long startTimeoutMillis, long stopTimeoutMillis) {
        super(tag, startTimeoutMillis, stopTimeoutMillis);
    }
}
