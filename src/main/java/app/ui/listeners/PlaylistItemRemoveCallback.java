/*
 * On a successful remove call, drops the item from the activity's playlist, pushes the list to the
 * list view, refreshes the adapter and disables the controls once the list is empty; failure
 * leaves everything unchanged.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import app.util.BaseMedia;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistItemRemoveCallback implements ResponseCallback<Void> {
    public final MyPlaylistActivity activity;
    public final BaseMedia item;

    public PlaylistItemRemoveCallback(MyPlaylistActivity myPlaylistActivity, BaseMedia baseMedia) {
        this.activity = myPlaylistActivity;
        this.item = baseMedia;
    }

    @Override
    public void onSuccess(Void v) {
        this.activity.playlist.remove(this.item);
        this.activity.listView.setMediaList(this.activity.playlist);
        this.activity.adapter.notifyDataSetChanged();
        // An error while checking the list is printed and ignored, so the removal still stands.
        try {
            if (this.activity.listView.getMediaList().isEmpty()) {
                this.activity.disableClsControls();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(CommandResponse commandResponse) {
    }
}
