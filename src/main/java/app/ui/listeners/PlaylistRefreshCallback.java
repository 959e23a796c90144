/*
 * Command callback that re-enables the playlist activity's controls after the call, whether it
 * succeeds or fails.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistRefreshCallback implements ResponseCallback<Void> {
    public final MyPlaylistActivity activity;
    public PlaylistRefreshCallback(MyPlaylistActivity myPlaylistActivity) {
        this.activity = myPlaylistActivity;
    }
    @Override
    public void onSuccess(Void result) {
        this.activity.enableClsControls();
    }

    @Override
    public void onFailure(CommandResponse reason) {
        this.activity.enableClsControls();
    }
}
