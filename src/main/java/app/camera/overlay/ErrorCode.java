package app.camera.overlay;

// Detail of a recording state change: the error code (302 start timeout, 303 stop timeout)
public class ErrorCode {
    public final int code;

    /**
     * Fixed at creation; RecorderThread.reportError passes one to setState.
     */
    public ErrorCode(int code) {
        this.code = code;
    }
}
