/*
 * Handles the server reply to an update request for one group. On error it reads the context as a
 * JSON array of field errors. For an "id not found" entry it locks the group in the local database
 * and reloads the conversation list on the UI thread. On success the notification type picks the
 * follow-up: a member property change removes the own nick from the chat, and a group removal
 * resets the conversation and adds a local notice that the user removed the group.
 */
package app.chat.ui;

import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.ChatMessage;
import app.model.GroupInfo;
import app.storage.ChatDatabase;
import app.util.ChatNotification.NotificationType;

import tv.ip.mano.R;

public class GroupUpdateCallback extends JsonResponseCallback {
    public final ConversationListFragment conversationList;
    /**
     * Only its avatarUrl is read, and it serves as the group key in every call below.
     */
    public final GroupInfo group;

    public GroupUpdateCallback(ConversationListFragment conversationList, GroupInfo group) {
        this.conversationList = conversationList;
        this.group = group;
    }

    @Override
    public void onError(ApiException exception, Object context, NotificationType type) {
        if(context != null) {
            try {
                // The context must be a JSON array string; any other value throws, and the
                // exception is caught and printed below.
                JSONArray errors = new JSONArray((String) context);
                for (int i=0; i<errors.length(); ++i) {
                    JSONObject err = errors.getJSONObject(i);
                    // Only an entry with field "id" and cause "not found" is acted on; entries
                    // lacking either key are skipped.
                    if(!err.has("field") || !err.has("cause") || !err.getString("cause").equals("not found") || !err.getString("field").equals("id")) {
                        continue;
                    }

                    ChatDatabase.getInstance().setGroupLocked(group.avatarUrl, true);
                    try {
                        // The reload is posted to the activity's UI thread. When the fragment is
                        // detached, getActivity() returns null, and the resulting exception is
                        // printed.
                        conversationList.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                conversationList.loadConversationList();
                            }
                        });
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(Object json, NotificationType type) {
        if(AppController.DEBUG)
            Log.d("ConversationListFrag", "updateGroup: onSuccess: "+json.toString());

        if(type == NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
            conversationList.removeSelfFromChat(group.avatarUrl, conversationList.controller.getOwnNick());
        }
        else if(type == NotificationType.NOTIFICATION_REMOVE_GROUP) {
            // The conversation is first reset with null, then set to the notice built below.
            conversationList.controller.updateConversation(group.avatarUrl, null);

            String channelMessage = String.format(Locale.getDefault(), "%s %s %s",
                    conversationList.getString(R.string.you), conversationList.getString(R.string.removed),
                    conversationList.getString(R.string.the_group));

            // The notice is an outgoing group message (direction 1, media type 9) from the own
            // nick to the group. allocateSequence runs only after all fields are set.
            ChatMessage notice = new ChatMessage();
            notice.timestamp = AppController.getInstance().getServerTime();
            notice.direction = 1;
            notice.message = channelMessage;
            notice.mediaType = 9;
            notice.isGroup = true;
            notice.targetUser = group.avatarUrl;
            notice.sender = conversationList.controller.getOwnNick();
            notice.timestamp = AppController.getInstance().getServerTime();
            notice.allocateSequence();
            conversationList.controller.addNotification(notice.toNotification());
            conversationList.controller.updateConversation(group.avatarUrl, notice.toNotification());
        }
    }
}
