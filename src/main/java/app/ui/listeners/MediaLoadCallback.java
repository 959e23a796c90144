/*
 * Callback for a cloud stream load command on the video screen. Success unlocks controls and
 * restarts the elapsed-time counter. Failure puts the stream controller back to the state given at
 * construction, then unlocks controls.
 */
package app.ui.listeners;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;

public class MediaLoadCallback implements ResponseCallback<Void> {
    public final BaseVideoActivity host;
    public final CloudStreamController.ClsState request;
    public MediaLoadCallback(BaseVideoActivity host, CloudStreamController.ClsState request) {
        this.host = host;
        this.request = request;
    }
    @Override
    public void onSuccess(Void nothing) {
        // Unlocking happens on both branches so the controls are usable whatever the outcome.
        host.unlockClsControls(false);
        // restart the elapsed-time counter from zero
        host.elapsedHandler.removeCallbacks(host.elapsedTimeRunnable);
        // Posting only after removeCallbacks keeps a single counter runnable queued rather than
        // two ticking at once.
        host.elapsedSeconds = 0L;
        host.elapsedHandler.post(host.elapsedTimeRunnable);

    }
    @Override
    public void onFailure(CommandResponse error) {
        host.clsController.setState(request);
        host.unlockClsControls(false);
    }
}
