/*
 * Asks the server to revoke the current group's token after the user confirms, showing a progress
 * dialog while the request runs. It needs both the device id and the auth token from the
 * notification controller; without them it reports that authentication is required. With
 * credentials, it sends an empty JSON object to a path built from device and group id, for example
 * "/device/d1/group/g9/revoke". A success response reloads the group on the profile screen.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import org.json.JSONObject;

import app.call.audio.ApiClient;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.util.ChatNotification.NotificationType;
import app.util.ProgressDialogManager;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupRevokeListener implements DialogInterface.OnClickListener {

    public final MyGroupProfileActivity activity;

    public GroupRevokeListener(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The progress dialog is shown before the credential checks, so it is also up when no
        // request is sent.
        activity.showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        NotificationController notifications = activity.controller.notificationController;
        String groupId = activity.groupId;
        final MyGroupProfileActivity myGroupProfileActivity = activity;
        // Only success is overridden; failures use whatever JsonResponseCallback does by default.
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onSuccess(Object result, NotificationType logType) {
                MyGroupProfileActivity.refreshGroup(myGroupProfileActivity);
            }
        };
        String deviceId = notifications.deviceId2;
        if (deviceId != null && notifications.authToken != null) {
            // With credentials present but no group id, no request is sent and onAuthRequired is
            // not called.
            if (groupId != null) {
                String path = String.format("/device/%s/group/%s/revoke", deviceId, groupId);
                // Empty body; the server action is selected by the path alone.
                JSONObject object = new JSONObject();
                notifications.post2(path, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), object.toString()),
                        NotificationType.NOTIFICATION_REVOKE_GROUP_TOKEN, callback);
            }
        } else {
            // no session credentials available
            notifications.listener.onAuthRequired();
        }
    }
}
