/*
 * Yes-button handler of the unsubscribe dialog. It closes the dialog and posts the topic to the
 * notification service's unsubscribe endpoint. UnsubscribeCallback handles the reply. When the
 * device id or auth token is missing, it asks the notification listener for authentication
 * instead.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiClient;
import app.call.audio.AppController;
import app.call.audio.NotificationController;
import app.util.ChatNotification;

public class UnsubscribeClickListener implements DialogInterface.OnClickListener {

    final FollowButtonListener listener;
    final String topic;
    final String channelName;

    public UnsubscribeClickListener(FollowButtonListener followButtonListener, String topic, String channelName) {
        this.listener = followButtonListener;
        this.topic = topic;
        this.channelName = channelName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        NotificationController notifications = this.listener.activity.controller.notificationController;
        String topic = this.topic;
        UnsubscribeCallback callback = new UnsubscribeCallback(this);
        if (notifications.deviceId != null && notifications.authToken != null) {
            // The device id goes in the query, so id d1 gives /sns/topic/unsubscribe?mas_token=d1.
            // The body wraps the single topic in a list, as in {"topics":["t"]}.
            String path = new StringBuilder("/sns/topic/unsubscribe?mas_token=").append(notifications.deviceId).toString();
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            try {
                array.put(topic);
                object.put("topics", array);
                // The request body is logged only when the DEBUG flag is set.
                if (AppController.DEBUG) {
                    Log.d("FIREBASELOG", "unsubscribeSnsTopic: " + object.toString());
                }
                // sendRequest gets null as its first argument here.
                notifications.sendRequest(null, path, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), object.toString()), ChatNotification.NotificationType.NOTIFICATION_REQUEST_SNS, callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            notifications.listener.onAuthRequired();
        }
    }
}
