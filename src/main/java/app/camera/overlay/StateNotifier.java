/*
 * Delivers one state change to each callback in the owner's listener collection.
 * TimeoutStateRunner posts it to its main handler, so callbacks run on that thread. The state and
 * details are captured when the notifier is built, but the listener collection is read only when
 * it runs.
 */
package app.camera.overlay;

public class StateNotifier implements Runnable {
    public final RecordingState state;
    public final ErrorCode details;
    public final TimeoutStateRunner owner;

    public StateNotifier(TimeoutStateRunner owner, RecordingState state, ErrorCode details) {
        this.owner = owner;
        this.state = state;
        this.details = details;
    }

    @Override
    public void run() {
        for (StateObserver.StateCallback c : owner.listeners) {
            c.onStateChanged(owner, state, details);
        }
    }
}
