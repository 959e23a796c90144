/*
 * Command callback that on success unlocks controls, stops elapsed-time updates and resets
 * elapsedSeconds to zero, discarding the returned string; on failure it only unlocks the controls.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;

public class StringResultCallback implements ResponseCallback<String> {
    public final BaseVideoActivity owner;

    public StringResultCallback(BaseVideoActivity baseVideoActivity) {
        this.owner = baseVideoActivity;
    }

    @Override
    public void onSuccess(String str) {
        this.owner.unlockClsControls(false);
        this.owner.elapsedHandler.removeCallbacks(this.owner.elapsedTimeRunnable);
        this.owner.elapsedSeconds = 0;
    }

    @Override
    public void onFailure(CommandResponse commandResponse) {
        this.owner.unlockClsControls(false);
    }
}
