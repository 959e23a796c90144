/*
 * Click handler for a group's mute switch. It disables the switch and sends a PUT with the
 * switch's checked state to the user's own member entry in the group. GroupSwitchReenableCallback
 * receives the reply. When the device id or auth token is missing, it asks the notification
 * listener for authentication instead.
 */
package app.ui.listeners;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiClient;
import app.call.audio.AppController;
import app.call.audio.NotificationController;
import app.util.ChatNotification;
import tv.ip.my.activities.MyGroupProfileActivity;

public class MuteSwitchListener implements View.OnClickListener {

    final MyGroupProfileActivity.GroupProfileAdapter adapter;
    final MyGroupProfileActivity.GroupProfileViewHolder holder;

    public MuteSwitchListener(MyGroupProfileActivity.GroupProfileAdapter profileAdapter, MyGroupProfileActivity.GroupProfileViewHolder profileViewHolder) {
        this.adapter = profileAdapter;
        this.holder = profileViewHolder;
    }

    @Override
    public void onClick(View v) {
        MyGroupProfileActivity activity = this.adapter.activity;
        SwitchCompat muteSwitch = this.holder.muteSwitch;
        GroupSwitchReenableCallback callback = new GroupSwitchReenableCallback(activity, muteSwitch);
        // The switch is disabled before the request; the callback that holds the switch receives
        // the reply.
        muteSwitch.setEnabled(false);
        AppController controller = activity.controller;
        NotificationController notifications = controller.notificationController;
        String groupId = activity.groupId;
        String nick = controller.getOwnNick();
        boolean checked = muteSwitch.isChecked();
        String deviceId = notifications.deviceId2;
        if (deviceId != null && notifications.authToken != null) {
            // Both the group id and the user's own nick must be known; if either is null, nothing
            // is sent.
            if (groupId != null && nick != null) {
                // The nick is lowercased, so device d1, group g7 and nick Ana give
                // /device/d1/group/g7/member/ana with the body {"mute":true}.
                String path = String.format("/device/%s/group/%s/member/%s", deviceId, groupId, nick.toLowerCase());
                JSONObject object = new JSONObject();
                try {
                    object.put("mute", checked);
                    notifications.sendPut(path, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), object.toString()), ChatNotification.NotificationType.NOTIFICATION_UPDATE_GROUP, callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            notifications.listener.onAuthRequired();
        }
    }
}
