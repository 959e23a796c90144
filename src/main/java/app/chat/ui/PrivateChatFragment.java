/*
 * Shows a one-to-one or group conversation stored in ChatDatabase, loading it into the shared
 * messages list page by page from the newest messages backwards, and runs bot prompt flows.
 * onCreate reads the arguments and builds the online-status poller. onCreateView attaches the
 * adapter and scroll listener, loads the first page and may send an initial message.
 * onSelectionUpdate loads pages and stamps each message with a day key, a header label and a
 * header flag (extraId, extraText, auxFlag), which MessageAdapter uses for grouping. Rows in
 * my_private_message with media_type 10 or 11 and direction 2 switch the input: 10 opens a
 * ChatInputChoiceFragment, and 11 makes the next typed text a reply that replaces the prompt.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.model.ChatMessage;
import app.model.Contact;
import app.model.User;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.Logger2;
import tv.ip.mano.R;

/**
 * Builds on BaseChatFragment and uses its fields (messages, messageList, chatService, the input
 * views and panels) rather than declaring its own.
 */
public class PrivateChatFragment extends BaseChatFragment {
    /**
     * Page size for the next non-reset load. onCreateView sets it to max(unread count, 50), so the
     * first page holds every unread message. After any non-reset load it drops back to 50.
     */
    public int loadLimit = 0;
    /**
     * Grows by each non-reset page size. onSelectionUpdate takes its offset from messages.size(),
     * not from this field.
     */
    public int loadOffset = 0;
    /**
     * Set when a page comes back empty, or when the first page has fewer than 50 rows. It stops
     * further non-reset loads, and nothing in this class sets it back to false.
     */
    public boolean allLoaded = false;

    /**
     * pollHandler schedules onlinePoller. onResume starts it and onPause removes it.
     */
    public Handler pollHandler;
    public Runnable onlinePoller;
    /**
     * Runs stopTypingTask, either after a 3 s delay or immediately after a send.
     */
    public Handler typingHandler2 = new Handler();
    /**
     * Makes sure TYPING START is sent only once per typing burst. stopTypingTask sets it back to
     * true.
     */
    public boolean needSendStartTyping = true;
    public boolean isTyping = false;
    /**
     * Latest scroll state reported by the list. onScroll returns early while the list is idle, so
     * callbacks caused by layout alone do not trigger paging.
     */
    public int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    public boolean isBot = false;
    /**
     * The child fragment currently shown in inputChoosePanel, or null when no choice prompt is
     * open.
     */
    public androidx.fragment.app.Fragment choiceFragment = null;
    /**
     * Text from the "initial_message" argument, prefilled into the edit box unless the settings
     * skip it.
     */
    public String lastDialogMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without a "nick" argument the host activity is finished.
        chatJid = args.getString("nick", null);
        isGroupChat = args.getBoolean("is_group", false);
        lastDialogMessage = args.getString("initial_message", null);
        // Despite its name, currentChatTitle holds text that onCreateView sends automatically when
        // the chat opens.
        currentChatTitle = args.getString("initial_send_message", null);

        isLimitedChat = false;
        if (chatJid == null) {
            getActivity().finish();
        }

        // onResume calls enterPrivateChat again on every resume, for group chats as well.
        if(!isGroupChat) {
            chatService.enterPrivateChat(chatJid);
        }

        // Assign a name color to every group member.
        if (isGroupChat) {
            // Colors are assigned to members up front, in the order getGroupMembers returns them.
            // Senders who are not listed get a color later, in getView.
            List<User> groupUsers = ChatDatabase.instance.getGroupMembers(chatJid);
            for (Contact u : groupUsers) {
                if (!nameColorMap.containsKey(u.nick)) {
                    nameColorMap.put(u.nick, nextNameColor());
                }
            }
        }

        pollHandler = new Handler();
        // Each run asks the engine about the one chat peer. It removes any queued copy of itself
        // before reposting, so only one run is ever pending. It keeps polling every 5 s only while
        // isIrmUser stays true for this chat.
        onlinePoller = new Runnable() {
            @Override
            public void run() {
                ArrayList<String> userJids = new ArrayList<>();
                userJids.add(chatJid);
                // The list always holds one entry, so the array has length 1.
                String[] users = new String[userJids.size()];
                for (int index = 0; index < userJids.size(); index++) {
                    users[index] = userJids.get(index);
                }
                chatService.engine.client.engine.requestCheckOnlineUsers(users);
                pollHandler.removeCallbacks(onlinePoller);
                if (ChatDatabase.instance.isIrmUser(chatJid))
                    pollHandler.postDelayed(onlinePoller, 5000);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);

        long today = AppController.startOfDay(AppController.instance.getServerTime());
        long yesterday = today - TimeUnit.DAYS.toMillis(1); //86400000;

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                PrivateChatFragment.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The scroll-to-bottom button shows when more than three items lie below the last
                // visible one. For example, total 100 with first 80 and 10 visible gives 90 < 97,
                // so it shows. First 88 with 10 visible gives 98, which is not below 97, so it
                // hides.
                if(totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount < totalItemCount - 3) {
                    scrollBottomButton.show(true);
                } else {
                    scrollBottomButton.hide(true);
                }

                if(scrollState == SCROLL_STATE_IDLE) {
                    return;
                }

                // Reaching the very first item with its top edge flush at 0 loads an older page.
                // scroll=true keeps the previous top message in place after the page is prepended.
                if (firstVisibleItem == 0) {
                    View firstChild = messageList.getChildAt(0);
                    int top = firstChild == null ? 0 : firstChild.getTop();
                    if (top == 0 && totalItemCount != 0) {
                        onSelectionUpdate(true, false);
                    }
                }
                updateDateHeader(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        AppController controller = chatService;
        // Only the owner, and only in the TRANSMISSION phase, gets the proposal button. A tap
        // opens the page only while input is enabled, but it always closes the attachments panel.
        if (controller.phase == AppController.AppPhase.TRANSMISSION) {
            if (controller.isOwner()) {
                attachProposalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (inputEnabled) {
                            openChat("https://admin.portal.example/webview/proposals/");
                        }
                        attachmentsPanel.setVisibility(View.GONE);
                    }
                });
                attachCloseButton.setVisibility(View.GONE);
                attachProposalButton.setVisibility(View.VISIBLE);
                proposalLabel.setVisibility(View.VISIBLE);
            }
        }

        // For example, 120 unread messages give a first page of 120, and 10 unread give 50.
        loadLimit = Math.max(ChatDatabase.instance.countUnreadFrom(chatJid), 50);
        loadOffset = 0;
        // Clearing the list first makes the first load use offset 0.
        messages.clear();

        Log.d("CHATLOG", "PrivateMessageFragonCreateView");
        isBot = ChatDatabase.instance.isBotUser(chatJid);
        // setSendEnabled(true) hides the send panel and marks input disabled. For bots, input
        // returns only when handleMessageAction sees a text prompt.
        if(isBot) {
            setSendEnabled(true);
        }

        onSelectionUpdate(false, false);

        // With skipInitialMessage set, nothing is prefilled and nothing is sent automatically.
        if(chatService.settings.skipInitialMessage) {
            lastDialogMessage = null;
        } else {
            if (lastDialogMessage != null)
                messageEditText.setText(lastDialogMessage);

            // A bot chat with no initial text to send gets "/start".
            if (isBot && currentChatTitle == null)
                currentChatTitle = "/start";

            if (currentChatTitle != null) {
                // When the database reports media from this user, the user chooses between
                // continuing and restarting instead of having the text sent at once.
                if(ChatDatabase.instance.hasMediaFromUser(chatJid)) {
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.bot_continue_conversation_dialog_title)
                            .setMessage(R.string.bot_continue_conversation_dialog_text)
                            .setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Continue keeps the history and the pending prompts, and
                                    // sends nothing.
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.restart, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Remove the bot's pending option and text prompts.
                                    SQLiteOpenHelper db = ChatDatabase.instance;
                                    String target = chatJid;
                                    // Locks on the helper instance, the same lock
                                    // onSelectionUpdate holds while reading prompts.
                                    synchronized (db) {
                                        SQLiteDatabase writableDatabase = db.getWritableDatabase();
                                        // Matches target_user = chatJid, media_type from 10 to 11
                                        // inclusive, and direction 2, so both kinds of prompt are
                                        // deleted. A failed delete is only logged and the restart
                                        // still goes ahead.
                                        String where = String.format("%s=? AND %s>=? AND %s<=? AND %s=?", "target_user",
                                                "media_type", "media_type", "direction");
                                        String[] whereArgs = {target, String.format("%d", Integer.valueOf(10)),
                                                String.format("%d", Integer.valueOf(11)),
                                                String.format("%d", Integer.valueOf(2))};
                                        try {
                                            writableDatabase.delete("my_private_message", where, whereArgs);
                                        } catch (SQLiteException e) {
                                            Logger2.d(e);
                                        }
                                    }

                                    // A reset reload makes the deleted prompts disappear from the
                                    // list. The choice panel is closed before the initial text is
                                    // sent again.
                                    onSelectionUpdate(false, true);
                                    hideChoiceFragment();
                                    messageEditText.setText(currentChatTitle);
                                    sendTextMessage();
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else {
                    messageEditText.setText(currentChatTitle);
                    sendTextMessage();
                }
            }
        }

        return v;
    }

    @Override
    public void onSelectionUpdate(boolean scroll, final boolean reset) {
        // A reset always reloads, even after allLoaded has been set.
        if (allLoaded && !reset)
            return;

        // A normal load asks for rows just past those already shown, i.e. older ones. A reset
        // reloads at least as many rows as were shown, with a minimum of 50: 73 shown gives limit
        // 73 and offset 0.
        int limit = loadLimit;
        int offset = messages.size();
        if (reset) {
            limit = Math.max(messages.size(), 50);
            messages.clear();
            offset = 0;
        }

        // The returned rows are prepended in front of the current list, so each page is placed as
        // older than what is already shown.
        List<ChatMessage> loadMessages = ChatDatabase.instance.getMessages(chatJid, limit, offset);

        // The page size becomes the list position to select, which keeps the previous top message
        // in view.
        final int c = loadMessages.size();

        if (loadMessages.size() == 0)
            allLoaded = true;

        // messages is still empty here on the first load and on a reset, so a short page such as
        // 30 rows means there is no older history.
        if (messages.isEmpty() && loadMessages.size() < 50)
            allLoaded = true;

        // Resets leave the paging counters alone.
        if (!reset) {
            loadOffset = loadOffset + loadMessages.size();
            loadLimit = 50;
        }

        // The old first item loses its header flag. The stamping loop below sets the flags for the
        // new block.
        if (messages.size() > 0) {
            ChatMessage m = messages.get(0);
            m.auxFlag = false;
        }

        messages.addAll(0, loadMessages);

        if(messages.size() > 0) {
            long today = AppController.startOfDay(AppController.instance.getServerTime());
            long yesterday = today - TimeUnit.DAYS.toMillis(1);

            // Walks from the top and stops at the first message that already has a day key, so
            // only the newly prepended page is stamped. A message gets auxFlag=true, meaning a day
            // header is shown, when its day differs from the one above it. For example, two
            // messages from the same day give the second one auxFlag=false.
            ChatMessage m = messages.get(0);
            m.auxFlag = true;
            for(int i = 0; i < messages.size(); i++) {
                ChatMessage m1 = messages.get(i);
                if(m1.extraId != 0)
                    break;

                m1.extraId = AppController.startOfDay(m1.getAdjustedTimestamp());

                // Today and yesterday get the localized labels in upper case; other days get a
                // short locale date.
                if (m1.extraId == today) {
                    m1.extraText = getString(R.string.today).toUpperCase();
                    dateHeaderShown = true;
                } else if (m1.extraId == yesterday) {
                    m1.extraText = getString(R.string.yesterday).toUpperCase();
                } else {
                    m1.extraText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(m1.extraId);
                }

                if(i > 0 && m1.extraId == messages.get(i - 1).extraId)
                    m1.auxFlag = false;
                else
                    m1.auxFlag = true;
            }
        }

        messageAdapter.notifyDataSetChanged();
        // Selecting the page size puts the old first message at the top. The selection is repeated
        // at the front of the queue so it still holds after the layout pass triggered by
        // notifyDataSetChanged.
        if (scroll) {
            final int count = c;
            messageList.setSelection(count);
            Handler handler = new Handler();
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    messageList.setSelection(count);
                }
            });
        }

        // autoScroll is a one-shot request and is cleared after it is used.
        if (autoScroll) {
            messageList.post(new SelectLastItemRunnable(this));
            autoScroll = false;
        }

        // Reopening a bot chat restores its input mode by re-applying the newest prompt of either
        // kind. ORDER BY seq DESC puts it in the first row. Only chatJid is bound; the other
        // values are formatted into the SQL text.
        if(isBot && messages.size() > 0 && ChatDatabase.instance.hasMediaFromUser(chatJid)) {
            // Latest bot prompt (options or free text) addressed to the user.
            SQLiteOpenHelper db = ChatDatabase.instance;
            ChatMessage m;
            synchronized (db) {
                String query = String.format("SELECT * FROM %s WHERE %s = ? AND %s >= %d AND %s <= %d AND %s = %d ORDER BY %s DESC",
                        "my_private_message", "target_user", "media_type", Integer.valueOf(10), "media_type",
                        Integer.valueOf(11), "direction", Integer.valueOf(2), "seq");
                SQLiteDatabase readableDatabase = db.getReadableDatabase();
                Cursor cursor = null;
                m = null;
                try {
                    cursor = readableDatabase.rawQuery(query, new String[]{chatJid});
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        m = ChatMessage.fromCursor(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (m != null)
                handleMessageAction(m);
        }
    }

    @Override
    public void showAttachMenu() {
        // Toggles the panel, but opens it only while input is enabled.
        if (attachmentsPanel.getVisibility() == View.VISIBLE) {
            hideAttachments();
        } else {
            if (inputEnabled) {
                attachmentsPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean sendTextMessage() {
        // On the bot-reply path this stays false.
        boolean b = false;

        // Count the bot's pending free-text prompts for this chat.
        SQLiteOpenHelper db = ChatDatabase.instance;
        // Counts this chat's rows with media_type 11 and direction 2. A failed query counts as 0,
        // so the text falls back to a normal send.
        String countQuery = String.format("SELECT COUNT(%s) AS total FROM %s WHERE %s = ? AND %s=%d AND %s=%d",
                "seq", "my_private_message", "target_user", "media_type", 11, "direction", 2);
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        Cursor cursor = null;
        int pending;
        try {
            cursor = readableDatabase.rawQuery(countQuery, new String[]{chatJid});
            if (cursor != null) {
                cursor.moveToFirst();
            }
            pending = cursor != null && cursor.getCount() > 0 ? cursor.getInt(cursor.getColumnIndex("total")) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            pending = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // While a text prompt is pending, the typed text is sent as the answer to the newest such
        // prompt.
        if(pending > 0) {
            String s = messageEditText.getText().toString();

            // Empty text sends nothing and also skips the typing stop and the scroll below.
            if (s.length() == 0)
                return false;

            ChatMessage message;
            synchronized (db) {
                String query = String.format("SELECT * FROM %s WHERE %s = ? AND %s = %d AND %s = %d ORDER BY %s DESC",
                        "my_private_message", "target_user", "media_type", 11, "direction", 2, "seq");
                SQLiteDatabase promptDatabase = db.getReadableDatabase();
                Cursor promptCursor = null;
                try {
                    promptCursor = promptDatabase.rawQuery(query, new String[]{chatJid});
                    if (promptCursor != null) {
                        promptCursor.moveToFirst();
                    }
                    if (promptCursor != null && promptCursor.getCount() > 0) {
                        message = ChatMessage.fromCursor(promptCursor);
                    } else {
                        message = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message = null;
                } finally {
                    if (promptCursor != null) {
                        promptCursor.close();
                    }
                }
            }
            if(message == null)
                return false;

            // The reply carries the prompt's optionalText3 forward, with the typed text in both
            // message and optionalText1.
            String options = message.optionalText3;

            ChatMessage m = new ChatMessage();
            m.timestamp = AppController.instance.getServerTime();
            m.direction = 1;
            m.message = s;
            m.optionalText1 = s;
            m.optionalText3 = options;
            m.targetUser = this.chatJid;
            m.isGroup = this.isGroupChat;
            m.targetOverridden = this.isLimitedChat;
            m.mediaType = 11;
            sendMessage(m);

            messageEditText.setText(null);
            // The answered prompt is deleted by its sequence and the list is reloaded from
            // scratch. setSendEnabled(true) then hides the send panel until the next prompt.
            ChatDatabase.instance.deletePrivateMessage(message.sequence);
            onSelectionUpdate(false, true);

            setSendEnabled(true);
        } else {
            b = super.sendTextMessage();
        }

        // Cancels the delayed stop and runs it now, so TYPING STOP goes out right after sending.
        if (!isGroupChat) {
            typingHandler2.removeCallbacks(stopTypingTask);
            typingHandler2.post(stopTypingTask);
        }

        scrollToBottom();
        return b;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first check runs 250 ms after resume, and onlinePoller then reposts itself every 5
        // s.
        if (!isGroupChat) {
            boolean subscribeStatuses = ChatDatabase.instance.isIrmUser(chatJid);
            if (subscribeStatuses) {
                // Every 5 seconds check for online users
                pollHandler.postDelayed(onlinePoller, 250);
            }
        }

        chatService.enterPrivateChat(chatJid);

        // A locked chat setting makes the chat inactive.
        onActiveChanged(!chatService.settings.isChatLocked());
    }

    public class MessageAdapter extends BaseChatFragment.MessageAdapter
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            final ChatMessage message = messages.get(position);

            View v = super.getView(position, convertView, parent);
            ChatMessage.ChatItemHolder holder = (ChatMessage.ChatItemHolder)v.getTag();

            // Items with media type 99, 9 or 12 keep the base rendering, with no grouping, name or
            // padding changes.
            if(message.mediaType == 99
                    || message.mediaType == 9
                    || message.mediaType == 12) {
                return v;
            }

            // A message with no day header directly after one from the same sender
            // (case-insensitive) is glued: no top padding, and a glued bubble. Only plain messages
            // (mediaType 0) also hide the sender name.
            boolean glue = false;
            boolean hideHeader = false;
            if(!message.auxFlag) {
                if (getCount() > 1 && position > 0) {
                    final ChatMessage prev = getMessageAt(position-1);
                    // A previous item of type 9 or 12 always breaks the group.
                    if(prev.mediaType != 9
                            && prev.mediaType != 12
                            && message.sender.equalsIgnoreCase(prev.sender)) {
                        glue = true;
                        if(message.mediaType == 0)
                            hideHeader = true;
                    }
                }
            }

            // The sender name is shown only for received messages, and only in group chats;
            // one-to-one chats always hide it.
            if(!message.isSent() && holder.textSubtitle != null) {

                if(isGroupChat) {
                    if (hideHeader) {
                        holder.textSubtitle.setVisibility(View.GONE);
                    } else {
                        // Falls back to the raw sender id when the database has no name.
                        String nameContact = ChatDatabase.instance.getUserName(message.sender);
                        holder.textSubtitle.setVisibility(View.VISIBLE);

                        holder.textSubtitle.setText(nameContact != null ? nameContact : message.sender);

                        holder.textSubtitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlert(message.sender);
                            }
                        });

                    }

                    // Senders not yet in nameColorMap get the next color the first time they are
                    // drawn, and keep it from then on.
                    if (nameColorMap.containsKey(message.sender)) {
                        holder.textSubtitle.setTextColor(nameColorMap.get(message.sender));
                    } else {
                        nameColorMap.put(message.sender, nextNameColor());
                        holder.textSubtitle.setTextColor(nameColorMap.get(message.sender));
                    }
                } else {
                    holder.textSubtitle.setVisibility(View.GONE);
                }
            }

            if(holder.viewContent != null) {
                if(glue) {
                    holder.viewContent.setPadding(0, 0, 0, 0);
                } else {
                    // 4 dp of top padding separates groups; at density 2.0 that is 8 px.
                    float density = getResources().getDisplayMetrics().density;
                    holder.viewContent.setPadding(0, (int)(4.0f * density), 0,0);
                }
            }

            if(holder.bubbleView != null) {
                holder.bubbleView.setIsGlue(glue);
            }

            return v;
        }
    }

    /**
     * Stores b first. When the chat is neither an Irm user nor a locked group, input is forced on
     * and the widgets are left as they are. Otherwise b is applied to the edit box and the send
     * button.
     */
    public void updateInputState(boolean b) {
        inputEnabled = b;

        if(!ChatDatabase.instance.isIrmUser(chatJid) && !ChatDatabase.instance.isGroupLocked(chatJid)) {
            inputEnabled = true;

        } else {
            if (messageEditText != null) {
                messageEditText.setEnabled(inputEnabled);
                messageEditText.setClickable(inputEnabled);
            }

            if (sendButton != null) {
                sendButton.setEnabled(inputEnabled);
                sendButton.setClickable(inputEnabled);
            }
        }
    }

    @Override
    public void updateSendButton(boolean focus) {
        // When unfocused and sendEnabled is set, the media buttons show, the send button hides and
        // any pending link preview is dropped. In every other case only the send button shows and
        // the attachments close.
        if(!focus && sendEnabled) {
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
     * Removes the child fragment if there is one, then restores the panel height and hides it.
     * setChoiceHeight also hides the send panel.
     */
    public void hideChoiceFragment() {
        if(choiceFragment != null) {
            androidx.fragment.app.FragmentManager fragm = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction trans = fragm.beginTransaction();
            trans.remove(choiceFragment);
            trans.commit();
        }

        choiceFragment = null;
        setChoiceHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        inputChoosePanel.setVisibility(View.GONE);
    }

    // an input choice was answered: the bot's prompt goes away and the answer is sent in its place
    public void removeVerificationMessage(long seq, ChatMessage message) {
        // Unlike sendTextMessage, no reload follows the delete here.
        ChatDatabase.instance.deletePrivateMessage(seq);
        sendMessage(message);
    }

    public void onIncomingMessage(final ChatNotification notification) {
        // A notification whose sequence is already in the list is ignored, found by a linear scan.
        long seq = notification.sequence;

        ChatMessage exist = null;
        for (ChatMessage m : messages) {
            if (m.sequence == seq) {
                exist = m;
                break;
            }
        }

        if (exist != null)
            return;

        ChatMessage m = new ChatMessage(notification);
        addMessage(m);
        // isBot is refreshed after adding, so the addMessage call above uses the value from before
        // this message.
        isBot = ChatDatabase.instance.isBotUser(chatJid);
    }

    public final void handleMessageAction(ChatMessage message) {
        // Only received messages act. Type 10 opens a choice fragment in input_chose_view with the
        // sequence, the target and any non-null optional texts; a failed commit is only logged.
        // Type 11 shows the send panel with input enabled, calls onActiveChanged(false) and raises
        // the keyboard, so the next text goes through the pending-prompt branch of
        // sendTextMessage.
        if (!message.isSent()) {
            if (message.mediaType == 10) {
                hideKeyboard();

                attachmentsPanel.setVisibility(View.GONE);
                inputChoosePanel.setVisibility(View.VISIBLE);
                androidx.fragment.app.FragmentManager fragm = getChildFragmentManager();
                androidx.fragment.app.FragmentTransaction trans = fragm.beginTransaction();
                choiceFragment = new ChatInputChoiceFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("seq", message.sequence);
                bundle.putString("target", chatJid);
                String text1 = message.optionalText1;
                if (text1 != null)
                    bundle.putString("body", text1);
                String text2 = message.optionalText2;
                if (text2 != null)
                    bundle.putString("options", text2);
                String text3 = message.optionalText3;
                if (text3 != null)
                    bundle.putString("context", text3);

                choiceFragment.setArguments(bundle);
                try {
                    trans.replace(R.id.input_chose_view, choiceFragment);
                    trans.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(message.mediaType == 11) {
                setSendEnabled(false);
                onActiveChanged(false);
                showKeyboard();
            }
        }
    }

    @Override
    public void addMessage(ChatMessage message) {
        // Only while the fragment is resumed, a received message with status below 5 is confirmed
        // to the peer (one-to-one chats whose target accepts read receipts) and then has its
        // status updated.
        if (isResumed()) {
            AppController controller = chatService;
            if (!message.isSent()) {
                int status = message.status;
                ChatNotification.NotificationStatus readStatus = ChatNotification.NotificationStatus.NOTIFICATION_STATUS_READ;
                if (status < 5) {
                    if (!message.isGroup && controller.acceptsReadReceipts(message.targetUser)) {
                        controller.confirmMessages(message.targetUser, null);
                    }
                    ArrayList<ChatMessage> list = new ArrayList<>();
                    list.add(message);
                    controller.updateMessagesStatus(list, true);
                }
            }
        }

        super.addMessage(message);
        // In bot chats every new message may switch the input mode.
        if (isBot) {
            handleMessageAction(message);
        }

        // A live message gets its day key and the Today label.
        long adjustedTs = AppController.startOfDay(message.getAdjustedTimestamp());
        message.extraId = adjustedTs;
        message.extraText = getString(R.string.today).toUpperCase();
    }

    /**
     * With newSequence, every sent message with a sequence up to the given one takes the status;
     * for example, 42 updates 40, 41 and 42. Otherwise only the exact match is updated, and the
     * loop stops there. Renderable messages reload their media URIs, file id and URL from the
     * database.
     */
    public void updateMessageStatus(Long sequence, int status, boolean newSequence) {
        for (ChatMessage m : messages) {
            if (m.isSent()) {
                if (newSequence) {
                    if (m.sequence <= sequence) {
                        m.status = status;
                        if (m.isRenderable()) {
                            ChatMessage updateRender = ChatDatabase.instance.getMessage(m.sequence);
                            m.mediaUri = updateRender.mediaUri;
                            m.fileId = updateRender.fileId;
                            m.setFileUrl(updateRender.fileUrl, false);
                            m.mediaThumbUri = updateRender.mediaThumbUri;
                        }
                    }
                } else {
                    if (m.sequence == sequence) {
                        m.status = status;
                        if (m.isRenderable()) {
                            ChatMessage updateRender = ChatDatabase.instance.getMessage(m.sequence);
                            m.mediaUri = updateRender.mediaUri;
                            m.fileId = updateRender.fileId;
                            m.setFileUrl(updateRender.fileUrl, false);
                            m.mediaThumbUri = updateRender.mediaThumbUri;
                        }
                        break;
                    }
                }
            }
        }

        messageAdapter.notifyDataSetChanged();
    }

    /**
     * enabled=true hides the send panel and the keyboard and sets inputEnabled to false. false
     * shows the panel and sets inputEnabled to true. Exceptions, for example before the views
     * exist, are only logged.
     */
    public void setSendEnabled(boolean enabled) {
        try {
            inputEnabled = !enabled;
            if (!enabled)  {
                sendPanel.setVisibility(View.VISIBLE);
            } else {
                sendPanel.setVisibility(View.GONE);
                hideKeyboard();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the chat is not visible.
        pollHandler.removeCallbacks(onlinePoller);
    }

    @Override
    public void startRecord() {
        super.startRecord();
        // RECORDING START goes only to one-to-one chats that are not bots.
        if (!isGroupChat && !isBot) {
            String notification = String.format("%s START", "RECORDING");
            chatService.sendControlMessage(notification, chatJid, false);
        }
    }

    @Override
    public void onTypingStarted() {
        // Each call pushes the stop 3 s later, and START is sent only once per burst. For example,
        // keys at 0, 1 and 2 s send one START, and STOP follows at 5 s.
        if (!isGroupChat && !isBot) {

            Log.d("TYPINGLOG", "startTyping: needSendStartTyping: " + needSendStartTyping);

            typingHandler2.removeCallbacks(stopTypingTask);
            typingHandler2.postDelayed(stopTypingTask, 3000);
            isTyping = true;

            if (needSendStartTyping) {
                String notification = String.format("%s START", "TYPING");
                chatService.sendControlMessage(notification, chatJid, false);
                needSendStartTyping = false;
            }
        }
    }

    @Override
    public synchronized void stopRecord() {
        super.stopRecord();
        if (!isGroupChat && !isBot) {
            String notification = String.format("%s STOP", "RECORDING");
            chatService.sendControlMessage(notification, chatJid, false);
        }
    }

    public void onAudioDownloaded() {
        Log.d("CHATLOG", "onAudioDownloadCompleted");
        // A full reload refreshes the rows of the downloaded audio.
        onSelectionUpdate(false, true);
    }

    /**
     * Sets the panel height and hides the send panel. The bottom margin of the list's parent is
     * set to the same height so the list sits above the panel; layout failures are only logged.
     */
    public void setChoiceHeight(int height) {
        ViewGroup.LayoutParams params = inputChoosePanel.getLayoutParams();
        params.height = height;
        inputChoosePanel.setLayoutParams(params);
        setSendEnabled(true);
        try {
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            lparams.setMargins(0, 0, 0, height);
            ((ViewGroup)messageList.getParent()).setLayoutParams(lparams);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends TYPING STOP and re-arms START for the next burst. It runs 3 s after the last
     * keystroke, or at once after a send.
     */
    public Runnable stopTypingTask = new Runnable() {
        @Override
        public void run() {
            if (!isGroupChat && !isBot) {
                Log.d("TYPINGLOG", "stopTyping run");
                String notification = String.format("%s STOP", "TYPING");
                chatService.sendControlMessage(notification, chatJid, false);
                needSendStartTyping = true;
                isTyping = false;
            }
        }
    };

}
