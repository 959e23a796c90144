/*
 * Keeps a web chat client in step with the phone's chat store through a relay server. Outgoing
 * events (sent messages, batched status changes, calls, deletions) become Message2 commands, which
 * sendCommand turns into JSON and posts through connection. Incoming pushes go to onReceivePush.
 * It stores the session code, websocket key and server URL, persisting each change to ChatDatabase
 * settings. It drops repeated pushSeq values seen within five minutes and dispatches on the
 * action. Messages whose media is still downloading wait in pendingSeqs until
 * onPendingMessageReady saves them. init must run first because it creates connection and handler.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.model.CallRequest;
import app.model.ChatMessage;
import app.model.ChatMessage2;
import app.call.audio.ApiClient;
import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.Logger2;
import app.util.MessageActions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-session state in public mutable fields, so other code can read or replace them
 * directly; the sets are guarded only where a synchronized block wraps them.
 */
public class WebChatController
{
    /**
     * Client that every command is posted through; a null baseUrl means no known server, which
     * restoreSession treats as no live session and fills from the saved setting.
     */
    public ChatContext connection;

    /**
     * Sequences of messages built from web chat whose media is still being fetched; they are saved
     * and notified only when onPendingMessageReady finds them here, and every access locks on the
     * set itself.
     */
    public final Set<Long> pendingSeqs = new ArraySet<>(0);

    /**
     * Sequences whose status changed since the last flush; being a set, several changes to one
     * message collapse into one entry, and access locks on the set.
     */
    public final Set<Long> statusSeqs = new ArraySet<>(0);

    /**
     * pushSeq values accepted within the current five-minute window, used to drop repeated pushes;
     * it is touched without a lock.
     */
    public final Set<Long> receivedSeqs = new HashSet<>();

    /**
     * Wall-clock milliseconds of the last push accepted with a non-zero pushSeq; starting at 0
     * makes the first push clear the window.
     */
    public long lastPushTime = 0;

    /**
     * An empty string means unknown; restoreSession reloads the session from settings when this or
     * lastCode is empty.
     */
    public String websocketKey = "";

    public String lastCode = "";

    /**
     * Created in init with the no-argument constructor, so it posts to the looper of the thread
     * that called init.
     */
    public Handler handler;

    /**
     * Flush task for statusSeqs, posted five seconds after each status change.
     */
    public Runnable pendingStatusTask;

    /**
     * Only logs; connection and handler stay null until init runs.
     */
    public WebChatController()
    {
        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "WebChatController -> constructor");
    }

    // Uploads the message's media file and reports the result back to webchat through the callback
    public static void uploadMedia(WebChatController controller, ChatMessage message, Message2 fromServer)
    {
        // The callback gets the controller, the local message and the originating server command,
        // so the upload result can be tied back to that command.
        UploadCallback callback = new UploadCallback(controller, message, fromServer);
        // mediaUri is used as a local file path here.
        File file = new File(message.mediaUri);
        AppController.instance.notificationController.uploadFile(file, message.optionalText5, message.mediaDuration, message.mediaRecorded, false, false, callback, null);
    }

    /**
     * Resets the server URL and the tracking sets but not websocketKey or lastCode; with baseUrl
     * null, the next restoreSession call reloads all three from settings.
     */
    public void init(Context context)
    {
        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "WebChatController -> init");

        this.connection = new ChatContext(context);
        this.connection.baseUrl = null;
        pendingSeqs.clear();
        statusSeqs.clear();
        this.receivedSeqs.clear();
        this.lastPushTime = 0;

        this.handler = new Handler();
        // The first run removes the copies of itself still queued, so a burst of changes produces
        // one flush. Example: changes at 0 s, 2 s and 4 s queue runs at 5, 7 and 9 s; the 5 s run
        // cancels the other two and sends all three sequences.
        this.pendingStatusTask = new Runnable()
        {
            @Override
            public void run()
            {
                handler.removeCallbacks(pendingStatusTask);
                sendPendingStatusNotify();
            }
        };
    }

    /**
     * The logout command is built and sent before the fields are cleared, because it needs the
     * current key and code and sendCommand needs a live session. Deleting the three settings
     * afterwards makes restoreSession return false until a push brings new values.
     */
    public void logout(boolean sendCommand)
    {
        Log.d("WEBCHATLOG", "LOGOUT");
        if (sendCommand)
        {
            Message2 webChatCommand = new Message2(ChatAction.LOGOUT, websocketKey, lastCode, 0, "");
            sendCommand(webChatCommand);
        }
        this.websocketKey = "";
        this.lastCode = "";
        this.connection.baseUrl = null;
        pendingSeqs.clear();
        statusSeqs.clear();
        ChatDatabase.instance.deleteSetting("webchat_saved_websocket_key");
        ChatDatabase.instance.deleteSetting("webchat_saved_lastcode_key");
        ChatDatabase.instance.deleteSetting("webchat_saved_webserver_key");
    }

    /**
     * Returns true at once when all three values are in memory. Otherwise it copies the saved
     * settings into the fields, but only when all three exist; if any is missing it returns false
     * and leaves the fields as they were.
     */
    public boolean restoreSession()
    {
        if (!websocketKey.isEmpty() && !lastCode.isEmpty() && this.connection.baseUrl != null)
        {
            return true;
        }
        else
        {
            String saved_session_websocket_key = ChatDatabase.instance.getStringSetting("webchat_saved_websocket_key");
            String saved_session_lastcode_key = ChatDatabase.instance.getStringSetting("webchat_saved_lastcode_key");
            String saved_session_webserver_key = ChatDatabase.instance.getStringSetting("webchat_saved_webserver_key");
            if (saved_session_websocket_key != null && saved_session_lastcode_key != null && saved_session_webserver_key != null)
            {
                this.websocketKey = saved_session_websocket_key;
                this.lastCode = saved_session_lastcode_key;
                this.connection.baseUrl = saved_session_webserver_key;
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Called when a message's media is ready; only sequences still in pendingSeqs are saved and
     * notified, and they are removed afterwards, so a second call for the same message does
     * nothing.
     */
    public void onPendingMessageReady(ChatMessage message)
    {
        synchronized (pendingSeqs)
        {
            if (pendingSeqs.contains(message.sequence))
            {
                AppController.instance.savePrivateMessage(message,false);
                AppController.instance.notifyMessage(message.toNotification());
                pendingSeqs.remove(message.sequence);
            }
        }
    }

    /**
     * Messages flagged as coming from web chat are not sent back, so a message typed in the
     * browser is not echoed to it.
     */
    public void sendMessage(ChatMessage message)
    {
        if (message.fromWebChat)
            return;

        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "sendMessage: " + message.sequence);

        if (restoreSession())
        {
            // The message's target user becomes the command target, and the message itself travels
            // as the single data item.
            Message2 cmd = new Message2(ChatAction.SEND_MSG, this.websocketKey, this.lastCode, 0, message.targetUser);
            cmd.files.add(message);
            sendCommand(cmd);
        }
    }

    /**
     * Only the sequence is kept; status and the group flag are just logged, because the flush
     * reloads each message from the database and sends its state at that moment.
     */
    public void onPrivateMessageStatusChange(long seq , ChatNotification.NotificationStatus status, boolean isGroupChat)
    {
        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "onPrivateMessageStatusChange: seq: " + seq + " - status: " + status + " - range: " + isGroupChat);
        synchronized (statusSeqs)
        {
            statusSeqs.add(seq);
        }

        // Each call queues another run; the task's removeCallbacks collapses them when the first
        // one fires.
        handler.postDelayed(pendingStatusTask, 5000);
    }


    /**
     * Holds the statusSeqs lock while reading the database and posting. Without a session the set
     * is kept for a later flush. Sequences whose message is gone are dropped from the payload but
     * still cleared.
     */
    private void sendPendingStatusNotify()
    {

        synchronized (statusSeqs)
        {
            if (AppController.DEBUG)
                Log.d("WEBCHATLOG", "sendPendingStatusNotify");

            // restoreSession is checked before the set is drained, so no status is lost while
            // logged out.
            if (restoreSession())
            {
                if ((statusSeqs.size() > 0))
                {
                    Message2 cmd = new Message2(ChatAction.NOTIFY_MSG_STATUS, this.websocketKey, this.lastCode, 0, "");
                    for (long seq : statusSeqs)
                    {
                        ChatMessage message = ChatDatabase.instance.getMessage(seq);
                        if (message != null)
                            cmd.files.add(message);
                    }
                    statusSeqs.clear();
                    sendCommand(cmd);
                }
            }
        }
    }

    /**
     * Forwards a new chat message to web chat only when it is a chat notification with no channel,
     * not yet read and not from web chat; anything else, or no session, is ignored.
     */
    public void onNotification(ChatNotification notification)
    {
        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "onNotification: seq: " + notification.sequence + " - type: " + notification.notificationType.toString());
        if (!restoreSession()) return;

        if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_CHAT)
        {
            if ((notification.channel == null))
            {
                if (!notification.read && !notification.fromWebChat)
                {
                    ChatMessage m = new ChatMessage(notification);
                    // A target user on the notification takes precedence over the one ChatMessage
                    // derived from it.
                    if (notification.targetUser != null)
                    {
                        m.targetUser = notification.targetUser;
                    }
                    Message2 cmd = new Message2(ChatAction.SEND_MSG, this.websocketKey, this.lastCode, 0, m.targetUser);
                    cmd.files.add(m);
                    sendCommand(cmd);
                }
            }
        }
    }

    /**
     * Builds one JSON body with action, webserver, code and webSocket from the command, not from
     * the controller's fields; replies built from a push therefore echo that push's session. With
     * no session nothing is sent.
     */
    public final void sendCommand(Message2 cmd)
    {
        if (!restoreSession()) return;

        ApiClient client = this.connection;
        JSONObject json = new JSONObject();
        try
        {
            json.put("action", cmd.action.name);
            json.put("webserver", cmd.webserver);
            json.put("code", cmd.code);
            json.put("webSocket", cmd.webSocket);
            // pushSeq is only written when positive, so commands started on the phone (pushSeq 0)
            // carry no acknowledgement number.
            if (cmd.pushSeq > 0)
            {
                json.put("pushSeq", cmd.pushSeq);
            }
            // Delete commands carry a one-element data array holding the target plus either
            // all=true or the ids list; without a target no data is sent.
            if (cmd.action == ChatAction.DELETE)
            {
                if (cmd.target != null && !cmd.target.isEmpty())
                {
                    JSONObject deletion = new JSONObject();
                    deletion.put("target", cmd.target);
                    if (cmd.all)
                    {
                        deletion.put("all", cmd.all);
                    }
                    else
                    {
                        deletion.put("ids", new JSONArray(cmd.ids));
                    }
                    JSONArray data = new JSONArray();
                    data.put(deletion);
                    json.put("data", data);
                }
            }
            else if (cmd.files.isEmpty())
            {
                // an empty message list is still sent as data
                if (ChatAction.LOAD_MSGS == cmd.action)
                {
                    json.put("data", new JSONArray());
                }
            }
            else
            {
                JSONArray data = new JSONArray();
                for (JsonProvider item : cmd.files)
                {
                    // Each item is serialized on its own; one that throws is left out and the rest
                    // are still sent.
                    try
                    {
                        data.put(item.toJson());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                json.put("data", data);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Both outcomes are only logged; a failed command is not retried or queued.
        JsonResponseCallback callback = new JsonResponseCallback()
        {
            @Override
            public void onError(ApiException exception, Object response, ChatNotification.NotificationType notificationType)
            {
                if (AppController.DEBUG)
                    Log.e("WEBCHATLOG", "onError: sendCommand: "+cmd.action.name);
            }

            @Override
            public void onSuccess(Object response, ChatNotification.NotificationType notificationType)
            {
                if (AppController.DEBUG)
                    Log.d("WEBCHATLOG", "onSuccess: sendCommand: "+cmd.action.name);
            }
        };

        // Checked again because the post path is relative to baseUrl.
        if (client.baseUrl != null)
        {
            client.post2("", okhttp3.RequestBody.create(ApiClient.jsonMediaType(), json.toString()), ChatNotification.NotificationType.NOTIFICATION_WEBCHAT_COMMAND, callback);
        }
    }

    /**
     * Copies code, webserver, webSocket and pushSeq from the push being acknowledged, so the
     * server can match the acknowledgement to that push whatever the controller currently holds.
     */
    public final void sendPushAck(Message2 fromServer)
    {
        Message2 cmd = new Message2(ChatAction.PUSH_ACK);
        cmd.code = fromServer.code;
        cmd.webserver = fromServer.webserver;
        cmd.webSocket = fromServer.webSocket;
        cmd.pushSeq = fromServer.pushSeq;
        sendCommand(cmd);
    }

    /**
     * Ignores payloads without a data object. Every other push first refreshes the session values,
     * writing each to settings only when it differs (case-insensitively) from the stored one, and
     * only then checks for duplicates.
     */
    public void onReceivePush(JSONObject json)
    {
        JSONObject root = json.optJSONObject("data");
        if (root != null)
        {
            Message2 message = new Message2(root);
            if (!this.lastCode.equalsIgnoreCase(message.code))
            {
                this.lastCode = message.code;
                ChatDatabase.instance.setStringSetting("webchat_saved_lastcode_key", this.lastCode);
            }
            if (!this.websocketKey.equalsIgnoreCase(message.webSocket))
            {
                this.websocketKey = message.webSocket;
                ChatDatabase.instance.setStringSetting("webchat_saved_websocket_key", this.websocketKey);
            }
            if (this.connection.baseUrl == null ||  !this.connection.baseUrl.equalsIgnoreCase(message.webserver))
            {
                this.connection.baseUrl = message.webserver;
                ChatDatabase.instance.setStringSetting("webchat_saved_webserver_key", this.connection.baseUrl);
            }

            // Controllo anti-duplicati sui messaggi in arrivo
            if (message.pushSeq != 0)
            {
                // The window resets after five quiet minutes. Example: last accepted push at t=0
                // ms and a new one at t=301000 ms; 301000 > 300000, so the set is cleared and an
                // old pushSeq would be accepted again. Pushes with pushSeq 0 skip this check and
                // leave lastPushTime unchanged.
                if (System.currentTimeMillis() > this.lastPushTime + TimeUnit.MINUTES.toMillis(5))
                {
                    Log.d("WEBCHATLOG", "onReceivePush: clear receivedMessagesSeq");
                    this.receivedSeqs.clear();
                }

                if (!receivedSeqs.isEmpty() && receivedSeqs.contains(message.pushSeq))
                {
                    // Abbiamo già ricevuto questo pushSeq: lo ignoriamo per evitare di duplicare un messaggio
                    if (AppController.DEBUG)
                    {
                        Log.d("WEBCHATLOG", "onReceivePush: already received" + message.pushSeq + " [IGNORED]");
                        Log.d("WEBCHATLOG", "onReceivePush: receivedMessagesSeq size: " + receivedSeqs.size());
                        for (long sequence : receivedSeqs)
                        {
                            Logger2.log("WEBCHATLOG", "onReceivePush: " + "receivedMessagesSeq: " + (sequence));
                        }
                    }

                    return;
                }

                // Recorded only after the duplicate check, so the first delivery is handled and
                // later copies return early.
                receivedSeqs.add(message.pushSeq);
                this.lastPushTime = System.currentTimeMillis();
            }

            // A push with no action, or with an action not listed below, gets only the plain
            // acknowledgement at the end. Every listed case returns, acknowledging by its own
            // means.
            if (message.action != null)
            {
                Logger2.log("WEBCHATLOG", "onReceivePush: " + message.action.name);

                // Dispatch uses ChatAction ordinals, so reordering that enum's constants changes
                // which branch runs.
                switch (message.action.ordinal())
                {
                    // The incoming push is reused as the reply, so its action, session values and
                    // pushSeq go back with the conversation list as data; no separate
                    // acknowledgement is sent.
                    case 0:
                    {
                        // send the conversation list back
                        List<ChatMessage2> conversations = ChatDatabase.instance.getConversations();
                        // files holds JsonProvider, so the typed list is copied into one before
                        // the reply is filled.
                        ArrayList<JsonProvider> convs= new ArrayList<>();
                        convs.addAll(conversations);
                        message.files.clear();
                        message.files.addAll(convs);
                        sendCommand(message);
                        return;
                    }

                    case 1:
                    {
                        // send a page of messages of the target chat back
                        List<ChatMessage> webchatMessages;
                        // A positive lastId asks for the page before that message. Ids on the wire
                        // carry getSequenceOffset, so it is subtracted: offset 1000 and lastId
                        // 1500 give rows with seq below 500.
                        if (message.lastId > 0)
                        {
                            long beforeSeq = message.lastId - AppController.instance.getSequenceOffset();
                            ChatDatabase database = ChatDatabase.instance;
                            String target = message.target;
                            int limit = message.limit;
                            // The raw query runs while holding the ChatDatabase object's lock.
                            synchronized (database)
                            {
                                if (target != null && !target.isEmpty())
                                {
                                    // The inner query takes the limit newest rows below beforeSeq;
                                    // the outer one puts them back in ascending order. Example:
                                    // seqs 1 to 499 with limit 20 yields 480 through 499, oldest
                                    // first. The target is a bound parameter; the numbers are
                                    // formatted in with %d.
                                    String query = String.format("SELECT R1.* FROM(SELECT * FROM %s WHERE %s = ? AND %s < %d ORDER BY %s DESC LIMIT %d ) AS R1 ORDER BY %s ASC",
                                            "my_private_message", "target_user", "seq", Long.valueOf(beforeSeq), "seq",
                                            Integer.valueOf(limit), "seq");
                                    SQLiteDatabase readableDatabase = database.getReadableDatabase();
                                    ArrayList<ChatMessage> olderMessages = new ArrayList<>();
                                    webchatMessages = olderMessages;
                                    Cursor cursor = null;
                                    try
                                    {
                                        cursor = readableDatabase.rawQuery(query, new String[]{target});
                                        // An empty cursor gives an empty page; on an exception,
                                        // rows already read are still sent.
                                        if (cursor.moveToFirst())
                                        {
                                            do
                                            {
                                                olderMessages.add(ChatMessage.fromCursor(cursor));
                                            } while (cursor.moveToNext());
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    finally
                                    {
                                        if (cursor != null)
                                        {
                                            cursor.close();
                                        }
                                    }
                                }
                                else
                                {
                                    // With no target an empty page is sent.
                                    webchatMessages = new ArrayList<>();
                                }
                            }
                        }
                        else
                        {
                            // Without lastId the first page comes from getMessages with offset 0.
                            webchatMessages = ChatDatabase.instance.getMessages(message.target, message.limit, 0);
                        }

                        ArrayList<JsonProvider> messages= new ArrayList<>();
                        messages.addAll(webchatMessages);
                        message.files.clear();
                        message.files.addAll(messages);
                        sendCommand(message);
                        return;
                    }

                    // Acknowledges first, then starts the file meta request, whose reply goes back
                    // through RenewMediaCallback.
                    case 2:
                        sendPushAck(message);
                        sendRenewMediaResponse(message);
                        return;

                    case 3:
                        //Save received message from webchat to DB and send it to the server to confirm receipt
                        sendSaveMessageToDb(message);
                        return;

                    // Acknowledges first, then either clears the whole conversation for target or
                    // deletes only the listed ids.
                    case 6:
                        sendPushAck(message);
                        if (message.all)
                        {
                            //Delete all messages from specific chat
                            MessageActions.clearConversation(AppController.instance.context, message.target);
                        }
                        else
                        {
                            sendDeletePrivateMsgs(message);
                        }
                        return;

                    case 7:
                        //Forward messages to target selected
                        sendForwardMessageToTarget(message);
                        return;

                    // Passes false because the logout came from the server, so no logout command
                    // is sent back.
                    case 10:
                        logout(false);
                        return;

                    // The push's target is treated as a device key; a null target is ignored.
                    case 11:
                    {
                        String targetDeviceKey = message.target;
                        if (targetDeviceKey != null)
                        {
                            AppController.instance.identifyWebChat(targetDeviceKey);
                        }
                        return;
                    }

                    // Broadcasts CALL_CANCEL with EXTRA_CANCEL false before hanging up.
                    case 13:
                    {
                        AppController app = AppController.instance;
                        Intent intent = new Intent("CALL_CANCEL");
                        intent.putExtra("EXTRA_CANCEL", false);
                        LocalBroadcastManager.getInstance(AppController.instance.context).sendBroadcast(intent);
                        app.hangUp(false, true);
                        return;
                    }

                    // Same broadcast with EXTRA_CANCEL true, but sent only after hangUp returns.
                    case 14:
                    {
                        AppController app = AppController.instance;
                        Intent intent = new Intent("CALL_CANCEL");
                        intent.putExtra("EXTRA_CANCEL", true);
                        app.hangUp(true, true);
                        LocalBroadcastManager.getInstance(AppController.instance.context).sendBroadcast(intent);
                        return;
                    }

                    default:
                        break;
                }
            }

            // Acknowledgement for pushes not handled by a listed case.
            sendPushAck(message);
        }
    }

    /**
     * Sets callType on the caller's CallRequest object itself before sending it as a notification;
     * the cancel and answer methods below do the same with their own values.
     */
    public void onReceiveCall(CallRequest callRequest)
    {
        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "onReceiveCall");
        if (restoreSession())
        {
            Message2 cmd = new Message2(ChatAction.NOTIFICATION, this.websocketKey, this.lastCode, 0, "");
            callRequest.callType ="call";
            cmd.files.add(callRequest);
            sendCommand(cmd);
        }
    }

    public void cancelCall(CallRequest callRequest)
    {
        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "onAnswerCall");

        if (restoreSession())
        {
            Message2 cmd = new Message2(ChatAction.NOTIFICATION, this.websocketKey, this.lastCode, 0, "");
            callRequest.callType ="cancel";
            cmd.files.add(callRequest);
            sendCommand(cmd);
        }
    }

    public void answerCall(CallRequest callRequest)
    {
        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "onAnswerCall");

        if (restoreSession())
        {
            Message2 cmd = new Message2(ChatAction.NOTIFICATION, this.websocketKey, this.lastCode, 0, "");
            callRequest.callType ="call-answer";
            cmd.files.add(callRequest);
            sendCommand(cmd);
        }
    }

    /**
     * With all set, only the target and all=true are sent and messages is not read. Otherwise each
     * sequence gets getSequenceOffset added: seq 42 with offset 1000 is sent as 1042.
     */
    public void onDeletePrivateMessages(String target, List<ChatMessage> messages, boolean all)
    {
        if (AppController.DEBUG)
            Log.d("WEBCHATLOG", "onDeletePrivateMessages");

        if (restoreSession())
        {
            Message2 cmd = new Message2(ChatAction.DELETE, this.websocketKey, this.lastCode, 0, target);
            if (all)
            {
                cmd.all = true;
            }
            else
            {
                ArrayList<Long> ids = new ArrayList<>();
                for (ChatMessage m : messages)
                {
                    long seq = m.sequence;
                    ids.add(Long.valueOf(AppController.instance.getSequenceOffset() + seq));
                }
                cmd.ids = ids;
            }
            sendCommand(cmd);
        }
    }

    /**
     * Reverses the wire offset for each id and skips ids with no local message; all messages are
     * looked up before any is deleted.
     */
    private void sendDeletePrivateMsgs(Message2 message)
    {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (long seq : message.ids)
        {
            ChatMessage m = ChatDatabase.instance.getMessage(seq-AppController.instance.getSequenceOffset());
            if (m == null)
                continue;
            messages.add(m);
        }

        for (ChatMessage m : messages)
        {
            if (AppController.DEBUG)
                Log.d("WEBCHATLOG", "DELETE: "+m.sequence);

            // The media file is removed only for messages that were sent or whose media was
            // downloaded, and only for the listed media type ordinals; the database row is deleted
            // in every case.
            if (m.isSent() || m.mediaDownloaded)
            {
                int mediaType = ChatNotification.NotificationMediaType.fromOrdinal(m.mediaType).ordinal();
                if (mediaType == 1 || mediaType == 2 || mediaType == 3 || mediaType == 5 || mediaType == 13)
                {
                    if (AppController.DEBUG)
                        Log.d("WEBCHATLOG", "DELETE: "+m.sequence+" safeDeleteMediaFile: " + m.mediaUri);
                    MessageActions.deleteFile(AppController.instance.context, m.mediaUri);
                }
            }

            if (AppController.DEBUG)
                Log.d("WEBCHATLOG", "DELETE: " + "removePrivateMessage"+m.sequence);

            ChatDatabase.instance.deletePrivateMessage(m.sequence);

        }

    }

    /**
     * Turns a message typed in the browser into a local outgoing message. It saves it, or parks it
     * in pendingSeqs until its media is ready, then returns it inside the original push.
     * fromWebChat stops sendMessage from sending it back to web chat.
     */
    private void sendSaveMessageToDb(Message2 fromServer)
    {
        ChatMessage message = new ChatMessage();
        message.timestamp = AppController.instance.getServerTime();
        message.direction = 1;
        message.message = fromServer.text;
        message.targetUser = fromServer.target;
        message.targetOverridden = false;
        message.isGroup = fromServer.group;
        ChatNotification.NotificationMediaType mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_NONE;
        // Maps the server's type ordinal to a media type; ordinals not listed, such as 0 or 6,
        // stay NOTIFICATION_MEDIA_TYPE_NONE.
        switch (fromServer.type.ordinal())
        {
            case 1:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO;
                break;
            case 2:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_CONTACT;
                break;
            case 3:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE;
                break;
            case 4:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LOCATION;
                break;
            case 5:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE;
                break;
            case 7:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO;
                break;
            case 8:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL;
                break;
            case 9:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_PROPOSAL;
                break;
            case 11:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LINK;
                break;
            case 13:
                mediaType = ChatNotification.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE;
                break;
            default:
                break;
        }
        message.mediaType = mediaType.ordinal();
        message.status = 2;
        // A non-empty file URL is stored both through setFileUrl and as mediaUri.
        if (!fromServer.fileUrl.isEmpty())
        {
            message.setFileUrl(fromServer.fileUrl, false);
            message.mediaUri = fromServer.fileUrl;
        }
        message.sender = AppController.instance.getOwnNick();
        message.direction = 1;
        message.fromWebChat = true;

        // Keep track of sequence assigned by server
        message.webPushSeq = fromServer.pushSeq;
        // webCode and fileId, like webPushSeq above, are copied so the saved message still holds
        // what the server sent.
        message.webCode = fromServer.code;
        message.fileId = fromServer.fileId;

        // For media ordinal 6, the text after the first eight characters is lowercased and trimmed
        // and kept in mediaThumbUri. mediaUri gets the name getUserName finds for it, or the same
        // text when there is none.
        if (message.mediaType == 6)
        {
            String phoneNumber = message.message.substring(8);
            if (!phoneNumber.isEmpty())
            {
                phoneNumber = phoneNumber.toLowerCase().trim();
                String normalizedNumber = ChatDatabase.instance.getUserName(phoneNumber);
                message.mediaThumbUri = phoneNumber;
                message.mediaUri = normalizedNumber != null ? normalizedNumber : phoneNumber;
            }
        }
        else if (message.mediaType == 8)
        {
            try
            {
                // Media ordinal 8 carries JSON after the first five characters. Text, or href when
                // there is no text, becomes the message. title and name fall back to href's host.
                // A JSONException keeps the fields set before it.
                JSONObject jo =  new JSONObject(message.message.substring(5));
                if (jo.has("image"))
                    message.mediaThumbUri = jo.getString("image");
                if (jo.has("description"))
                    message.optionalText2 = jo.getString("description");
                message.message = jo.getString(jo.has("text") ? "text" : "href");
                message.optionalText1 = jo.has("title") ? jo.getString("title") : Uri.parse(jo.getString("href")).getHost();
                message.optionalText3 = jo.has("name") ?  jo.getString("name") : Uri.parse(jo.getString("href")).getHost();
                message.optionalText4 = jo.getString("href");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // The sequence must exist before the message is saved or added to pendingSeqs, since both
        // are keyed by it.
        message.allocateSequence();

        if (message.isRenderable())
        {
            try
            {
                message.setMessage(message.getText(), true);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            AppController.instance.downloadMedia(message);
            // Without a fileId the message waits in pendingSeqs for onPendingMessageReady; with
            // one it is saved at once with true as the second argument.
            if (message.fileId == null || message.fileId.isEmpty())
            {
                // saved and notified later by onPendingMessageReady
                synchronized (pendingSeqs)
                {
                    pendingSeqs.add(message.sequence);
                }
            }
            else
            {
                AppController.instance.savePrivateMessage(message,true);
                AppController.instance.notifyMessage(message.toNotification());
            }

        }
        else
        {
            // Messages that are not renderable are saved with false and notified immediately.
            AppController.instance.savePrivateMessage(message,false);
            AppController.instance.notifyMessage(message.toNotification());
        }

        // Return the message we've received from webchat
        message.sourceId = fromServer.sequence;
        // sourceId ties the reply to web chat's own sequence. The reply reuses the push, so it
        // carries its pushSeq and session values. It is sent even when the message is still
        // pending.
        fromServer.files.add(message);
        sendCommand(fromServer);
    }

    /**
     * Sends each listed message to each target as its own SEND_MSG command: two targets and three
     * messages make six commands. Ids are converted back by subtracting the offset, and unknown
     * ones are skipped.
     */
    private void sendForwardMessageToTarget(Message2 fromServer)
    {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (long seq : fromServer.ids)
        {
            ChatMessage m = ChatDatabase.instance.getMessage(seq-AppController.instance.getSequenceOffset());
            if (m == null)
                continue;

            messages.add(m);
        }

        for (String target : fromServer.targets)
        {
            // A target counts as a group when getGroup finds one for it.
            boolean isGroup = ChatDatabase.instance.getGroup(target) != null;

            for (ChatMessage m : messages)
            {
                if (AppController.DEBUG)
                    Log.d("WEBCHATLOG", "FORWARD: "+m.sequence+" - "+target);

                Message2 cmd = new Message2(ChatAction.SEND_MSG, fromServer.webSocket, fromServer.code, fromServer.pushSeq, target);
                cmd.group = isGroup;
                // A copy is changed so the stored original keeps its own target, sender and
                // sequence.
                ChatMessage xcopy = ChatMessage.copy(m);
                xcopy.isGroup = isGroup;
                xcopy.targetUser = target;
                xcopy.status = 2;
                xcopy.sender = AppController.instance.getOwnNick();
                xcopy.direction = 1;
                xcopy.fromWebChat = true;
                xcopy.webPushSeq = fromServer.pushSeq;
                xcopy.webCode = fromServer.code;
                xcopy.mediaDownloaded = m.mediaDownloaded;
                xcopy.allocateSequence();

                // Copies that are renderable and lack downloaded media are parked in pendingSeqs
                // before the download starts; every other copy is saved and notified now.
                if (xcopy.isRenderable() && !xcopy.mediaDownloaded)
                {
                    try
                    {
                        xcopy.setMessage(xcopy.getText(), true);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    synchronized (pendingSeqs)
                    {
                        pendingSeqs.add(xcopy.sequence);
                    }

                    AppController.instance.downloadMedia(xcopy);
                }
                else
                {
                    AppController.instance.savePrivateMessage(xcopy,false);
                    AppController.instance.notifyMessage(xcopy.toNotification());
                }

                // Unlike sendSaveMessageToDb, sourceId here is the copy's new local sequence,
                // since web chat has no sequence of its own for a forwarded copy.
                xcopy.sourceId = xcopy.sequence;
                cmd.files.add(xcopy);

                sendCommand(cmd);
            }
        }
    }

    /**
     * Runs only for a positive sequence, which has the wire offset removed before lookup. Without
     * device credentials it calls onAuthRequired and sends nothing; otherwise it requests the
     * file's metadata. Any exception is logged and the push gets no further reply.
     */
    private void sendRenewMediaResponse(Message2 fromServer)
    {
        if (fromServer.sequence > 0)
        {
            try
            {
                long seq = fromServer.sequence - AppController.instance.getSequenceOffset();
                ChatMessage message = ChatDatabase.instance.getMessage(seq);

                RenewMediaCallback requestDelegate = new RenewMediaCallback(this, message, fromServer);
                NotificationController notificationController = AppController.instance.notificationController;
                String fileId = message.fileId;

                if (notificationController.deviceId == null || notificationController.deviceKey == null)
                {
                    notificationController.listener.onAuthRequired();
                }
                else
                {
                    notificationController.sendGet(String.format("/device/%s/file/%s/meta",
                            notificationController.deviceId, fileId), ChatNotification.NotificationType.NOTIFICATION_GET_FILE_META, requestDelegate);
                }
            }
            catch (Exception e)
            {
                if (AppController.DEBUG)
                {
                    Log.e("WEBCHATLOG", "sendRenewMediaResponse: ", e);
                }
                e.printStackTrace();
            }
        }
    }
}
