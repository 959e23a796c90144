/*
 * Stores the body of a successful file response for a ChatMessage and keeps the controller's
 * pendingDownloadIds in step. On HTTP 200 it writes the body to the path from resolveFilePath,
 * fills the media fields, updates the database, drops the message's sequence from the pending set
 * and posts SuccessRunnable. Any other status drops the sequence and posts ErrorStatusRunnable; a
 * transport failure drops it and posts FailureRunnable. Every listener and UI step runs on the
 * main looper.
 */
package app.call.audio;

import android.os.Handler;

import app.model.ChatMessage;
import app.storage.ChatDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okio.Okio;
import okio.BufferedSink;

public class UploadCallback implements Callback {
    public final ChatMessage message;
    public final AppController controller;

    public UploadCallback(AppController controller, ChatMessage message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A transport failure also drops the sequence from pendingDownloadIds before reporting, as
        // the other outcomes do.
        if (this.controller.pendingDownloadIds.contains(this.message.sequence)) {
            this.controller.pendingDownloadIds.remove(this.message.sequence);
        }
        new Handler(this.controller.context.getMainLooper()).post(new FailureRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Handler mainHandler;
        Runnable task;
        if (response.code() == 200) {
            this.message.fileId = response.headers().get("x-amz-meta-id");
            String fileName = this.controller.resolveFilePath(this.message, response.headers().get("Content-Type"));
            File outputFile = new File(fileName);
            BufferedSink sink = null;
            // On a write error the sequence is dropped from the pending set and the exception is
            // rethrown, so no runnable is posted. The finally block still closes the sink, the
            // body and the response.
            try {
                sink = Okio.buffer(Okio.sink(outputFile));
                sink.writeAll(response.body().source());
                sink.flush();
            } catch (IOException e) {
                this.controller.pendingDownloadIds.remove(Long.valueOf(this.message.sequence));
                throw e;
            } finally {
                if (sink != null) {
                    sink.close();
                }
                response.body().close();
                response.close();
            }
            // These fields are set only after the file is fully written and closed, so mediaSize
            // reads the final length.
            this.message.mediaDownloaded = true;
            this.message.mediaUri = fileName;
            this.message.mediaSize = (int) outputFile.length();
            // For media type 5, the message text becomes the saved file's name, here and in the
            // database below.
            if (this.message.mediaType == 5) {
                this.message.message = outputFile.getName();
            }
            // The database row, the stored text and onFileDownloaded are updated only when
            // targetOverridden is false. The file id below is stored in either case.
            if (!this.message.targetOverridden) {
                ChatDatabase.instance.setMediaUriSizeDownloaded(this.message.sequence, outputFile.getPath(), outputFile.length());
                if (this.message.mediaType == 5) {
                    ChatDatabase.instance.setMessageText(this.message.sequence, outputFile.getName());
                }
                this.controller.onFileDownloaded(outputFile.getPath());
            }
            if (this.message.fileId != null) {
                ChatDatabase.instance.setMessageFileId(this.message.sequence, this.message.fileId);
            }
            // The sequence leaves the pending set only after the database updates, just before the
            // success runnable is posted.
            if (this.controller.pendingDownloadIds.contains(Long.valueOf(this.message.sequence))) {
                this.controller.pendingDownloadIds.remove(Long.valueOf(this.message.sequence));
            }
            mainHandler = new Handler(this.controller.context.getMainLooper());
            task = new SuccessRunnable(this);
        } else {
            if (this.controller.pendingDownloadIds.contains(Long.valueOf(this.message.sequence))) {
                this.controller.pendingDownloadIds.remove(Long.valueOf(this.message.sequence));
            }
            // The non-200 response is closed without reading its body.
            response.close();
            mainHandler = new Handler(this.controller.context.getMainLooper());
            task = new ErrorStatusRunnable(this);
        }
        // A single post serves both branches, and the response is already closed in each.
        mainHandler.post(task);
    }
}
