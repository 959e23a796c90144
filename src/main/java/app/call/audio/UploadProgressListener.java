package app.call.audio;

import app.model.RecordingItem;
import app.util.ProgressRequestBody;

// Progress of the upload of a media library item, passed on to the app's listeners
public class UploadProgressListener implements ProgressRequestBody.ProgressListener {
    /**
     * owner holds the listeners that ListenerNotifier informs; item is the upload reported.
     */
    public final AppController owner;
    public final RecordingItem item;

    public UploadProgressListener(AppController owner, RecordingItem item) {
        this.owner = owner;
        this.item = item;
    }
}
