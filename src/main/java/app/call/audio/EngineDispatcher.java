package app.call.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.ChannelListItem;
import app.model.ChannelSettings;
import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.stream.EngineCallbackInfo;
import app.stream.EngineListener;
import app.stream.EngineMessage;
import app.util.AnalyticsTracker;
import app.util.ChatNotification;
import app.util.Logger2;
import app.util.NetworkType;
import app.util.StatusCode;
import tv.ip.my.util.IrmDefs;
import tv.ip.myheart.core.MyEngine;

/**
 * The listener of the app's own engine (AppController.engine, started at sign-in): it hands the engine's
 * events to the screens. MyHeartEngine parses each server message with RemoteMessageParser; here it is
 * handled on the main thread by its type, as MyHeartController does for class rooms, and the channel's
 * messages become the EmptyCallbackListener hooks that the channel and call screens override.
 * A reply of the channel list's service nick (css) or of the playlist service (playlistsrv) arrives as srv_privmsg:
 * onPrivMsg hands it to the request that waits for it.
 */
public class EngineDispatcher implements EngineListener {

    public final AppController app;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public EngineDispatcher(AppController app) {
        this.app = app;
    }

    /** The registered listeners that take engine events; a copy, as a hook may unregister its screen. */
    public List<EmptyCallbackListener> screens() {
        List<EmptyCallbackListener> screens = new ArrayList<EmptyCallbackListener>();
        synchronized (app.listeners) {
            for (SyncListener l : app.listeners) {
                if (l instanceof EmptyCallbackListener) screens.add((EmptyCallbackListener) l);
            }
        }
        return screens;
    }

    @Override
    public void onMyHeartEngineMessage(final EngineMessage message) {
        if (message == null || message.type == null) return;
        Logger2.log("EngineDispatcher", "onMyHeartEngineMessage: " + message.type);
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(message.type, message.data != null ? message.data : new JSONObject(), message.items);
            }
        });
    }

    public void dispatch(String type, JSONObject data, JSONArray items) {
        switch (type) {
            case "srv_enter_channel":
                onEnterChannel(data);
                break;
            case "srv_channel_modes":
                onChannelModes(data);
                break;
            case "srv_privmsg":
                onPrivMsg(data);
                break;
            case "srv_user_join":
                for (EmptyCallbackListener l : screens()) l.onUserJoin(data.optString("n"));
                break;
            case "srv_user_leave":
                ChatNotification.ChannelLeftReason[] reasons = ChatNotification.ChannelLeftReason.values();
                int reason = data.optInt("re", 0);
                for (EmptyCallbackListener l : screens()) {
                    l.onUserLeave(data.optString("n"), reasons[reason >= 0 && reason < reasons.length ? reason : 0]);
                }
                break;
            case "srv_userlist":
                // the channel screen takes the list as onUserListPartial, the call screen as onUserList
                for (EmptyCallbackListener l : screens()) {
                    l.onUserListPartial(users(items));
                    l.onUserList(users(items));
                }
                break;
            case "srv_mediastate":
                List<ChannelListItem> media = users(items);
                synchronized (app.channelItems) {
                    app.channelItems.clear();
                    app.channelItems.addAll(media);
                }
                for (EmptyCallbackListener l : screens()) l.onMediaStateChange(users(items));
                break;
            case "srv_tx_state":
                for (EmptyCallbackListener l : screens()) l.onTxStateChange(data.optBoolean("en"), data.optBoolean("mv"));
                break;
            case "srv_channel_topic":
                for (EmptyCallbackListener l : screens()) l.onTitleChanged(data.optString("to"));
                break;
            case "srv_kicked":
                app.channelSettings.reset();
                for (EmptyCallbackListener l : screens()) l.onKicked(data.optString("c"), data.optString("n"));
                break;
            case "srv_status":
                if (StatusCode.fromCode(data.optInt("co", -1)) == StatusCode.DISCONNECTED) {
                    for (EmptyCallbackListener l : screens()) l.onDisconnected();
                }
                break;
            case "srv_notify_online_users":
                onNotifyOnlineUsers(data);
                break;
            case "srv_channel_list":
                // the answer to requestChannelInfo (AppController.saveChannelLink): the one server message that
                // describes channels, with RemoteMessageParams' "c" (channel), "us" (user count) and "fl" (flags, whose bit 0
                // lets ChannelNameHandler open the channel); its shape, a list of such channels, is inferred
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject channel = items.optJSONObject(i);
                    if (channel == null) continue;
                    for (EmptyCallbackListener l : screens()) l.onChunkReady(channel.optString("c"), channel.optInt("fl"), channel.optInt("us"));
                }
                break;
        }
    }

    /**
     * The answer to requestCheckOnlineUsers (PrivateChatFragment's poll): the users who are online, space separated in
     * "ssv" as the check itself sends them (inferred: the tree names no other field). The screens show one who came
     * online through onNameChanged, the hook with which MyPrivateMessageActivity shows its contact online; the polled
     * contact of the open chat, when the answer leaves him out, offline through onFolderChanged, its offline hook.
     */
    public void onNotifyOnlineUsers(JSONObject data) {
        List<String> online = java.util.Arrays.asList(data.optString("ssv").toLowerCase(Locale.ENGLISH).split(" "));
        for (String nick : online) {
            if (nick.isEmpty() || !app.onlineUsers.add(nick)) continue;
            for (EmptyCallbackListener l : screens()) l.onNameChanged(nick);
        }
        String polled = app.currentChatNick != null ? app.currentChatNick.toLowerCase(Locale.ENGLISH) : null;
        if (polled != null && !online.contains(polled) && app.onlineUsers.remove(polled)) {
            for (EmptyCallbackListener l : screens()) l.onFolderChanged(polled);
        }
    }

    /** The users of a list message: objects with the nick in "n". */
    public List<ChannelListItem> users(JSONArray items) {
        List<ChannelListItem> users = new ArrayList<ChannelListItem>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !item.optString("n").isEmpty()) users.add(new ChannelListItem(item.optString("n")));
        }
        return users;
    }

    /** The channel was entered (code 0, or 100 when entered again): its modes are asked for and the chat opens. */
    public void onEnterChannel(JSONObject data) {
        String channel = data.optString("c", app.channelName);
        int code = data.optInt("co", -1);
        boolean entered = code == 0 || code == 100;
        if (entered) {
            app.channelSettings.channelName = channel;
            MyEngine core = app.channelCore();
            if (core != null) core.requestChannelModes();
        }
        for (EmptyCallbackListener l : screens()) {
            l.onEnterChannel(channel, code, data.optInt("vu"), data.optInt("fl"));
            l.onChatEnabled(entered);
        }
    }

    /** The current channel's modes: all of them ("list"), or one change ("+N", "-o nick"), into channelSettings. */
    public void onChannelModes(JSONObject data) {
        if (app.channelName == null || !app.channelName.equalsIgnoreCase(data.optString("c"))) return;
        ChannelSettings state = app.channelSettings;
        JSONArray list = data.optJSONArray("list");
        if (list != null) {
            state.resetFields();
            for (int i = 0; i < list.length(); i++) {
                JSONObject mode = list.optJSONObject(i);
                if (mode != null) state.setFlag(mode.optString("m"), mode.optString("mp"));
            }
        }
        String m = data.optString("m");
        boolean add = m.startsWith("+") && !m.startsWith("+C");
        boolean remove = m.startsWith("-");
        String flag = null;
        String param = null;
        if (add || remove) {
            // each mode letter takes the parameter at the same position
            String[] params = m.substring(1).split(" ");
            for (int i = 0; i < params[0].length(); i++) {
                flag = String.valueOf(params[0].charAt(i));
                param = i + 1 < params.length ? params[i + 1] : null;
                if (add) state.setFlag(flag, param);
                else state.clearFlag(flag, param);
            }
        }
        // the YouTube playlist that SetupYtPlaylistFragment saves as the channel's C mode
        app.youTubePlayerController.updatePlaylist(state.playlistEnabled ? state.playlistData : null);
        for (EmptyCallbackListener l : screens()) l.onChannelMode(add, remove, flag, param);
    }

    /** A message: a command (CTCP, as QUIZ and POLL) from the channel or a user, a public message of the channel, or a private one. */
    public void onPrivMsg(JSONObject data) {
        String text = data.optString("me");
        String nick = data.optString("so").toLowerCase();
        boolean inChannel = data.optInt("cm") == 1;
        if (text.isEmpty()) return;
        if (nick.equalsIgnoreCase(app.settings.cssService)) {
            app.handleChannelListResponse(text);
            return;
        }
        if (nick.equalsIgnoreCase(app.settings.playlistService)) {
            // its replies take the css replies' form: "<command> <request id> <json>"
            String[] reply = text.split(" ", 3);
            if (reply.length == 3 && reply[1].matches("[0-9]+")) {
                app.cloudStreamController.handleResponse(Long.parseLong(reply[1]), reply[2]);
            }
            return;
        }
        ChatNotification notification = new ChatNotification();
        notification.direction = ChatNotification.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED;
        notification.status = ChatNotification.NotificationStatus.NOTIFICATION_STATUS_SRVRCV;
        notification.flags = data.optLong("u");
        notification.ephemeral = data.optInt("m", 1) == 2;
        notification.sender = nick;
        // the bot flag and the admin mark, as MyHeartController.handlePrivMsg sets them
        notification.senderBot = IrmDefs.UserMode.isBot(notification.flags);
        if (notification.senderBot != ChatDatabase.instance.isBotUser(nick)) {
            ChatDatabase.instance.setUserBot(nick, notification.senderBot);
        }
        notification.senderAdmin = IrmDefs.UserMode.isAdmin(notification.flags);
        notification.senderModes = notification.flags; // the sender's modes, read by the channel chat as ChatMessage.extraTime
        if (text.charAt(0) == (char) AppSettings.ctcpDelimiter) {
            notification.notificationType = ChatNotification.NotificationType.NOTIFICATION_CTCP;
            notification.messageText = text.replaceAll("^\u0001|\u0001$", "");
            notification.message = notification.messageText;
            // TYPING/RECORDING START|STOP (as PrivateChatFragment sends them) say who types or records; they and USERBUSY
            // (CallActivity's) reach the chats and the ringing screen in onItemSaved, CallActivity in onNotificationReceived
            // (below), and are not stored
            String word = notification.message;
            if (!inChannel && word.matches("(TYPING|RECORDING) (START|STOP)|USERBUSY")) {
                if (!word.equals("USERBUSY")) {
                    Set<String> users = word.startsWith("TYPING") ? app.typingUsers : app.recordingUsers;
                    if (word.endsWith("START")) users.add(nick);
                    else users.remove(nick);
                }
                app.notifyMessage(notification);
            }
        } else if (inChannel && app.channelName != null) {
            notification.notificationType = ChatNotification.NotificationType.NOTIFICATION_CHAT;
            notification.message = text;
            notification.channel = app.channelName;
            ChatMessage.fillNotification(notification);
            notification.messageText = notification.message;
        } else {
            // a private message: stored, told and notified as the class rooms' engine does it
            if (inChannel) return;
            notification.notificationType = ChatNotification.NotificationType.NOTIFICATION_CHAT;
            notification.message = text;
            app.chatRoomController.chatManager.handleNotification(notification);
            if (notification.sequence > 0) app.webChatController.onNotification(notification);
            return;
        }
        notification.channelName = inChannel ? app.channelName : null;
        notification.senderNick = nick;
        for (EmptyCallbackListener l : screens()) l.onNotificationReceived(notification);
    }

    @Override
    public void onMyHeartEngineStarted() {
        Logger2.log("EngineDispatcher", "onMyHeartEngineStarted");
        // the user mode is the session's: appearing offline is set again on each start
        if (!app.appearOnline) app.publishAppearOnline(false);
        // the channel of a reconnect is entered once the new engine has started, as MyHeartController enters its room
        if (app.reconnectChannel != null) app.joinChannel(app.reconnectChannel, app.reconnectPassword);
        app.reconnectChannel = null;
    }

    @Override
    public void onMyHeartEngineConnected() {
        Logger2.log("EngineDispatcher", "onMyHeartEngineConnected");
        AnalyticsTracker analytics = app.getAnalytics();
        analytics.server = app.settings.sipServerHost + ":" + app.settings.sipPort;
        analytics.startSession(datamiState(), networkState());
    }

    /**
     * The "datami" state of the engine's session, taken as its sponsored-data state (the tree names no Datami
     * service): whether the zero-rating sponsor serves this network, on mobile data only (SponsorController.isSponsored).
     */
    public String datamiState() {
        return String.valueOf(app.sponsorController.sponsorStatus.isMobile && app.sponsorController.sponsorServer != null);
    }

    /** The data network of the engine's session, as NetworkType names it. */
    public String networkState() {
        NetworkInfo info = ((ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NetworkType.OFFLINE.value;
        return (info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? NetworkType.MOBILE : NetworkType.OTHER).value;
    }

    @Override
    public void onMyHeartEngineDisconnected() {
        app.getAnalytics().endSession(datamiState());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EmptyCallbackListener l : screens()) l.onDisconnected();
            }
        });
    }

    /** The engine lost the server: the channel screen enters its channel again. */
    @Override
    public void onMyHeartEngineTimeout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EmptyCallbackListener l : screens()) l.onTimeout(0);
            }
        });
    }

    @Override
    public void onMyHeartEngineStartFail(int state) {
        Logger2.log("EngineDispatcher", "onMyHeartEngineStartFail: " + state);
    }

    @Override
    public void onMyHeartEngineLog(String message, int level) {
        Logger2.log("EngineDispatcher", "onMyHeartEngineLog: " + message);
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onMyHeartEngineStateChanged(int a, int b) {
    }

    @Override
    public void onMyHeartEngineStatus(int state, int errorCode, boolean b) {
    }

    @Override
    public void onMyHeartEngineConnecting() {
    }

    @Override
    public void onMyHeartEngineStopped() {
        app.getAnalytics().endSession(datamiState());
    }

    @Override
    public void onMyHeartEngineCallback(EngineCallbackInfo callbackInfo) {
    }

    @Override
    public void onMyHeartEngineEvent(app.stream.ChatMessage event) {
    }

    @Override
    public void onMyHeartEngineProgress(int a, long b) {
    }
}
