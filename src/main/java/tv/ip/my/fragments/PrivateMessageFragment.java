/*
 * Shows one conversation with the "nick" target taken from its arguments, which may be a single
 * user, a group or a bot. It pages stored messages from MyDatabaseHelper backwards, 30 at a time,
 * and puts a day header on the first message of each day. For one-to-one, non-bot chats it sends
 * TYPING and RECORDING START/STOP CTCP messages. While resumed, it polls the target's online state
 * every 5 seconds as long as the target is an IRM user. For bots, a pending input message from the
 * bot opens either a child choice fragment or the text box, and the answer replaces that pending
 * row.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.MyUser;
import tv.ip.platform.NotificationParams;

public class PrivateMessageFragment extends BaseChatFragment {
	private static final String TAG = "PrivateMessageFrag";
	/**
	 * Page size for loadMessages. The first page instead uses max(unread count, 30), so 45 unread
	 * messages load 45 rows and all of them appear.
	 */
	private static final int CHAT_MESSAGE_LIMIT = 30;
	private static PrivateMessageFragment instance = null;
	private Handler timerHandler = new Handler();

	/**
	 * Stays true until a TYPING START goes out and is set back by stopTyping, so only one START is
	 * sent per burst of keystrokes.
	 */
	private boolean needSendStartTyping = true;
	/**
	 * lastChatDBLimit is the row count for the next non-reload page. lastChatDBOffset adds up the
	 * rows of those pages, while the query offset itself comes from convList.size().
	 */
	private int lastChatDBLimit = 0, lastChatDBOffset = 0;
	/**
	 * Set once a page query returns no rows; after that only a reload queries the database again.
	 */
	private boolean allMessagesLoaded = false;
	private boolean isTyping = false;
	/**
	 * Last state seen by the scroll listener. Older pages load only while the user is scrolling
	 * (or on TV), so onScroll calls made by layout at rest do not trigger paging.
	 */
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private Handler refreshHandler;
	private Runnable refreshRunnable;
	private boolean isBot = false;
	private Fragment inputChoiceFragment = null;

	/**
	 * Runs 3 seconds after the last startTyping call, or at once after a send. It tells the peer
	 * typing stopped and allows the next START.
	 */
	private Runnable stopTyping = new Runnable() {
		@Override
		public void run() {
			if (isGroup || isBot) {
				return;
			}
			Log.d("TYPINGLOG", "stopTyping run");
			String typing = String.format("%s STOP", "TYPING");
			mAppController.sendCTCPMessage(typing, target, false);
			needSendStartTyping = true;
			isTyping = false;
		}
	};
	
	/**
	 * Each factory only fills the arguments bundle. onCreate reads "nick", "is_group",
	 * "initial_message" and "initial_send_message", and falls back to null or false for keys that
	 * are absent.
	 */
	public static PrivateMessageFragment newInstance(String target) {
		PrivateMessageFragment fragment = new PrivateMessageFragment();
		Bundle args = new Bundle();
		args.putString("nick", target);
		fragment.setArguments(args);
		return fragment;
	}

	public static PrivateMessageFragment newInstance(String target, boolean isGroup) {
		PrivateMessageFragment fragment = new PrivateMessageFragment();
		Bundle args = new Bundle();
		args.putString("nick", target);
		args.putBoolean("is_group", isGroup);
		fragment.setArguments(args);
		return fragment;
	}

	public static PrivateMessageFragment newInstance(String target, boolean isGroup, String initialMessage) {
		PrivateMessageFragment fragment = new PrivateMessageFragment();
		Bundle args = new Bundle();
		args.putString("nick", target);
		args.putBoolean("is_group", isGroup);
		args.putString("initial_message", initialMessage);
		fragment.setArguments(args);
		return fragment;
	}

	public static PrivateMessageFragment newInstance(String target, String initialSendMessage) {
		PrivateMessageFragment fragment = new PrivateMessageFragment();
		Bundle args = new Bundle();
		args.putString("nick", target);
		args.putString("initial_send_message", initialSendMessage);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		target = getArguments().getString("nick", null);
		isGroup = getArguments().getBoolean("is_group", false);
		initialMessage = getArguments().getString("initial_message", null);
		initialSendMessage = getArguments().getString("initial_send_message", null);
		isChannel = false;

		if(target == null)
			getActivity().finish();

		// One-to-one targets are registered with the controller as IM users; groups are not.
		if(!isGroup)
			mAppController.addImUser(target);
		
		// Gives each known group member a color up front so names keep steady colors; the adapter
		// adds colors later for senders not yet seen.
		if(isGroup) {
			List<MyUser> users = MyDatabaseHelper.getInstance().getAllGroupUsers(target);
			for(MyUser u : users) {
				if(!colorName.containsKey(u.getNick())) {
				    colorName.put(u.getNick(), getNextColor());
			    }
			}
		}
		
		refreshHandler = new Handler();
        // Asks the controller to check the target's online state, then reschedules itself in 5000
        // ms only while the target is still an IRM user. Removing callbacks first keeps at most
        // one pending copy. onResume starts it and onPause stops it.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                mAppController.checkOnlineUser(target);

				refreshHandler.removeCallbacks(this);

                if (MyDatabaseHelper.getInstance().isIrmUser(target))
                    refreshHandler.postDelayed(this, 5000L);
            }
        };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		adp = new ChatAdapter();
		listView.setAdapter(adp);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Shows the scroll-to-bottom button when more than 3 items lie below the last
				// visible one, e.g. total 50, first 10, visible 8 gives 18 < 47, so it shows.
				if (totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) < (totalItemCount - 3)) //3 linhas
					btnScrollToBottom.show(true);
				else
					btnScrollToBottom.hide(true);

                if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || mAppController.getAppSettings().isTv()) {
                    // Older messages load only when item 0 is visible with its top edge at 0, that
                    // is, when the list is scrolled fully to the top.
                    if (firstVisibleItem == 0) {
                        View firstChild = listView.getChildAt(0);
                        int topY = 0;
                        if (firstChild != null) {
                            topY = firstChild.getTop();
                        }
                        if (topY == 0 && totalItemCount != 0) {
                            loadMessages(true, false);
                        }
                    }
                }
			}
		});

		// The proposal attachment button replaces the close button only while transmitting on the
		// user's own marketplace channel.
		if(mAppController.getCurrentState() == AppController.AppState.TRANSMISSION && mAppController.isMyMarketPlaceChannel(mAppController.getChannel())) {
			btnAttachProposal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (chatEnabled)
						openMarketplaceView();

					attachmentsView.setVisibility(View.GONE);
				}
			});

			btnAttachClose.setVisibility(View.GONE);
			btnAttachProposal.setVisibility(View.VISIBLE);
			labelBtnAttachProposal.setVisibility(View.VISIBLE);
		}

		lastChatDBLimit = Math.max(MyDatabaseHelper.getInstance().getUnreadMessagesCountFromTarget(target), CHAT_MESSAGE_LIMIT);
		lastChatDBOffset = 0;
		// Cleared so a recreated view does not append the stored messages a second time.
		convList.clear();
		Log.d("CHATLOG", "PrivateMessageFragonCreateView");
		isBot = MyDatabaseHelper.getInstance().isBot(target);

		// A bot chat starts with the input bar hidden; showInputControls opens it again when the
		// bot asks for text.
		if (isBot)
			hideChat(true);

		loadMessages(false, false);

		if(initialMessage != null) {
			txtMessage.setText(initialMessage);
		}

		// A bot conversation with no explicit initial message sends "/start".
		if (isBot && initialSendMessage == null) {
			initialSendMessage = "/start";
		}

		if (initialSendMessage != null) {
			// When the bot already has an input request pending, the user chooses between
			// continuing it and restarting. Restart clears the pending input rows, reloads from
			// the database and closes the choice view before sending the initial message.
			if (MyDatabaseHelper.getInstance().hasInputMessagePending(target)) {

				mAlertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.bot_continue_conversation_dialog_title)
						.setMessage(R.string.bot_continue_conversation_dialog_text)
						.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.restart, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								MyDatabaseHelper.getInstance().clearInputMessages(target);
								loadMessages(false, true);
								onCloseInputView();

								txtMessage.setText(initialSendMessage);
								sendMessage();
								dialog.dismiss();
							}
						})

						.show();
			} else {
				txtMessage.setText(initialSendMessage);
				sendMessage();
			}
		}

		return v;
	}

	@Override
	protected void startTyping() {
		// Each call pushes stopTyping 3 seconds ahead; START goes out only on the first call of a
		// burst. For keystrokes at 0 s, 1 s and 2 s: START at 0 s, STOP at 5 s.
		if (isGroup || isBot)
			return;
		Log.d("TYPINGLOG", "startTyping: needSendStartTyping: " +  needSendStartTyping);
		timerHandler.removeCallbacks(stopTyping);
		timerHandler.postDelayed(stopTyping, 3000);
		
		isTyping = true;
		
		if (needSendStartTyping) {
			String typing = String.format("%s START", "TYPING");
			mAppController.sendCTCPMessage(typing, target, false);
			needSendStartTyping = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sends acks for messages left unread, and turns attachments off when the app is set for
		// satellite networks. The first online check runs 250 ms after resume.
		AppController.getInstance().closeChatNotification();
        if(!isGroup) {
            if(MyDatabaseHelper.getInstance().isIrmUser(target))
                refreshHandler.postDelayed(refreshRunnable, 250L);
        }
        mAppController.sendPendingReadMessageAck(target);
		if (mAppController.getAppSettings().optimizedForSatelliteNetwork())
			enableAttachments(false);
		else
			enableAttachments(true);

	}

	@Override
	public void onPause() {
		super.onPause();
        // Stops the online-status polling while the fragment is not in front.
        refreshHandler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Linear search over the loaded messages; it returns null when the seq is not loaded.
	 */
	private ChatMessage findMessageBySeq(long seq) {
		for (ChatMessage m : convList) {
			if (m.getSeq() == seq) {
				return m;
			}
		}
		return null;
	}
	@Override
	public void setMessage(NotificationParams n) {
		// Skips notifications whose seq is already in the list. isBot is read again from the
		// database after each accepted one.
		if (findMessageBySeq(n.getSeq()) != null)
			return;
		setMessage(new ChatMessage(n));		
		isBot = MyDatabaseHelper.getInstance().isBot(target);
	}
	
	@Override
	public void setMessage(ChatMessage m) {
		// A read ack goes out only while the fragment is resumed.
		if(isResumed())
			mAppController.sendReadMessageAck(m);
		super.setMessage(m);

		// For bots, every new message may open the choice view or the text input.
		if (isBot) {
			showInputControls(m);
		}
	}

	@Override
	protected void sendMessage() {

		// While a text input request is pending, the typed text answers it: it is sent with the
		// request's optionalText3, the request row is removed, the list reloads and the input bar
		// hides again. Empty text or a missing request returns early, before the typing stop and
		// scroll below.
		if (MyDatabaseHelper.getInstance().hasInputMessagePending(target, NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_TEXT.ordinal())) {
			String msg = txtMessage.getText().toString().trim();
			if (msg.length() == 0)
				return;
			ChatMessage m = MyDatabaseHelper.getInstance().getLastPendingInputMessage(target, NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_TEXT.ordinal());
			if (m == null)
				return;

			sendInputText(msg, m.getOptionalText3());

			txtMessage.setText(null);

			MyDatabaseHelper.getInstance().removePrivateMessage(m.getSeq());
			loadMessages(false, true);
			hideChat(true);
		} else {
			super.sendMessage();
		}

		// Sends STOP at once after a send instead of waiting out the 3-second timer.
		if(!isGroup) {
			timerHandler.removeCallbacks(stopTyping);
			timerHandler.post(stopTyping);
		}
		scrollListViewToBottom();
	}

    protected void onDisabledChatClick() {

    }

	@Override
	protected void loadMessages(boolean scrollToEnd, boolean reload) {

		if (allMessagesLoaded && !reload)
			return;

		// A normal call fetches lastChatDBLimit rows starting after the messages already shown and
		// puts them in front.
		int lastChatLimit = lastChatDBLimit;
		int lastChatOffset = convList.size();

		// A reload fetches again from offset 0, using max(shown, 30) rows so the same amount stays
		// visible: 75 shown refetches 75, and 10 shown refetches 30.
		if (reload) {
			lastChatLimit = Math.max(convList.size(), CHAT_MESSAGE_LIMIT);
			convList.clear();
			lastChatOffset = 0;
		}


		List<ChatMessage> list = MyDatabaseHelper.getInstance().getAllPrivateMessagesWith(target, lastChatLimit, lastChatOffset);

		if (list.size() == 0)
			allMessagesLoaded = true;

		if (!reload) {
			lastChatDBOffset += list.size();
			// Only the first page uses the unread-based size; later pages use 30.
			lastChatDBLimit = CHAT_MESSAGE_LIMIT;
		}

		// Headers are worked out again below for the whole list after the new page is put in
		// front.
		if (convList.size() > 0)
			convList.get(0).setHasHeader(false); // Remove header from first message of the next page

		convList.addAll(0, list);

		// Walks the list in order with a one-day window that starts at the first message's day.
		// The first message inside the window gets the header, then the window moves to the next
		// day; a message past the window moves the window to its own day. For Mon 9:00, Mon 15:00,
		// Wed 10:00, only the two 9:00 and 10:00 messages get headers.
		if (convList.size() > 0) {

			long dayStartInMillis = AppController.getStartTimeOfDay(convList.get(0).getTimestamp());
			long dayEndInMillis = dayStartInMillis + TimeUnit.DAYS.toMillis(1);
			long todayDayStartInMillis = AppController.getStartTimeOfDay(System.currentTimeMillis());
			long yesterdayDayStartInMillis = todayDayStartInMillis - TimeUnit.DAYS.toMillis(1);
			for (ChatMessage m : convList) {
				if ((m.getTimestampWithOffset() >= dayEndInMillis)) {
					dayStartInMillis = AppController.getStartTimeOfDay(m.getTimestampWithOffset());
					dayEndInMillis = dayStartInMillis + TimeUnit.DAYS.toMillis(1);
				}

				if ((m.getTimestampWithOffset() >= dayStartInMillis && m.getTimestampWithOffset() < dayEndInMillis)) {
					m.setHasHeader(true);
					// The label is TODAY, YESTERDAY or a short date in the default locale.
					if (dayStartInMillis == todayDayStartInMillis) {
						m.setHeaderText(getActivity().getResources().getString(R.string.today).toUpperCase());
						hasTodayHeader = true;
					} else if (dayStartInMillis == yesterdayDayStartInMillis) {
						m.setHeaderText(getActivity().getResources().getString(R.string.yesterday).toUpperCase());
					} else {
						m.setHeaderText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(dayStartInMillis));
					}
					dayStartInMillis = dayEndInMillis;
					dayEndInMillis = dayStartInMillis + TimeUnit.DAYS.toMillis(1);
				}
			}
		}
		
		adp.notifyDataSetChanged();

		// Selecting position list.size() keeps the view on the message that was first before the
		// new page was put in front.
		if (scrollToEnd)
			listView.setSelection(list.size());
		
		// A one-shot request: cleared after it is used once.
		if (scrollToLastReadMessage) {
			scrollListViewToFirstUnreadMessage();
			scrollToLastReadMessage = false;
		}

		// After loading, a bot's latest pending input request gets its controls back.
		if (isBot && convList.size() > 0) {
			// Show controls for recently message of type input
			if (MyDatabaseHelper.getInstance().hasInputMessagePending(target))
				showInputControls(MyDatabaseHelper.getInstance().getLastPendingInputMessage(target));
		}
	}
    /**
     * For targets that are neither IRM users nor locked groups, chatEnabled is forced true and the
     * widgets are left as they are. Otherwise the widgets follow the flag, with null checks
     * because the call may come before the view exists.
     */
    public void setEnableChat(boolean enable) {

        chatEnabled = enable;

		if (!MyDatabaseHelper.getInstance().isIrmUser(target) && !MyDatabaseHelper.getInstance().isLockedGroup(target)) {
			chatEnabled = true; // Always enabled in this case
		} else {
			if (txtMessage != null) {
				txtMessage.setEnabled(chatEnabled);
				txtMessage.setClickable(chatEnabled);
			}

			if (btnSend != null) {
				btnSend.setEnabled(chatEnabled);
				btnSend.setClickable(chatEnabled);
			}
		}
	}

	/**
	 * Also sets chatEnabled. The list's parent gets a 72 dp bottom margin when the bar shows, e.g.
	 * 144 px at density 2.0, and none when it is hidden. Errors are caught and printed.
	 */
	public void hideChat(boolean hide) {
		boolean enable = !hide;
		
		try {
			chatEnabled = enable;

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			if (!hide) {
				chatView.setVisibility(View.VISIBLE);
				// Leave room below the list for the chat input bar
				p.setMargins(0, 0, 0, (int) (72 * getResources().getDisplayMetrics().density));
			} else {
				chatView.setVisibility(View.GONE);
				p.setMargins(0, 0, 0, 0);
				closeKeyboard();
			}

			((ViewGroup) listView.getParent()).setLayoutParams(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * In cumulative mode every own message with seq up to the given one takes the status;
	 * otherwise only the exact seq does, and the loop stops there. Messages that need an upload
	 * get their media fields read again from the database.
	 */
	public void updateStatus(Long seq, int status, boolean cumulative) {
		for(ChatMessage msg : convList){
			if(!msg.isMyMessage())
				continue;
			if(cumulative){
				 if(msg.getSeq() <= seq){
					msg.setStatus(status);
					// Reload upload fields from the database
					if (msg.isUploadRequired()) {
						ChatMessage tempMsg = MyDatabaseHelper.getInstance().getMessage(msg.getSeq());
						msg.setMediaUri(tempMsg.getMediaUri());
						msg.setFileId(tempMsg.getFileId());
						msg.setMediaOnlineUrl(tempMsg.getMediaOnlineUrl());
						msg.setMediaThumbUri(tempMsg.getMediaThumbUri());
					}
				 }
			}else if(msg.getSeq() == seq){
				msg.setStatus(status);
				// Reload upload fields from the database
				if (msg.isUploadRequired()) {
					ChatMessage tempMsg = MyDatabaseHelper.getInstance().getMessage(msg.getSeq());
					msg.setMediaUri(tempMsg.getMediaUri());
					msg.setFileId(tempMsg.getFileId());
					msg.setMediaOnlineUrl(tempMsg.getMediaOnlineUrl());
					msg.setMediaThumbUri(tempMsg.getMediaThumbUri());
				}
				break;
			}
		}
		adp.notifyDataSetChanged();
	}
	
	public void onAudioDownloadCompleted(ChatMessage m) {
		Log.d("CHATLOG", "onAudioDownloadCompleted");
		// Reloads the whole shown range so the downloaded audio appears.
		loadMessages(false, true);
	}
	
    private class ChatAdapter extends BaseChatAdapter {

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
        	
        	getItemViewType(pos);
        	final ChatMessage m = getItem(pos);
			ChatMessage.ChatViewHolder holder;
        	
            convertView = super.getView(pos, convertView, parent);
			holder = (ChatMessage.ChatViewHolder) convertView.getTag();


        	// Offline and control rows are returned as the base adapter built them.
        	if (m.getType() == ChatMessage.TYPE_OFFLINE_MSG || m.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL.ordinal()){
        		return convertView;
        	}
        	
        	boolean hideProfileImage = false;
        	boolean hideName = false;
        	// A message without a day header that follows one from the same sender (ignoring case)
        	// drops its extra top padding. Its name is hidden only when it is a plain message of
        	// type NONE.
        	if(!m.hasHeader() && getCount() > 1 && pos > 0) {
        		// Group with the previous message when it comes from the same sender
        		final ChatMessage lmsg = (ChatMessage) getItem(pos - 1);
        		if(lmsg.getType() != NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL.ordinal()
        				&& m.getSender().equalsIgnoreCase(lmsg.getSender())){
        			hideProfileImage = true;
        			hideName = (m.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_NONE.ordinal());
        		}
        	}
        	
			// Other users' names show only in groups: the stored user name, or the nick when none
			// is found. Tapping the name opens the profile.
			if (!m.isMyMessage() && holder.txtName != null) {
				if (isGroup) {
					if (hideName) {
						holder.txtName.setVisibility(View.GONE);
					} else {
						String userName = MyDatabaseHelper.getInstance().getUserName(m.getSender());

						holder.txtName.setVisibility(View.VISIBLE);
						holder.txtName.setText(userName == null ? m.getSender() : userName);

						holder.txtName.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showProfile(m.getSender());
							}
						});

					}

					if (colorName.containsKey(m.getSender()))
						holder.txtName.setTextColor(colorName.get(m.getSender()));
					else {
						colorName.put(m.getSender(), getNextColor());
						holder.txtName.setTextColor(colorName.get(m.getSender()));
					}
				} else {
					holder.txtName.setVisibility(View.GONE);
				}
			}

			// The first message of a run gets 8 dp of top padding, and grouped messages get none.
			if (holder.rootView != null) {
				if (hideProfileImage) {
					holder.rootView.setPadding(0, 0, 0, 0);
				} else {
					float scale = getResources().getDisplayMetrics().density;
					holder.rootView.setPadding(0, (int) (8 * scale), 0, 0);
				}
			}
        	
            return convertView;
        }
    }
    
	/**
	 * Runs after the list lays out. The scan goes from the end towards the start, so first ends at
	 * the lowest index of a received, unread message, or at the last item when there is none. With
	 * unread messages at 40, 41 and 42 of 43, it selects 40.
	 */
	private void scrollListViewToFirstUnreadMessage() {
		listView.post(new Runnable() {
			@Override
			public void run() {

				int first = adp.getCount() - 1;
				for (int i = (convList.size() - 1); i >= 0; i--) {
					if (convList.get(i).getDirection() != NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal()
							&& convList.get(i).getStatus() != NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal()) {
						first = i;
					}
				}
				
				listView.setSelection(first);
			}
		});
	}
    
	/*
	 * Send Recording START/STOP
	 */
	@Override
	protected void startRecord() {
		// RECORDING START goes out after the base class starts recording, only for one-to-one,
		// non-bot chats.
		super.startRecord();
		if (isGroup || isBot)
			return;
		String typing = String.format("%s START", "RECORDING");
		mAppController.sendCTCPMessage(typing, target, false);

	}

	@Override
	protected synchronized void stopRecord() {
		super.stopRecord();
		if (isGroup || isBot)
			return;

		String typing = String.format("%s STOP", "RECORDING");
		mAppController.sendCTCPMessage(typing, target, false);
	}

	public boolean isTyping() {
		return isTyping;
	}

	public boolean isRecording() {
		return isRecording;
	}

	// ------------------------------ > Input
	public void onMeasureInputView(int height) {
		ViewGroup.LayoutParams params = inputChoseView.getLayoutParams();
		params.height = height;
		inputChoseView.setLayoutParams(params);

		hideChat(true);

		try {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			p.setMargins(0, 0, 0, height);
			((ViewGroup) listView.getParent()).setLayoutParams(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The pending choice row is replaced by the answer, which is marked as sent by the user's own
	 * nick with status SENDING, sent, and then shown through a reload.
	 */
	public void onInputChoice(long seq, ChatMessage message) {
		MyDatabaseHelper.getInstance().removePrivateMessage(seq);

		message.setSender(mAppController.getAppSettings().getUserInfo().getNick());
		message.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
		message.setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal());
		mAppController.sendChatMessage(message);

		loadMessages(false, true);

		onCloseInputView();
	}

	/**
	 * Removes the choice fragment if one is attached and collapses its container.
	 */
	public void onCloseInputView() {
		if (inputChoiceFragment != null)
			getChildFragmentManager().beginTransaction().remove(inputChoiceFragment).commit();

		inputChoiceFragment = null;
		onMeasureInputView(-1);
		inputChoseView.setVisibility(View.GONE);
	}

	/**
	 * Only messages from the other side count. A choice request builds ChatInputChoiceFragment
	 * with seq, target and, when present, body, options and context from optionalText1 to 3. A
	 * text request opens the input bar and keyboard and turns attachments off.
	 */
	private void showInputControls(ChatMessage recentlyMessage) {
		if (!recentlyMessage.isMyMessage() && recentlyMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE.ordinal()) {

			closeKeyboard();
			attachmentsView.setVisibility(View.GONE);
			inputChoseView.setVisibility(View.VISIBLE);

			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

			inputChoiceFragment = new ChatInputChoiceFragment();

			Bundle data = new Bundle();
			data.putLong("seq", recentlyMessage.getSeq());
			data.putString("target", target);

			if (recentlyMessage.getOptionalText1() != null)
				data.putString("body", recentlyMessage.getOptionalText1());

			if (recentlyMessage.getOptionalText2() != null)
				data.putString("options", recentlyMessage.getOptionalText2());

			if (recentlyMessage.getOptionalText3() != null)
				data.putString("context", recentlyMessage.getOptionalText3());
			inputChoiceFragment.setArguments(data);

			// Replace fragment
			try {
				// Errors from replacing or committing the child fragment are caught and printed,
				// leaving the container visible but empty.
				fragmentTransaction.replace(R.id.input_chose_view, inputChoiceFragment);
				fragmentTransaction.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!recentlyMessage.isMyMessage() && recentlyMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_TEXT.ordinal()) {
			hideChat(false);
			enableAttachments(false);
			openKeyboard();
		}
	}
}
