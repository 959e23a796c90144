/*
 * Saves a downloaded media file for a ChatNotification and records it. On HTTP 200 it streams the
 * body to the path chosen by resolveFilePath and fills the notification's media fields. It then
 * updates the database for messages without a channel and for file ids, and posts
 * DownloadFinishRunnable to the main thread. Any other status only closes the response, and a
 * transport failure does nothing.
 */
package app.call.audio;

import android.os.Handler;

import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.util.ChatNotification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okio.Okio;
import okio.BufferedSink;

public class DownloadCallback implements Callback {
    public final AppController controller;
    public final ChatNotification notification;

    public DownloadCallback(AppController controller, ChatNotification notification) {
        this.controller = controller;
        this.notification = notification;
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.code() == 200) {
            // The file id comes from the x-amz-meta-id header. When the header is absent the value
            // is null, and only the id update below is skipped.
            this.notification.fileId = response.headers().get("x-amz-meta-id");
            String fileName = this.controller.resolveFilePath(new ChatMessage(this.notification), response.headers().get("Content-Type"));
            File outputFile = new File(fileName);
            BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
            // The body is streamed straight to disk instead of being loaded into memory first.
            sink.writeAll(response.body().source());
            sink.flush();
            sink.close();
            response.body().close();
            response.close();
            this.notification.mediaDownloaded = true;
            this.notification.mediaUri = fileName;
            this.notification.mediaSize = (int) outputFile.length();
            // For file-type media, the notification text becomes the saved file's name.
            if (this.notification.mediaType == ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE) {
                this.notification.message = outputFile.getName();
            }
            // The database row and onFileDownloaded are updated only when the channel is null or
            // empty.
            if (this.notification.channel == null || this.notification.channel.isEmpty()) {
                ChatDatabase.instance.setMediaUriSizeDownloaded(this.notification.sequence, outputFile.getPath(), outputFile.length());
                this.controller.onFileDownloaded(outputFile.getPath());
            }
            if (this.notification.fileId != null) {
                ChatDatabase.instance.setMessageFileId(this.notification.sequence, this.notification.fileId);
            }
            // The UI update is posted to the main looper, because this method runs on an OkHttp
            // worker thread.
            new Handler(this.controller.context.getMainLooper()).post(new DownloadFinishRunnable(this));
            return;
        }
        response.close();
    }
}
