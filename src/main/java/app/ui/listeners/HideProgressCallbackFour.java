/*
 * Command callback that unlocks the video screen's cloud stream controls with false on success and
 * on failure alike, so controls never stay locked.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;

public class HideProgressCallbackFour implements ResponseCallback<Void> {
    public final BaseVideoActivity host;
    public HideProgressCallbackFour(BaseVideoActivity host) {
        this.host = host;
    }
    @Override
    public void onSuccess(Void nothing) {
        host.unlockClsControls(false);
    }
    @Override
    public void onFailure(CommandResponse error) {
        host.unlockClsControls(false);
    }
}
