/*
 * Tracks a recording state and arms a timeout whenever the state enters STARTING or STOPPING,
 * running the timeout on a dedicated handler thread. Leaving either state cancels its timeout.
 * Each real state change is also posted to the main handler as a StateNotifier, which informs the
 * listeners. The timeout runnables cast this object to ProjectionProcessRunner, so only that
 * subclass can use them.
 */
package app.camera.overlay;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public abstract class TimeoutStateRunner implements StateObserver {
    public final String tag;
    /**
     * Listeners are iterated by StateNotifier on the main handler's thread.
     */
    public Collection<StateCallback> listeners = new ArrayList<>(5);

    /**
     * Volatile because the timeout thread and the main thread both read it.
     */
    public volatile RecordingState state;
    public long timeoutMillis;
    private long startTimeoutMillis;

    public HandlerThread thread = new HandlerThread("Timeouts thread");
    public Handler threadHandler;
    public Handler mainHandler;

    // Timeouts act on the active thread of the projection process runner subclass.
    public final Runnable startTimeout = new Runnable() {

        @Override
        public void run() {
            // The cast requires the concrete instance to be a ProjectionProcessRunner; any other
            // subclass would throw ClassCastException here.
            ProjectionProcessRunner runner = (ProjectionProcessRunner) TimeoutStateRunner.this;
            if (runner.activeThread == null) {
                Log.e("scr_ProjProcessRunner", "Timeout with o active thread!");
            } else {
                Log.w("scr_ProjProcessRunner", "Start timeout");
                RecorderThread activeThread = runner.activeThread;
                // A start timeout is reported as a media recorder error with code 302. A stop
                // timeout is reported as an unknown recording error with code 303.
                activeThread.reportError(RecordingState.MEDIA_RECORDER_ERROR, 302);
                activeThread.finish();
                activeThread.aborted = true;
            }
        }
    };

    public final Runnable stopTimeout = new Runnable() {

        @Override
        public void run() {
            ProjectionProcessRunner runner = (ProjectionProcessRunner) TimeoutStateRunner.this;
            if (runner.activeThread == null) {
                Log.e("scr_ProjProcessRunner", "Timeout with o active thread!");
            } else {
                Log.w("scr_ProjProcessRunner", "Stop timeout");
                RecorderThread activeThread = runner.activeThread;
                activeThread.reportError(RecordingState.UNKNOWN_RECORDING_ERROR, 303);
                activeThread.finish();
                activeThread.aborted = true;
            }
        }
    };

    public TimeoutStateRunner(String tag, long startTimeoutMillis, long stopTimeoutMillis) {
        this.tag = tag;
        // timeoutMillis holds only the stop timeout; the start timeout is kept separately in
        // startTimeoutMillis.
        this.timeoutMillis = stopTimeoutMillis;
        this.startTimeoutMillis = startTimeoutMillis;
        // The thread must be started before getLooper returns a usable looper for threadHandler.
        thread.start();
        threadHandler = new Handler(thread.getLooper());
        // The no-argument Handler binds to the constructing thread's Looper. The constructor must
        // therefore run on a thread that has one, normally the main thread.
        mainHandler = new Handler();
    }

    public void setState(RecordingState state, ErrorCode details) {
        Log.v(tag, state.name());
        // Repeating the current state does nothing: no notification is sent, and any armed timeout
        // keeps its original deadline.
        if (this.state == state) {
            return;
        }
        this.state = state;

        // For example, going from STARTING to STOPPING cancels the pending start timeout and arms
        // the stop timeout for timeoutMillis.
        if (this.state == RecordingState.STARTING)
            threadHandler.postDelayed(startTimeout, startTimeoutMillis);
        else {
            threadHandler.removeCallbacks(startTimeout);
        }

        if (this.state == RecordingState.STOPPING) {
            threadHandler.postDelayed(stopTimeout, timeoutMillis);
        }
        else {
            threadHandler.removeCallbacks(stopTimeout);
        }

        mainHandler.post(new StateNotifier(this, state, details));
    }
}
