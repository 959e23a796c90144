/*
 * Chat screen for a channel that picks its data source and send path from an integer behaviour (1,
 * 2 or 3), taken from saved state or the fragment arguments. On creation it works out the channel
 * name, resets the per-channel daily sent-message counter and the weekly tx-seconds counter in
 * ChatDatabase when their last reset is older than the current day or week, and in behaviour 2
 * connects the room controller's engine to the room's server. Each send counts one message in
 * roomDataCache and then rebuilds the input area, which enforces the msgPerDay quota, mute state
 * and operator rights. In behaviour 2, onDestroy leaves the room and stops the engine again.
 */
package app.chat.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.call.audio.MyHeartController;
import app.call.audio.ChatRoomController;
import app.model.ChannelSettings;
import app.model.ChatMessage;
import app.model.Topic;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.Logger2;
import app.stream.ChatMessageMode;
import tv.ip.mano.R;

// behaviour 2 talks to the chat room controller, 3 to the live host
public class RoomChatFragment extends ChannelChatFragment {
    /**
     * Defaults to 1 in onCreate; any other value than 1, 2 or 3 makes most overrides fall through
     * to the inherited behaviour or do nothing.
     */
    public int behaviour;
    /**
     * Only filled for behaviour 2, because newInstance puts "room" into the arguments only in that
     * case.
     */
    public String room = null;

    @Override
    public String getChannelName() {
        switch (behaviour) {
            case 2:
                return room;
            case 3:
                return host.getLastMessage();
        }
        return chatService.channelName;
    }

    /**
     * Behaviour 3 always gets a new settings object that is both moderated and text-only;
     * behaviour 2 uses the live state of the room controller's manager.
     */
    @Override
    public ChannelSettings getChatSettings() {
        switch (behaviour) {
            case 2:
                return chatService.chatRoomController.chatManager.channelState;
            case 3:
                ChannelSettings s = new ChannelSettings();
                s.moderatedEnabled = true;
                s.textOnlyEnabled = true;
                return s;
        }
        return chatService.channelSettings;
    }

    @Override
    public void sendWhisper(String nick, String text) {
        // Behaviour 3 and unknown values send nothing.
        switch (behaviour) {
            case 1:
                host.showMessage(nick, text);
                break;
            case 2:
                chatService.chatRoomController.chatManager.engine.client.engine.requestKick(nick, text);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A saved state that has the key wins over the arguments, so a recreated fragment keeps
        // the room it had.
        if (savedInstanceState != null && savedInstanceState.containsKey("room"))
            room = savedInstanceState.getString("room", null);
        else {
            Bundle args = getArguments();
            if (args != null)
                room = args.getString("room", null);
        }

        behaviour = 1;
        if (savedInstanceState != null && savedInstanceState.containsKey("behaviour"))
            behaviour = savedInstanceState.getInt("behaviour", 1);
        else {
            Bundle args = getArguments();
            if (args != null)
                behaviour = args.getInt("behaviour", 1);
        }

        // Set before super.onCreate, so it is already true while the parent's onCreate runs.
        if (2 == behaviour)
            listenerRegistered = true;

        super.onCreate(savedInstanceState);

        // Needs behaviour and room set above, since getChannelName switches on them.
        chatJid = getChannelName();

        if (AppController.DEBUG)
            Log.d("RoomChatFragment", "RoomChatFragment: " + chatJid);

        // reset the daily message count and the weekly tx timestamp
        String channel = chatJid;
        long serverTime = AppController.instance.getServerTime();
        long startOfDay = AppController.startOfDay(System.currentTimeMillis());
        long lastResetTs = ChatDatabase.instance.getLastSentMessageTs(channel);
        Logger2.log("ROOMCHATLOG",
                "checkResetCount: " + channel + " - startTimeOfDa: " + startOfDay + " - curTime: " + serverTime
                + " - lastResetTs: " + lastResetTs);
        // Resets at most once per day: e.g. with startOfDay 1000, a stored 900 and serverTime 1500
        // the count is reset and 1500 stored, so the next open sees 1500 > 1000 and skips it.
        if (serverTime > startOfDay && lastResetTs <= startOfDay) {
            Logger2.info("ROOMCHATLOG", "checkResetCount: RESET MSG COUNT");
            ChatDatabase.instance.resetSentMessagesCount(channel);
            ChatDatabase.instance.setLastSentMessageTs(channel, serverTime);
        }

        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        // Moves to the day after the locale's first day of the week at midnight, e.g. Monday when
        // the first day is Sunday (1 + 1 = 2).
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() + 1);
        long startOfWeek = calendar.getTimeInMillis();

        ChatDatabase database = ChatDatabase.instance;
        long lastTxTs = 0L;
        // Reads under the database object's lock; a missing row or a failed query leaves lastTxTs
        // at 0, which counts as older than the week start and so triggers a reset.
        synchronized (database) {
            if (channel != null) {
                SQLiteDatabase readableDatabase = database.getReadableDatabase();
                Cursor cursor = null;
                try {
                    cursor = readableDatabase.rawQuery("SELECT last_tx_ts FROM my_channel WHERE channel = ?",
                            new String[]{channel});
                    if (cursor != null)
                        cursor.moveToFirst();
                    if (cursor != null && cursor.getCount() > 0)
                        lastTxTs = cursor.getLong(cursor.getColumnIndex("last_tx_ts"));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }

        Logger2.log("ROOMCHATLOG",
                "checkResetCount: " + channel + " - startTimeOfWeek: " + startOfWeek + " - curTime: " + serverTime
                + " - lastResetTxTs: " + lastTxTs);
        // Same once-per-period rule as the daily reset, keyed on the last_tx_ts column of
        // my_channel.
        if (serverTime > startOfWeek && lastTxTs <= startOfWeek) {
            Logger2.info("ROOMCHATLOG", "checkResetCount: RESET TX");
            ChatDatabase.instance.resetTxSecondsUsed(channel);
            ChatDatabase txDatabase = ChatDatabase.instance;
            synchronized (txDatabase) {
                if (channel != null && !channel.isEmpty()) {
                    boolean exists = txDatabase.channelExists(channel);
                    SQLiteDatabase writableDatabase = txDatabase.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("last_tx_ts", serverTime);
                    // Updates the existing row or inserts a new one holding the channel, so the
                    // timestamp is kept for rooms not yet in my_channel.
                    if (exists) {
                        writableDatabase.update("my_channel", values, "channel=?", new String[]{channel});
                    }
                    else {
                        values.put("channel", channel);
                        writableDatabase.insert("my_channel", null, values);
                    }
                }
            }
        }

        if (2 == behaviour) {
            ChatRoomController controller = chatService.chatRoomController;
            String roomName = chatJid;
            controller.channel = roomName;
            controller.channelInfo = controller.connection.getRoom(roomName);
            String server = controller.connection.getServer(controller.channel);
            Logger2.log("ChatRoomController", "enterRoomServer: " + roomName + " - " + server);
            // The server string must be "address:port"; an empty one skips the connect but still
            // registers the listener and disables input below.
            if (!server.isEmpty()) {
                String[] parts = server.split(":");
                String address = parts[0];
                int port = Integer.parseInt(parts[1]);
                MyHeartController connection = controller.chatManager;
                String nick = AppController.instance.getOwnNick();
                String login = AppController.instance.getLoginUser();
                String token = AppController.instance.getLoginPassword();
                Object[] versionArgs = new Object[5];
                versionArgs[0] = "0.19.29";
                versionArgs[1] = 554;
                versionArgs[2] = AppController.instance.settings.appName;
                versionArgs[3] = Build.VERSION.SDK_INT;
                String model = Build.MODEL;
                // Keeps only ASCII letters and digits of the device model so the version string
                // has no extra spaces; a null model becomes empty.
                versionArgs[4] = model != null ? model.replaceAll("[^a-zA-Z0-9]", "") : "";
                String version = String.format(Locale.ENGLISH, "android.%s.%d %s %d %s", versionArgs);
                Log.d("VERSIONLOG", "connect: " + version);
                connection.engine.client.engine.start2(address, port, nick, login, token, 0,
                        0, 4, false, false, version, false, false);
            }
            // Input stays disabled until the room controller reports back through this listener.
            chatService.chatRoomController.listener = this;
            setInputEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (AppController.DEBUG) Log.d("RoomChatFragment", "onDestroy");

        if (2 == behaviour) {
            ChatRoomController controller = chatService.chatRoomController;
            String roomName = chatJid;
            if (AppController.DEBUG)
                Log.d("ChatRoomController", "exitRoom: " + roomName);
            // Only leaves and stops the engine when the controller is still on this room, so a
            // controller already moved to another room keeps its connection.
            if (roomName.equalsIgnoreCase(controller.channel)) {
                controller.chatManager.engine.client.engine.requestLeaveChannel();
                MyHeartController connection = controller.chatManager;
                connection.engine.client.engine.nativeStop();
                connection.channelState.reset();
                connection.muteListActive = false;
            }
        }
    }

    @Override
    public void onActiveChanged(boolean value) {
        // Starts false, so if reading the cache throws, attachments are treated as disabled.
        boolean fAllowed = false;
        // check if attachment is disabled
        try {
            fAllowed = !chatService.roomDataCache.attachmentDisabled;
        } catch (Exception e) {
        }
        super.onActiveChanged(value && fAllowed);
    }

    @Override
    public void sendPickedFile(String path, boolean recorded) {
        // Each send override counts one sent item for this channel, then re-runs
        // setChatInputVisibility so the daily quota view reflects the new count.
        super.sendPickedFile(path, recorded);
        chatService.roomDataCache.incrementSentCount(chatJid);
        setChatInputVisibility(true);
    }

    @Override
    public void sendContact(String nick) {
        super.sendContact(nick);
        chatService.roomDataCache.incrementSentCount(chatJid);
        setChatInputVisibility(true);
    }

    @Override
    public void sendPdf(String path) {
        super.sendPdf(path);
        chatService.roomDataCache.incrementSentCount(chatJid);
        setChatInputVisibility(true);
    }

    @Override
    public void sendImage(String path, String mimeType) {
        super.sendImage(path, mimeType);
        chatService.roomDataCache.incrementSentCount(chatJid);
        setChatInputVisibility(true);
    }

    @Override
    public void sendLocation(double lat, double lon) {
        super.sendLocation(lat, lon);
        chatService.roomDataCache.incrementSentCount(chatJid);
        setChatInputVisibility(true);
    }

    @Override
    public void sendMessage(ChatMessage msg) {
        // Marks the message as our own outgoing one, stamped with server time as both sequence and
        // source id, and adds it to the list before it is sent.
        msg.sender = chatService.getOwnNick();
        msg.direction = 1;
        msg.sequence = msg.sourceId = AppController.instance.getServerTime();
        msg.status = 2;
        addMessage(msg);

        // An unknown behaviour only adds the message locally.
        switch (behaviour) {
            case 1:
            case 3:
                chatService.sendMessage(msg, false);
                break;
            case 2:
                chatService.chatRoomController.sendMessage(msg, false);
                break;
        }
    }

    @Override
    public boolean sendTextMessage() {
        boolean rval = super.sendTextMessage();
        // Counts the message only when the parent actually sent it; the input is refreshed either
        // way.
        if (rval)
            chatService.roomDataCache.incrementSentCount(chatJid);
        setChatInputVisibility(true);
        // users without operator rights get the keyboard closed after every message
        Topic topic = chatService.roomDataCache.getRoom(chatJid);
        if (topic == null || !topic.hasOwnOperation)
            hideKeyboard();
        return rval;
    }

    @Override
    public void sendProduct(String name, String href, String price, String image) {
        super.sendProduct(name, href, price, image);
        chatService.roomDataCache.incrementSentCount(chatJid);
        setChatInputVisibility(true);
    }

    @Override
    public void sendVideo(String filename, String mimeType) {
        super.sendVideo(filename, mimeType);
        chatService.roomDataCache.incrementSentCount(chatJid);
        setChatInputVisibility(true);
    }

    @Override
    public void updateToolbarButtons() {
        super.updateToolbarButtons();

        // With no selection, or no cached room, the buttons keep the state set by the parent.
        if (selectedMessages.size() == 0)
            return;

        Topic topic = chatService.roomDataCache.getRoom(chatJid);
        if (topic == null)
            return;

        toolAdminButton.setVisibility(View.GONE);

        // Deleting and the admin button are for room operators, and never in behaviour 3.
        if (topic.hasOwnOperation &&
            3 != behaviour)
            toolDeleteButton.setVisibility(View.VISIBLE);

        else
            toolDeleteButton.setVisibility(View.GONE);

        if (topic.hasOwnOperation &&
            3 != behaviour)
            toolAdminButton.setVisibility(View.VISIBLE);

        // For several selected messages only copy and delete can remain: copy only when every
        // message has media type 0 or 8, delete when each message isSent or the user is an
        // operator.
        if (selectedMessages.size() > 1) {
            toolInfoButton.setVisibility(View.GONE);
            toolShareButton.setVisibility(View.GONE);
            toolCopyButton.setVisibility(View.GONE);
            toolForwardButton.setVisibility(View.GONE);
            toolAdminButton.setVisibility(View.GONE);
            toolReplyButton.setVisibility(View.GONE);

            boolean textMessages = true;
            boolean deleteEnabled = true;
            for (ChatMessage m: selectedMessages) {
                if (m.mediaType != 0 &&
                    m.mediaType != 8)
                    textMessages = false;
                if (!m.isSent() && !topic.hasOwnOperation)
                    deleteEnabled = false;
            }

            if (textMessages)
                toolCopyButton.setVisibility(View.VISIBLE);

            if ((deleteEnabled || topic.hasOwnOperation) &&
                3 != behaviour)
                toolDeleteButton.setVisibility(View.VISIBLE);

            return;
        }

        toolInfoButton.setVisibility(View.GONE);
        toolShareButton.setVisibility(View.GONE);
        toolCopyButton.setVisibility(View.GONE);
        toolForwardButton.setVisibility(View.GONE);
        toolReplyButton.setVisibility(View.GONE);

        // A null first entry counts as media type 0 here, but the next statement still calls
        // isSent on it.
        int mediaType = selectedMessages.get(0) != null ? selectedMessages.get(0).mediaType : 0;

        if ((selectedMessages.get(0).isSent() || topic.hasOwnOperation) &&
            3 != behaviour)
            toolDeleteButton.setVisibility(View.VISIBLE);

        // Copy is offered only when the mapped notification media type has ordinal 0 or 8.
        int ordinal = ChatNotification.NotificationMediaType.fromOrdinal(mediaType).ordinal();
        if (ordinal == 0 || ordinal == 8)
            toolCopyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setChatInputVisibility(boolean visible) {
        Logger2.log("RoomChatFragment", "setChatInputVisibility: " + visible + ", muted: " + chatMuted);
        // Default lock hint; replaced by the message-count hint when the daily quota is used up.
        String msgHint = getString(R.string.chat_locked_by_admin);
        if (sendPanel2 == null) return;

        try {
            if (limitedMessagesView != null)
                limitedMessagesView.setVisibility(View.GONE);

            Logger2.log("RoomChatFragment", "setChatInputVisibility: " + chatJid);

            Topic topic = chatService.roomDataCache.getRoom(chatJid);
            if (topic == null)
                Logger2.log("RoomChatFragment", "setChatInputVisibility: class == null");
            else
                Logger2.log("RoomChatFragment", "setChatInputVisibility: isOp: " + topic.hasOwnOperation);

            // Checks run in order: operators skip every limit, muted users get no input, a
            // negative msgPerDay means unlimited and zero means no sending; only a positive limit
            // reaches the count check.
            if (topic != null && topic.hasOwnOperation) {
                super.setChatInputVisibility(visible);
                return;
            }

            if (chatMuted) {
                super.setChatInputVisibility(false);
                // replyAllowed keeps the requested visibility even while the input is hidden.
                replyAllowed = visible;
                return;
            }

            int maxMessages = chatService.roomDataCache.msgPerDay;
            // no limit
            if (maxMessages < 0) {
                super.setChatInputVisibility(visible);
                return;
            }
            // no messages allowed at all
            if (maxMessages == 0) {
                super.setChatInputVisibility(false);
                replyAllowed = visible;
                return;
            }

            replyAllowed = visible;

            // check current message count
            String channel = chatJid;
            int messageCount = ChatDatabase.instance.getSentMessagesCount(channel);
            Logger2.log("ROOMCHATLOG", "getSentMessagesCountToChannel: " + channel + " - " + messageCount);

            // E.g. with msgPerDay 5 and 5 already sent the input is locked with the count hint;
            // with 4 sent the button reads "(5/5)".
            if (visible && messageCount >= maxMessages) {
                msgHint = getString(R.string.chat_locked_by_message_count);
                visible = false;
            }

            // Under a positive limit the send panel is not shown directly; the limited-messages
            // button shows the next message number and reveals the panel when tapped.
            if (visible) {
                sendPanel2.setVisibility(View.GONE);
                moderatedView.setVisibility(View.GONE);
                limitedMessagesView.setVisibility(View.VISIBLE);
                limitedMessagesButton.setText("Enviar mensagem (" + (messageCount + 1) + "/" + maxMessages + ")");
            }
            else {
                // visible is always false here, so the send panel is hidden and the moderated hint
                // shown.
                sendPanel2.setVisibility(visible ? View.VISIBLE : View.GONE);
                limitedMessagesView.setVisibility(View.GONE);
                moderatedView.setVisibility(View.VISIBLE);
                moderatedText.setText(msgHint);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void banUser(String jid) {
        switch (behaviour) {
            case 1:
                chatService.banUser(jid);
                break;
            case 2: {
                MyHeartController connection = chatService.chatRoomController.chatManager;
                String channel = room;
                // Behaviour 2 bans by setting channel mode +b on the room with a mask of the
                // stripped jid followed by "!*@*".
                String mask = AppSettings.stripDeviceSuffix(jid) + "!*@*";
                connection.engine.client.setChannelMode(channel, "+b", mask);
                break;
            }
        }
    }

    @Override
    public void loadOlderMessages(long oldestTs) {
        switch (behaviour) {
            case 1:
            case 3:
                chatService.loadOlderMessages(chatJid, oldestTs, channelSource);
                break;
            case 2:
                chatService.chatRoomController.loadMessages(oldestTs);
                break;
        }
    }

    @Override
    public void setUserMuted(String jid, String nick, boolean mute) {
        switch (behaviour) {
            case 1:
                chatService.setChannelUserMuted(jid, nick, mute);
                break;
            case 2: {
                MyHeartController connection = chatService.chatRoomController.chatManager;
                // An empty jid sends no request; behaviour 3 mutes nobody.
                if (!jid.isEmpty())
                    connection.engine.client.engine.requestChannelSetChatMuteUsers(jid, nick, mute);
                break;
            }
        }
    }

    @Override
    public void sendDeleteCommand(List<Long> selection) {
        switch (behaviour) {
            case 1:
                super.sendDeleteCommand(selection);
                break;
            case 2: {
                ChatRoomController controller = chatService.chatRoomController;
                String ids = "";
                // Negative ids are skipped; e.g. ids 12, -1 and 40 on room "x" send "DELMESSAGES
                // #x 12 40" as a PRIVMSG to the room service, and if no id remains nothing is
                // sent.
                for (Long id : selection) {
                    long value = id;
                    if (value >= 0L)
                        ids = ids.concat(String.valueOf(value)).concat(" ");
                }
                if (!ids.isEmpty()) {
                    String command = String.format("%s #%s %s", "DELMESSAGES", controller.channel, ids.trim());
                    String target = AppController.instance.settings.roomService;
                    MyHeartController connection = controller.chatManager;
                    ChatMessageMode mode = ChatMessageMode.CHAT_MSG_MODE_PRIVMSG;
                    connection.engine.client.sendMessage(command, target, mode);
                }
                break;
            }
        }
    }

    /**
     * Room name is stored only for behaviour 2 with a non-null name; other behaviours take their
     * channel from getChannelName.
     */
    public static RoomChatFragment newInstance(int behaviour, String channelName) {
        RoomChatFragment fragment = new RoomChatFragment();
        Bundle args = new Bundle();
        args.putInt("behaviour", behaviour);
        if (2 == behaviour && channelName != null)
            args.putString("room", channelName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Tapping the limited-messages button swaps it for the real send panel and allows
        // replying, which is the step setChatInputVisibility leaves to the user under a positive
        // limit.
        limitedMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limitedMessagesView.setVisibility(View.GONE);
                moderatedView.setVisibility(View.GONE);
                sendPanel2.setVisibility(View.VISIBLE);
                replyAllowed = true;
            }
        });

        // Called after the parent has built the view.
        host.startMedia();
        return view;
    }

    /**
     * Carries no methods; close casts the listener to ClassesListFragment to reach closeChatRoom.
     */
    public interface RoomCloseListener {
    }

    public RoomCloseListener closeListener = null;

    @Override
    public void close() {
        // Does nothing outside behaviour 2 or without a listener; a set listener must be a
        // ClassesListFragment, or the cast throws.
        if (2 == behaviour && closeListener != null)
            ((ClassesListFragment) closeListener).closeChatRoom();
    }

    @Override
    public void sendPendingMessage() {
        // Only behaviours 1, 2 and 3 send the pending message; other values drop it.
        switch (behaviour) {
            case 3:
            case 1:
            case 2:
                super.sendPendingMessage();
        }
    }

}
