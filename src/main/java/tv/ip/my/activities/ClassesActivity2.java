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
import lib.client.core.controller.AppSettings;
import app.call.audio.RoomDataCache;
import app.chat.ui.AudienceFragment;
import app.chat.ui.BaseChatFragment;
import app.chat.ui.ChannelChatFragment;
import app.chat.ui.ChannelOptionsFragment;
import app.chat.ui.ProfileFragment;
import app.chat.ui.RoomChatFragment;
import app.chat.ui.WebViewFragment;
import app.model.ChannelListItem;
import app.model.Topic;
import app.storage.ChatDatabase;
import app.util.AnalyticsTracker;
import app.util.Logger2;
import tv.ip.mano.R;

public class ClassesActivity2 extends BaseVideoActivity {

    public static final int DEFAULT_FLAGS = 0;
    public Topic classData = null;
    public boolean openTmsFull = false;
    public boolean isMediaVoice = false;
    public boolean txAllowed = true;
    public boolean roomInfoDialogShown = false;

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
            openTmsFull = extras.getBoolean("EXTRA_OPEN_TMS_FULL", false);
        }
    }

    @Override
    public void updateParticipantCount(String channel, int modes, int users) {
        if (mAppController.channelName != null && channel.equalsIgnoreCase(mAppController.channelName)) {

            txAllowed = (modes & 2) == 0;

            mAppController.roomCache.txResetEnabled = (modes & 4) != 0;
        }
    }

    @Override
    public void onRoomReady() {
        if (isConnecting) {

            tintButton(txBtn, false);

            isConnecting = false;
            isAutoRotate = false;
            stopTx2();

            txBtn.setVisibility(!txAllowed
                    ? (mAppController.connectionState.connected || mAppController.isOperator())
                    ? View.VISIBLE
                    : View.GONE
                    : View.GONE);
        }
    }

    @Override
    public void onEnterChannelResult(String channel, int status, int users, int operators) {
        super.onEnterChannelResult(channel, status, users, operators);

        if (!mAppController.isDisconnecting) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackView != null) {
                        ((ChannelChatFragment) callbackView).clearChat();
                    }
                    mAppController.setRoomStatus(classData.name, 0L, "room");
                }
            });
        }

        if (status == 100 || status == 0) {
            if (isOperatorRoom) {
                // set room owner
                final String owner = mAppController.channelName;
                final String nick = mAppController.getNick();
                mAppController.cloud.commands.send(owner, "o", nick);
            }

            // audio/video data from room
            txAllowed = (operators & 2) == 0;

            mAppController.roomCache.txResetEnabled = (operators & 4) != 0;
        }

        if (channel != null) {
            final AnalyticsTracker tracker = mAppController.getAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("channel", channel);
            tracker.logEvent(AnalyticsTracker.Event.ROOM_JOIN, bundle);
        }
    }

    @Override
    public void onChannelStatus(String channel, int users, long msgCount) {
        if (channel.equalsIgnoreCase(classData.name)) {

            if (callbackView != null) {
                ((ChannelChatFragment) callbackView).onMessagesLoaded(users, msgCount);

            }
        }
    }

    @Override
    public void onTxStateChange(boolean isStarted, boolean mediaVoice) {
        if (isStarted) {
            isMediaVoice = mediaVoice;
        } else {
            txBtn.setVisibility(!txAllowed
                    ? (mAppController.connectionState.connected || mAppController.isOperator())
                    ? View.VISIBLE
                    : View.GONE
                    : View.GONE);
        }

        super.onTxStateChange(isStarted, mediaVoice);
    }

    @Override
    public int adjustTabCount(int count) {

        if (classData != null && mAppController.settings.getRoomUrl(classData.name) != null) {
            // update tab count
            count++;
        }

        return count;
    }

    @Override
    public Fragment createTabFragment(TabType type) {
        return switch (type) {
            case CHAT -> RoomChatFragment.newInstance(1, null);
            case CONFERENCE -> new AudienceFragment();
            case SETTINGS -> new ChannelOptionsFragment();
            case TMS -> WebViewFragment.newInstance(
                    mAppController.settings.getRoomUrl(classData.name), false, false);
            default -> new Fragment();
        };
    }

    @Override
    public void requestMediaTx2() {
        Logger2.log("CALLBUG", "MyVideoActivity::requestMediaTx()");

        mAppController.prepareTx();

        isAutoRotate = mAppController.canRequestTx;

        tintButton(txBtn, isAutoRotate);
    }

    @Override
    public void setupChannel() {
        if (classData == null) {
            setFullscreen(true);
            return;
        }

        super.setupChannel();

        String dialogPref = "hide_room_info_dialog";

        // a stored "don't show again" choice also counts as already shown
        if (!roomInfoDialogShown && !classData.hasOwnOperation
                && !(roomInfoDialogShown = getSharedPreferences("MyIPTVPrefsFile", 0).getBoolean(dialogPref, false))) {

            roomInfoDialogShown = true;

            String message = getString(R.string.room_chat_alert_message);

            if (AppController.instance.roomCache.msgPerDay >= 0) {
                String add = getString(R.string.room_chat_alert_limited_message);
                message = message.concat(" ").concat(add);
            }

            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.room_chat_alert_title)
                    .setMessage(message)
                    .setView(buildDontShowAgainView(dialogPref))
                    .setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            if (!isActivityGone()) {
                alertDialog.show();
            }
        }

        if (openTmsFull && mAppController.settings.tmsUrl != null) {
            selectTab(TabType.TMS);
            prevButton.performClick();
        }

        flashButton.setVisibility(View.GONE);

        txBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (isConnecting) {

                    setTxMode2(ShareMode.NONE);
                    isAutoRotate = false;
                    mAppController.setTxActive(mAppController.getNick(), false,
                                               mAppController.isMediaVoiceUser(mAppController.getNick()));

                    return;
                }

                if (mAppController.isOperator() && !mAppController.isPendingTx()) {

                    dismissDialogs();

                    if(mAppController.roomCache.txDurationSeconds * 1000 < 0) {

                        isAutoRotate = true;
                        mAppController.setTxActive(mAppController.getNick(), true, true);

                        return;

                    } else if (mAppController.roomCache.getFreeTxMillis(mAppController.channelName) > 1000L) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(ClassesActivity2.this);
                        final View dialogView = View.inflate(ClassesActivity2.this, R.layout.dialog_tx_count_view, null);
                        ((TextView) dialogView.findViewById(R.id.time_txt)).setText(AppController.formatTime(mAppController.roomCache.getFreeTxMillis(mAppController.channelName), false));

                        alertDialog = builder.setView(dialogView)

                                .setPositiveButton(R.string.start, new ClassesReloadListener(ClassesActivity2.this))
                                .setNegativeButton(R.string.cancel, new ClassesCancelListener2(ClassesActivity2.this))
                                .create();

                        if (isFinishing()) {
                            return;
                        }

                    } else {
                        alertDialog = new AlertDialog.Builder(ClassesActivity2.this)
                                .setView(View.inflate(ClassesActivity2.this, R.layout.dialog_empty_tx_count_view, null))
                                .setPositiveButton(R.string.understand, new ClassesCloseListener(ClassesActivity2.this))
                                .create();

                        if (isFinishing()) {
                            return;
                        }
                    }

                } else {
                    final SharedPreferences preferences = getSharedPreferences("MyIPTVPrefsFile", 0);
                    final boolean dontShowRequestDialog = preferences.getBoolean("hide_request_mediatx_dialog", false);

                    if (mAppController.canRequestTx || dontShowRequestDialog) {
                        requestMediaTx2(); // do normal request
                        return;
                    }

                    dismissDialogs();
                    alertDialog = new AlertDialog.Builder(ClassesActivity2.this)
                            .setTitle(R.string.request_colaboration_dialog_title)
                            .setMessage(R.string.request_colaboration_dialog_message)
                            .setView(buildDontShowAgainView("hide_request_mediatx_dialog"))
                            .setPositiveButton(R.string.request_colaboration_dialog_confirm_btn, new ClassesOkListener(ClassesActivity2.this))
                            .setNegativeButton(R.string.cancel, new ClassesCancelListener(ClassesActivity2.this))
                            .create();

                    if (isFinishing()) {
                        return;
                    }
                }
                alertDialog.show();
            }
        });
    }

    @Override
    public void setupClickListeners() {
        super.setupClickListeners();

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(ClassesActivity2.this, MyConversationListActivity.class);
                startActivity(intent2);
                // select button
                playButton.setColorFilter(AppController.getColor(ClassesActivity2.this, R.color.tool_bar_button_color));
                zoomOutButton.setColorFilter(AppController.getColor(ClassesActivity2.this, R.color.white));
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(ClassesActivity2.this, MyConversationListActivity.class);
                startActivity(intent2);
                // select button
                zoomOutButton.setColorFilter(AppController.getColor(ClassesActivity2.this, R.color.white));
                playButton.setColorFilter(AppController.getColor(ClassesActivity2.this, R.color.tool_bar_button_color));

            }
        });

        zoomOutButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);

        if(mAppController.isInRoom()) {
            zoomOutButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }

        if(mAppController.settings.isTvTuner) {
            zoomOutButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCallReady() {

        List<TabInfo> list = new ArrayList<>();

        list.add(new TabInfo(R.drawable.ic_chat_public_white_24px, TabType.CHAT));
        list.add(new TabInfo(R.drawable.ic_person_cam_white_24dp, TabType.CONFERENCE));
        list.add(new TabInfo(R.drawable.ic_baseline_more_horiz_24, TabType.SETTINGS));

        if (mAppController.settings.tmsUrl != null) {
            list.add(1, new TabInfo(R.drawable.ic_forms_off, TabType.TMS));
        }

        hideFabMenu();

        for (int i = 0; i < list.size(); i++) {

            final TabInfo info = list.get(i);

            LayoutInflater mInflater = LayoutInflater.from(this);
            FrameLayout frameLayout = (FrameLayout) mInflater.inflate(R.layout.video_tab_view, null);

            ImageView imageView = frameLayout.findViewById(R.id.tabIcon);
            Drawable drawable = ContextCompat.getDrawable(this, info.index);
            imageView.setImageDrawable(drawable);
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));

            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != null) {
                tab.setTag(info.mode);
                tab.setCustomView(frameLayout);

                // highlight the selected tab
                if (tab.isSelected()) {
                    imageView.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
                }

                switch (info.mode) {
                    case CHAT:
                        logoView = frameLayout.findViewById(R.id.tabBadge);
                        break;
                    case CONFERENCE:
                        signalImage = frameLayout.findViewById(R.id.tabBadge);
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

                if (tab == null) return;

                tab.b();

                if (callbackView != null) {
                    ((BaseChatFragment) callbackView).hideKeyboard();
                    ((BaseChatFragment) callbackView).stopMediaPlayer(false);
                }

                if (channelPager != null) {
                    // change pager
                    channelPager.setCurrentItem(tab.getPosition(), true);
                }

                if (AppController.DEBUG) {
                    Log.d("ClassesActivity2", "onTabSelected: " + tab.getPosition());
                }

                hideFabMenu();

                if (mediaRequestPanelEnabled) {
                    if (mediaRequestPanel != null) {
                        mediaRequestPanel.setVisibility(View.GONE);
                    }
                }

                switch (TabType.fromObject(tab.getTag())) {
                    case CONFERENCE:
                        conferenceUnread = 0;

                        if (mAppController.isConnectedRoom() && (mAppController.isPublisher() || mAppController.isOperator())) {
                            if (!mAppController.isDisconnecting) {
                                updateFabVisibility();
                            }
                        }

                        updateBadges();

                        joinCounter = 0;

                        if (mAppController.isModerator() || mAppController.isOperator() || !mAppController.roomLocked) {
                            if (!mAppController.isDisconnecting) {
                                updateFabVisibility();
                            }
                        }

                        updateBadges();
                        break;
                    case CHAT:
                        chatUnread = 0;
                        updateBadges();

                        if (mediaRequestPanelEnabled && mediaRequestPanel != null) {
                            mediaRequestPanel.setVisibility(View.VISIBLE);
                        }
                        break;
                    case TMS:
                        if (controlsListener != null) {
                            controlsListener.onAccepted();
                        }
                        break;
                }

                if (tab.getCustomView() != null) {
                    ImageView imageView = tab.getCustomView().findViewById(R.id.tabIcon);
                    imageView.setColorFilter(ContextCompat.getColor(ClassesActivity2.this, R.color.accentColor));
                }
            }
        });
    }

    @Override
    public void openProfile(String name, boolean profileMode, boolean isRb) {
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
            pendingUserName = name;

            profileMode = mAppController.connectionState.isOnline() || mAppController.isOperator() ? profileMode : true;

            FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction transaction = mgr.beginTransaction();

            transaction.b(R.id.root, ProfileFragment.newInstance(name.toLowerCase(), profileMode));
            transaction.addToBackStack("profile_fragment");
            transaction.f();

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        refreshInterval = AppSettings.ROOM_REFRESH_INTERVAL;

        Bundle extras = getIntent().getExtras();

        if (AppController.DEBUG) {
            Log.d("ROOMCHATLOG", "ClassesActivity::onCreate");
        }

        if (extras != null) {
            String channel = extras.getString("EXTRA_CHANNEL");
            openTmsFull = extras.getBoolean("EXTRA_OPEN_TMS_FULL", false);

            if (channel != null) {

                if (AppController.DEBUG) {
                    Log.d("ROOMCHATLOG", "ClassesActivity::onCreate: channel=" + channel);
                }

                classData = AppController.instance.roomCache.roomsById.get(channel);

                if (classData != null) {

                    if (AppController.DEBUG) {
                        Log.d("ROOMCHATLOG", "ClassesActivity::onCreate: mClassData!=null");
                    }

                    boolean ret = AppController.instance.canEnterRoom(classData.name);

                    if (AppController.DEBUG) {
                        Log.d("ROOMCHATLOG", "ClassesActivity::onCreate: ret=" + ret);
                    }

                    if (ret) {
                        AppController.instance.enterRoom(classData.name);
                        channelNameOverride = classData.topic;
                        isOperatorRoom = classData.hasOwnOperation;
                    } else classData = null;
                }
            }
        }

        super.onCreate(savedInstanceState);

        if (classData == null) {
            if (AppController.DEBUG) {
                Log.d("ROOMCHATLOG", "ClassesActivity::onCreate: mClassData==null");
            }

            setFullscreen(true);
            return;
        }

        progressText.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);

        flashButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {

        if (mAppController.isTxRunning()) {
            stopTx2();
        }

        super.onDestroy();

        long time = System.currentTimeMillis() - startTime;
        final AnalyticsTracker tracker = mAppController.getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("channel", mAppController.channelName);
        bundle.putLong("duration", time / 1000L);
        tracker.logEvent(AnalyticsTracker.Event.ROOM_SESSION, bundle);

        mAppController.stopSession();
        mAppController.flushState();
    }

    @Override
    public void stopTx2() {
        super.stopTx2();

        String channel = mAppController.channelName;
        RoomDataCache roomCache = mAppController.roomCache;


        if (roomCache.lastUpdateMillis != 0) {
            long val = System.currentTimeMillis() - roomCache.lastUpdateMillis;
            roomCache.lastUpdateMillis = 0;

            if (val > 1000L) {
                val -= 1000L;
            } else val = 0;

            long total = 0;

            synchronized (ChatDatabase.instance) {
                if (channel != null && !channel.isEmpty()) {
                    long last = ChatDatabase.instance.getTxSecondsUsed(channel);

                    boolean ret = ChatDatabase.instance.channelExists(channel);

                    final SQLiteDatabase db = ChatDatabase.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    total = last + val;
                    values.put("tx_seconds_used", total);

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

        if (!this.txAllowed) {
            txBtn.setVisibility(mAppController.connectionState.connected || mAppController.isOperator() || mAppController.isTxRunning()
                    ? View.VISIBLE
                    : View.GONE);
        } else {
            txBtn.setVisibility(View.GONE);
        }

        moreButton.setVisibility(View.GONE);
    }

    @Override
    public void updateOperators() {

        if (classData == null) return;

        if (AppController.DEBUG) {
            Log.d("ClassesActivity2", "updateOpUsers");
        }

        if (mAppController.connectionState.isSyncing()) {
            return;
        }

        HashMap<String, ChannelListItem> requestMap = new HashMap<>();

        for (ChannelListItem data : mediaRequestList) {
            requestMap.put(data.key, data);
        }

        mediaRequestList.clear();

        final Set<String> list = classData.operations;
        List<ChannelListItem> result = new ArrayList<>();
        boolean updateBadges = false;

        for (String op : list) {
            ChannelListItem data = new ChannelListItem(op);

            if (!mAppController.settings.isTvTuner) {
                data.hidden = true;
            }

            updateChannel(data);

            if (!updateBadges && data.count > 0) {
                updateBadges = true;
            }

            result.add(data);
        }

        synchronized (userTimestamps) {
            userTimestamps.clear();
        }

        mediaRequestList.clear();
        mediaRequestList.addAll(result);

        sortUsers();

        if (listHolder != null) {
            ((AudienceFragment) listHolder).updateItems(mediaRequestHistory, mediaRequestUsers, mediaRequestList);
        }

        if (!updateBadges) {
            joinCounter = 0;
            updateBadges();
        }
    }

    @Override
    public void setLabel(String name, boolean isRb) {
        if (mAppController.getNick().equalsIgnoreCase(name)) {
            return;
        }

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

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Logger2.log(TAG, "initTx: mAppController.isIAmOperator(): " + mAppController.isOperator());
                Logger2.log(TAG, "initTx: mIsMediaVoice: " + isMediaVoice);
                Logger2.log(TAG, "initTx: mAppController.isMediaVoiceUser(mAppController.getNick()): " + mAppController.isMediaVoiceUser(mAppController.getNick()));

                if (mAppController.isOperator()) {
                    if (mAppController.roomCache.txDurationSeconds * 1000 >= 0 && (isMediaVoice || mAppController.isMediaVoiceUser(mAppController.getNick()))) {

                        mAppController.roomCache.lastUpdateMillis = System.currentTimeMillis();
                        Logger2.log("ROOMCHATLOG", "startTxCount: " + mAppController.roomCache.lastUpdateMillis);

                        final long millis = mAppController.roomCache.getFreeTxMillis(mAppController.channelName);

                        elapsedSeconds = millis / 1000;

                        countdownText2.setVisibility(View.VISIBLE);
                        countdownText2.setText(AppController.formatTime(millis, true));

                        if (hideTimer != null) hideTimer.cancel();

                        hideTimer = new CountDownTimer(millis, 1000L) {
                            public void onTick(long millisUntilFinished) {
                                countdownText2.setText(AppController.formatTime(millisUntilFinished, true));
                            }

                            public void onFinish() {
                                countdownText2.setText("");
                                countdownText2.setVisibility(View.GONE);
                                setTxMode2(ShareMode.NONE);
                                isAutoRotate = false;
                                mAppController.setTxActive(mAppController.getNick(), false, mAppController.isMediaVoiceUser(mAppController.getNick()));
                            }
                        };

                        hideTimer.cancel();
                        hideTimer.start();
                    }
                }
            }
        });
    }
}
