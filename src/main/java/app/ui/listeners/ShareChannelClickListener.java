/*
 * Posts a share message for the current channel when the dialog button is clicked. It collects the
 * topic text, the channel name, the password for private channels and the server time, builds a
 * JSON body and posts it through the notification controller. Success is ignored, and an error
 * shows a toast on the UI thread.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiClient;
import app.call.audio.AppController;
import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.call.audio.ApiClient;
import app.util.ChatNotification;
import tv.ip.mano.R;

public class ShareChannelClickListener implements DialogInterface.OnClickListener {
    private final BaseVideoActivity activity;
    private final EditText topicField;

    public ShareChannelClickListener(BaseVideoActivity activity, EditText topicField) {
        this.activity = activity;
        this.topicField = topicField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String topic = topicField.getText().toString();
        final NotificationController apiClient = activity.controller.notificationController;
        String channel = activity.controller.channelName;
        // The password is fetched only for private channels; null later keeps the password key out
        // of the request.
        String channelPassword = activity.controller.privateChannel ?
                activity.controller.getChannelPassword() : null;
        // Server time, not device time, fills the sent field, and it is taken when the click
        // happens.
        long timestamp = AppController.instance.getServerTime();
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onSuccess(Object object, ChatNotification.NotificationType type) {

            }

            @Override
            public void onError(ApiException error, Object data, ChatNotification.NotificationType type) {
                // runOnUiThread puts the Toast on the UI thread, whichever thread reports the
                // error.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(activity,
                                    R.string.only_channel_admin_error_message, Toast.LENGTH_LONG)
                                    .show();
                        } catch (Exception e) {
                            // Not essential
                        }
                    }
                });
            }
        };

        // Without both device credentials no request is made and the listener's onAuthRequired is
        // called instead; a null channel sends nothing at all.
        if (apiClient.deviceId2 == null || apiClient.deviceKey == null) {
            apiClient.listener.onAuthRequired();
        } else if (channel != null) {
            // With deviceId2 "d1" and channel "news", the path is /device/d1/channel/news/message.
            String path = String.format("/device/%s/channel/%s/message",
                    apiClient.deviceId2, channel);
            JSONObject request = new JSONObject();
            try {
                request.put("type", "share");
                request.put("sent", timestamp);
                request.put("channel", channel);
                request.put("topic", topic);
                if (channelPassword != null) {
                    request.put("password", channelPassword);
                }
                // followers is always sent as true, and the post is tagged
                // NOTIFICATION_INVITE_ALL_FOLLOWERS.
                request.put("followers", true);
                apiClient.post2(path,
                        okhttp3.RequestBody.create(ApiClient.jsonMediaType(), request.toString()),
                        ChatNotification.NotificationType.NOTIFICATION_INVITE_ALL_FOLLOWERS,
                        callback);
            } catch (JSONException e) {
                // A JSONException leaves the request unsent; only a stack trace is printed.
                e.printStackTrace();
            }
        }
    }
}
