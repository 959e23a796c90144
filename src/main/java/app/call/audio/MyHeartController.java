/*
 * Connects a native chat engine to a channel chat screen. Engine callbacks arrive through the
 * EngineListener methods, and onMyHeartEngineMessage moves each typed message onto the main
 * thread, where a handler is chosen by type. The handlers update channelState, the
 * ChatRoomController held in listener, and that controller's ChannelChatFragment. Private messages
 * are turned into ChatNotification objects and passed through handleNotification, which stores
 * chat text, applies acknowledgement and control commands, and hands the rest to the fragment.
 * Outgoing messages that await an acknowledgement sit in pendingMessages, where a 5-second poller
 * on handler reports and drops stale ones until the list is empty.
 */
package app.call.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ui.ChannelChatFragment;
import app.model.ChannelListItem;
import app.model.ChannelSettings;
import app.model.ChatMessage;
import app.model.StateListener;
import app.model.User;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.JoinStatus;
import app.util.Logger2;
import app.util.MessageParser;
import app.util.StatusCode;
import app.stream.ApiClient;
import app.stream.EngineCallbackInfo;
import app.stream.EngineListener;
import app.stream.EngineMessage;
import app.stream.EngineSender;
import tv.ip.my.util.IrmDefs;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.MyHeartJni;

/**
 * Most handlers cast listener to ChatRoomController and then reach its fragment, so the listener
 * passed to the constructor must be a ChatRoomController, or those callbacks fail with
 * ClassCastException.
 */
public class MyHeartController implements EngineListener {
    /**
     * Stays null when the native library failed to load, which is why handleEnterChannel checks it
     * before use.
     */
    public MyHeartEngine engine;
    public Context context;
    public Listener listener;
    /**
     * Holds the current channel name and mode flags; channelName stays null until an enter message
     * with co 0 names a channel, and the modes and mute handlers ignore messages while it is null.
     */
    public ChannelSettings channelState;
    /**
     * Set once a modes message has applied a full "list"; while it is true, later modes messages
     * skip the reset and rebuild, until a "+C" mode or a new channel enter clears it.
     */
    public boolean muteListActive = false;
    /**
     * Wrapped in a synchronized list because additions, removals and the poller all touch it; the
     * poller and removePendingMessages iterate over a copy or collect matches first, so they never
     * remove entries during a direct iteration.
     */
    public List<ChatMessage> pendingMessages;
    public Handler handler;
    public Runnable pendingPoller;

    public MyHeartController(Context context, Listener listener) {
        this.pendingMessages = Collections.synchronizedList(new ArrayList<>());
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // the constructing thread needs a Looper, and the poller runs on that thread.
        this.handler = new Handler();
        this.pendingPoller = new Runnable() {

            @Override
            public void run() {
                // Iterates over a snapshot because removePendingMessages below changes
                // pendingMessages inside the loop.
                for (ChatMessage message : new ArrayList<>(MyHeartController.this.pendingMessages)) {
                    // A message counts as stale by comparing it against the server's clock rather
                    // than the device clock; the fragment then shows the status the message
                    // already carries.
                    if (message.isStale(AppController.instance.getServerTime())) {
                        StateListener fragment = ((ChatRoomController) MyHeartController.this.listener).listener;
                        if (fragment != null) {
                            ((ChannelChatFragment) fragment).updateMessageStatus(message.sourceId, message.status);
                        }
                        // Removal goes by sourceId, so every pending entry that shares this id is
                        // dropped along with it.
                        MyHeartController.this.removePendingMessages(message.sourceId);
                    }
                }
                // Reschedules only while entries remain, so the poller stops by itself once every
                // pending message has been acknowledged or has expired; removeCallbacks first
                // keeps at most one run queued.
                if (!pendingMessages.isEmpty()) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 5000);
                }
            }
        };
        // without the engine's library no engine is made: its thread would die on the missing natives
        if (MyHeartJni.nativeLoadFailed != 1) this.engine = new MyHeartEngine(context, this, true);
        // The context supplies the main looper that message handling and delivery are posted to.
        this.context = context;
        this.listener = listener;
        // Starts with no channel, so mode and mute messages are ignored until the first successful
        // enter.
        this.channelState = new ChannelSettings();
    }

    @Override
    public boolean isPaused() {
        // The engine is always told this controller is not paused.
        return false;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public void onMyHeartEngineStarted() {
        // Once the engine has started, asks to enter the controller's channel, reaching the API
        // client through the controller's chatManager rather than this instance's engine field.
        Logger2.log("MyHeartEngineController", "onMyHeartEngineStarted");
        MyHeartController t = MyHeartController.this;
        ChatRoomController controller = (ChatRoomController) t.listener;
        MyHeartController engine = controller.chatManager;
        ApiClient api = engine.engine.client;
        api.engine.requestEnterChannel(controller.channel, "", "", true, true);
    }

    /**
     * Ignores a message whose sourceId is already pending, so a retried send does not queue a
     * second entry or restart the timer.
     */
    public void addPendingMessage(ChatMessage message) {
        Iterator<ChatMessage> iterator = pendingMessages.iterator();
        boolean found = false;
        while (iterator.hasNext()) {
            if (iterator.next().sourceId == message.sourceId) {
                found = true;
                break;
            }
        }
        if (!found) {
            pendingMessages.add(message);
            // Each new entry pushes the first poll back to 5 s after the latest addition; for
            // example, additions at 0 s and 3 s lead to the first check at 8 s.
            handler.removeCallbacks(pendingPoller);
            handler.postDelayed(pendingPoller, 5000L);
        }
    }

    @Override
    public void onMyHeartEngineConnected() {
        Logger2.log("MyHeartEngineController", "onMyHeartEngineConnected");
    }

    @Override
    public void onMyHeartEngineConnecting() {
        Logger2.log("MyHeartEngineController", "onMyHeartEngineConnecting");
        // Chat input is disabled while connecting, and handleEnterChannel enables it again after
        // the channel is entered.
        ChatRoomController controller = (ChatRoomController) MyHeartController.this.listener;
        StateListener fragment = controller.listener;
        if (fragment != null) {
            ((ChannelChatFragment) fragment).setInputEnabled(false);
        }
    }

    @Override
    public void onMyHeartEngineMessage(final EngineMessage message) {
        // Messages without a type are dropped without logging.
        if (message != null && message.type != null) {
            Logger2.log("MyHeartEngineController", "onMyHeartEngineMessage: " + message.type);
            if (message.data != null) {
                Logger2.log("MyHeartEngineController", "onMyHeartEngineMessage: " + message.data.toString());
            }
            // The handlers change the fragment's views, which Android only allows from the main
            // thread, while this callback may come from the engine's thread.
            new Handler(MyHeartController.this.context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String type = message.type;
                    // Types not listed here do nothing in the switch but still reach the
                    // class-room check below.
                    switch (type) {
                        case "srv_status":
                            MyHeartController.this.handleServerStatus(message);
                            break;
                        case "srv_kicked":
                            MyHeartController.this.handleServerKicked(message);
                            break;
                        case "srv_channel_modes":
                            MyHeartController.this.handleChannelModes(message);
                            break;
                        case "srv_enter_channel":
                            MyHeartController.this.handleEnterChannel(message);
                            break;
                        case "srv_privmsg":
                            MyHeartController.this.handlePrivMsg(message);
                            break;
                        case "srv_ch_chat_mute_list":
                            MyHeartController.this.handleMuteList(message);
                            break;
                        case "srv_ch_chat_mute_set":
                            MyHeartController.this.handleMuteSet(message);
                            break;
                        case "srv_userlist":
                        case "srv_mediastate":
                        case "srv_user_join":
                        case "srv_user_leave":
                            // the room's users and media reach the class screen (ClassesActivity2) as the app engine's reach the channel screen
                            new EngineDispatcher(AppController.instance).dispatch(type, message.data != null ? message.data : new JSONObject(), message.items);
                            break;
                    }
                    // while a class room is the current channel, its enter, modes and kick also reach the class screen
                    if (AppController.instance.isRoomMode() && type.matches("srv_(enter_channel|channel_modes|kicked)")) {
                        new EngineDispatcher(AppController.instance).dispatch(type, message.data != null ? message.data : new JSONObject(), message.items);
                    }
                }
            });
        }
    }

    /**
     * A "c" field, when present, must name the current channel, compared case-insensitively;
     * messages without "com", or carrying "ssv", change nothing; otherwise "com" sets the chat
     * input visibility. Any exception, such as null data, is swallowed.
     */
    private void handleMuteSet(EngineMessage message) {
        try {
            if (message.data.has("c")) {
                String c = message.data.getString("c");
                if (c == null)
                    return;
                String channelName = this.channelState.channelName;
                if (channelName == null || !c.equalsIgnoreCase(channelName)) {
                    return;
                }
            }
            if (!message.data.has("com")) {
                return;
            }
            // Read before the "ssv" check, so a non-boolean "com" throws and ends the handler even
            // when "ssv" would have returned anyway.
            boolean muted = message.data.getBoolean("com");
            if (message.data.has("ssv")) {
                return;
            }
            ChatRoomController controller2 = (ChatRoomController) this.listener;
            StateListener fragment = controller2.listener;
            if (fragment != null) {
                ((ChannelChatFragment) fragment).setChatInputVisibility(muted);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Uses the same channel check as handleMuteSet, then builds ChannelListItem entries from the
     * space-separated nicks in "ssv"; a missing or empty "ssv" leaves isError true and the list
     * empty.
     */
    private void handleMuteList(EngineMessage message) {
        boolean isError = true;
        ArrayList muteList = new ArrayList();
        try {
            if (message.data.has("c")) {
                String c = message.data.getString("c");
                if (c == null)
                    return;
                String channelName = this.channelState.channelName;
                if (channelName == null || !c.equalsIgnoreCase(channelName)) {
                    return;
                }
            }
            if (message.data.has("ssv")) {
                String ssv = message.data.getString("ssv");
                if (ssv != null && !ssv.isEmpty()) {
                    isError = false;
                } else {
                    isError = true;
                }
            }
            if (!isError) {
                String[] arr = message.data.getString("ssv").split(" ");
                // Splitting on single spaces gives empty tokens for repeated spaces, so "a  b"
                // yields "a", "", "b" and only two items are created.
                for (String nick : arr) {
                    if (!nick.isEmpty()) {
                        muteList.add(new ChannelListItem(nick));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the text from "me" and the sender from "so"; an empty text ends the handler. Any
     * missing required field throws JSONException, which is caught below and drops the message.
     */
    private void handlePrivMsg(EngineMessage message) {
        boolean error = false;
        try {
            String text = message.data.getString("me");
            if (text != null && text.length() > 0) {
                String nick = message.data.getString("so");
                // The mode defaults to 1 when "m" is absent; only mode 2 marks the notification as
                // ephemeral.
                int msgMode = 1;
                if (message.data.has("m")) {
                    msgMode = message.data.getInt("m");
                }
                long msgFlags = 0;
                if (message.data.has("u")) {
                    // Read as an int and then widened, so the flags only cover the int range; the
                    // bot bit tested below, 0x2000000, fits within it.
                    msgFlags = (long) message.data.getInt("u");
                }
                char firstChar = text.charAt(0);
                ChatNotification notification = new ChatNotification();
                notification.direction = ChatNotification.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED;
                notification.message = text;
                notification.sender = nick.toLowerCase();
                notification.flags = msgFlags;
                if (msgMode == 2) {
                    notification.ephemeral = true;
                }
                boolean senderBot = (msgFlags & 0x2000000L) != 0;
                // The database is written only when its stored bot flag differs from the one in
                // this message.
                if (senderBot != ChatDatabase.instance.isBotUser(notification.sender)) {
                    ChatDatabase.instance.setUserBot(notification.sender, senderBot);
                }
                notification.senderBot = senderBot;
                notification.senderAdmin = IrmDefs.UserMode.isAdmin(msgFlags);
                // Text that starts with the CTCP delimiter becomes a CTCP notification, and the
                // "cm" field is not read for it.
                if (firstChar == AppSettings.ctcpDelimiter) {
                    notification.notificationType = ChatNotification.NotificationType.NOTIFICATION_CTCP;
                } else {

                    // getInt throws when "cm" is missing, so such a chat message ends in the catch
                    // below and is never delivered; a value of 1 marks it as a channel message.
                    if (1 == message.data.getInt("cm"))
                        error = true;
                    if (error) {
                        // A channel message arriving while no channel is known is dropped, because
                        // there is no name to attach to it.
                        if (this.channelState.channelName == null) {
                            return;
                        }
                    }

                    notification.notificationType = ChatNotification.NotificationType.NOTIFICATION_CHAT;
                    String chatChannel = null;
                    if (error) {
                        chatChannel = this.channelState.channelName;
                    }
                    // A null channel marks a private message; handleNotification relies on this to
                    // choose between storing it as private and treating it as channel chat.
                    notification.channel = chatChannel;
                }
                handleNotification(notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "c", "co" and "vu" are required, and a missing one throws and skips everything below; the
     * other fields fall back to defaults.
     */
    private void handleEnterChannel(EngineMessage message) {
        try {
            String channel = message.data.getString("c");
            int co = message.data.getInt("co");
            int vu = message.data.getInt("vu");
            int fl = message.data.optInt("fl", 0);
            int mcast = message.data.optInt("mcast", 0);
            String mcastip = message.data.optString("mcastip", "");
            int mcastport = message.data.optInt("mcastport", 0);
            // The channel name is stored only when co is 0 and the name is non-empty; any other co
            // still re-enables input and reloads messages.
            if (co == 0 && channel != null && channel.length() > 0) {
                this.channelState.channelName = channel;
            }
            // Clearing this lets the next modes message rebuild the channel flags from its full
            // list.
            this.muteListActive = false;
            ChatRoomController controller = (ChatRoomController) this.listener;
            StateListener fragment = controller.listener;
            if (fragment != null) {
                ((ChannelChatFragment) fragment).setInputEnabled(true);
            }
            // With keyEnabled set, requests mode "o" for the user's own nick on the controller's
            // channel.
            if (this.channelState.keyEnabled) {
                MyHeartController engine = controller.chatManager;
                ApiClient api = engine.engine.client;
                String nick = AppController.instance.getOwnNick();
                api.setChannelMode(controller.channel, "o", nick);

            }
            controller.loadMessages(0);
            // The sender's realtime mode is reset for every enter except one with co 100.
            if (co != 100) {
                MyHeartEngine engine = this.engine;
                if (engine != null) {
                    EngineSender sender = engine.sender;
                    if (sender != null) {
                        sender.resetRealtimeMode();
                    }
                }
            }
            // Channel modes are requested after each enter, so the flags are rebuilt for the new
            // channel.
            MyHeartEngine engine = this.engine;
            if (engine != null) {
                ApiClient api = engine.client;
                if (api != null) {
                    api.engine.requestChannelModes();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores messages while no channel is known, or when "c" is missing or names another channel,
     * compared case-insensitively.
     */
    private void handleChannelModes(EngineMessage message) {
        if (this.channelState.channelName == null)
            return;
        String channel = message.data.optString("c", "");
        if (channel.isEmpty() || !this.channelState.channelName.equalsIgnoreCase(channel))
            return;
        try {
            String m = message.data.getString("m");
            // A mode string starting with "+C" clears muteListActive, so the full list in the same
            // message replaces the current flags.
            if (m != null && m.startsWith("+C")) {
                this.muteListActive = false;
            }
            if (!this.muteListActive) {
                this.channelState.resetFields();
                if (message.data.has("list")) {
                    Object o = message.data.get("list");
                    // A JSON null for "list" renders as "null", so it is treated the same as a
                    // missing list.
                    if (o != null && !o.toString().equalsIgnoreCase("null")) {
                        this.muteListActive = true;
                        JSONArray array = message.data.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject mode = (JSONObject) array.get(i);
                            String mask = mode.getString("m");
                            String prefix = mode.getString("mp");
                            // Each list entry applies its "m" value as the flag and its "mp" value
                            // as the parameter, on top of the flags cleared by resetFields.
                            this.channelState.setFlag(mask, prefix);
                        }
                    }
                }
            }
            // "mp" and "fl" are required even though they are not used below; if either is
            // missing, the handler stops without logging the state or calling updateState.
            String modes = message.data.getString("mp");
            int flags = message.data.getInt("fl");
            boolean add = false;
            boolean remove = false;
            String modeFlag = null;
            String modeParam = null;
            String[] params;
            // Only "+" or "-" strings other than "+C" are applied one change at a time; any other
            // string leaves add and remove false, so updateState gets false, false, null, null.
            if (m != null && !m.isEmpty() && !m.startsWith("+C")) {
                if (m.startsWith("+"))
                    add = true;
                else if (m.startsWith("-"))
                    remove = true;
                if (add || remove) {
                    params = m.substring(1).split(" ");
                    Logger2.log("MyHeartEngineController", "MODELOG: lastMode: " + m);
                    if (params.length > 0) {
                        String modeFlags = params[0];
                        // Example: "+ov alice bob" splits into "ov", "alice", "bob", which gives
                        // the flags "ov" and the parameters alice and bob.
                        String[] modeParams = Arrays.copyOfRange(params, 1, params.length);
                        if (modeFlags.length() > 1) {
                            // each mode letter takes the parameter at the same position
                            for (int i = 0; i < modeFlags.length(); i++) {
                                modeFlag = String.valueOf(modeFlags.charAt(i));
                                modeParam = null;
                                // A letter without a matching parameter gets null; for "+ov
                                // alice", v is set with a null parameter.
                                if (i < modeParams.length) {
                                    modeParam = modeParams[i];
                                }
                                if (add) {
                                    Logger2.log("MyHeartEngineController", "MODELOG: +" + modeFlag + " " + modeParam);
                                    this.channelState.setFlag(modeFlag, modeParam);
                                } else {
                                    Logger2.log("MyHeartEngineController", "MODELOG: -" + modeFlag + " " + modeParam);
                                    this.channelState.clearFlag(modeFlag, modeParam);
                                }
                            }
                        } else {
                            if (modeParams.length > 0) {
                                modeParam = modeParams[0];
                            }
                            if (add) {
                                Logger2.log("MyHeartEngineController", "MODELOG: +" + modeFlags + " " + modeParam);
                                this.channelState.setFlag(modeFlags, modeParam);
                            } else {
                                Logger2.log("MyHeartEngineController", "MODELOG: -" + modeFlags + " " + modeParam);
                                this.channelState.clearFlag(modeFlags, modeParam);
                            }
                            modeFlag = modeFlags;
                        }
                    }
                }
            }
            this.channelState.logAll("MyHeartEngineController");
            ChatRoomController controller = (ChatRoomController) this.listener;
            // After a multi-letter change, only the last letter and its parameter are passed on;
            // "+ov alice bob" passes v and bob.
            controller.updateState(add, remove, modeFlag, modeParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both "c" and "n" to be present, but any valid kick resets the channel state and closes
     * the screen; the channel and nick are not compared with the current ones.
     */
    private void handleServerKicked(EngineMessage message) {
        try {
            String channel = message.data.getString("c");
            String nick = message.data.getString("n");
            this.channelState.reset();
            ChatRoomController controller = (ChatRoomController) this.listener;
            StateListener fragment = controller.listener;
            if (fragment != null) {
                fragment.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleServerStatus(final EngineMessage message) {
        int co;
        String com;
        String com2;
        try {
            // A missing "co" becomes -1, and a code that StatusCode does not know ends the
            // handler.
            co = message.data.optInt("co", -1);
            com = message.data.optString("com", "");
            com2 = message.data.optString("com2", "");
            StatusCode statusCode = StatusCode.fromCode(co);
            if (statusCode == null)
                return;
            // Only the status whose enum ordinal is 6 is handled; its "com" must parse as an int,
            // and a non-numeric value is ignored without logging.
            if (statusCode.ordinal() == 6) {
                try {
                    handleNewUserStatus(Integer.parseInt(com), com2);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the JoinStatus ordinal to text that is only logged; an unknown status code, or an
     * ordinal with no case, leaves the text empty and nothing is logged.
     */
    public void handleNewUserStatus(int status, String extra) {
        String message = "";
        JoinStatus joinStatus = JoinStatus.fromCode(status);
        if (joinStatus != null) {
            switch (joinStatus.ordinal()) {
                case 0:
                    message = "IRM Plugin user has been created successfully.";
                    break;
                case 1:
                    message = "Invalid Parameters";
                    break;
                case 2:
                    message = "Socket not found";
                    break;
                case 3:
                    message = "User initialization error";
                    break;
                case 4:
                    message = "Channel Join error";
                    break;
                case 5:
                    message = "Create user error";
                    break;
                case 6:
                    message = "Invalid Channel";
                    break;
                case 7:
                    message = "Invalid Nickname (or user already exists)";
                    break;
                case 8:
                    message = "Error initializing connection (already in use or control connection not found)";
                    break;
                case 10:
                    message = "Connection not allowed => Invalid protocol";
                    break;
                case 11:
                    message = "SignIn failed";
                    break;
                case 9:
                    // extra holds the redirection target as host:port
                    String[] redir = extra.split(":");
                    boolean ok = false;
                    if (redir.length > 0) {
                        String ip = redir[0];
                        int port = 0;
                        if (redir.length > 1) {
                            try {
                                port = Integer.parseInt(redir[1]);
                            } catch (Exception e) {
                            }
                        }
                        if (!ip.isEmpty()) {
                            message = String.format("Redirecting to %s:%s...", ip, port);
                            ok = true;
                        }
                    }
                    if (!ok)
                        message = "Connection to server failed: Invalid Redirection data (Should redir!).";
                    break;
            }
        }
        if (!message.isEmpty()) {
            Logger2.log("MyHeartEngineController", String.format("handleNewUserStatus: %s", message));
        }
    }

    @Override
    public void onMyHeartEngineTimeout() {
        Logger2.log("MyHeartEngineController", "onMyHeartEngineTimeout");
        // A timeout closes the chat screen when a fragment is attached.
        ChatRoomController controller = (ChatRoomController) this.listener;
        StateListener fragment = controller.listener;
        if (fragment != null) {
            fragment.close();
        }
    }

    @Override
    public void onMyHeartEngineStatus(int state, int errorCode, boolean b) {

    }

    @Override
    public void onMyHeartEngineDisconnected() {

    }

    @Override
    public void onMyHeartEngineStopped() {

    }

    @Override
    public void onMyHeartEngineLog(String message, int level) {
        // Engine log lines are forwarded whatever their level.
        Logger2.log("MyHeartEngineController", "onMyHeartEngineLog: " + message);
    }

    @Override
    public void onMyHeartEngineStartFail(int state) {
        Logger2.log("MyHeartEngineController", "onMyHeartEngineStartFail: " + state);
        // A failed engine start also closes the chat screen.
        ChatRoomController controller = (ChatRoomController) this.listener;
        StateListener fragment = controller.listener;
        if (fragment != null) {
            fragment.close();
        }
    }

    @Override
    public void onMyHeartEngineCallback(EngineCallbackInfo callbackInfo) {
    }

    @Override
    public void onMyHeartEngineStateChanged(int a, int b) {

    }

    @Override
    public void onMyHeartEngineProgress(int a, long b) {

    }

    @Override
    public void onMyHeartEngineEvent(app.stream.ChatMessage event) {

    }

    @Override
    public boolean isReady() {
        // The engine is always told this controller is not ready.
        return false;
    }

    /**
     * Messages with empty text are not processed. The ordinal-3 branch stores chat text, the
     * ordinal-4 branch handles command text, and any notification that neither branch returns from
     * is delivered to the fragment on the main thread.
     */
    public void handleNotification(final ChatNotification notification) {
        ChatNotification.NotificationStatus status = ChatNotification.NotificationStatus.NOTIFICATION_STATUS_CLIRCV;
        ChatNotification.NotificationStatus serverStatus = ChatNotification.NotificationStatus.NOTIFICATION_STATUS_SRVRCV;
        ChatNotification.NotificationStatus readStatus = ChatNotification.NotificationStatus.NOTIFICATION_STATUS_READ;
        if (notification.message != null && !notification.message.isEmpty()) {
            switch (notification.notificationType.ordinal()) {
                case 3:
                    try {
                        // The text is known to be non-empty here, so this strips a single leading
                        // id separator.
                        if (notification.message.charAt(0) == AppSettings.messageIdSeparator) {
                            notification.message = notification.message.substring(1);
                        }
                    } catch (IndexOutOfBoundsException error) {

                        error.printStackTrace();
                    }
                    if (notification.message.contains(String.format("%c", new Object[]{(char) AppSettings.messageIdSeparator}))) {
                        // Text of the form id, separator, text is split apart; for example, 42
                        // then the separator then "hello" gives sourceId 42 and the message
                        // "hello". A non-numeric id throws NumberFormatException back to the
                        // caller, and only the piece after the first separator is kept.
                        String[] messageId = notification.message.split(String.format("%c", new Object[]{(char) AppSettings.messageIdSeparator}));
                        long id = Long.parseLong(messageId[0]);
                        notification.sourceId = id;
                        notification.message = messageId[1];
                        // A positive id already stored for the same sender means the message has
                        // been received before, so it is dropped.
                        if (id > 0) {
                            ChatMessage duplicate = ChatDatabase.instance.getMessageBySourceId(id, notification.sender);
                            if (duplicate != null) {
                                return;
                            }
                        }
                    }
                    if (notification.sender.endsWith(".chat.example")) {
                        // messages from these senders are not shown in the chat
                        new Handler(MyHeartController.this.context.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                            }
                        });
                        return;
                    }

                    ChatMessage.fillNotification(notification);
                    // Channel messages are marked as received by the server and go straight on to
                    // delivery without being stored here.
                    if (notification.channel != null) {
                        notification.status = ChatNotification.NotificationStatus.NOTIFICATION_STATUS_SRVRCV;
                    } else {
                        User sender = ChatDatabase.instance.getUser(notification.sender);
                        // A private message from a known, non-bot user whose chat is not allowed
                        // is dropped; an unknown sender passes.
                        if (!notification.senderBot && sender != null && !sender.isChatAllowed()) {
                            return;
                        }
                        notification.status = ChatNotification.NotificationStatus.NOTIFICATION_STATUS_CLIRCV;
                        ChatMessage message = new ChatMessage(notification);
                        // The message is stored, its sender marked as chatting and a notification
                        // raised, unless it is both ephemeral and from a bot-flagged sender; the
                        // sequence comes from the stored row.
                        if (!notification.ephemeral || !IrmDefs.UserMode.isBot(notification.flags)) {
                            message.sequence = notification.sequence = ChatDatabase.instance.addPrivateMessage(message);
                            ChatDatabase.instance.setUserChatting(notification.sender, true);
                            AppController.instance.notifyMessage(notification);
                        }
                    }
                    break;
                case 4:
                    // Strips a trailing and then a leading CTCP delimiter, then a leading id
                    // separator, before the command word is matched.
                    if (notification.message.endsWith(String.valueOf((char) AppSettings.ctcpDelimiter))) {
                        notification.message = notification.message.substring(0, notification.message.length() - 1);
                    }
                    if (notification.message.startsWith(String.valueOf((char) AppSettings.ctcpDelimiter))) {
                        notification.message = notification.message.substring(1, notification.message.length());
                    }
                    if (notification.message.startsWith(String.valueOf((char) AppSettings.messageIdSeparator))) {
                        notification.message = notification.message.substring(1, notification.message.length());
                    }
                    boolean denied;
                    long date;
                    // The acknowledgement words are matched without regard to case; none of these
                    // messages is delivered to the fragment.
                    if (notification.message.toLowerCase().startsWith("PRIVMSGACK".toLowerCase()) || notification.message.toLowerCase().startsWith("PRIVMSGREADACK".toLowerCase()) || notification.message.toLowerCase().startsWith("PRIVMSGREADRANGEACK".toLowerCase())) {
                        if (notification.message != null && !notification.message.isEmpty()) {
                            String[] array = notification.message.split(" ");
                            try {
                                if (array[1].startsWith(":")) {
                                    array[1] = array[1].substring(1);
                                }

                                // Example: "PRIVMSGACK :1234" parses to 1234 after the colon is
                                // removed; a missing, non-numeric or zero value ends processing.
                                date = Long.parseLong(array[1]);
                                if (date == 0) {
                                    return;
                                }
                            } catch (Exception e) {
                                if (AppController.DEBUG) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                            // The value is moved onto the local clock by subtracting the server
                            // time offset, and the adjusted value is then used as the pending id
                            // and as the database key.
                            date -= AppController.instance.getServerTimeOffset();
                            notification.sequence = date;
                            denied = false;
                            if (array.length >= 3) {
                                try {
                                    denied = array[2].equalsIgnoreCase("DENIED");
                                } catch (Exception e) {
                                }
                            }
                            boolean group = true;
                            // DENIED in the third token always gives the server-received status; a
                            // plain PRIVMSGACK keeps the client-received status set at the top.
                            if (denied) {
                                status = serverStatus;
                            } else if (notification.message.contains("PRIVMSGACK")) {
                                status = status;
                            } else if (notification.message.contains("PRIVMSGREADACK")) {
                                status = readStatus;
                            } else if (notification.message.contains("PRIVMSGREADRANGEACK")) {
                                status = readStatus;
                                // A range read acknowledgement still clears pending entries, but
                                // it skips the per-message database update below.
                                group = false;
                            } else {
                                status = serverStatus;
                            }
                            removePendingMessages(date);
                            if (group) {
                                // Passes the status ordinal; going by its name, the call only
                                // raises a status and never lowers it.
                                ChatDatabase.instance.updateMessageStatusIfLower(date, status.ordinal());
                            }
                        }
                        return;
                    }
                    if (notification.message.startsWith("GETMESSAGES")) {
                        return;
                    }
                    if (notification.message.startsWith("SENDMSG")) {
                        // Expects "SENDMSG <date> <seq>"; the pending entry with sourceId seq is
                        // dropped and the fragment maps the date to seq. Malformed numbers throw
                        // back to the caller.
                        String[] sendData = notification.message.replace("SENDMSG", "").trim().split(" ");
                        long date2 = Long.parseLong(sendData[0]);
                        long seq = Long.parseLong(sendData[1]);
                        removePendingMessages(seq);
                        StateListener fragment = ((ChatRoomController) MyHeartController.this.listener).listener;
                        if (fragment != null) {
                            ((ChannelChatFragment) fragment).updateMessageId(date2, seq);
                        }
                        return;
                    }
                    if (notification.message.startsWith("DELMESSAGES")) {
                        String[] ids = notification.message.replace("DELMESSAGES", "").trim().split(" ");
                        ArrayList<Long> dates = new ArrayList<>();
                        int count = ids.length;
                        // Unparsable ids are skipped one at a time, so the remaining ids are still
                        // removed from the fragment.
                        for (int i = 0; i < count; ++i) {
                            String id = ids[i];

                            try {
                                dates.add(Long.parseLong(id));
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }
                        StateListener fragment = ((ChatRoomController) MyHeartController.this.listener).listener;
                        if (fragment != null) {
                            ((ChannelChatFragment) fragment).removeMessages(dates);
                        }
                        return;
                    }
                    // The user's own USER_VERSION replies, BASE64 payloads and parser-recognised
                    // control messages are swallowed; any other command text falls through to
                    // delivery.
                    if (notification.message.toLowerCase().startsWith("USER_VERSION".toLowerCase()) && notification.sender.equalsIgnoreCase(AppController.instance.getOwnNick())) {
                        return;
                    }
                    if (notification.message.toLowerCase().startsWith("BASE64".toLowerCase())) {
                        return;
                    }
                    if (MessageParser.isControlMessage(notification.message)) {
                        return;
                    }
                    break;
            }
            // From handlePrivMsg this already runs on the main thread, so delivery is direct;
            // other callers get a task posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                StateListener fragment = ((ChatRoomController) MyHeartController.this.listener).listener;
                if (fragment != null) {
                    ((ChannelChatFragment) fragment).onMessageReceived(notification);
                }
            } else {
                new Handler(MyHeartController.this.context.getMainLooper()).post(new ResultDeliveryTask(this, notification));
            }
        }
    }

    /**
     * Collects the matches first and removes them in one call, since removing while iterating
     * would throw ConcurrentModificationException; no match leaves the list unchanged, and
     * exceptions from removeAll are ignored.
     */
    public void removePendingMessages(long id) {
        ArrayList<ChatMessage> matches = new ArrayList<>();
        for (ChatMessage message : pendingMessages) {
            if (message != null && message.sourceId == id) {
                matches.add(message);
            }
        }
        try {
            pendingMessages.removeAll(matches);
        } catch (Exception e) {
        }
    }

    /**
     * Lets the owner send a chat message, where the boolean says whether the send is a retry.
     */
    public interface Listener {
        void sendMessage(ChatMessage message, boolean retrying);
    }
}
