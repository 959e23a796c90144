package app.call.audio;

import java.util.ArrayList;
import java.util.List;

// Posted on the main thread with the percent of an upload sent so far
public class ListenerNotifier implements Runnable {
    public final UploadProgressListener binding;
    public final int progress;

    public ListenerNotifier(UploadProgressListener binding, int progress) {
        this.binding = binding;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Copied so the list may change during the loop; only EmptyCallbackListener listeners get
        // the percent.
        List<SyncListener> listeners = new ArrayList<>(binding.owner.listeners);
        for (SyncListener listener : listeners) {
            if (listener instanceof EmptyCallbackListener) {
                ((EmptyCallbackListener) listener).onUploadProgress(binding.item, progress);
            }
        }
    }
}
