/*
 * Command callback whose success and failure paths both re-enable the playlist activity's
 * controls, so either outcome unlocks them.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistRefreshCallbackB implements ResponseCallback<Void> {
    public final MyPlaylistActivity activity;
    public PlaylistRefreshCallbackB(MyPlaylistActivity myPlaylistActivity) {
        this.activity = myPlaylistActivity;
    }

    @Override
    public void onSuccess(Void v) {
        this.activity.enableClsControls();
    }

    @Override
    public void onFailure(CommandResponse commandResponse) {
        this.activity.enableClsControls();
    }
}
