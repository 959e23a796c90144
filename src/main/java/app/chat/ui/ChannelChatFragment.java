/*
 * Shows one channel's chat and holds its messages in `messages`, ordered by sequence, with a date
 * header flagged on the first message of each day. Notifications come in through onMessageReceived
 * and addMessage. addMessage handles only messages that are notices or have targetOverridden set.
 * Muted-flagged messages are placed by binary search, and discardedCount and getMessagesCount
 * count the results until onMessagesLoaded settles a page and resets both. All other handled
 * messages are appended after a duplicate check on sourceId. sendTextMessage applies flood, size,
 * word, repeat and link rules, and a message that fails them is shown only on this device.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.listeners.ActivityCallbacks;
import app.call.audio.AppController;
import app.model.ChannelSettings;
import app.model.ChatMessage;
import app.model.StateListener;
import app.util.ChatNotification;
import app.util.Logger2;
import app.util.ProfanityFilter;
import tv.ip.my.util.IrmDefs;
import app.chat.attachment.BaseChatAttachment;
import app.util.MessageActions;

import tv.ip.mano.R;

/**
 * Adds channel rules to the shared chat fragment. The StateListener role is registered with the
 * host activity through setFilter in onCreate.
 */
public class ChannelChatFragment extends BaseChatFragment implements StateListener {
    /**
     * Set in onCreate by casting the activity, so the activity must implement ActivityCallbacks.
     * It supplies channelSource and shows whispers.
     */
    public ActivityCallbacks host;
    /**
     * Text and send time of one recent outgoing message. sendTextMessage compares new input
     * against these to catch repeats within repeatWindowMillis.
     */
    public class SentMessage {
        public long sentAt;
        public String text;
        public SentMessage(String text, long sentAt) {
            this.sentAt = sentAt;
            this.text = text;
        }
    }
    /**
     * Counts muted-flagged messages that addMessage skipped because their sequence was already in
     * the list. onMessagesLoaded compares it with the page length to detect a page with nothing
     * new, then resets it to 0.
     */
    public int discardedCount = 0;
    /**
     * Counts muted-flagged messages inserted since the last page finished. addMessage uses it as
     * the list selection after each insert, and onMessagesLoaded resets it.
     */
    public int getMessagesCount = 0;
    /**
     * True until the first onMessagesLoaded call, which uses it to clear one extra "today" header
     * flag once.
     */
    public boolean initialLoad = true;
    /**
     * Replaced in onCreate by the host's status. It is passed unchanged to
     * chatService.loadOlderMessages.
     */
    public String channelSource = "ppcs/channel";
    /**
     * Set once a page has fewer than 50 items or an empty page arrives. While it is true, neither
     * pull-to-refresh nor scrolling to the top asks for older messages.
     */
    public boolean reachedStart = false;
    /**
     * Holds only texts of at least 10 characters. After each accepted send it keeps at most 3
     * entries by dropping the oldest, and the repeat check also prunes entries older than 60
     * seconds.
     */
    public List<SentMessage> recentMessages = new ArrayList();
    /**
     * Sequences already placed in the list. Appended messages are checked against it by sourceId,
     * so a live message arriving twice is shown once.
     */
    public Set<Long> seenMessageIds = new HashSet();
    /**
     * Time of the last accepted send that went through the checks. The flood rule requires the
     * next send to come after lastSendTime + currentDelay.
     */
    public long lastSendTime = 0;
    /**
     * Floor for the flood delay, used only when both channel settings that produce the delay are
     * positive.
     */
    public final long minSendDelayMillis = TimeUnit.SECONDS.toMillis(1);
    /**
     * Time of the last stored recent message. The repeat scan is skipped once more than 60 seconds
     * have passed since then, so old entries are not compared.
     */
    public long lastRepeatCheckTime = 0;
    public final long repeatWindowMillis = TimeUnit.SECONDS.toMillis(60);
    /**
     * Last state seen by onScrollStateChanged. While it is idle, onScroll updates only the
     * scroll-to-bottom button.
     */
    public int scrollState = 0;

    public String getChannelName() {
        return chatService.channelName;
    }
    public ChannelSettings getChatSettings() {
        return chatService.channelSettings;
    }
    /**
     * Scans from the newest end and returns the first message whose sourceId matches, or null.
     * updateMessageId and updateMessageStatus pass their messageId argument here.
     */
    public final ChatMessage findMessageById(long sourceId) {
        for(int i = messages.size() - 1; i >= 0 ; i--) {
            ChatMessage msg = messages.get(i);
            if(msg.sourceId == sourceId)
                return msg;
        }
        return null;
    }
    /**
     * A notification with read set is dropped if its message text is already in
     * inFlightMessageIds, and its text is added otherwise. The contains and add run in one
     * synchronized block, so two threads cannot both pass the check. Unread notifications always
     * go to addMessage.
     */
    public void onMessageReceived(ChatNotification notification) {
        if(notification.read) {
            synchronized (inFlightMessageIds) {
                if (inFlightMessageIds.contains(notification.message)) {
                    return;
                }
                inFlightMessageIds.add(notification.message);
            }
        }
        addMessage(new ChatMessage(notification));
    }
    /**
     * Empties the list only when the channel's closureEnabled setting is on, but always clears
     * inFlightMessageIds. Each step has its own try, so a failure in the first, such as missing
     * settings, does not stop the second.
     */
    public void clearChat() {
        try {
            if(this.getChatSettings().closureEnabled) {
                messages.clear();
                if(messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                }
                if(AppController.DEBUG) {
                    Log.e("CHANNELCHATLOG", "willLoadGetMessages -> CLEAR CHAT");
                }
            }
        } catch (Exception e) {

        }
        try {
            synchronized (inFlightMessageIds) {
                inFlightMessageIds.clear();
            }
        } catch (Exception e) {

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the layout and fills the shared view fields used below, such as
        // swipeRefresh, messageList and the tool buttons.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        swipeRefresh.setEnabled(true);
        // Pull-to-refresh asks for messages older than the first listed sequence. When the first
        // sequence is 1 or less, or reachedStart is set, nothing older exists: the gesture is
        // turned off and the first message gets its header flag.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(messages.size() > 0) {
                    long sequence = messages.get(0).sequence;
                    if(sequence > 1 && !reachedStart) {
                        loadOlderMessages(sequence);
                    } else {
                        swipeRefresh.setRefreshing(false);
                        swipeRefresh.setEnabled(false);
                        messages.get(0).auxFlag = true;
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accentColor);

        messageAdapter = new ChannelMessageAdapter();
        messageList.setAdapter(messageAdapter);

        // Handles the scroll-to-bottom button and loads older messages when the user drags to the
        // very top.
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the button when more than 3 items lie below the last visible one. Example:
                // 50 items, 10 visible, first 30 gives 40 < 47, so it shows; first 37 gives 47,
                // not below 47, so it hides.
                if (totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount < totalItemCount - 3) {
                    scrollBottomButton.show(true);
                } else {
                    scrollBottomButton.hide(true);
                }
                // Returns before the top check and the date header update when scrolling is idle,
                // so layout-driven calls do not start loads.
                if(scrollState == SCROLL_STATE_IDLE)  return;

                if (firstVisibleItem == 0) {
                    View v = messageList.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    // Loads only when the first child's top is exactly 0, meaning the list is
                    // fully at its top edge, not merely showing item 0.
                    if (top == 0 && totalItemCount != 0) {
                        if(AppController.DEBUG) {
                            Log.d("CHATLOG", "firsonScroll");
                        }
                        if (messages.size() > 0) {
                            long sequence = messages.get(0).sequence;
                            if(sequence > 1 && !reachedStart) {
                                // Turns the spinner on here because this load did not start from
                                // the pull gesture that normally shows it.
                                loadOlderMessages(sequence);
                                swipeRefresh.setEnabled(true);
                                swipeRefresh.setRefreshing(true);
                            } else {
                                swipeRefresh.setRefreshing(false);
                                swipeRefresh.setEnabled(false);
                                messages.get(0).auxFlag = true;
                            }
                        }
                    }
                }
                updateDateHeader(firstVisibleItem, visibleItemCount, totalItemCount);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ChannelChatFragment.this.scrollState = scrollState;
            }
        });

        // These views exist only after inflation, which is why onEnabledChanged and
        // setChatInputVisibility check sendPanel2 for null.
        sendPanel2 = view.findViewById(R.id.send_message_panel);
        moderatedView = view.findViewById(R.id.chat_moderated);
        moderatedText = view.findViewById(R.id.chat_moderated_txt);

        toolDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String item = "Deseja realmente excluir a mensagem selecionada?";
                String title = "Excluir mensagem";
                // Picks the plural dialog text when more than one message is selected, with the
                // count filled into the message.
                if(selectedMessages.size() > 1) {
                    item = String.format("Deseja realmente excluir as %d mensagens selecionadas?", selectedMessages.size());
                    title = "Excluir mensagens";
                }
                dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(item)
                    .setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<Long> sequences = new ArrayList();
                            // Deletes the local media file of sent or already downloaded messages
                            // whose media type ordinal is 1, 2, 3 or 5. Every selected message's
                            // sequence is collected, with or without media.
                            for(ChatMessage message: selectedMessages) {
                                if(message.isSent() || message.mediaDownloaded) {
                                    int ordinal = ChatNotification.NotificationMediaType.fromOrdinal(message.mediaType).ordinal();
                                    if(ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 5) {
                                        MessageActions.deleteFile(getActivity(), message.mediaUri);
                                    }
                                }
                                sequences.add(message.sequence);
                            }
                            // The server delete goes out before local removal, and the adapter is
                            // refreshed before the selection is cleared.
                            sendDeleteCommand(sequences);
                            messages.removeAll(selectedMessages);
                            messageAdapter.notifyDataSetChanged();
                            clearSelection();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        });
        toolAdminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The admin menu works on exactly one selected message; any other count does
                // nothing.
                if(selectedMessages.size() != 1)  return;

                ChatMessage message = selectedMessages.get(0);
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Item ids 1 to 7 match the ids given to popup.getMenu().add below.
                        // Returning false still clears the selection first.
                        switch (item.getItemId()) {
                            case 1:
                                // Case 1 grants collaboration. The third argument is false when
                                // chatService.hasCollabNotice() is true and true otherwise.
                                if(chatService.hasCollabNotice()) {
                                    chatService.setCollaborator(message.sender, true, false);
                                } else {
                                    chatService.setCollaborator(message.sender, true, true);
                                }
                                break;
                            case 2:
                                // Case 2 removes collaboration. The third argument follows whether
                                // the sender is currently muted.
                                if(chatService.isMuted(message.sender)) {
                                    chatService.setCollaborator(message.sender, false, true);
                                } else {
                                    chatService.setCollaborator(message.sender, false, false);
                                }
                                break;
                            case 3:
                                chatService.setChannelMode(getChannelName(), "+o", message.sender);
                                break;
                            case 4:
                                chatService.setChannelMode(getChannelName(), "-o", message.sender);
                                break;
                            case 5:
                                setUserMuted(chatJid, message.sender, true);
                                break;
                            case 6:
                                sendWhisper(message.sender, "");
                                break;
                            case 7:
                                banUser(message.sender);
                                sendWhisper(message.sender, "");
                                break;
                        }
                        clearSelection();
                        return false;
                    }
                });
                // Collaboration entries appear only outside rooms and only when the user can
                // moderate. Which one appears depends on the sender's current collaborator state.
                if(!chatService.isRoomId(chatJid) && chatService.canModerate()) {
                    if(!chatService.isCollaborator(message.sender)) {
                        popup.getMenu().add(0, 1, 1, "Dar colaboração");
                    } else {
                        popup.getMenu().add(0, 2, 1, "Remover colaboração");
                    }
                }
                // Admin, ban, mute and whisper entries are skipped for the user's own messages,
                // compared without case against the own nick.
                if(!message.sender.equalsIgnoreCase(chatService.getOwnNick())) {
                    if(!chatService.isRoomId(chatJid) && chatService.canModerate()) {
                        if(!chatService.isAdminName(message.sender)) {
                            popup.getMenu().add(0, 3, 1, "Promover administrador");
                        } else {
                            popup.getMenu().add(0, 4, 1, "Retirar administração");
                        }
                        popup.getMenu().add(0, 7, 1, "Banir");
                    }
                    popup.getMenu().add(0, 5, 1, "Silenciar");
                    popup.getMenu().add(0, 6, 1, "Expulsar");
                }
                popup.show();
            }
        });
        // The proposal button is wired and shown only while the app is in the TRANSMISSION phase
        // and transmitting on this channel. It takes the place of the close button.
        if(chatService.phase == AppController.AppPhase.TRANSMISSION && chatService.isTransmittingOn(getChannelName())) {
            attachProposalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(inputEnabled) {
                        openChat("https://admin.livechat.example/webview/proposals/");
                    }
                    attachmentsPanel.setVisibility(View.GONE);
                }
            });

            attachCloseButton.setVisibility(View.GONE);
            attachProposalButton.setVisibility(View.VISIBLE);
            proposalLabel.setVisibility(View.VISIBLE);
        }
        if(messageEditText != null) {
            // Caps typed input at 350 characters. sendTextMessage still checks a 400 limit because
            // a reply prefix can make the text longer.
            messageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(350)});
        }
        // The panel starts locked and shows the locked banner. onEnabledChanged(false) also clears
        // replyAllowed, so sending is off until the chat is enabled.
        setInputEnabled(false);
        onEnabledChanged(false);
        return view;
    }
    @Override
    public void showAttachMenu() {
        // Toggles the panel: a visible panel is hidden, and a hidden one opens only while input is
        // enabled.
        if(attachmentsPanel.getVisibility() == View.VISIBLE) {
            hideAttachments();
            return;
        }
        if(inputEnabled) {
            attachmentsPanel.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean sendTextMessage()
    {
        // Both inputEnabled and replyAllowed must be true. Otherwise the composer, preview and
        // reply state are cleared and the keyboard is hidden.
        if(inputEnabled && replyAllowed) {
            String input = messageEditText.getText().toString();
            String inputClean = input;
            if(input.length() == 0)  return false;
            inputClean = stripTags(input);

            boolean flagged = false;
            boolean isRoom = chatService.isRoomId(chatJid);
            // For rooms the restriction comes from the cached room's hasOwnOperation, for channels
            // from chatService.isRestricted(). Restricted users and collaborators skip every check
            // below and go straight to super.sendTextMessage.
            boolean restricted = (isRoom)?(chatService.roomDataCache.getRoom(chatJid).hasOwnOperation):(chatService.isRestricted());

            long timeNow = System.currentTimeMillis();
            if(restricted || chatService.isCollaborator(chatService.getOwnNick())) {

            } else {
                // input is not passed to super.sendTextMessage; here it only feeds the checks and
                // the local drop notice. A reply prepends the quoted nick and text wrapped in \002
                // characters.
                if(replyActive) {
                    input = String.format("%c[@%s: %s]%c \n\n%s", '\002', replyNick, replyText, '\002', inputClean);
                } else {
                    input = inputClean;
                }
                // The flood delay is reservedCount / voiceLimitValue seconds using integer
                // division, raised to at least 1000 ms. Example: 30 / 4 = 7 gives 7000 ms; 3 / 4 =
                // 0 gives 0, raised to 1000. If either value is 0 or less, there is no delay.
                int space = getChatSettings().reservedCount;
                int rate = chatService.channelSettings.voiceLimitValue;

                long currentDelay = 0;
                if(space > 0 && rate > 0) {
                    currentDelay = TimeUnit.SECONDS.toMillis(space / rate);
                    if (currentDelay < minSendDelayMillis) {
                        currentDelay = minSendDelayMillis;
                    }
                }

                // flood, size and black list checks apply to channels only where noted
                if((isRoom || timeNow > lastSendTime + currentDelay) &&
                        (isRoom || input.length() <= 400) &&
                        !ProfanityFilter.containsBlockedWord(input)) {
                    // The repeat scan runs only for channels, for texts of at least 10 characters,
                    // and within 60 seconds of the last stored message. It prunes expired entries
                    // and flags a case-insensitive match.
                    if(!isRoom && input.length() >= 10 && timeNow <= lastRepeatCheckTime + repeatWindowMillis) {
                        List<SentMessage> toRemove = new ArrayList();
                        for (SentMessage entry : recentMessages) {
                            if (timeNow > entry.sentAt + repeatWindowMillis) {
                                toRemove.add(entry);
                                continue;
                            }
                            if (input.equalsIgnoreCase(entry.text)) {
                                if (AppController.DEBUG) {
                                    input += "\n\nDROPPED by contains repeated sentence";
                                }
                                flagged = true;
                            }
                        }
                        if(!toRemove.isEmpty()) {
                            recentMessages.removeAll(toRemove);
                        }
                    }
                } else {
                    // Reaching here means the flood, size or word rule failed. Debug builds append
                    // the reason to the local copy, checking the rules in that order.
                    flagged = true;
                    if(AppController.DEBUG) {
                        if (!isRoom && timeNow <= lastSendTime + currentDelay) {
                            // diff is the time left until sending is allowed, split into hours,
                            // minutes, seconds and milliseconds. Example: diff 1500 gives
                            // "00:00:01.500".
                            long diff = (lastSendTime + currentDelay) - timeNow;
                            String countText = String.format(Locale.ENGLISH,
                                    "%02d:%02d:%02d.%03d",
                                    TimeUnit.MILLISECONDS.toHours(diff),
                                    TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                                    TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)),
                                    TimeUnit.MILLISECONDS.toMillis(diff) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(diff)));
                            input += "\n\nDROPPED by flood control - next message in: " + countText;
                        } else if (!isRoom && input.length() > 400) {
                            input = inputClean + "\n\nDROPPED by channel size limit exceeded - current limit: " + "" + 400 + " chars";
                        } else {
                            // Finds the first space-separated word the filter blocks. A word
                            // joined to punctuation may not match, so bWord can stay empty.
                            String bWord = "";
                            String[] bWords = inputClean.split(" ");
                            for (String bWordC : bWords) {
                                if (ProfanityFilter.isBlocked(bWordC)) {
                                    bWord = bWordC;
                                    break;
                                }
                            }
                            input += "\n\nDROPPED by contains black listed word: " + bWord;
                        }
                    }
                }
                if(!flagged) {
                    // In text-only channels the link preview is reset, and any text matching
                    // Android's WEB_URL pattern, or else the stricter http/www pattern, is
                    // flagged.
                    if(getChatSettings().textOnlyEnabled) {
                        openGraphPanel.setVisibility(View.GONE);
                        openGraphPending = false;
                        openGraphUrl = null;
                        ogTitle = null;
                        ogDescription = null;
                        ogImageUrl = null;
                        try {
                            Matcher matcher = Patterns.WEB_URL.matcher(input);
                            if(matcher.find()) {
                                flagged = true;
                                if(AppController.DEBUG) {
                                    input += "\n\nDROPPED by contains link";
                                }
                            } else {
                                Pattern URL_PATTERN = Pattern.compile("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+", Pattern.CASE_INSENSITIVE);
                                matcher = URL_PATTERN.matcher(input);
                                if(matcher.find()) {
                                    flagged = true;
                                    if(AppController.DEBUG) {
                                        input += "\n\nDROPPED by contains link";
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                if(flagged) {
                    // shown locally only, never sent
                    ChatMessage message = new ChatMessage();
                    // The local notice is outgoing (direction 1) and has targetOverridden set, so
                    // addMessage accepts it. Its status is 3, or 5 in debug builds.
                    message.timestamp = AppController.instance.getServerTime();
                    message.direction = 1;
                    message.message = input;
                    message.targetUser = chatJid;
                    message.targetOverridden = true;
                    message.sender = chatService.getOwnNick();
                    message.status = 3;

                    if(AppController.DEBUG) {
                        message.status = 5;
                    }

                    messageEditText.setText(null);
                    openGraphPanel.setVisibility(View.GONE);
                    openGraphPending = false;
                    openGraphUrl = null;
                    ogTitle = null;
                    ogDescription = null;
                    ogImageUrl = null;
                    replyPanel.setVisibility(View.GONE);
                    replyActive = false;
                    replyText = "";
                    replyNick = "";
                    // The composer and reply state are cleared before the notice is added, and
                    // false tells the caller nothing was sent.
                    addMessage(message);
                    return false;
                }
                // lastSendTime moves only on an accepted send, so dropped attempts do not restart
                // the flood timer.
                lastSendTime = timeNow;
                if(input.length() >= 10) {
                    recentMessages.add(new SentMessage(input, timeNow));
                    lastRepeatCheckTime = timeNow;
                }
                // Trims to the 3 newest entries after adding; the repeat scan prunes older ones by
                // time as well.
                if (recentMessages.size() > 3) {
                    recentMessages.remove(0);
                }
            }
            boolean result = super.sendTextMessage();
            scrollToBottom();
            return result;
        } else {
            messageEditText.setText(null);
            openGraphPanel.setVisibility(View.GONE);
            openGraphPending = false;
            openGraphUrl = null;
            ogTitle = null;
            ogDescription = null;
            ogImageUrl = null;
            replyPanel.setVisibility(View.GONE);
            replyActive = false;
            replyText = "";
            replyNick = "";
            hideKeyboard();
        }
        return false;
    }
    @Override
    public void addMessage(final ChatMessage message) {
        // Messages arriving after the activity is finishing or destroyed are ignored, because the
        // header code below reads activity resources.
        if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            // Remembered even when the message is then ignored, because sendPendingMessage sends
            // whatever was stored last.
            this.pendingMessage = message;

            // Only notices and messages with targetOverridden set are handled. Muted-flagged ones
            // take the sorted insert path, and the rest are appended at the end.
            if (message.targetOverridden || message.notice) {
                if (message.muted) {
                    // binary search for the insert position by sequence; -1 when it is already listed
                    int s = 0;
                    int e = messages.size() - 1;
                    int m;
                    while (s <= e) {
                        m = (s + e) / 2;
                        long current = messages.get(m).sequence;
                        // A stored sequence of 0 counts as Long.MAX_VALUE, so unsequenced entries
                        // sort after every real sequence. Example: stored [5, 9, 0] with 7
                        // incoming: m=1 sees 9 so e=0, m=0 sees 5 so s=1, and 7 goes in at index
                        // 1. An incoming 9 sets s to -1.
                        if (current == 0)
                            current = Long.MAX_VALUE;

                        int comparison = Long.valueOf(current).compareTo((Long) message.sequence);
                        if (comparison < 0) {
                            s = m + 1;
                        } else if (comparison > 0) {
                            e = m - 1;
                        } else {
                            s = -1;
                            break;
                        }
                    }
                    // A sequence already listed is skipped and counted, so onMessagesLoaded can
                    // tell how much of a page was new.
                    if (s == -1) {
                        discardedCount++;
                        return;
                    }
                    if (!nameColorMap.containsKey(message.sender)) {
                        nameColorMap.put(message.sender, nextNameColor());
                    }
                    getMessagesCount++;
                    messages.add(s, message);
                    seenMessageIds.add(message.sequence);
                    messageAdapter.notifyDataSetChanged();
                    // Selecting index getMessagesCount, the number inserted so far in this page,
                    // keeps the message that was at the top in view while older items are inserted
                    // above it.
                    messageList.setSelection(getMessagesCount);
                    // Auto-download starts only for renderable, not yet downloaded messages the
                    // settings allow, and only while the pending queue has 25 items or fewer. It
                    // sends this message through pendingMessage.
                    if(!message.mediaDownloaded && message.isRenderable()) {
                        if (chatService.settings.canAutoDownload(getContext(), message)) {
                            if (chatService.pendingQueue.size() <= 25) {
                                sendPendingMessage();
                            }
                        }
                    }

                    // The header text is TODAY, YESTERDAY or a short locale date, based on
                    // start-of-day values measured against server time.
                    long currentDate = AppController.startOfDay(message.timestamp);
                    String currentHeader = "";
                    long oneDay = TimeUnit.DAYS.toMillis(1);
                    long today = AppController.startOfDay(chatService.getServerTime());
                    long yesterday = today - oneDay;
                    // In the middle of the list, the header flag is set only when the day differs
                    // from the previous message. At index 0 the flag is cleared but extraText is
                    // still filled, ready for when the start is reached.
                    if (s > 0) {
                        long beforeDate = AppController.startOfDay(messages.get(s - 1).timestamp);
                        if (currentDate != beforeDate) {
                            message.auxFlag = true;
                            if (currentDate != today) {
                                if (currentDate == yesterday) {
                                    currentHeader = getActivity().getResources().getString(R.string.yesterday).toUpperCase();
                                } else {
                                    currentHeader = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(currentDate);
                                }
                                message.extraText = currentHeader;
                            } else {
                                currentHeader = getActivity().getResources().getString(R.string.today).toUpperCase();
                                message.extraText = currentHeader;
                                dateHeaderShown = true;
                            }
                        }
                    } else {
                        message.auxFlag = false;
                        if (currentDate != today) {
                            if (currentDate == yesterday) {
                                currentHeader = getActivity().getResources().getString(R.string.yesterday).toUpperCase();
                            } else {
                                currentHeader = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(currentDate);
                            }
                            message.extraText = currentHeader;
                        } else {
                            currentHeader = getActivity().getResources().getString(R.string.today).toUpperCase();
                            message.extraText = currentHeader;
                            dateHeaderShown = true;
                        }
                    }
                    // The message after the insert point gets its header flag when its day differs
                    // from the new message's day.
                    if (messages.size() > s + 1) {
                        ChatMessage next = messages.get(s + 1);
                        long nextDate = AppController.startOfDay(next.timestamp);
                        if (currentDate != nextDate) {
                            next.auxFlag = true;
                        }
                    }
                } else {
                    // The first appended message gets a TODAY header. dateHeaderShown then stops
                    // later appends from repeating it.
                    if (!dateHeaderShown) {
                        message.auxFlag = true;
                        message.extraText = getActivity().getResources().getString(R.string.today).toUpperCase();
                        dateHeaderShown = true;
                    }
                    // Appended messages take sourceId as their sequence. Only positive ids are
                    // checked for duplicates and recorded in seenMessageIds, so a message with id
                    // 0 or less is always appended.
                    message.sequence = message.sourceId;
                    if (message.sourceId > 0) {
                        if (seenMessageIds.contains(message.sourceId)) {
                            return;
                        }
                        seenMessageIds.add(message.sequence);
                    }
                    if (!nameColorMap.containsKey(message.sender)) {
                        nameColorMap.put(message.sender, nextNameColor());
                    }
                    if (AppController.DEBUG) {
                        Log.d("CHANNELCHATLOG", new StringBuilder("convList size: ").append(messages.size()).toString());
                    }
                    messages.add(message);

                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    @Override
    public void updateSendButton(boolean isEmpty) {
        if(!isEmpty && sendEnabled) {
            takePhotoButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            attachFileButton.setVisibility(View.VISIBLE);
            openGraphPanel.setVisibility(View.GONE);
            openGraphUrl = null;
            openGraphPending = false;
        } else {
            takePhotoButton.setVisibility(View.GONE);
            attachFileButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            hideAttachments();
        }
    }
    /**
     * Finishes a page of history, using discardedCount and getMessagesCount as addMessage left
     * them for that page.
     */
    public void onMessagesLoaded(final int length, long maxId) {
        if (AppController.DEBUG) {
            Log.d("CHANNELCHATLOG", new StringBuilder()
                    .append("onLoadGetMessages: length: ").append(length)
                    .append(" - maxId: ").append(maxId)
                    .append(" - discardedMessagesCount: ").append(discardedCount)
                    .append(" - getMessagesCount: ").append(getMessagesCount).toString());
        }
        // A page with fewer than 50 items is taken as the start of history, and the first message
        // gets its header flag.
        if(length < 50) {
            reachedStart = true;
            if(messages.size() > 0) {
                messages.get(0).auxFlag = true;
            }
        }
        if(maxId == 0) {
            // With maxId 0, a non-empty page where every item was a duplicate means nothing
            // changed. The counters are reset and the method returns before touching the
            // selection.
            if(length > 0 && length == discardedCount) {
                if(AppController.DEBUG) {
                    Log.e("CHANNELCHATLOG", "onLoadGetMessages -> SEM MUDANÇA");
                }
                discardedCount = 0;
                getMessagesCount = 0;
                swipeRefresh.setRefreshing(false);
                return;
            } else if(discardedCount == 0 && messages.size() > length) {
                if(AppController.DEBUG) {
                    Log.e("CHANNELCHATLOG", "onLoadGetMessages -> BURACO NAS MENSAGENS");
                }
                try {
                    List list =  messages.subList(0, messages.size() - length);
                    messages.removeAll(list);
                    reachedStart = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With maxId 0, an empty page means the channel has no messages: the list is cleared
            // and marked as at its start.
            if(length == 0) {
                if(AppController.DEBUG) {
                    Log.e("CHANNELCHATLOG", "onLoadGetMessages -> VAZIO");
                }
                try {
                    messages.clear();
                    reachedStart = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // On the first load, walks back through today's messages. The newest one flagged with a
        // header whose previous message is also from today has its flag cleared, leaving one TODAY
        // header.
        if(initialLoad && messages.size() > 0) {
            long todayDate = AppController.startOfDay(chatService.getServerTime());
            for(int i = messages.size() - 1; i >= 0; i--) {
                ChatMessage msg = messages.get(i);
                if(AppController.startOfDay(msg.timestamp) != todayDate) {
                    break;
                }
                if(msg.auxFlag) {
                    if(i > 0) {
                        long beforeDate = AppController.startOfDay(messages.get(i - 1).timestamp);
                        if(beforeDate == todayDate) {
                            msg.auxFlag = false;
                            break;
                        }
                    }
                }
            }
        }
        initialLoad = false;

        messageAdapter.notifyDataSetChanged();
        // The selection is the number of newly inserted items, so the view stays on the message
        // that was first before the page arrived. Example: page 50 with 5 duplicates selects 45.
        // It is set again at the front of the queue to survive the next layout.
        final int selection = length - discardedCount;
        messageList.setSelection(selection);
        (new Handler()).postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                messageList.setSelection(selection);
            }
        });
        // Reset last so both counters start from zero for the next page, including after the early
        // return above.
        discardedCount = 0;
        getMessagesCount = 0;
        swipeRefresh.setRefreshing(false);
    }
    /**
     * Matches by sourceId, gives the message its server sequence and status 1, and leaves the
     * redraw to the throttled refresh.
     */
    public void updateMessageId(long messageSourceId, long messageId) {
        ChatMessage message = findMessageById(messageId);
        if(message != null) {
            message.sequence = messageSourceId;
            message.status = 1;
            scheduleRefresh();
        }
    }
    /**
     * Same lookup as updateMessageId, but sets status 3.
     */
    public void updateMessageStatus(long messageSourceId, long messageId) {
        ChatMessage message = findMessageById(messageId);
        if(message != null) {
            message.sequence = messageSourceId;
            message.status = 3;
            scheduleRefresh();
        }
    }
    /**
     * For each sequence, removes only the newest message that has it. The adapter is refreshed
     * once after all removals.
     */
    public void removeMessages(List<Long> list) {
        for(long sequence : list) {
            ChatMessage target = null;
            for(int i = messages.size() - 1; i >= 0 ; i--) {
                ChatMessage candidate = messages.get(i);
                if(candidate.sequence == sequence) {
                    target = candidate;
                    break;
                }
            }
            if(target != null && messages.contains(target)) {
                messages.remove(target);
            }
        }
        messageAdapter.notifyDataSetChanged();
    }
    /**
     * The argument is stored in chatMuted. When it is true, the send panel is replaced by the
     * muted banner; when false, onEnabledChanged restores the panel according to replyAllowed.
     */
    public void setChatInputVisibility(boolean visible) {
        Logger2.info("ChannelChatFragment", new StringBuilder("setChatInputVisibility: ").append(chatJid).toString());
        chatMuted = visible;
        if(sendPanel2 != null) {
            try {
                if(visible) {
                    sendPanel2.setVisibility(View.GONE);
                    moderatedView.setVisibility(View.VISIBLE);
                    moderatedText.setText(getString(R.string.chat_muted_by_admin));
                }
                // Runs for both values. While chatMuted is true, onEnabledChanged returns at once,
                // so the muted banner stays.
                onEnabledChanged(replyAllowed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void sendDeleteCommand(List<Long> messagesCache) {
        chatService.deleteChatMessages(messagesCache);
    }
    /**
     * Passes the nick and text to the host. The admin menu calls this with empty text for both the
     * whisper and the ban entries.
     */
    public void sendWhisper(String user, String message) {
        host.showMessage(user, message);
    }
    public void banUser(String user) {
        chatService.banUser(user);
    }
    /**
     * Sends the oldest listed sequence and channelSource. The reply comes back through
     * onMessagesLoaded.
     */
    public void loadOlderMessages(long lastSequence) {
        chatService.loadOlderMessages(chatJid, lastSequence, channelSource);
    }
    public void setUserMuted(String chat, String user, boolean muted) {
        chatService.setChannelUserMuted(chat, user, muted);
    }
    /**
     * inputEnabled is the flag checked by sendTextMessage, showAttachMenu and the proposal button.
     * The views are null-checked because they may not exist yet.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        if(messageEditText != null) {
            messageEditText.setEnabled(inputEnabled);
            messageEditText.setClickable(inputEnabled);
        }
        if(sendButton != null) {
            sendButton.setEnabled(inputEnabled);
            sendButton.setClickable(inputEnabled);
        }
    }
    /**
     * Builds channel rows on top of the base row: a clickable sender label for received messages,
     * and merged spacing for consecutive messages from the same sender.
     */
    public class ChannelMessageAdapter extends BaseChatFragment.MessageAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ChatMessage.ChatItemHolder holder = (ChatMessage.ChatItemHolder) view.getTag();

            ChatMessage message = messages.get(position);
            boolean nextGlue = false;

            // A row is joined to the one above when it has no date header, the sender matches
            // without case, and the previous row's media type is neither 9 nor 12.
            if(!message.auxFlag && getCount() > 1 && position > 0) {
                ChatMessage before = getMessageAt(position - 1);
                if((before.mediaType != 9) &&
                        (before.mediaType != 12) &&
                        message.sender.equalsIgnoreCase(before.sender)) {
                    nextGlue = true;
                }
            }
            // && binds before ||: the sender is hidden for the user's own notices, or for any
            // message whose extraTime marks a bot.
            boolean hideSender = message.notice && message.sender.equalsIgnoreCase(chatService.getOwnNick()) || IrmDefs.UserMode.isBot(message.extraTime);

            // Only received messages get a sender label, colored from nameColorMap or opaque black
            // if the sender has no entry.
            if(!message.isSent()) {
                int color = 0xFF000000;
                if(nameColorMap.containsKey(message.sender)) {
                    color = nameColorMap.get(message.sender);
                }
                int finalColor = color;

                if(message.mediaType == 0) {
                    holder.textSubtitle.setVisibility(View.GONE);

                    if(!hideSender) {
                        // For text rows the name is prepended to the text view's current text. The
                        // clickable span covers the name plus the colon, so sender "abc" gives
                        // span 0 to 4 over "abc:".
                        SpannableString message2 = new SpannableString(message.sender + ": " + holder.textTime.getText());
                        ClickableSpan clickS2 = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                showAlert(message.sender);
                            }
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                                ds.setColor(finalColor);
                            }
                        };
                        holder.textTime.setText(message2);
                        if (message.sender.length() > 0)
                            message2.setSpan(clickS2, 0, message.sender.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        holder.textTime.setText(message2);
                        holder.textTime.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.textTime.setHighlightColor(Color.TRANSPARENT);
                    }
                    // Runs for every received text row, including those with a hidden sender, so
                    // links, hashtags and mentions stay tappable.
                    BaseChatAttachment.linkUrls(holder.textTime, ChannelChatFragment.this);
                    BaseChatAttachment.linkHashtags(holder.textTime, ChannelChatFragment.this);
                    BaseChatAttachment.linkMentions(holder.textTime, ChannelChatFragment.this);
                } else {
                    // Media rows show the sender in the subtitle view instead, with the same tap
                    // action and color.
                    if(hideSender) {
                        holder.textSubtitle.setVisibility(View.GONE);
                    } else {
                        holder.textSubtitle.setVisibility(View.VISIBLE);
                        holder.textSubtitle.setText(message.sender);
                        holder.textSubtitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlert(message.sender);
                            }
                        });
                        holder.textSubtitle.setTextColor(color);
                    }
                }
            }
            // Padding is first reset for recycled views, then set again: 0 for joined rows, else 2
            // dp. Example: density 3 gives 6 px.
            holder.viewContent.setPadding(0, 0, 0, 0);
            if(holder.textTime != null) {
                holder.textTime.setFocusable(false);
            }
            if(holder.textSubtitle != null) {
                holder.textSubtitle.setFocusable(false);
            }
            if(holder.viewContent != null) {
                if(nextGlue) {
                    holder.viewContent.setPadding(0, 0, 0, 0);
                } else {
                    float factor = getResources().getDisplayMetrics().density;
                    holder.viewContent.setPadding(0, (int) (2 * factor), 0, 0);
                }
            }
            if(holder.bubbleView != null) {
                holder.bubbleView.setIsGlue(nextGlue);
            }
            return view;
        }
    }
    /**
     * Send panel, moderation banner and its text, looked up in onCreateView and null until then.
     */
    public View sendPanel2;
    public View moderatedView;
    public TextView moderatedText;
    /**
     * Last message passed to addMessage, sent by sendPendingMessage.
     */
    public ChatMessage pendingMessage;
    /**
     * While true, onEnabledChanged does nothing, so the muted banner cannot be replaced by lock
     * state changes.
     */
    public boolean chatMuted = false;

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
    }
    @Override
    public void onEnabledChanged(boolean enabled) {
        // Returns at once while muted, leaving the panel, the banner and replyAllowed unchanged.
        if(chatMuted) return;

        if(sendPanel2 != null) {
            try {
                if (enabled) {
                    sendPanel2.setVisibility(View.VISIBLE);
                    moderatedView.setVisibility(View.GONE);
                } else {
                    sendPanel2.setVisibility(View.GONE);
                    moderatedView.setVisibility(View.VISIBLE);
                    moderatedText.setText(getString(R.string.chat_locked_by_admin));
                }
                // replyAllowed, which sendTextMessage requires, changes only here and only when
                // the panel exists.
                replyAllowed = enabled;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void sendPendingMessage() {
        chatService.sendMessage(this.pendingMessage, false);
    }
    @Override
    public void onTypingStarted() {

    }
    @Override
    public void close() {
    }
    @Override
    public void onStart() {
        // chatJid is set to the channel name before the base onStart runs.
        chatJid = getChannelName();
        super.onStart();
    }
    /**
     * Posts refreshRunnable on the thread that created the fragment, normally the main thread.
     */
    public Handler uiHandler = new Handler();
    public boolean refreshScheduled = false;
    // coalesces adapter refreshes into one per second
    public final void scheduleRefresh() {
        // While a refresh is pending, further calls are dropped, so any burst of status updates
        // leads to one adapter refresh a second later.
        if(AppController.DEBUG) {
            Log.d("NOTIFYCHANGEVIEW", "notifyAdapterDataSetChanged");
        }
        if(refreshScheduled) {
            if(AppController.DEBUG) {
                Log.d("NOTIFYCHANGEVIEW", "notifyAdapterDataSetChanged IGNORED");
            }
            return;
        }
        refreshScheduled = true;
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.postDelayed(refreshRunnable, 1000);
    }
    /**
     * Clears refreshScheduled after notifying the adapter, which lets the next scheduleRefresh
     * post again.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(AppController.DEBUG) {
                Log.d("NOTIFYCHANGEVIEW", "notifyAdapterDataSetChanged RUN");
            }
            uiHandler.removeCallbacks(refreshRunnable);
            if(messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
            refreshScheduled = false;
        }
    };
    public boolean listenerRegistered = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(AppController.DEBUG) {
            Log.d("CHANNELCONTROLLER", "ChannelChatFragment()");
        }
        super.onCreate(savedInstanceState);

        // The activity must implement ActivityCallbacks, or this cast throws. channelSource comes
        // from its getStatus.
        host = (ActivityCallbacks) this.getActivity();
        chatJid = getChannelName();
        // isGroupChat and isLimitedChat are fields of the base fragment, set here before any view
        // is created.
        isGroupChat = false;
        isLimitedChat = true;

        channelSource = host.getStatus();

        // Registers this fragment with the host through setFilter. A failure is logged and does
        // not stop creation.
        if(!listenerRegistered) {
            try {
                ((ActivityCallbacks) this.getActivity()).setFilter(this);
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending refresh, so notifyDataSetChanged is not called after the views are gone.
        uiHandler.removeCallbacks(refreshRunnable);
    }
    /**
     * inFlightMessageIds is a synchronized set of message texts filled by onMessageReceived and
     * emptied by clearChat. Callers still lock it for check-then-add sequences.
     */
    public final Set inFlightMessageIds = Collections.synchronizedSet(new HashSet<>());
}
