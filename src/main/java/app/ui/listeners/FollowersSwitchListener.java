/*
 * Click handler for a group's followers switch. It saves the switch state on the activity,
 * disables the switch, and sends a PUT with that flag to the group's device path.
 * GroupSwitchEnableCallback receives the reply. When the device id or auth token is missing, it
 * asks the notification listener for authentication instead of sending.
 */
package app.ui.listeners;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiClient;
import app.call.audio.NotificationController;
import app.util.ChatNotification;
import tv.ip.my.activities.MyGroupProfileActivity;

public class FollowersSwitchListener implements View.OnClickListener {

    final MyGroupProfileActivity.GroupProfileAdapter adapter;
    final MyGroupProfileActivity.GroupProfileViewHolder holder;

    public FollowersSwitchListener(MyGroupProfileActivity.GroupProfileAdapter profileAdapter, MyGroupProfileActivity.GroupProfileViewHolder profileViewHolder) {
        this.adapter = profileAdapter;
        this.holder = profileViewHolder;
    }

    @Override
    public void onClick(View view) {

        this.adapter.activity.followersEnabled = this.holder.followersSwitch2.isChecked();
        MyGroupProfileActivity activity = this.adapter.activity;
        SwitchCompat followersSwitch = this.holder.followersSwitch2;
        GroupSwitchEnableCallback callback = new GroupSwitchEnableCallback(activity, followersSwitch);
        // The switch is disabled before the request goes out; the callback that holds the switch
        // receives the reply.
        followersSwitch.setEnabled(false);
        NotificationController notifications = activity.controller.notificationController;
        String groupId = activity.groupId;
        boolean followers = activity.followersEnabled;
        String deviceId = notifications.deviceId2;
        if (deviceId != null && notifications.authToken != null) {
            // A null group id sends no request.
            if (groupId != null) {
                // For example, device d1 and group g7 give /device/d1/group/g7 with the body
                // {"followers":true}.
                String path = String.format("/device/%s/group/%s", deviceId, groupId);
                JSONObject object = new JSONObject();
                try {
                    object.put("followers", followers);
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
