/*
 * Channel chat screen that caps how many messages an ordinary member may send per day. onCreate
 * resets the stored daily count once a new day has started. Each send override adds one to the
 * count unless the service is restricted. onEnabledChanged then chooses between the send panel, a
 * button offering the next numbered message, and a locked notice. After every send the panel is
 * hidden again, so each message needs a fresh tap on that button.
 */
package app.chat.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import tv.ip.mano.R;

public class ChannelChatLimitedFragment extends ChannelChatFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppController.DEBUG)
            Log.d("CHANNELCONTROLLER", "ChannelChatLimitedFragment()");
        super.onCreate(savedInstanceState);
        // The chat id comes from the host's last message and keys every count read or written
        // below.
        chatJid = host.getLastMessage();

        long curTime = AppController.instance.getServerTime();
        // get start of day timestamp
        long startOfDay = AppController.startOfDay(System.currentTimeMillis());
        // Time of the last send recorded for this chat, compared against the start of the day.
        long lastTs = ChatDatabase.instance.getLastSentMessageTs(chatJid);

        if (AppController.DEBUG)
            Log.d("CHANNELCONTROLLER", "checkResetCount: " + chatJid + " - startTimeOfDa: " + startOfDay + " - curTime: " + curTime + " - lastResetTs: " + lastTs);

        // Se acabou de passar da meia noite, deve zerar a contagem de mensagens no início do dia
        if (curTime > startOfDay && lastTs <= startOfDay) {
            if (AppController.DEBUG)
                Log.e("CHANNELCONTROLLER", "checkResetCount: RESET MSG COUNT");
            // For example, with the last send at 23:50 yesterday and the time now 00:05, lastTs is
            // before today's start. The count is zeroed and lastTs moved to now.
            ChatDatabase.instance.resetSentMessagesCount(chatJid);
            // Storing the current time puts lastTs after the day start, so this reset does not run
            // again until the next day begins.
            ChatDatabase.instance.setLastSentMessageTs(chatJid, curTime);
        }
    }

    @Override
    public void sendPickedFile(String path, boolean recorded) {
        super.sendPickedFile(path, recorded);
        // Restricted users send without using up the daily quota; for everyone else roomDataCache
        // adds one.
        if (!chatService.isRestricted()) {
            chatService.roomDataCache.incrementSentCount(chatJid);
        }
        // Re-evaluates the panel with the new count, which hides the send panel until the quota
        // button is tapped again.
        onEnabledChanged(true);
    }

    @Override
    public void sendContact(String nick) {
        super.sendContact(nick);
        if (!chatService.isRestricted()) {
            chatService.roomDataCache.incrementSentCount(chatJid);
        }
        onEnabledChanged(true);
    }

    @Override
    public void sendPdf(String path) {
        super.sendPdf(path);
        if (!chatService.isRestricted()) {
            chatService.roomDataCache.incrementSentCount(chatJid);
        }
        onEnabledChanged(true);
    }

    @Override
    public void sendImage(String path, String mimeType) {
        super.sendImage(path, mimeType);
        if (!chatService.isRestricted()) {
            chatService.roomDataCache.incrementSentCount(chatJid);
        }
        onEnabledChanged(true);
    }

    @Override
    public void sendLocation(double lat, double lon) {
        super.sendLocation(lat, lon);
        if (!chatService.isRestricted()) {
            chatService.roomDataCache.incrementSentCount(chatJid);
        }
        onEnabledChanged(true);
    }

    @Override
    public boolean sendTextMessage() {
        boolean sent = super.sendTextMessage();
        // Only a text message that the base class reports as sent is counted; the other send
        // methods count after every call.
        if (sent && !chatService.isRestricted()) {
            chatService.roomDataCache.incrementSentCount(chatJid);
        }
        onEnabledChanged(true);
        // Non-moderators lose the keyboard, since their send panel has just been hidden again.
        if (!chatService.canModerate()) {
            hideKeyboard();
        }
        return sent;
    }

    @Override
    public void sendProduct(String name, String href, String price, String image) {
        super.sendProduct(name, href, price, image);
        if (!chatService.isRestricted()) {
            chatService.roomDataCache.incrementSentCount(chatJid);
        }
        onEnabledChanged(true);
    }

    @Override
    public void sendVideo(String path, String mimeType) {
        super.sendVideo(path, mimeType);
        if (!chatService.isRestricted()) {
            chatService.roomDataCache.incrementSentCount(chatJid);
        }
        onEnabledChanged(true);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // A muted chat keeps whatever state muting set up.
        if (chatMuted)
            return;

        String disabledMessage = getString(R.string.chat_locked_by_admin);
        // Nothing to update before the views exist.
        if (sendPanel2 == null)
            return;
        try {
            if (limitedMessagesView != null)
                limitedMessagesView.setVisibility(View.GONE);

            // Moderators skip the quota entirely.
            if (chatService.canModerate()) {
                super.onEnabledChanged(enabled);
                return;
            }

            int maxMsgCount = AppController.instance.settings.messagesPerDay;
            // A restricted user or a negative limit gets the base behaviour with no quota. A limit
            // of exactly zero always locks the chat.
            if (chatService.isRestricted() || maxMsgCount < 0) {
                super.onEnabledChanged(enabled);
                return;
            }
            if (maxMsgCount == 0) {
                super.onEnabledChanged(false);
                return;
            }

            int count = ChatDatabase.instance.getSentMessagesCount(chatJid);
            if (AppController.DEBUG)
                Log.d("CHANNELCONTROLLER", "getSentMessagesCountToChannel: " + chatJid + " - " + count);

            // For example, with a limit of 5 and 5 already sent, the chat locks with the
            // message-count notice instead of the admin notice. Only an enabled request is
            // checked, so a disabled one keeps the admin text.
            if (enabled && count >= maxMsgCount) {
                disabledMessage = getString(R.string.chat_locked_by_message_count);
                enabled = false;
            }

            if (enabled) {
                sendPanel2.setVisibility(View.GONE);
                moderatedView.setVisibility(View.GONE);
                limitedMessagesView.setVisibility(View.VISIBLE);
                // Shows the number the next message would have; with 2 of 5 sent the button reads
                // 3/5.
                limitedMessagesButton.setText("Enviar mensagem (" + (count + 1) + "/" + maxMsgCount + ")");
            } else {
                sendPanel2.setVisibility(View.GONE);
                limitedMessagesView.setVisibility(View.GONE);
                moderatedView.setVisibility(View.VISIBLE);
                moderatedText.setText(disabledMessage);
            }
            // Replies stay off in both branches until the quota button is tapped.
            replyAllowed = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Tapping the quota button swaps it for the real send panel and allows replies. The next
        // onEnabledChanged call takes that back.
        limitedMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limitedMessagesView.setVisibility(View.GONE);
                moderatedView.setVisibility(View.GONE);
                sendPanel2.setVisibility(View.VISIBLE);
                replyAllowed = true;
            }
        });
        host.startMedia();
        return v;
    }

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so the count keys follow the host's current chat.
        chatJid = host.getLastMessage();
    }
}
