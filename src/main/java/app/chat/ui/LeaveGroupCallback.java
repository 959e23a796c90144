/*
 * Handles the reply to a leave request for groupId. Both outcomes reset the conversation with
 * null. On success it also adds a local notice, worded from string resources, that the user left
 * the group.
 */
package app.chat.ui;

import android.util.Log;

import java.util.Locale;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.ChatMessage;
import app.util.ChatNotification.NotificationType;

import tv.ip.mano.R;

public class LeaveGroupCallback extends JsonResponseCallback {
    public final ConversationListFragment conversationList;
    public final String groupId;

    public LeaveGroupCallback(ConversationListFragment conversationList, String groupId) {
        this.conversationList = conversationList;
        this.groupId = groupId;
    }

    @Override
    public void onError(ApiException exception, Object context, NotificationType type) {
        // The reset also happens on failure, so the conversation is cleared whether or not the
        // server accepted the leave.
        conversationList.controller.updateConversation(groupId, null);
    }

    @Override
    public void onSuccess(Object json, NotificationType type) {
        if(AppController.DEBUG)
            Log.d("ConversationListFrag", "updateGroup: onSuccess: "+json.toString());

        conversationList.controller.updateConversation(groupId, null);

        String channelMessage = String.format(Locale.getDefault(), "%s %s %s",
                conversationList.getString(R.string.you), conversationList.getString(R.string.leave),
                conversationList.getString(R.string.of_group));

        // The fields are the same as the removed-group notice, but here the notice is only added
        // as a notification and is not set on the conversation.
        ChatMessage notice = new ChatMessage();
        notice.timestamp = AppController.getInstance().getServerTime();
        notice.direction = 1;
        notice.message = channelMessage;
        notice.mediaType = 9;
        notice.isGroup = true;
        notice.targetUser = groupId;
        notice.sender = conversationList.controller.getOwnNick();
        notice.timestamp = AppController.getInstance().getServerTime();
        notice.allocateSequence();
        conversationList.controller.addNotification(notice.toNotification());
    }
}
