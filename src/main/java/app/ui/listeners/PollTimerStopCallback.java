/*
 * Command callback that unlocks the activity's controls on either outcome and, only on success,
 * removes pending elapsed-time runnables so the timer stops; elapsedSeconds is left as it is.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;

public class PollTimerStopCallback implements ResponseCallback<Void> {
    public final BaseVideoActivity owner;

    public PollTimerStopCallback(BaseVideoActivity baseVideoActivity) {
        this.owner = baseVideoActivity;
    }

    @Override
    public void onSuccess(Void v) {
        this.owner.unlockClsControls(false);
        this.owner.elapsedHandler.removeCallbacks(this.owner.elapsedTimeRunnable);
    }

    @Override
    public void onFailure(CommandResponse commandResponse) {
        this.owner.unlockClsControls(false);
    }
}
