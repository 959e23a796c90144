package app.call.audio;

import android.os.Handler;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import app.cloud.command.CloudRequest;
import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandResponse;
import app.cloud.command.CommandType;
import app.cloud.command.ResponseCallback;
import app.cloud.command.ResponseHandler;
import app.cloud.command.TargetType;
import app.cloud.command.TimeoutResponse;
import app.model.RecordingItem;
import app.storage.ChatDatabase;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

// Upload of a media library item (MyMediaLibraryListActivity.uploadItem). Once the server has the file,
// the cloud stream bot of the item's channel is asked to add it to the library (FILES CREATE with the
// uploaded key); the library id it answers goes to the callback, which drops the item from the pending list.
public class LibraryUploadCallback implements Callback {
    public final AppController controller;
    public final ResponseCallback callback;
    public final RecordingItem item;

    public LibraryUploadCallback(AppController controller, ResponseCallback callback, RecordingItem item) {
        this.controller = controller;
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Counted as finished before the failure is reported, so the wake lock may be released.
        uploadFinished();
        fail(e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        String res;
        try {
            // An unreadable body becomes "{}", which on a success response fails the id lookup
            // below.
            res = response.body().string();
        } catch (Exception e) {
            res = "{}";
        }
        // Counted as finished before any early return below.
        uploadFinished();
        if (!response.isSuccessful()) {
            fail(res);
            return;
        }
        try {
            // The server's id becomes the key sent with FILES CREATE.
            item.fileName = new JSONObject(res).getString("id");
        } catch (Exception e) {
            fail(res);
            return;
        }
        item.uploadState = RecordingItem.UploadState.UPLOAD_COMPLETED;
        ChatDatabase.instance.setMediaStatus(item.title, item.uploadState);
        // OkHttp calls back on its own thread; the cloud request is sent from the main thread.
        new Handler(controller.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                createLibraryFile();
            }
        });
    }

    public void createLibraryFile() {
        final CloudStreamController cls = controller.cloudStreamController;
        CloudRequest request = new CloudRequest();
        request.target = TargetType.FILES;
        request.command = CommandType.CREATE;
        // The item's own channel wins over the stream controller's current one.
        request.argument = item.channel != null ? item.channel : cls.channel;
        request.putParam("key", item.fileName);
        request.putParam("name", item.url);
        request.putParam("duration", item.durationSeconds);
        request.handler = new ResponseHandler() {
            @Override
            public void handleResponse(CloudRequest req, String response) {
                String key = "";
                try {
                    // A reply without an id, or one that is not JSON, still counts as success with
                    // an empty key.
                    key = new JSONObject(response).optString("id", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The pending row and the local file at item.title are removed only after the
                // library accepts the file; on error both stay.
                ChatDatabase.instance.deleteMedia(item.title);
                File file = new File(item.title);
                if (file.exists()) {
                    file.delete();
                }
                callback.onSuccess(key);
            }

            @Override
            public void handleError(CloudRequest req, CommandResponse response) {
                callback.onFailure(response);
            }

            @Override
            public void handleTimeout() {
                callback.onFailure(new TimeoutResponse());
            }
        };
        cls.send(request);
    }

    public void uploadFinished() {
        AppController.onUploadFinished(controller);
        // Released only when no upload is left and the lock is still held.
        if (controller.pendingUploads <= 0 && controller.uploadWakeLock != null && controller.uploadWakeLock.isHeld()) {
            controller.uploadWakeLock.release();
        }
    }

    /**
     * Marks the item failed at once; the callback runs later on the main thread, and a null reason
     * is sent as "".
     */
    public void fail(String reason) {
        item.uploadState = RecordingItem.UploadState.UPLOAD_FAILED;
        ChatDatabase.instance.setMediaStatus(item.title, item.uploadState);
        final CommandResponse error = new CommandResponse();
        error.reason = reason != null ? reason : "";
        new Handler(controller.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}
