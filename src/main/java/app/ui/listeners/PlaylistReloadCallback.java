/*
 * Command callback that unlocks the playlist activity's controls once the call returns, on success
 * and on failure alike.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistReloadCallback implements ResponseCallback<Void> {
    public final MyPlaylistActivity activity;
    public PlaylistReloadCallback(MyPlaylistActivity myPlaylistActivity) {
        this.activity = myPlaylistActivity;
    }
    @Override
    public void onSuccess(Void result) {
        activity.enableClsControls();
    }

    @Override
    public void onFailure(CommandResponse reason) {
        activity.enableClsControls();
    }
}
