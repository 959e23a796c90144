/*
 * Coordinates one chat room: it turns the room's moderation and text-only flags into enable and
 * disable calls on a UI listener, pages room history from the server into the chat manager, and
 * sends outgoing messages. A first send of renderable media with no file id starts an upload and
 * holds a partial wake lock while any upload is pending. UploadCallback2 then stores the file id
 * and calls sendMessage again with retrying set, which takes the text path and writes a SENDMSG
 * line to the chat client. pendingUploads and wakeLock are shared with that callback, which
 * decrements the count and releases the lock.
 */
package app.call.audio;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Callback;

import app.stream.ChatMessageMode;

import app.chat.ui.ChannelChatFragment;
import app.model.ChatMessage;
import app.model.StateListener;
import app.model.Topic;
import app.util.ChatNotification;

/**
 * Serves as the listener of its own MyHeartController, which the constructor creates with this
 * instance.
 */
public class ChatRoomController implements MyHeartController.Listener  {
    public RoomDataCache connection;
    public Context context;

    public MyHeartController chatManager;

    /**
     * Several methods cast this to ChannelChatFragment, so any other StateListener implementation
     * would throw ClassCastException on those calls.
     */
    public StateListener listener;
    public String channel;
    public Topic channelInfo;

    public PowerManager.WakeLock wakeLock;
    /**
     * Counts uploads started by sendMessage whose callback has not yet decremented it; the wake
     * lock is acquired only when a new upload starts while this is zero or below.
     */
    public int pendingUploads = 0;

    /**
     * Re-enables input, then reports two flags. Active is true for an op or chat op matching the
     * own nick, and in an unmoderated room also when mobile is enabled. Enabled is false only when
     * text-only is on and the topic lacks own operation; for example, a plain member in a
     * moderated room gets onActiveChanged(false).
     */
    public void updateState(boolean added, boolean removed, String mode, String modeParam){

        if(listener!=null)
            ((ChannelChatFragment) listener).setInputEnabled(true);

        if(chatManager.channelState.moderatedEnabled){
            if(chatManager.channelState.isOpUser(AppController.getInstance().getOwnNick()) ||
                    chatManager.channelState.isChatOp(AppController.getInstance().getOwnNick())){
                if(listener!=null)
                    listener.onActiveChanged(true);
            }else{
                if(listener!=null)
                    listener.onActiveChanged(false);
            }

        }else{
            if(chatManager.channelState.isMobileEnabled() ||
                    chatManager.channelState.isOpUser(AppController.getInstance().getOwnNick()) ||
                    chatManager.channelState.isChatOp(AppController.getInstance().getOwnNick())){
                if(listener!=null)
                    listener.onActiveChanged(true);
            }else{
                if(listener!=null)
                    listener.onActiveChanged(false);
            }
        }

        if(chatManager.channelState.textOnlyEnabled && !channelInfo.hasOwnOperation){
            if(listener!=null)
                listener.onEnabledChanged(false);
        }else{
            if(listener!=null)
                listener.onEnabledChanged(true);
        }
    }

    /**
     * Compares the message's target user with the topic name, ignoring case. On a match it sets
     * extraFlag, clears mediaDownloaded and asks the fragment to refresh. Any null along the way
     * makes it a no-op.
     */
    public void markMessageSent(ChatMessage message){
        if(channelInfo!=null && channelInfo.name!=null &&
                message!=null && message.targetUser!=null &&
                channelInfo.name.equalsIgnoreCase(message.targetUser)) {
            message.extraFlag = true;
            message.mediaDownloaded = false;
            if (listener != null)
                ((ChannelChatFragment) listener).scheduleRefresh();
        }
    }

    /**
     * Requests one page of at most 50 messages; offset 100 in channel lobby gives
     * /room/lobby/message?limit=50&offset=100.
     */
    public void loadMessages(final long offset){
        final String uri = String.format(Locale.ENGLISH,
                "/%s/%s/message?limit=%d&offset=%d",
                "room",
                channel,
                50,
                offset);

        AppController.getInstance().notificationController.getChannelMessages(uri,
                new JsonResponseCallback() {
                    @Override
                    public void onSuccess(Object json, ChatNotification.NotificationType nType) {
                        try {

                            JSONObject data = ((JSONObject) json).getJSONObject("body");

                            JSONArray array = new JSONArray();
                            // Replies whose channel differs, ignoring case, from the current
                            // channel field are dropped, and onMessagesLoaded is not called for
                            // them.
                            String channel = data.has("channel") ? data.getString("channel") :null;

                            if(channel!=null && channel.equalsIgnoreCase(ChatRoomController.this.channel)){

                                if(data.has("msgs"))
                                    array = data.getJSONArray("msgs");

                                for(int i=0; i<array.length(); i++){

                                    JSONObject msg = array.getJSONObject(i);
                                    String text = msg.has("text") ? msg.getString("text") :null;
                                    String user = msg.has("user") ? msg.getString("user") :null;
                                    long seq = msg.has("seq") ? msg.getLong("seq") :0;
                                    long ts = msg.has("ts") ? msg.getLong("ts") :0;

                                    // Entries missing text or user are skipped, while a missing
                                    // seq or ts defaults to 0.
                                    if(text!=null && !text.isEmpty() && user!=null && !user.isEmpty()){
                                        ChatNotification notification = new ChatNotification();
                                        notification.notificationType = ChatNotification.NotificationType.NOTIFICATION_CHAT;
                                        // Direction comes from comparing the sender with the own
                                        // nick, ignoring case, so history shows our own lines as
                                        // sent.
                                        notification.direction = user.equalsIgnoreCase(AppController.getInstance().getOwnNick()) ?
                                                ChatNotification.NotificationDirection.NOTIFICATION_DIRECTION_SENT :
                                                ChatNotification.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED;
                                        notification.message = text;
                                        notification.sender = user;
                                        notification.sequence = seq;
                                        notification.receivedAt = ts;
                                        notification.channel = channel;
                                        notification.muted = true;
                                        chatManager.handleNotification(notification);
                                    }
                                }
                                // The count is the raw array length, so skipped entries are still
                                // counted.
                                final int count = array.length();
                                // The fragment callback runs on the main looper 200 ms after every
                                // entry has been handed to chatManager.
                                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(listener!=null)
                                            ((ChannelChatFragment) listener).onMessagesLoaded(count, offset);

                                    }
                                }, 200);
                            }

                        } catch (JSONException e) {
                            // On a parse error the page is abandoned and the fragment is never
                            // told it loaded.
                            e.printStackTrace();
                            return;
                        }
                    }

                    // Errors are ignored, so a failed load never reaches onMessagesLoaded.
                    @Override
                    public void onError(ApiException e, Object json, ChatNotification.NotificationType nType) {
                    }
                });
    }

    /**
     * There are two paths. A first send of renderable media without a file id uploads the file.
     * Everything else, including retries after upload, goes out as text, and only if the message
     * targets this channel.
     */
    @Override
    public void sendMessage(final ChatMessage message, boolean retrying) {
        if(message!=null && message.message!=null){

            if(message.isRenderable() && !retrying && message.fileId==null){

                // The lock is taken only for the first pending upload. Its 10-minute timeout
                // (600000 ms) lets it lapse if no callback ever arrives.
                if(pendingUploads<=0){
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if(pm!=null){
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ChatRoomController.class.getName());
                        wakeLock.acquire(10*60*1000L /*10 minutes*/);
                    }
                }

                Callback callback = new UploadCallback2(this, message);
                // The increment happens before the upload starts, so the callback's decrement
                // always follows it.
                pendingUploads++;
                File file = new File(message.mediaUri);

                AppController.getInstance().notificationController.uploadFile(
                        file,
                        message.optionalText5,
                        message.mediaDuration,
                        message.mediaRecorded,
                        message.targetOverridden,
                        false,
                        callback,
                        null);

            }else{

                if(AppController.DEBUG)
                    Log.d("ChatRoomController", "sendPrivateChatMessageFromIRM: "+message.sequence);

                try {
                    String text = message.getText();

                    // Returns silently when there is no target or no text.
                    if(message.targetUser==null || message.targetUser.isEmpty())
                        return;

                    if(text==null || text.isEmpty()) return;

                    // CRLF is replaced first so each one becomes a single space; "a\r\nb" gives "a
                    // b", whereas replacing "\n" first would leave "a\r b".
                    text = text.replace("\r\n", " ");  // strip newline in the middle of the message
                    text = text.replace("\n", " ");  // strip newline in the middle of the message

                    // Only messages with targetOverridden set are sent.
                    if(!message.targetOverridden){
                        return;
                    }

                    if(channel!=null && message.targetUser.equalsIgnoreCase(channel)){

                        // With target lobby, sourceId 7 and text hi, a renderable message with
                        // thumb abc gives "SENDMSG #lobby 7 abc :hi", and a plain one gives
                        // "SENDMSG #lobby 7 :hi".
                        String msg = String.format("%s #%s %d%s :%s", "SENDMSG", message.targetUser, message.sourceId,
                                message.isRenderable() ? " " + message.mediaThumbUri : "",
                                text);

                        chatManager.engine.client.sendMessage(msg,
                                AppController.getInstance().getOwnNick(), //from
                                ChatMessageMode.CHAT_MSG_MODE_PRIVMSG);

                        // The fragment is told the sequence and sourceId before the message is
                        // queued as pending in chatManager.
                        if(listener!=null)
                            ((ChannelChatFragment) listener).updateMessageStatus(message.sequence, message.sourceId);

                        chatManager.addPendingMessage(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Building chatManager here ties the manager's callbacks to this controller from the start.
     */
    public ChatRoomController(Context context, RoomDataCache connection) {
        this.context = context;
        this.connection = connection;
        chatManager = new MyHeartController(context, this);
    }
}
