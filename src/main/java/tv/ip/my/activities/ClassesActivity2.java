/*
 * Runs the screen for one class room on top of BaseVideoActivity. onCreate reads EXTRA_CHANNEL,
 * looks the room up in the room cache, and enters it only if the controller allows; otherwise
 * classData stays null and the screen goes fullscreen and skips room setup. The controller then
 * calls back into this class. Those callbacks turn mode bits into txAllowed, refresh the chat and
 * audience tabs, and drive the transmit button. For operators, initTx starts a countdown over the
 * free transmit time. stopTransmission adds the seconds used to the my_channel table. onDestroy
 * stops any transmission, logs the session, leaves the channel and resets the controller.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.ui.listeners.BaseVideoActivity;
import app.ui.listeners.ClassesCancelListener;
import app.ui.listeners.ClassesCancelListener2;
import app.ui.listeners.ClassesCloseListener;
import app.ui.listeners.ClassesOkListener;
import app.ui.listeners.ClassesReloadListener;
import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.call.audio.RoomDataCache;
import app.chat.ui.AudienceFragment;
import app.chat.ui.BaseChatFragment;
import app.chat.ui.ChannelChatFragment;
import app.chat.ui.ChannelOptionsFragment;
import app.chat.ui.ProfileFragment;
import app.chat.ui.RoomChatFragment;
import app.chat.ui.WebViewFragment;
import app.model.ChannelListItem;
import app.model.StateListener;
import app.model.Topic;
import app.storage.ChatDatabase;
import app.util.AnalyticsTracker;
import app.util.Logger2;
import tv.ip.mano.R;

public class ClassesActivity2 extends BaseVideoActivity {

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Set in onCreate only when the channel extra matches a cached room that canEnterRoom accepts.
     * Null means no room was entered, and setupChannel, adjustTabCount, updateOpUsers and
     * setFilter test for it.
     */
    public Topic classData = null;
    /**
     * Read from EXTRA_OPEN_TMS_FULL in both onCreate and onNewIntent. When tmsUrl is also set,
     * setupChannel uses it to open the EXTRA tab and expand the chat.
     */
    public boolean openTmsFull = false;
    /**
     * Recorded by onTxStateChange when a transmission starts. initTx reads it as one way to
     * qualify for the timed countdown.
     */
    public boolean isMediaVoice = false;
    /**
     * True when mode bit 2 is clear. Every visibility rule for txBtn here shows the button only
     * while this is false.
     */
    public boolean txAllowed = true;
    /**
     * Limits the room info dialog to one showing per activity instance. setupChannel also loads
     * the stored preference into it.
     */
    public boolean roomInfoDialogShown = false;

    /**
     * Copied from classData.hasOwnOperation on entry. When true, a successful onEnterChannelResult
     * gives the own nick "+o" on the channel.
     */
    public boolean isOperatorRoom = false;

    @Override
    public String getChannelTitle() {
        return classData != null ? classData.topic : "";
    }

    @Override
    public String getStatus() {
        return "room";
    }

    @Override
    public String getLastMessage() {
        return classData.name;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only refreshes the TMS flag. The room that is already entered is not changed by a
            // new intent.
            openTmsFull = extras.getBoolean("EXTRA_OPEN_TMS_FULL", false);
        }
    }

    @Override
    public void updateParticipantCount(String channel, int modes, int users) {
        // Reacts only for the current channel, compared case-insensitively. A null channelName
        // skips the update.
        if (mAppController.channelName != null && channel.equalsIgnoreCase(mAppController.channelName)) {

            // Bit value 2 blocks transmission and bit value 4 enables transmit reset. For example,
            // modes 6 gives txAllowed false and txResetEnabled true, while modes 1 gives txAllowed
            // true and txResetEnabled false.
            txAllowed = (modes & 2) == 0;

            mAppController.roomDataCache.txResetEnabled = (modes & 4) != 0;
        }
    }

    @Override
    public void onRoomReady() {
        // If transmission was on when the room becomes ready, it is switched off. The icon is
        // untinted and both flags are cleared before stopTransmission runs.
        if (txEnabled) {

            setIconTint(txBtn, false);

            txEnabled = false;
            isAutoRotate = false;
            stopTransmission();

            // Nested ternary. The button is VISIBLE only when txAllowed is false and the user is
            // in the room or is an operator. Every other case gives GONE.
            txBtn.setVisibility(!txAllowed
                    ? (mAppController.isInRoom() || mAppController.isOperator())
                    ? View.VISIBLE
                    : View.GONE
                    : View.GONE);
        }
    }

    @Override
    public void onEnterChannelResult(String channel, int status, int users, int operators) {
        super.onEnterChannelResult(channel, status, users, operators);

        // Clearing the chat touches views, so it is posted to the UI thread. It is skipped
        // entirely while the controller is disconnecting.
        if (!mAppController.isDisconnecting) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatFragment != null) {
                        ((ChannelChatFragment) chatFragment).clearChat();
                    }
                    mAppController.setRoomStatus(classData.name, 0L, "room");
                }
            });
        }

        // Status 100 or 0 counts as a successful entry. On this path the operators argument
        // carries the same mode bits that updateParticipantCount reads.
        if (status == 100 || status == 0) {
            if (isOperatorRoom) {
                // set room owner
                final String owner = mAppController.channelName;
                final String nick = mAppController.getOwnNick();
                mAppController.setChannelMode(owner, "+o", nick);
            }

            // audio/video data from room
            txAllowed = (operators & 2) == 0;

            mAppController.roomDataCache.txResetEnabled = (operators & 4) != 0;
        }

        // Logs a ROOM_JOIN analytics event for any non-null channel, whatever the status was.
        if (channel != null) {
            final AnalyticsTracker tracker = mAppController.getAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("channel", channel);
            tracker.logEvent(AnalyticsTracker.AnalyticsEvent.ROOM_JOIN, bundle);
        }
    }

    @Override
    public void onChannelStatus(String channel, int users, long msgCount) {
        // Messages for other channels are ignored. A match forwards the user and message counts to
        // the chat fragment, which must be a ChannelChatFragment.
        if (channel.equalsIgnoreCase(classData.name)) {

            if (chatFragment != null) {
                ((ChannelChatFragment) chatFragment).onMessagesLoaded(users, msgCount);

            }
        }
    }

    @Override
    public void onTxStateChange(boolean isStarted, boolean mediaVoice) {
        // When transmission stops, the button visibility is worked out again by the same rule as
        // in onRoomReady. Local state is updated before super is called.
        if (isStarted) {
            isMediaVoice = mediaVoice;
        } else {
            txBtn.setVisibility(!txAllowed
                    ? (mAppController.isInRoom() || mAppController.isOperator())
                    ? View.VISIBLE
                    : View.GONE
                    : View.GONE);
        }

        super.onTxStateChange(isStarted, mediaVoice);
    }

    @Override
    public int adjustTabCount(int count) {

        // Adds one tab when this room has a room URL configured, so a count of 3 becomes 4. With
        // no room or no URL the count passes through unchanged.
        if (classData != null && mAppController.settings.getRoomUrl(classData.name) != null) {
            // update tab count
            count++;
        }

        return count;
    }

    @Override
    public Fragment createTabFragment(TabType type) {
        // Maps each tab type to its fragment. EXTRA loads the room URL in a WebViewFragment, and
        // any other type gets a blank Fragment.
        return switch (type) {
            case CHAT -> RoomChatFragment.newInstance(1, null);
            case CONFERENCE -> new AudienceFragment();
            case SETTINGS -> new ChannelOptionsFragment();
            case EXTRA -> WebViewFragment.newInstance(
                    mAppController.settings.getRoomUrl(classData.name), false, false);
            default -> new Fragment();
        };
    }

    @Override
    public void requestMediaTx2() {
        Logger2.log("CALLBUG", "MyVideoActivity::requestMediaTx()");

        // After initTransmission, isAutoRotate mirrors canRequestTx, and the button tint follows
        // that value.
        mAppController.initTransmission();

        isAutoRotate = mAppController.canRequestTx;

        setIconTint(txBtn, isAutoRotate);
    }

    @Override
    public void setupChannel() {
        // Without a room, the screen only goes fullscreen, and neither the base setup nor any
        // listener here runs.
        if (classData == null) {
            setFullscreen(true);
            return;
        }

        super.setupChannel();

        String dialogPref = "hide_room_info_dialog";

        // a stored "don't show again" choice also counts as already shown
        if (!roomInfoDialogShown && !classData.hasOwnOperation
                && !(roomInfoDialogShown = getSharedPreferences("MyIPTVPrefsFile", 0).getBoolean(dialogPref, false))) {

            // Marks the dialog as shown so that later calls to setupChannel do not open it again.
            roomInfoDialogShown = true;

            String message = getString(R.string.room_chat_alert_message);

            // A msgPerDay of zero or more appends the limited-messages note. A negative value
            // leaves only the base message.
            if (AppController.instance.roomDataCache.msgPerDay >= 0) {
                String add = getString(R.string.room_chat_alert_limited_message);
                message = message.concat(" ").concat(add);
            }

            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.room_chat_alert_title)
                    .setMessage(message)
                    .setView(createDontShowAgainView(this, dialogPref))
                    .setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // Skips showing the dialog once the activity is gone, so it never attaches to a dead
            // window.
            if (!isActivityGone()) {
                alertDialog.show();
            }
        }

        // This uses the global tmsUrl, while adjustTabCount tests the per-room URL.
        if (openTmsFull && mAppController.settings.tmsUrl != null) {
            selectTab(TabType.EXTRA);
            expandChatButton.performClick();
        }

        followButton.setVisibility(View.GONE);

        // The transmit button has three paths: stop an active transmission, start one as an
        // operator, or request one as a participant.
        txBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Stops through setTxMode(NONE) and reports inactive state to the controller,
                // passing the user's media-voice flag.
                if (txEnabled) {

                    setTxMode(ShareMode.NONE);
                    isAutoRotate = false;
                    mAppController.setTxActive(mAppController.getOwnNick(), false,
                                               mAppController.isMediaVoiceUser(mAppController.getOwnNick()));

                    return;
                }

                // Only operators with no pending transmission start one directly. Everyone else
                // goes to the request branch.
                if (mAppController.isOperator() && !mAppController.isPendingTx()) {

                    dismissDialogs();

                    // A negative txDurationSeconds (for example -1 gives -1000) means no time
                    // budget. Transmission starts at once as media voice, with no dialog.
                    if(mAppController.roomDataCache.txDurationSeconds * 1000 < 0) {

                        isAutoRotate = true;
                        mAppController.setTxActive(mAppController.getOwnNick(), true, true);

                        return;

                    } else if (mAppController.roomDataCache.getFreeTxMillis(mAppController.channelName) > 1000L) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(ClassesActivity2.this);
                        final View dialogView = View.inflate(ClassesActivity2.this, R.layout.dialog_tx_count_view, null);
                        ((TextView) dialogView.findViewById(R.id.time_txt)).setText(AppController.formatTime(mAppController.roomDataCache.getFreeTxMillis(mAppController.channelName), false));

                        alertDialog = builder.setView(dialogView)

                                .setPositiveButton(R.string.start, new ClassesReloadListener(ClassesActivity2.this))
                                .setNegativeButton(R.string.cancel, new ClassesCancelListener2(ClassesActivity2.this))
                                .create();

                        // Each branch builds alertDialog but returns before the shared show() call
                        // below if the activity is finishing.
                        if (isFinishing()) {
                            return;
                        }

                    } else {
                        // One second or less of free time left gives an informational dialog whose
                        // only button closes it through ClassesCloseListener.
                        alertDialog = new AlertDialog.Builder(ClassesActivity2.this)
                                .setView(View.inflate(ClassesActivity2.this, R.layout.dialog_empty_tx_count_view, null))
                                .setPositiveButton(R.string.understand, new ClassesCloseListener(ClassesActivity2.this))
                                .create();

                        if (isFinishing()) {
                            return;
                        }
                    }

                } else {
                    // The request branch covers non-operators and operators whose transmission is
                    // still pending.
                    final SharedPreferences preferences = getSharedPreferences("MyIPTVPrefsFile", 0);
                    final boolean dontShowRequestDialog = preferences.getBoolean("hide_request_mediatx_dialog", false);

                    // The confirmation dialog is skipped when the controller already allows a
                    // request or the user chose to hide it. The request is then sent directly.
                    if (mAppController.canRequestTx || dontShowRequestDialog) {
                        requestMediaTx2(); // do normal request
                        return;
                    }

                    dismissDialogs();
                    alertDialog = new AlertDialog.Builder(ClassesActivity2.this)
                            .setTitle(R.string.request_colaboration_dialog_title)
                            .setMessage(R.string.request_colaboration_dialog_message)
                            .setView(createDontShowAgainView(ClassesActivity2.this, "hide_request_mediatx_dialog"))
                            .setPositiveButton(R.string.request_colaboration_dialog_confirm_btn, new ClassesOkListener(ClassesActivity2.this))
                            .setNegativeButton(R.string.cancel, new ClassesCancelListener(ClassesActivity2.this))
                            .create();

                    if (isFinishing()) {
                        return;
                    }
                }
                // Reached by every path that did not return above. Each of those paths has just
                // assigned a fresh alertDialog.
                alertDialog.show();
            }
        });
    }

    @Override
    public void setupClickListeners() {
        super.setupClickListeners();

        // Both toolbar buttons open the conversation list. They differ only in which one gets the
        // highlight color.
        alertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(ClassesActivity2.this, MyConversationListActivity.class);
                startActivity(intent2);
                // select button
                alertButton.setColorFilter(AppController.getColor(ClassesActivity2.this, R.color.tool_bar_button_color));
                btnPrevChannel.setColorFilter(AppController.getColor(ClassesActivity2.this, R.color.white));
            }
        });

        btnPrevChannel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(ClassesActivity2.this, MyConversationListActivity.class);
                startActivity(intent2);
                // select button
                btnPrevChannel.setColorFilter(AppController.getColor(ClassesActivity2.this, R.color.white));
                alertButton.setColorFilter(AppController.getColor(ClassesActivity2.this, R.color.tool_bar_button_color));

            }
        });

        // Both buttons start visible and are hidden when the user is in a room or on a TV tuner.
        // Either condition alone hides them.
        btnPrevChannel.setVisibility(View.VISIBLE);
        alertButton.setVisibility(View.VISIBLE);

        if(mAppController.isInRoom()) {
            btnPrevChannel.setVisibility(View.GONE);
            alertButton.setVisibility(View.GONE);
        }

        if(mAppController.settings.isTvTuner) {
            btnPrevChannel.setVisibility(View.GONE);
            alertButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCallReady() {

        // The i-th entry is applied to the i-th TabLayout tab. With tmsUrl set, the order is CHAT,
        // EXTRA, CONFERENCE, SETTINGS, because EXTRA is inserted at index 1.
        List<TabInfo> list = new ArrayList<>();

        list.add(new TabInfo(R.drawable.ic_chat_public_white_24px, TabType.CHAT));
        list.add(new TabInfo(R.drawable.ic_person_cam_white_24dp, TabType.CONFERENCE));
        list.add(new TabInfo(R.drawable.ic_baseline_more_horiz_24, TabType.SETTINGS));

        if (mAppController.settings.tmsUrl != null) {
            list.add(1, new TabInfo(R.drawable.ic_forms_off, TabType.EXTRA));
        }

        hideFabMenu();

        for (int i = 0; i < list.size(); i++) {

            final TabInfo info = list.get(i);

            LayoutInflater mInflater = LayoutInflater.from(this);
            FrameLayout frameLayout = (FrameLayout) mInflater.inflate(R.layout.video_tab_view, null);

            ImageView imageView = frameLayout.findViewById(R.id.tabIcon);
            // TabInfo.index holds the drawable resource id for the icon.
            Drawable drawable = ContextCompat.getDrawable(this, info.index);
            imageView.setImageDrawable(drawable);
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));

            TabLayout.Tab tab = tabLayout.getTabAt(i);

            // List entries without a matching tab are skipped.
            if (tab != null) {
                tab.setTag(info.mode);
                tab.setCustomView(frameLayout);

                // highlight the selected tab
                if (tab.isSelected()) {
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
                }

                // Only the CHAT and CONFERENCE tabs keep badge views. Other types fall through
                // with no badge.
                switch (info.mode) {
                    case CHAT:
                        chatBadge = frameLayout.findViewById(R.id.tabBadge);
                        break;
                    case CONFERENCE:
                        confBadge = frameLayout.findViewById(R.id.tabBadge);
                        break;
                }
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                if (tab.getCustomView() != null) {
                    int fade = ClassesActivity2.this.getResources().getInteger(R.integer.tab_alpha);
                    ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);
                    imageView.setColorFilter(ContextCompat.getColor(ClassesActivity2.this, R.color.tool_bar_button_color));
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Guards against a null tab before selecting it and syncing the pager to its
                // position.
                if (tab == null) return;

                tab.select();

                // Switching tabs hides the chat keyboard and stops any chat media playback.
                if (chatFragment != null) {
                    ((BaseChatFragment) chatFragment).hideKeyboard();
                    ((BaseChatFragment) chatFragment).stopMediaPlayer(false);
                }

                if (channelPager != null) {
                    // change pager
                    channelPager.setCurrentItem(tab.getPosition(), true);
                }

                if (AppController.DEBUG) {
                    Log.d("ClassesActivity2", "onTabSelected: " + tab.getPosition());
                }

                hideFabMenu();

                if (chatVisible) {
                    if (overlayView != null) {
                        overlayView.setVisibility(View.GONE);
                    }
                }

                // The tag stored by setTag(info.mode) is turned back into a TabType here to choose
                // the per-tab behavior.
                switch (TabType.fromObject(tab.getTag())) {
                    case CONFERENCE:
                        // Opening the audience tab resets the voice request count and clears
                        // conference unread. The fab is refreshed under two separate conditions,
                        // and updateBadges runs both before and after confUnread is zeroed.
                        voiceRequestCount = 0;

                        if (mAppController.isInRoom() && (mAppController.canTransmit() || mAppController.isOperator())) {
                            if (!mAppController.isDisconnecting) {
                                updateFabVisibility();
                            }
                        }

                        updateBadges();

                        confUnread = 0;

                        if (mAppController.canModerate() || mAppController.isOperator() || !mAppController.roomLocked) {
                            if (!mAppController.isDisconnecting) {
                                updateFabVisibility();
                            }
                        }

                        updateBadges();
                        break;
                    case CHAT:
                        // Opening the chat clears its unread count. The overlay comes back only
                        // while the chat is visible.
                        chatUnread = 0;
                        updateBadges();

                        if (chatVisible && overlayView != null) {
                            overlayView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case EXTRA:
                        // Selecting the web tab notifies the controls listener, if one is set.
                        if (controlsListener != null) {
                            controlsListener.onAccepted();
                        }
                        break;
                }

                // Tints the newly selected icon with the accent color. onTabUnselected resets the
                // previous icon to the toolbar color.
                if (tab.getCustomView() != null) {
                    ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);
                    imageView.setColorFilter(ContextCompat.getColor(ClassesActivity2.this, R.color.accentColor));
                }
            }
        });
    }

    @Override
    public void openProfile(String name, boolean profileMode, boolean isRb) {
        // Returns early when the activity is gone, web chat is disabled, or an isRb profile is
        // asked for in a room the user does not operate.
        if (isActivityGone()) return;

        if (!mAppController.settings.isWebChatAllowed()) {
            return;
        }

        if (isRb && !classData.hasOwnOperation) {
            return;
        }

        if (mAppController.settings.isTvTuner) {
            if (!mAppController.settings.isTvTuner) {
                if (classData.hasOwnOperation || classData.operations.contains(name)) {
                    setLabel(name, false);
                }
            }

        } else {
            // Users who are neither in the room nor an operator always get profileMode true. For
            // example, a false request from such a user becomes true.
            profileNickname = name;

            profileMode = mAppController.isInRoom() || mAppController.isOperator() ? profileMode : true;

            FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction transaction = mgr.beginTransaction();

            // Adds the profile over the root with a back-stack entry, so Back removes it. The name
            // is lowercased, and commitAllowingStateLoss tolerates a commit after state has been
            // saved.
            transaction.add(R.id.root, ProfileFragment.newInstance(name.toLowerCase(), profileMode));
            transaction.addToBackStack("profile_fragment");
            transaction.commitAllowingStateLoss();

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base refresh period is set to ten seconds before super.onCreate runs.
        refreshInterval = AppSettings.TEN_SECONDS_MILLIS;

        Bundle extras = getIntent().getExtras();

        if (AppController.DEBUG) {
            Log.d("ROOMCHATLOG", "ClassesActivity::onCreate");
        }

        // The extras are handled before super.onCreate, so classData, channelTitle and
        // isOperatorRoom are already set when the base class runs its setup.
        if (extras != null) {
            String channel = extras.getString("EXTRA_CHANNEL");
            openTmsFull = extras.getBoolean("EXTRA_OPEN_TMS_FULL", false);

            if (channel != null) {

                if (AppController.DEBUG) {
                    Log.d("ROOMCHATLOG", "ClassesActivity::onCreate: channel=" + channel);
                }

                classData = AppController.instance.roomDataCache.roomsById.get(channel);

                if (classData != null) {

                    if (AppController.DEBUG) {
                        Log.d("ROOMCHATLOG", "ClassesActivity::onCreate: mClassData!=null");
                    }

                    // enterRoom is called only when canEnterRoom accepts the room name. A refusal
                    // clears classData, so the screen takes the no-room path.
                    boolean ret = AppController.instance.canEnterRoom(classData.name);

                    if (AppController.DEBUG) {
                        Log.d("ROOMCHATLOG", "ClassesActivity::onCreate: ret=" + ret);
                    }

                    if (ret) {
                        AppController.instance.enterRoom(classData.name);
                        channelTitle = classData.topic;
                        isOperatorRoom = classData.hasOwnOperation;
                    } else classData = null;
                }
            }
        }

        super.onCreate(savedInstanceState);

        // With no room, the screen goes fullscreen and returns before any header views are hidden.
        if (classData == null) {
            if (AppController.DEBUG) {
                Log.d("ROOMCHATLOG", "ClassesActivity::onCreate: mClassData==null");
            }

            setFullscreen(true);
            return;
        }

        counterText.setVisibility(View.GONE);
        titleText2.setVisibility(View.GONE);

        followButton.setVisibility(View.GONE);
    }

    // the class's chat is the room's: the room engine (ChatRoomController) delivers its messages to it
    @Override
    public void setFilter(StateListener fragment) {
        super.setFilter(fragment);
        // Sends room engine events to the fragment only when a room was actually entered.
        if (classData != null) {
            mAppController.chatRoomController.listener = fragment;
        }
    }

    @Override
    public void onDestroy() {

        // Stopping transmission before teardown lets stopTransmission record the seconds used
        // while the controller still holds the channel name.
        if (mAppController.isTransmitting()) {
            stopTransmission();
        }

        super.onDestroy();

        // The logged duration is the current time in milliseconds minus recordingSeconds, divided
        // down to whole seconds.
        long time = System.currentTimeMillis() - recordingSeconds;
        final AnalyticsTracker tracker = mAppController.getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("channel", mAppController.channelName);
        bundle.putLong("duration", time / 1000L);
        tracker.logEvent(AnalyticsTracker.AnalyticsEvent.ROOM_SESSION, bundle);

        // Leaving and resetting happen after the analytics bundle has read channelName.
        mAppController.leaveChannel(false, false);
        mAppController.reset();
    }

    @Override
    public void stopTransmission() {
        super.stopTransmission();

        String channel = mAppController.channelName;
        RoomDataCache roomCache = mAppController.roomDataCache;


        // A non-zero lastUpdateMillis marks a count started by initTx. Zeroing it right away means
        // a second stop adds nothing more.
        if (roomCache.lastUpdateMillis != 0) {
            long val = System.currentTimeMillis() - roomCache.lastUpdateMillis;
            roomCache.lastUpdateMillis = 0;

            // One second is taken off each session and short sessions count as zero. For example,
            // 5,400 ms becomes 4,400 ms, which adds 4 seconds, and 800 ms becomes 0.
            if (val > 1000L) {
                val -= 1000L;
            } else val = 0;

            long total = 0;

            // The lock on the shared database instance keeps the read of used seconds and the
            // later write together as one step.
            synchronized (ChatDatabase.instance) {
                if (channel != null && !channel.isEmpty()) {
                    long last = ChatDatabase.instance.getTxSecondsUsed(channel);

                    boolean ret = ChatDatabase.instance.channelExists(channel);

                    final SQLiteDatabase db = ChatDatabase.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    // The new total is the stored seconds plus this session's whole seconds. For
                    // example, 120 stored plus 4,400 ms gives 124.
                    total = last + val / 1000L;
                    values.put("tx_seconds_used", total);

                    // Updates the existing channel row, or inserts a new row keyed by channel when
                    // none exists.
                    if (ret) {
                        db.update("my_channel", values, "channel=?", new String[]{channel});

                    } else {
                        values.put("channel", channel);

                        db.insert("my_channel", null, values);
                    }
                }
            }

            Logger2.log("ROOMCHATLOG", "incrementTxCount: " + channel + " - val: " + val + " - total: " + total);
            Logger2.log("ROOMCHATLOG", "stopTxCount: diff: " + val + " - total: " + total);
        }
    }

    @Override
    public void onChannelUpdate(boolean msgLimit, boolean txAllowed, String owner, String admins) {
        super.onChannelUpdate(msgLimit, txAllowed, owner, admins);

        // Tests the field this.txAllowed, not the parameter of the same name. The button is
        // visible when the field is false and the user is in the room, is an operator, or is
        // transmitting.
        if (!this.txAllowed) {
            txBtn.setVisibility(mAppController.isInRoom() || mAppController.isOperator() || mAppController.isTransmitting()
                    ? View.VISIBLE
                    : View.GONE);
        } else {
            txBtn.setVisibility(View.GONE);
        }

        // The share fab is hidden after every channel update.
        fabShare.setVisibility(View.GONE);
    }

    @Override
    public void updateOpUsers() {

        if (classData == null) return;

        if (AppController.DEBUG) {
            Log.d("ClassesActivity2", "updateOpUsers");
        }

        // The list is not rebuilt while the controller is busy.
        if (mAppController.busy) {
            return;
        }

        HashMap<String, ChannelListItem> requestMap = new HashMap<>();

        for (ChannelListItem data : usersList) {
            requestMap.put(data.key, data);
        }

        usersList.clear();

        final Set<String> list = classData.operations;
        List<ChannelListItem> result = new ArrayList<>();
        boolean updateBadges = false;

        // The audience list is rebuilt only from the room's operations set. Each entry is hidden
        // unless this is a TV tuner, and updateUserInList fills it in.
        for (String op : list) {
            ChannelListItem data = new ChannelListItem(op);

            if (!mAppController.settings.isTvTuner) {
                data.hidden = true;
            }

            updateUserInList(data);

            // A count above zero on any entry keeps the conference badge as it is. With no counts,
            // confUnread is reset below.
            if (!updateBadges && data.count > 0) {
                updateBadges = true;
            }

            result.add(data);
        }

        // Pending leave entries are dropped under their own lock, because the list is replaced as
        // a whole.
        synchronized (leavingUsers) {
            leavingUsers.clear();
        }

        usersList.clear();
        usersList.addAll(result);

        sortUserList();

        // The audience tab, if present, receives the rebuilt list after sorting.
        if (channelListView != null) {
            ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);
        }

        if (!updateBadges) {
            confUnread = 0;
            updateBadges();
        }
    }

    @Override
    public void setLabel(String name, boolean isRb) {
        // Choosing your own nick does nothing.
        if (mAppController.getOwnNick().equalsIgnoreCase(name)) {
            return;
        }

        // Inside a room, the user is asked to confirm before leaving. Continue exits fullscreen
        // and opens a private chat with the target and the group flag.
        if (mAppController.isInRoom()) {

            dismissDialogs();

            alertDialog = new AlertDialog.Builder(ClassesActivity2.this).setTitle("Sair do canal")
                    .setMessage("Para iniciar uma conversa com " + name + " será necessário sair deste canal. Deseja continuar?")
                    .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setFullscreen(false);
                            Intent intent = new Intent(Objects.requireNonNull(ClassesActivity2.this), MyPrivateMessageActivity.class);
                            intent.putExtra("EXTRA_TARGET_USER", name);
                            intent.putExtra("EXTRA_IS_GROUP", isRb);
                            startActivity(intent);
                        }
                    })

                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            if (!isFinishing()) {
                alertDialog.show();
            }
        } else {
            // Outside a room, the user's flag is cleared with setUserIrm(false) and the private
            // chat opens directly.
            ChatDatabase.instance.setUserIrm(name, false);
            Intent intent2 = new Intent(ClassesActivity2.this, MyPrivateMessageActivity.class);
            intent2.putExtra("EXTRA_TARGET_USER", name);
            intent2.putExtra("EXTRA_IS_GROUP", isRb);
            startActivity(intent2);
        }
    }

    @Override
    public void initTx() {
        super.initTx();

        final String TAG = "ClassesActivity2";
        Logger2.log(TAG, "initTx()");

        // The countdown updates views, so all of its work runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Logger2.log(TAG, "initTx: mAppController.isIAmOperator(): " + mAppController.isOperator());
                Logger2.log(TAG, "initTx: mIsMediaVoice: " + isMediaVoice);
                Logger2.log(TAG, "initTx: mAppController.isMediaVoiceUser(mAppController.getNick()): " + mAppController.isMediaVoiceUser(mAppController.getOwnNick()));

                if (mAppController.isOperator()) {
                    // Only operators with a non-negative duration who are media voice (from the tx
                    // callback or the controller) get a countdown. This mirrors the button branch,
                    // which starts negative-duration transmissions without one.
                    if (mAppController.roomDataCache.txDurationSeconds * 1000 >= 0 && (isMediaVoice || mAppController.isMediaVoiceUser(mAppController.getOwnNick()))) {

                        // This start mark is what stopTransmission later turns into seconds used.
                        mAppController.roomDataCache.lastUpdateMillis = System.currentTimeMillis();
                        Logger2.log("ROOMCHATLOG", "startTxCount: " + mAppController.roomDataCache.lastUpdateMillis);

                        final long millis = mAppController.roomDataCache.getFreeTxMillis(mAppController.channelName);

                        // elapsedSeconds is set to the remaining free time in seconds, not to the
                        // time already spent.
                        elapsedSeconds = millis / 1000;

                        countdownText.setVisibility(View.VISIBLE);
                        countdownText.setText(AppController.formatTime(millis, true));

                        // Cancels any earlier timer so that two countdowns never update the same
                        // text.
                        if (countDownTimer != null) countDownTimer.cancel();

                        // Ticks once per second across the free time. When it finishes, it clears
                        // the text and stops transmission the same way the button does.
                        countDownTimer = new CountDownTimer(millis, 1000L) {
                            public void onTick(long millisUntilFinished) {
                                countdownText.setText(AppController.formatTime(millisUntilFinished, true));
                            }

                            public void onFinish() {
                                countdownText.setText("");
                                countdownText.setVisibility(View.GONE);
                                setTxMode(ShareMode.NONE);
                                isAutoRotate = false;
                                mAppController.setTxActive(mAppController.getOwnNick(), false, mAppController.isMediaVoiceUser(mAppController.getOwnNick()));
                            }
                        };

                        countDownTimer.cancel();
                        countDownTimer.start();
                    }
                }
            }
        });
    }
}
