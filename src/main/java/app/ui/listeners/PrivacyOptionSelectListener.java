/*
 * Applies a choice made in one of five privacy dialogs. The selected index is shown as the
 * option's label, kept in the activity's matching field and persisted as an int setting. Then a
 * block list is rebuilt from all five current values, not just the changed one. That list is
 * posted to the device block endpoint, and PrivacySaveCallback handles the result. When no device
 * id or auth token is available, nothing is posted and the client's listener is asked to
 * authenticate instead.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiClient;
import app.call.audio.ApiClient;
import app.storage.ChatDatabase;
import app.util.ChatNotification.NotificationType;
import tv.ip.my.activities.MyPrivacySettingsActivity;

public class PrivacyOptionSelectListener implements DialogInterface.OnClickListener {

    public final MyPrivacySettingsActivity activity;
    /**
     * option picks which of the five settings this dialog edits. One listener instance is bound to
     * one option.
     */
    public final MyPrivacySettingsActivity.PrivacyOption option;

    public PrivacyOptionSelectListener(MyPrivacySettingsActivity activity, MyPrivacySettingsActivity.PrivacyOption option) {
        this.activity = activity;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is both the index into optionLabels and the stored value, so the order of the
        // labels defines what each value means.
        switch (option) {
            case PRIVATE_CHAT:
                activity.txtPrivateChat.setText(activity.optionLabels[which]);
                activity.privateChatValue = which;
                ChatDatabase.instance.setIntSetting("privacy_private_chat_key", which);
                break;
            case VIDEO_CALL:
                activity.txtVideoCall.setText(activity.optionLabels[which]);
                activity.videoCallValue = which;
                ChatDatabase.instance.setIntSetting("privacy_video_call_key", which);
                break;
            case AUDIO_CALL:
                activity.txtAudioCall.setText(activity.optionLabels[which]);
                activity.audioCallValue = which;
                ChatDatabase.instance.setIntSetting("privacy_audio_call_key", which);
                break;
            case CHANNEL_INVITE:
                activity.txtChannelInvite.setText(activity.optionLabels[which]);
                activity.channelInviteValue = which;
                ChatDatabase.instance.setIntSetting("privacy_channel_invite_key", which);
                break;
            case GROUP_ADD:
                activity.txtGroupAdd.setText(activity.optionLabels[which]);
                activity.groupAddValue = which;
                ChatDatabase.instance.setIntSetting("privacy_group_add_key", which);
                break;
        }

        // Each restricted action is sent as a block rule; value 1 limits it to friends
        JSONArray array = new JSONArray();
        try {
            // The five value fields are read with intValue(), so each must be set before any
            // choice is handled.
            if (activity.privateChatValue.intValue() != 0) {
                JSONObject object = new JSONObject();
                object.put("action", "text");
                if (activity.privateChatValue.intValue() == 1) {
                    object.put("friends", true);
                }
                array.put(object);
            }
            if (activity.videoCallValue.intValue() != 0) {
                JSONObject object = new JSONObject();
                object.put("action", "video");
                if (activity.videoCallValue.intValue() == 1) {
                    object.put("friends", true);
                }
                array.put(object);
            }
            if (activity.audioCallValue.intValue() != 0) {
                JSONObject object = new JSONObject();
                object.put("action", "audio");
                if (activity.audioCallValue.intValue() == 1) {
                    object.put("friends", true);
                }
                array.put(object);
            }
            if (activity.channelInviteValue.intValue() != 0) {
                JSONObject object = new JSONObject();
                object.put("action", "share");
                if (activity.channelInviteValue.intValue() == 1) {
                    object.put("friends", true);
                }
                array.put(object);
            }
            if (activity.groupAddValue.intValue() != 0) {
                JSONObject object = new JSONObject();
                object.put("action", "group-add");
                if (activity.groupAddValue.intValue() == 1) {
                    object.put("friends", true);
                }
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrivacySaveCallback callback = new PrivacySaveCallback(activity);
        ApiClient client = activity.controller.notificationController;
        String deviceId = activity.controller.notificationController.deviceId2;
        // Both the device id and the client's authToken must be non-null for the request to be
        // sent.
        if (deviceId != null && client.authToken != null) {
            // The device id is formatted into the path, and the array's JSON text becomes the
            // request body.
            client.post2(String.format("/device/%s/block", deviceId), okhttp3.RequestBody.create(ApiClient.jsonMediaType(), array.toString()),
                    NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS, callback);
        } else {
            client.listener.onAuthRequired();
        }

        // The dialog is dismissed in both branches, after the request or the auth prompt.
        dialog.dismiss();
    }
}
