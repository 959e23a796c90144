/*
 * Completes a media upload made through OkHttp: the reply body is read on the callback thread and
 * then handled on the main thread. A successful upload stores the server's file id and full URL on
 * the media, may rename the local file, attaches the media to the pending message and sends it
 * through WebChatController. A failure is only logged in debug builds, and the message stays
 * unsent.
 */
package app.chat;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.call.audio.AppController;
import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCallback implements Callback {
    public final WebChatController manager;
    public final ChatMessage media;
    public final Message2 message;

    public UploadCallback(WebChatController manager, ChatMessage media, Message2 message) {
        this.manager = manager;
        this.media = media;
        this.message = message;
    }

    @Override
    public void onResponse(Call call, Response response) {
        String body;
        try {
            // OkHttp lets a body be read only once, so it is read here and its text is passed to
            // the main-thread task. A read error puts "{}" in its place, which has no id, so the
            // JSON step fails and nothing is sent.
            body = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            body = "{}";
        }
        // Only requests tagged as file uploads are handled; responses with any other tag are
        // ignored.
        if (call.request().tag() == ChatNotification.NotificationType.NOTIFICATION_UPLOAD_FILE) {
            String responseBody = body;
            new Handler(AppController.instance.context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result = new JSONObject(responseBody);
                            String id = result.getString("id");
                            String fileFullUrl = result.getString("file_full_url");
                            media.setFileUrl(fileFullUrl, true);
                            media.setFileId(id, true);
                            // The local file is renamed only when at most one stored message
                            // points to its path, so other messages that share the file keep a
                            // valid path.
                            if (ChatDatabase.instance.countMessagesWithMediaUri(media.mediaUri) <= 1) {
                                String validName = FileUtils.getFileName(AppController.instance.context, Uri.parse("file://" + media.mediaUri));
                                File original = new File(media.mediaUri);
                                File renamed = new File(AppController.instance.buildFilePath(media, validName));
                                if (original.renameTo(renamed)) {
                                    media.setMediaUri(renamed.getPath(), true);
                                }
                            }
                            media.setMediaThumbUri(id, true);
                            message.files.add(media);
                            manager.sendCommand(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (AppController.DEBUG) {
            // Something went wrong
            Log.d("WEBCHATLOG", "onFailure: " + e.getMessage());
        }
    }

}
