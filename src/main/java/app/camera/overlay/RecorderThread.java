package app.camera.overlay;

// Thread of one recording of the projection process runner
public class RecorderThread extends Thread {
    public final ProjectionProcessRunner runner;
    /**
     * volatile: a change made on another thread is seen without locking.
     */
    public volatile boolean aborted = false;

    public RecorderThread(ProjectionProcessRunner runner) {
        super("RecorderThread");
        this.runner = runner;
    }

    public void reportError(RecordingState state, int code) {
        runner.setState(state, new ErrorCode(code));
    }

    // ends the recording: the runner no longer has an active thread
    public void finish() {
        // A thread already replaced leaves the newer active thread in place.
        if (runner.activeThread == this) {
            runner.activeThread = null;
        }
        interrupt();
    }
}
