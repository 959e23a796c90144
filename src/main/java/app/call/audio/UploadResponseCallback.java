/*
 * OkHttp callback for the file upload of one ChatMessage. On failure, or on an unsuccessful
 * file-upload response, the message gets status 1 in ChatDatabase and a send-error status is
 * posted, unless targetOverridden is set. On success the server id and file URL are stored, the
 * local file is moved to the path from buildFilePath, and the message is updated. Database and
 * message changes run on the main looper, while AppController.onUploadFinished and the wake-lock
 * release run on the calling thread.
 */
package app.call.audio;

import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.FileUtils;

public class UploadResponseCallback implements okhttp3.Callback {

    public final ChatMessage upload;
    public final AppController controller;

    public UploadResponseCallback(AppController controller, ChatMessage upload) {
        this.controller = controller;
        this.upload = upload;
    }

    // Request failed
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        // Overridden targets get no status change or error notification, but still count as
        // finished below.
        if (!upload.targetOverridden) {
            Handler mainHandler = new Handler(controller.context.getMainLooper());
            Runnable updateUpload = new Runnable() {
                @Override
                public void run() {
                    ChatDatabase.instance.setMessageStatus(upload.sequence, 1);
                    controller.postNotificationStatus(upload.sequence, ChatNotification.NotificationStatus.NOTIFICATION_STATUS_SNDERROR);
                }
            };
            mainHandler.post(updateUpload);
        }
        AppController.onUploadFinished(controller);
        // The wake lock is released only once pendingUploads is zero or less and the lock is held,
        // because releasing an unheld wake lock throws.
        if (controller.pendingUploads <= 0 && controller.uploadWakeLock.isHeld()) controller.uploadWakeLock.release();
    }

    // Response received
    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        String json;
        try {
            // An unreadable body falls back to "{}", which then fails on getString("id") in the
            // success branch and is only logged.
            json = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            json = "{}";
        }
        final String json2 = json;
        Object type = call.request().tag();
        // Only requests tagged NOTIFICATION_UPLOAD_FILE are processed; for other tags this method
        // does nothing after reading the body.
        if (type == ChatNotification.NotificationType.NOTIFICATION_UPLOAD_FILE) {
            Handler mainHandler = new Handler(controller.context.getMainLooper());
            Runnable updateUpload = new Runnable() {
                @Override
                public void run() {
                if (response.isSuccessful()) {
                    try {
                        JSONObject body = new JSONObject(json2);
                        String id = body.getString("id");
                        String url = body.getString("file_full_url");

                        upload.setFileUrl(url, true);
                        // The source file is moved only when at most one message uses this
                        // mediaUri, so a file shared with other messages stays in place.
                        if (!upload.targetOverridden && id != null) {
                            upload.fileId = id;
                            ChatDatabase.instance.setMessageFileId(upload.sequence, id);
                            if (ChatDatabase.instance.countMessagesWithMediaUri(upload.mediaUri) <= 1) {
                                String fileName = FileUtils.getFileName(controller.context, Uri.parse("file://" + upload.mediaUri));
                                File srcFile = new File(upload.mediaUri);
                                File dstFile = new File(controller.buildFilePath(upload, fileName));
                                if (srcFile.renameTo(dstFile)) {
                                    upload.setMediaUri(dstFile.getPath(), true);
                                }
                            }
                        } else if (upload.targetOverridden && id != null) {
                            upload.fileId = id;
                            String fileName = FileUtils.getFileName(controller.context, Uri.parse("file://" + upload.mediaUri));
                            File srcFile = new File(upload.mediaUri);
                            File dstFile = new File(controller.buildFilePath(upload, fileName));
                            if (srcFile.renameTo(dstFile)) {
                                upload.mediaUri = dstFile.getPath();
                            }
                        }
                        // The server id becomes the thumb uri, passing false for overridden
                        // targets and true otherwise.
                        if (upload.targetOverridden) {
                            upload.setMediaThumbUri(id, false);
                        } else {
                            upload.setMediaThumbUri(id, true);
                        }
                        controller.updateMessage(upload, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }  else {
                    if (!upload.targetOverridden) {
                        ChatDatabase.instance.setMessageStatus(upload.sequence, 1);
                        controller.postNotificationStatus(upload.sequence, ChatNotification.NotificationStatus.NOTIFICATION_STATUS_SNDERROR);
                    }
                }
            }};
            mainHandler.post(updateUpload);
            // These run at once on the callback thread, so the counter and wake lock may change
            // before the posted runnable has applied the result.
            AppController.onUploadFinished(controller);
            if (controller.pendingUploads <= 0 && controller.uploadWakeLock.isHeld()) controller.uploadWakeLock.release();
        }
    }
}
