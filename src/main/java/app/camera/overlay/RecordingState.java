package app.camera.overlay;

/**
 * States passed to the runner, with an ErrorCode detail from reportError.
 */
public enum RecordingState {
    STARTING,
    STOPPING,
    MEDIA_RECORDER_ERROR,
    UNKNOWN_RECORDING_ERROR
}
