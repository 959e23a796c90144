/*
 * Its nested callback receives the observer that changed, the new recording state and an error
 * code.
 */
package app.camera.overlay;

public interface StateObserver {

    public static interface StateCallback {
        public void onStateChanged(StateObserver thread, RecordingState state, ErrorCode details);
    }
}
