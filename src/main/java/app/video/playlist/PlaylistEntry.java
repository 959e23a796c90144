/*
 * One YouTube video or playlist entry on the playlist setup screen. The title holds a
 * one-character URL-type marker followed by the video or playlist id, and getUrl rebuilds a
 * partial URL from it. prepare carries out the edit or remove action on the
 * SetupYtPlaylistFragment that is registered as the controller's host.
 */
package app.video.playlist;

import android.content.Context;
import android.view.View;

import app.call.audio.AppController;
import app.chat.ui.SetupYtPlaylistFragment;
import app.util.BaseMedia;

public class PlaylistEntry extends BaseMedia {

    public boolean isPlaylist = false;
    public int position;
    public long timestamp = 0l;
    // length of the video in seconds (field "d" of the playlist)
    public int duration;

    /**
     * The id is stored in title and should start with a getUrlType marker, because getPlaylistId
     * and prepare both strip the first character.
     */
    public PlaylistEntry(String url, String id, boolean isPlaylist) {
        this.url = url;
        this.title = id;
        this.path = "";
        this.isPlaylist = isPlaylist;
    }

    @Override
    public void prepare(Context context, int action) {
        // Action 1 opens the edit view and action 2 removes the entry; any other value does
        // nothing, and so does either action when no host is registered.
        switch (action) {
            case 1:
                PlaybackListener listener = AppController.instance.youTubePlayerController.host;
                if (listener != null) {
                    SetupYtPlaylistFragment fragment = (SetupYtPlaylistFragment) listener;
                    fragment.editVideoView.setVisibility(View.VISIBLE);
                    fragment.currentItem = this;
                    fragment.urlEdit.setText(title != null && !title.isEmpty() ? YouTubePlayerController.getUrlPrefix(title.substring(0, 1)) + getUrl().substring(1) : "");
                    fragment.nameEdit.setText(fragment.currentItem.url);
                    fragment.saveButton.setEnabled(false);
                    fragment.saveButton.setAlpha(0.5f);
                }
                break;
            case 2:
                PlaybackListener listener1 = AppController.instance.youTubePlayerController.host;
                if (listener1 != null) {
                    SetupYtPlaylistFragment fragment1 = (SetupYtPlaylistFragment) listener1;
                    // The entry is removed from both the synced playlist and the fragment's own
                    // list so the two stay in step before the adapter redraws.
                    fragment1.playlist.mediaList.remove(this);
                    fragment1.saveView.setVisibility(View.VISIBLE);
                    fragment1.mediaList.remove(this);
                    fragment1.playlistAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public String[] getSupportedFormats() {
        return new String[]{"Editar", "Remover"};
    }

    public String getPlaylistId() {
        return title != null && !title.isEmpty() ? title.substring(1) : "";
    }

    public String getUrl() {
        return isPlaylist ? title.substring(0, 1) + "playlist?list=" + getPlaylistId() : title;
    }

    @Override
    public boolean isCached() {
        return true;
    }
}
