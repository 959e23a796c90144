/*
 * Handles replies to group profile requests and chooses what to do from the notification type the
 * request carried. A member-property change reply starts removing the user's own nick from the
 * group and shows a timed progress dialog. A group removal reply stores a local "you removed the
 * group" message in the notifications and the conversation, then closes the screen. Every reply
 * ends by closing the auth dialog, and errors first go to the activity's group error handler.
 */
package app.ui.listeners;

import android.util.Log;

import java.util.Locale;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.ChatMessage;
import app.util.ChatNotification.NotificationType;
import app.util.ProgressDialogManager;
import tv.ip.mano.R;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupUpdateCallback extends JsonResponseCallback {

    public final MyGroupProfileActivity activity;

    public GroupUpdateCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType logType) {
        Log.d("MyGroupProfileActivity", new StringBuilder("updateGroup: onSuccess: ").append(result.toString()).toString());
        if (logType == NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
            String nick = activity.controller.getOwnNick();
            int i = MyGroupProfileActivity.DEFAULT_MODE;
            // GroupProfileRefreshCallback receives the reply to this removal request.
            activity.controller.notificationController.removeGroupMember(activity.groupId, nick, new GroupProfileRefreshCallback(activity));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is shown on the UI thread with a value of 60000, that
                    // is, one minute in milliseconds.
                    activity.showAuthDialog(ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                }
            });
        } else if (logType == NotificationType.NOTIFICATION_REMOVE_GROUP) {
            // The text is built from three localized strings joined by spaces in the device's
            // default locale.
            String msg = String.format(Locale.getDefault(), "%s %s %s", this.activity.getString(R.string.you), this.activity.getString(R.string.removed), this.activity.getString(R.string.the_group));
            ChatMessage m = new ChatMessage();
            m.timestamp = AppController.instance.getServerTime();
            m.direction = 1;
            m.message = msg;
            m.mediaType = 9;
            m.isGroup = true;
            m.targetUser = activity.groupId;
            m.sender = activity.controller.getOwnNick();
            m.timestamp = AppController.instance.getServerTime();
            // The sequence is allocated after the fields are set, because the message is turned
            // into a notification twice: once for the notification list and once for the
            // conversation.
            m.allocateSequence();
            activity.controller.addNotification(m.toNotification());
            activity.controller.updateConversation(activity.groupId, m.toNotification());
            activity.finish();
        }
        // This runs for every success type, including types that match neither branch.
        activity.dismissAuthDialog();
    }

    @Override
    public void onError(ApiException ex, Object errorJson, NotificationType logType) {
        int i = MyGroupProfileActivity.DEFAULT_MODE;
        activity.handleGroupError(errorJson);
        activity.dismissAuthDialog();
    }
}
