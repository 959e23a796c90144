/*
 * Links the phone's chat store to a web client. onReceivePush saves the session (socket id, code
 * and server) in fields and in config storage, then picks a handler by the command's action;
 * handlers read or write messages through MyDatabaseHelper and reply through sendCommand. App-side
 * events (sent messages, chat notifications, status changes, deletions) become commands the same
 * way. Every command first passes isValidSession, which reloads the session from storage when the
 * fields are unset. Messages needing media wait in pendingMessages until onMediaDownloadCompleted,
 * and status changes are batched in pendingStatusNotify and flushed by a delayed Handler runnable.
 * init must run first, since other methods use the webService and Handler it creates.
 */
package tv.ip.my.webchat;

import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Conversation;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.FileUtils;
import tv.ip.platform.NotificationParams;

public class WebChatController {
    /**
     * Local seqs of messages that were saved but are held back until AppController.downloadMedia
     * finishes; every access synchronizes on the set itself.
     */
    private final Set<Long> pendingMessages = new ArraySet<>();
    /**
     * Local seqs whose status changed since the last flush; being a set, several changes to one
     * message before a flush send that message once.
     */
    private final Set<Long> pendingStatusNotify = new ArraySet<>();

    /**
     * Created in init with the no-arg constructor, so it posts to the Looper of the thread that
     * called init.
     */
    private Handler pendingStatusNotifyHandler;
    private Runnable pendingStatusNotifyRunnable;

    private WebServiceController webService;
    /**
     * Zero means no socket; isValidSession treats it as unset.
     */
    private int currentWebSocket = 0;
    /**
     * The empty string means no code; isValidSession treats it as unset.
     */
    private String lastCode = "";

    public void init() {
        webService = new WebServiceController();

        // With a null server, WebServiceController.sendCommand returns without sending until a
        // push supplies one.
        webService.setServer(null);
        pendingMessages.clear();
        pendingStatusNotify.clear();

        pendingStatusNotifyHandler = new Handler();
        pendingStatusNotifyRunnable = new Runnable() {
            @Override
            public void run() {
                // Each status change posts this runnable again, so several copies can be queued;
                // removing them lets one flush cover the whole batch.
                pendingStatusNotifyHandler.removeCallbacks(pendingStatusNotifyRunnable);
                sendPendingStatusNotify();
            }
        };
    }

    /**
     * Payloads without a "data" object are ignored. Session values are stored before the handler
     * runs, so its reply goes to the socket and server named in this same push.
     */
    public void onReceivePush(JSONObject jsonObject) {
        JSONObject body = jsonObject.optJSONObject("data");

        if (body != null) {
            final WebChatCommand cmd = new WebChatCommand(body);

            // The comparison ignores case, so a code that differs only in case is neither adopted
            // nor stored.
            if (!lastCode.equalsIgnoreCase(cmd.getCode())) {
                lastCode = cmd.getCode();
                MyDatabaseHelper.getInstance().setConfigValue("webchat_saved_lastcode_key", lastCode);
            }

            if (currentWebSocket != cmd.getWebSocket()) {
                currentWebSocket = cmd.getWebSocket();
                MyDatabaseHelper.getInstance().setConfigValue("webchat_saved_websocket_key", currentWebSocket);
            }

            // The null check comes first because equalsIgnoreCase is called on the current server
            // value.
            if (webService.getServer() == null || !webService.getServer().equalsIgnoreCase(cmd.getWebServer())) {
                webService.setServer(cmd.getWebServer());
                MyDatabaseHelper.getInstance().setConfigValue("webchat_saved_webserver_key", cmd.getWebServer());
            }

            // The switch has no default, so an action not listed here (for example
            // NOTIFY_MSG_STATUS) is only logged.
            if (cmd.getAction() != null) {
                Log.d("WEBCHATLOG", "onReceivePush: " + cmd.getAction().toString());

                switch (cmd.getAction()) {
                    case HELLO:
                        sendHelloResponse(cmd);
                        break;
                    case LOAD_MSGS:
                        sendLoadMsgsResponse(cmd);
                        break;
                    case RENEW_MEDIA:
                        // RENEW_MEDIA is acknowledged at once because its real reply comes later,
                        // from the metadata lookup or upload callbacks.
                        sendPushAck(cmd);
                        sendRenewMediaResponse(cmd);
                        break;
                    case SEND_MSG:
                        sendMsgResponse(cmd);
                        break;
                    case FORWARD:
                        forwardMessages(cmd);
                        break;
                    case DELETE:
                        deleteMessages(cmd);
                        break;
                    case SEND_MSG_STATUS:
                        sendMsgStatusResponse(cmd);
                        break;
                    case LOGOUT:
                        logout();
                        break;
                }
            }
        }
    }

    /**
     * Uses the fields when all three are set. Otherwise it reads all three stored values and
     * adopts them only if none is null. After init the fields are 0, "" and null, so the first
     * command after a restart reloads the last pushed session. If one stored value is missing, it
     * returns false and leaves the fields unchanged.
     */
    private boolean isValidSession() {
        if (currentWebSocket != 0 && !lastCode.isEmpty() && webService.getServer() != null) {
            return true;
        } else {
            Integer websocket = MyDatabaseHelper.getInstance().getConfigIntValue("webchat_saved_websocket_key");
            String code = MyDatabaseHelper.getInstance().getConfigStringValue("webchat_saved_lastcode_key");
            String webServer = MyDatabaseHelper.getInstance().getConfigStringValue("webchat_saved_webserver_key");

            if (websocket != null && code != null && webServer != null) {
                currentWebSocket = websocket;
                lastCode = code;
                webService.setServer(webServer);

                return true;
            }
        }

        return false;
    }

    /**
     * Clears the stored keys as well as the fields, so isValidSession cannot restore the session
     * and every command is dropped until a new push arrives.
     */
    private void logout() {
        Log.d("WEBCHATLOG", "LOGOUT");

        currentWebSocket = 0;
        lastCode = "";
        webService.setServer(null);
        pendingMessages.clear();
        pendingStatusNotify.clear();
        MyDatabaseHelper.getInstance().removeConfigValue("webchat_saved_websocket_key");
        MyDatabaseHelper.getInstance().removeConfigValue("webchat_saved_lastcode_key");
        MyDatabaseHelper.getInstance().removeConfigValue("webchat_saved_webserver_key");
    }

    /**
     * The HELLO command is sent back with every conversation attached as its message list.
     */
    private void sendHelloResponse(WebChatCommand cmd) {
        List<Conversation> conversationList = MyDatabaseHelper.getInstance().getAllConversations();
        List<IWebChatMessage> messageList = new ArrayList<>();
        messageList.addAll(conversationList);
        cmd.setMessages(messageList);
        sendCommand(cmd);
    }

    private void sendLoadMsgsResponse(WebChatCommand cmd) {
        List<ChatMessage> messageList;

        // Web seqs carry the getChatIdOffset offset; for example, with an offset of 1000 a lastSeq
        // of 1250 becomes local seq 250. A lastSeq of zero or less loads from offset 0 instead.
        if (cmd.getLastSeq() > 0) {
            long realSeq = cmd.getLastSeq() - AppController.getInstance().getChatIdOffset();

            messageList = MyDatabaseHelper.getInstance().getAllPrivateMessagesWithOffsetBySeq(cmd.getTarget(), cmd.getLimit(), realSeq);
        } else {
            messageList = MyDatabaseHelper.getInstance().getAllPrivateMessagesWith(cmd.getTarget(), cmd.getLimit(), 0);
        }

        List<IWebChatMessage> list = new ArrayList<>();
        list.addAll(messageList);
        cmd.setMessages(list);
        sendCommand(cmd);

        // Loading a conversation on the web also sends the pending read acknowledgements for that
        // target.
        AppController.getInstance().sendPendingReadMessageAck(cmd.getTarget());
    }

    /**
     * Turns a web SEND_MSG into a local outgoing message, saves it, sends it now or holds it for
     * media, then echoes the command back with the stored message attached.
     */
    private void sendMsgResponse(WebChatCommand cmd) {
        ChatMessage message = new ChatMessage.Builder().
                setMessage(cmd.getText()).
                setTargetUser(cmd.getTarget()).
                setChannelMessage(false).
                setGroupMessage(cmd.isGroup()).
                setType(NotificationParams.convertWebChatTypeToMediaType(cmd.getWebType()).ordinal()).
                setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal()).
                build();

        // getFileUrl must not be null here; an empty URL means a text-only message.
        if (!cmd.getFileUrl().isEmpty()) {
            //TODO controllo su url per ora lo setto senza alcun controllo
            message.setMediaOnlineUrl(cmd.getFileUrl());
            message.setMediaUri(cmd.getFileUrl());
        }

        message.setSender(AppController.getInstance().getAppSettings().getUserInfo().getNick());
        message.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
        // The fromWebChat flag makes sendMessage and onNotification skip this message, so it is
        // not sent back to the web as a new event.
        message.setFromWebChat(true);
        message.setWebPushSeq(cmd.getPushSeq());
        message.setWebCode(cmd.getCode());

        // Saved before anything reads getSeq, because pendingMessages and the reply both use that
        // seq.
        message.save();

        // When an upload is needed, the body is rewritten with toIrmMessage, the seq is held in
        // pendingMessages and downloadMedia starts; the chat send happens later in
        // onMediaDownloadCompleted. Otherwise the message is sent and listeners are told right
        // away.
        if (message.isUploadRequired()) {
            try {
                message.setMessage(message.toIrmMessage(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            synchronized (pendingMessages) {
                pendingMessages.add(message.getSeq());
            }

            AppController.getInstance().downloadMedia(message);
        } else {
            AppController.getInstance().sendChatMessage(message);
            AppController.getInstance().notifyOnNotificationListeners(message.toNotificationParams());
        }

        // Set after save, so the reply pairs the web's seq with the stored message.
        message.setSourceId(cmd.getSeq());

        cmd.addMessage(message);
        sendCommand(cmd);
    }

    /**
     * First resolves each web seq (minus the offset) to a stored message, skipping any not found.
     * Then every target gets its own copy of every message, handled like sendMsgResponse, with one
     * SEND_MSG command per copy; two targets and three messages give six saved copies and six
     * commands.
     */
    private void forwardMessages(WebChatCommand cmd) {
        List<ChatMessage> listToForward = new ArrayList<>();
        for (Long seq : cmd.getSeqList()) {
            ChatMessage message = MyDatabaseHelper.getInstance().getMessage(seq - AppController.getInstance().getChatIdOffset());

            if (message == null) {
                continue;
            }

            listToForward.add(message);
        }

        for (String targetUser : cmd.getTargetList()) {
            // A target counts as a group only if a group with that name exists locally.
            boolean isTargetGroup = MyDatabaseHelper.getInstance().getGroup(targetUser) != null;

            for (ChatMessage srcMessage : listToForward) {
                Log.d("WEBCHATLOG", "FORWARD: " + srcMessage.getSeq() + " - " + targetUser);
                WebChatCommand cmdForward = new WebChatCommand(WebChatAction.SEND_MSG, cmd.getWebSocket(), cmd.getCode(), cmd.getPushSeq(), targetUser);
                cmdForward.setGroup(isTargetGroup);

                ChatMessage message = ChatMessage.createCopy(srcMessage);

                message.setGroupMessage(isTargetGroup);
                message.setTargetUser(targetUser);
                message.setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal());
                message.setSender(AppController.getInstance().getAppSettings().getUserInfo().getNick());
                message.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
                message.setFromWebChat(true);
                message.setWebPushSeq(cmd.getPushSeq());
                message.setWebCode(cmd.getCode());

                message.save();

                if (message.isUploadRequired()) {
                    try {
                        message.setMessage(message.toIrmMessage(), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    synchronized (pendingMessages) {
                        pendingMessages.add(message.getSeq());
                    }

                    AppController.getInstance().downloadMedia(message);
                } else {
                    AppController.getInstance().sendChatMessage(message);
                    AppController.getInstance().notifyOnNotificationListeners(message.toNotificationParams());
                }

                // Unlike sendMsgResponse, the source id is the copy's own new local seq.
                message.setSourceId(message.getSeq());

                cmdForward.addMessage(message);
                sendCommand(cmdForward);
            }
        }
    }

    /**
     * Resolves web seqs the same way as forwardMessages, then removes each message's database row.
     * No reply command is sent.
     */
    private void deleteMessages(WebChatCommand cmd) {
        List<ChatMessage> listToRemove = new ArrayList<>();
        for (Long seq : cmd.getSeqList()) {
            ChatMessage message = MyDatabaseHelper.getInstance().getMessage(seq - AppController.getInstance().getChatIdOffset());

            if (message == null) {
                continue;
            }

            listToRemove.add(message);
        }

        for (ChatMessage message : listToRemove) {
            Log.d("WEBCHATLOG", "DELETE: " + message.getSeq());
            // The media file is deleted only for the user's own messages or downloaded ones, and
            // only for image, audio, video or file types; other messages lose only their row.
            if (message.isMyMessage() || message.wasDownloaded()) {
                NotificationParams.NotificationMediaType type = NotificationParams.NotificationMediaType.fromInt(message.getType());

                switch (type) {
                    case NOTIFICATION_MEDIA_TYPE_IMAGE:
                    case NOTIFICATION_MEDIA_TYPE_AUDIO:
                    case NOTIFICATION_MEDIA_TYPE_VIDEO:
                    case NOTIFICATION_MEDIA_TYPE_FILE:
                        Log.d("WEBCHATLOG", "DELETE: " + message.getSeq() + " safeDeleteMediaFile: " + message.getMediaUri());
                        ChatUtils.safeDeleteMediaFile(AppController.getInstance().getAppCtx(), message.getMediaUri());
                        break;
                }
            }

            Log.d("WEBCHATLOG", "DELETE: removePrivateMessage" + message.getSeq());
            MyDatabaseHelper.getInstance().removePrivateMessage(message.getSeq());

        }

    }

    /**
     * No reply is sent; only pending read acknowledgements for the target, when one is given.
     */
    private void sendMsgStatusResponse(WebChatCommand cmd) {
        if (cmd.getTarget() != null) {
            AppController.getInstance().sendPendingReadMessageAck(cmd.getTarget());
        }

    }

    /**
     * Seqs of zero or less are ignored. The stored file id is looked up: an unexpired file gets
     * its URL and id refreshed and is sent back, while an expired file or a failed lookup leads to
     * a new upload. Exceptions raised while setting up the lookup are only logged.
     */
    private void sendRenewMediaResponse(final WebChatCommand cmd) {
        if (cmd.getSeq() > 0) {
            try {
                long realSeq = cmd.getSeq() - AppController.getInstance().getChatIdOffset();
                final ChatMessage message = MyDatabaseHelper.getInstance().getMessage(realSeq);

                ResponseListener listener = new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, NotificationParams.NotificationType responseType) throws JSONException {
                        Log.d("WEBCHATLOG", "onSuccess: sendRenewMediaResponse");

                        JSONObject resp = (JSONObject) response;

                        // Only a metadata response whose body is a JSON object is handled; any
                        // other successful response sends nothing.
                        if (responseType == NotificationParams.NotificationType.NOTIFICATION_GET_FILE_META && resp.get("body").getClass() == JSONObject.class) {
                            JSONObject respMeta = resp.getJSONObject("body");
                            String fileUid = respMeta.optString("id", "");
                            String fileUrl = respMeta.optString("file_full_url", "");
                            boolean expired = respMeta.optBoolean("expired", false);

                            if (!expired) {
                                message.setMediaOnlineUrl(fileUrl, true);
                                message.setFileId(fileUid, true);

                                cmd.addMessage(message);
                                sendCommand(cmd);
                            } else {
                                uploadFile(message, cmd);
                            }
                        }
                    }

                    @Override
                    public void onError(@Nullable ResponseError responseError, @Nullable Object err, NotificationParams.NotificationType responseType) {
                        Log.d("WEBCHATLOG", "onError: sendRenewMediaResponse");
                        uploadFile(message, cmd);
                    }
                };

                AppController.getInstance().getMyServicesController().getMediaMetadata(message.getFileId(), listener);
            } catch (Exception e) {
                Log.e("WEBCHATLOG", "sendRenewMediaResponse: ", e);
                e.printStackTrace();
            }
        }
    }

    private void sendPushAck(WebChatCommand cmd) {
        sendCommand(cmd.createAckCommand());
    }

    /**
     * Without a valid session the command is dropped. Results are only logged, with no retry.
     */
    private void sendCommand(final WebChatCommand cmd) {
        if (isValidSession()) {
            webService.sendCommand(cmd.getBody(), new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType responseType) throws JSONException {
                    Log.d("WEBCHATLOG", "onSuccess: sendCommand: " + cmd.getAction().toString());
                }

                @Override
                public void onError(@Nullable ResponseError responseError, @Nullable Object err, NotificationParams.NotificationType responseType) {
                    Log.d("WEBCHATLOG", "onError: sendCommand: " + cmd.getAction().toString());
                }
            });
        }
    }

    /**
     * Uploads the local file at getMediaUri. OkHttp runs the callback off the main thread, so the
     * result is applied in a Runnable posted to the main Looper. Failures are only logged in DEBUG
     * builds, and a non-successful status or unreadable JSON sends no reply.
     */
    private void uploadFile(final ChatMessage message, final WebChatCommand cmd) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (AppController.DEBUG) {
                    Log.d("WEBCHATLOG", "onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // If reading the body fails, "{}" stays, so getString below throws and the catch
                // drops the reply.
                String strResponse = "{}";
                try {
                    strResponse = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only responses tagged as file uploads are handled; the tag is compared by
                // reference, which works for enum constants.
                if (call.request().tag() == NotificationParams.NotificationType.NOTIFICATION_UPLOAD_FILE) {
                    final String finalStrResponse = strResponse;

                    new Handler(AppController.getInstance().getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(finalStrResponse);
                                    String fileUid = jsonObject.getString("id");
                                    String fileUrl = jsonObject.getString("file_full_url");

                                    message.setMediaOnlineUrl(fileUrl, true);
                                    message.setFileId(fileUid, true);

                                    int fileCount = MyDatabaseHelper.getInstance().getMessageFileCount(message.getMediaUri());

                                    // The file is moved into the download path only when at most
                                    // one stored message uses this path, so messages sharing the
                                    // file keep a valid path.
                                    if (fileCount <= 1) {
                                        String extension = FileUtils.getMimeType(AppController.getInstance().getContext(), Uri.parse("file://" + message.getMediaUri()));
                                        File oldFile = new File(message.getMediaUri());
                                        File newFile = new File(AppController.getInstance().getDownloadMediaPath(message, extension));
                                        boolean success = oldFile.renameTo(newFile);

                                        // If the rename fails, the message keeps its old path.
                                        if (success) {
                                            message.setMediaUri(newFile.getPath(), true);
                                        }
                                    }

                                    message.setMediaThumbUri(fileUid, true);

                                    cmd.addMessage(message);
                                    sendCommand(cmd);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        };

        File uploadFile = new File(message.getMediaUri());

        AppController.getInstance().getMyServicesController().uploadFile(uploadFile, message.getMediaDuration(),
                message.isRecorded(), false, callback, null);
    }

    /**
     * Sends app-side messages to the web as SEND_MSG with push seq 0, because no push is being
     * answered; messages from the web are skipped.
     */
    public void sendMessage(ChatMessage message) {
        if (!message.isFromWebChat()) {
            if (AppController.DEBUG) {
                Log.d("WEBCHATLOG", "sendMessage: " + message.getSeq());
            }

            if (isValidSession()) {
                WebChatCommand cmd = new WebChatCommand(WebChatAction.SEND_MSG, currentWebSocket, lastCode, 0, message.getTargetUser());
                cmd.addMessage(message);
                sendCommand(cmd);
            }
        }
    }

    public void onNotification(NotificationParams params) {
        if (AppController.DEBUG) {
            Log.d("WEBCHATLOG", "onNotification: seq: " + params.getSeq() + " - type: " + params.getType().toString());
        }

        // Only chat notifications with no conference id and not from the web are sent; an explicit
        // target from the notification replaces the message's own target.
        if (isValidSession()) {
            //TODO no supporto chat conference
            if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT && params.getConferenceId() == null && !params.isFromWebChat()) {
                ChatMessage message = new ChatMessage(params);

                if (params.getTarget() != null) {
                    message.setTargetUser(params.getTarget());
                }

                WebChatCommand cmd = new WebChatCommand(WebChatAction.SEND_MSG, currentWebSocket, lastCode, 0, message.getTargetUser());
                cmd.addMessage(message);
                sendCommand(cmd);
            }
        }
    }

    /**
     * Each call adds the seq and posts the flush 5000 ms later. For example, changes at 0 s and 2
     * s queue two posts; the one at 5 s removes the one due at 7 s and sends both seqs in one
     * command.
     */
    public void onPrivateMessageStatusChange(long seq, NotificationParams.NotificationStatus status, boolean aggregated) {
        if (AppController.DEBUG) {
            Log.d("WEBCHATLOG", "onPrivateMessageStatusChange: seq: " + seq + " - status: " + status + " - range: " + aggregated);
        }

        synchronized (pendingStatusNotify) {
            pendingStatusNotify.add(seq);
        }

        pendingStatusNotifyHandler.postDelayed(pendingStatusNotifyRunnable, 5000);
    }

    public void onDeletePrivateMessages(String targetUser, List<ChatMessage> messages, boolean deleteAll) {
        if (AppController.DEBUG) {
            Log.d("WEBCHATLOG", "onDeletePrivateMessages");
        }

        if (isValidSession()) {
            // With deleteAll only the all flag is sent; otherwise local seqs get the offset added
            // back, so with an offset of 1000 local seq 250 is sent as 1250.
            WebChatCommand cmd = new WebChatCommand(WebChatAction.DELETE, currentWebSocket, lastCode, 0, targetUser);

            if (deleteAll) {
                cmd.setAll(true);
            } else {
                List<Long> seqList = new ArrayList<>();
                for (ChatMessage message : messages) {
                    seqList.add(message.getSeq() + AppController.getInstance().getChatIdOffset());
                }

                cmd.setSeqList(seqList);
            }

            sendCommand(cmd);
        }
    }

    private void sendPendingStatusNotify() {
        // The lock is held while building the command. Without a session the set is kept for a
        // later flush, and seqs whose message no longer exists are skipped. The seqs are local, so
        // no offset is subtracted.
        synchronized (pendingStatusNotify) {
            if (AppController.DEBUG) {
                Log.d("WEBCHATLOG", "sendPendingStatusNotify");
            }

            if (isValidSession() && pendingStatusNotify.size() > 0) {
                WebChatCommand cmd = new WebChatCommand(WebChatAction.NOTIFY_MSG_STATUS, currentWebSocket, lastCode, 0, "");

                for (Long seq : pendingStatusNotify) {
                    ChatMessage message = MyDatabaseHelper.getInstance().getMessage(seq);

                    if (message != null) {
                        cmd.addMessage(message);
                    }
                }

                // Cleared before sending, so seqs added afterwards go into the next batch.
                pendingStatusNotify.clear();
                sendCommand(cmd);
            }
        }
    }

    /**
     * Only seqs held by sendMsgResponse or forwardMessages are sent here, and each is removed
     * after sending, so a repeated completion for the same seq sends nothing.
     */
    public void onMediaDownloadCompleted(ChatMessage message) {
        synchronized (pendingMessages) {
            if (pendingMessages.contains(message.getSeq())) {
                AppController.getInstance().sendChatMessage(message);
                AppController.getInstance().notifyOnNotificationListeners(message.toNotificationParams());

                pendingMessages.remove(message.getSeq());
            }
        }
    }

    public void onMediaDownloadFailed(ChatMessage message) {

    }
}
