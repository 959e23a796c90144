/*
 * Handles the reply to a file-metadata lookup for media that is about to be resent. If the server
 * still holds the file, the media's URL and id are refreshed, the media is attached to the pending
 * message and the message is sent. If the file has expired or the request fails, the media is
 * uploaded again through WebChatController.uploadMedia, which gets the same message.
 */
package app.chat;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.ChatMessage;
import app.util.ChatNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewMediaCallback extends JsonResponseCallback {

    public final WebChatController manager;
    public final ChatMessage media;
    public final Message2 message;

    public RenewMediaCallback(WebChatController manager, ChatMessage media, Message2 message) {
        this.manager = manager;
        this.media = media;
        this.message = message;
    }

    @Override
    public void onSuccess(Object json, ChatNotification.NotificationType t) throws JSONException {
        if (AppController.DEBUG) {
            Log.d("WEBCHATLOG", "onSuccess: sendRenewMediaResponse");
        }
        JSONObject responseObject = (JSONObject) json;
        //parse content
        if (t == ChatNotification.NotificationType.NOTIFICATION_GET_FILE_META) {
            // Only a body that is exactly a JSONObject is handled; with any other body or
            // notification type nothing is sent or uploaded.
            if (responseObject.get("body").getClass() == JSONObject.class) {
                JSONObject body = responseObject.getJSONObject("body");
                String id = body.optString("id", "");
                String fileFullUrl = body.optString("file_full_url", "");
                boolean expired = body.optBoolean("expired", false);
                if (!expired) {
                    // The refreshed URL and id are set before the media joins message.files, so
                    // the command sent next carries them.
                    media.setFileUrl(fileFullUrl, true);
                    media.setFileId(id, true);
                    message.files.add(media);
                    manager.sendCommand(message);
                } else {
                    WebChatController.uploadMedia(manager, media, message);
                }
            }
        }
    }

    @Override
    public void onError(ApiException e, Object content, ChatNotification.NotificationType t) {
        if (AppController.DEBUG) {
            Log.d("WEBCHATLOG", "onError: sendRenewMediaResponse");
        }
        WebChatController.uploadMedia(manager, media, message);
    }

}
