/*
 * Command callback that unlocks the activity's controls on either outcome and, only on success,
 * posts the elapsed-time runnable to start the elapsed-time updates.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;

public class PollTimerStartCallback implements ResponseCallback<Void> {
    public final BaseVideoActivity owner;

    public PollTimerStartCallback(BaseVideoActivity baseVideoActivity) {
        this.owner = baseVideoActivity;
    }

    @Override
    public void onSuccess(Void v) {
        this.owner.unlockClsControls(false);
        this.owner.elapsedHandler.post(this.owner.elapsedTimeRunnable);
    }

    @Override
    public void onFailure(CommandResponse commandResponse) {
        this.owner.unlockClsControls(false);
    }
}
