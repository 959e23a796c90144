/*
 * Handles the result of a media upload started by ChatRoomController.sendMessage. For a request
 * tagged as a file upload, it parses the server's id and file_full_url on the main thread and
 * stores them on the message. It then moves the local file to the path built by AppController and
 * resends through the controller with retrying set. Failures and upload-tagged responses decrement
 * the controller's pendingUploads, releasing its wake lock once the count reaches zero.
 */
package app.call.audio;

import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.model.ChatMessage;
import app.util.ChatNotification;
import app.util.FileUtils;

public class UploadCallback2 implements Callback {
    public final ChatRoomController controller;
    public final ChatMessage message;

    public UploadCallback2(ChatRoomController controller, ChatMessage message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Decrements first, so the lock is released only when this was the last pending upload.
        if(--controller.pendingUploads<=0 && controller.wakeLock.isHeld()){
            controller.wakeLock.release();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        String res;
        try {
            // If the body cannot be read, res becomes "{}". getString("id") then throws, the
            // exception is caught, and nothing is resent.
            res = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            res = "{}";
        }

        // Responses with any other tag leave pendingUploads unchanged.
        if(call.request().tag() == ChatNotification.NotificationType.NOTIFICATION_UPLOAD_FILE) {
            // Copied because res is assigned twice and so cannot be captured by the Runnable.
            String responseBody = res;
            new Handler(controller.context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String fileId = jsonObject.getString("id");
                            String file_url = jsonObject.getString("file_full_url");
                            message.setFileUrl(file_url, true);

                            if (fileId != null) {
                                // Update fileId once upload is complete
                                message.fileId = fileId;

                                // resolve the attachment's real path and move the file there
                                String attachmentAbsolutePath = FileUtils.getFileName(controller.context, Uri.parse("file://"+message.mediaUri));
                                File oldFile = new File(message.mediaUri);
                                File newFile = new File(AppController.getInstance().buildFilePath(message,attachmentAbsolutePath));
                                // renameTo can return false, in which case mediaUri keeps the old
                                // path.
                                boolean success = oldFile.renameTo(newFile);
                                if(success)
                                    message.mediaUri = newFile.getPath();
                            }
                            message.setMediaThumbUri(fileId, false);
                            // With retrying set, sendMessage takes the text path instead of
                            // uploading again.
                            controller.sendMessage(message, true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Runs right after posting, so the count can drop before the Runnable has resent the
            // message.
            if(--controller.pendingUploads<=0 && controller.wakeLock.isHeld()){
                controller.wakeLock.release();
            }
        }
    }
}
