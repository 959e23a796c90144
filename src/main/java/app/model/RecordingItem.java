/*
 * Represents a playlist recording that extends BaseMedia. Its two actions either rename the item
 * or ask to remove it, both through the hosting playlist activity. Stored integers are turned into
 * upload state and media kind by enum ordinal. getPath returns an audio or video category label.
 */
package app.model;

import android.content.Context;
import android.widget.TextView;

import app.ui.listeners.PlaylistItemRemoveCallback;
import app.util.BaseMedia;

import tv.ip.my.activities.MyPlaylistActivity;

public class RecordingItem  extends BaseMedia {
    public String fileName;
    public String channel;
    public long createdAt;

    @Override
    public String[] getSupportedFormats() {
        // Labels in the order rename, remove, the same order as prepare's actions 1 and 2.
        return new String[]{"Renomear", "Remover"};
    }

    @Override
    public void prepare(Context context, int action) {
        // A null context ignores the action.
        if(context == null) { return; }
        switch (action) {
            case 1: {
                try{
                    // The cast throws when the context is not a MyPlaylistActivity; the catch
                    // prints it and the action is dropped.
                    MyPlaylistActivity act = (MyPlaylistActivity) context;
                    act.renameItem(this);
                }catch (Exception e) { e.printStackTrace(); }
                break;
            }
            case 2: {
                try{
                    MyPlaylistActivity act = (MyPlaylistActivity) context;
                    // Asks the activity's controller to confirm removal by title, with a callback
                    // bound to this activity and item.
                    act.cloudStreamController.confirmRemoval(title, new PlaylistItemRemoveCallback(act, this));
                }catch (Exception e) { e.printStackTrace(); }
                break;
            }
            // Action numbers other than 1 and 2 do nothing.
            default: {
              break;
            }
        }
    }

    public enum MediaKind {
        UNKNOW,
        RECORDERED_AUDIO,
        RECORDERED_VIDEO,
        UPLOADED_AUDIO,
        UPLOADED_VIDEO
    }
    public enum UploadState {
        UNKNOWN,
        FILE_COPIED,
        TRANSCODING,
        TRANSCODE_COMPLETE,
        UPLOADING,
        UPLOAD_COMPLETED,
        UPLOAD_FAILED,
        CLS_SAVED,
    }

    // Recording status.
    public boolean selected;
    public TextView statusView;
    public UploadState uploadState;
    public MediaKind mediaKind;
    /**
     * Matches the integer against ordinals, so reordering the constants changes stored meanings.
     * For example, 4 gives UPLOADING, while 9 or -1 leave UNKNOWN.
     */
    public void setUploadState(int kind) {
        uploadState = UploadState.UNKNOWN;
        for (UploadState e : UploadState.values()) {
            if (kind == e.ordinal()) {
                uploadState = e;
                break;
            }
        }
    }
    /**
     * Same ordinal lookup over five kinds: 2 gives RECORDERED_VIDEO, and anything outside 0 to 4
     * gives UNKNOW.
     */
    public void setMediaKind(int kind) {
        mediaKind = MediaKind.UNKNOW;
        for (MediaKind e : MediaKind.values()) {
            if (kind == e.ordinal()) {
                mediaKind = e;
                break;
            }
        }
    }

    /**
     * Every recording counts as cached.
     */
    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public String getPath() {
        // setMediaKind must have run first, because switching on a null enum throws.
        switch (mediaKind){
            case RECORDERED_AUDIO:
            case UPLOADED_AUDIO: {
                return "Áudio";
            }
            case RECORDERED_VIDEO:
            case UPLOADED_VIDEO: {
                return "Vídeo";
            }
        }
        // UNKNOW falls through to an empty label.
        return "";
    }
}
