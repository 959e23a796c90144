/*
 * Stream config callback whose success and failure handlers do nothing, so the result of the call
 * it is passed to is discarded; the activity argument is not stored.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import app.cloud.command.StreamConfig;
import tv.ip.my.activities.MyPlaylistActivity;

public class NoOpCallback implements ResponseCallback<StreamConfig> {
    public NoOpCallback(MyPlaylistActivity myPlaylistActivity) {
    }

    @Override
    public void onSuccess(StreamConfig streamConfig) {
    }

    @Override
    public void onFailure(CommandResponse commandResponse) {
    }
}
