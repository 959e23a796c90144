/*
 * Command callback that re-enables the playlist screen's cloud stream controls on success and on
 * failure alike.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistCallback implements ResponseCallback<Void> {

    public final MyPlaylistActivity activity;

    public PlaylistCallback(MyPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Void nothing) {
        activity.enableClsControls();
    }

    @Override
    public void onFailure(CommandResponse error) {
        activity.enableClsControls();
    }
}
