package tv.ip.my.activities;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.h.b.l;
import c.l.b.c0;
import c.l.b.h0;
import c.l.b.l0;
import c.l.b.m;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import core.app.main.activities.BaseActivity;
import core.app.main.activities.ChannelHost;
import core.app.main.call.CallController;
import core.app.main.call.CallSession;
import core.app.main.controller.AppController;
import core.app.main.controller.Constants;
import core.app.main.controller.TransferSession;
import core.app.main.fragments.ActivityPeriodFragment;
import core.app.main.fragments.AlternateChatFragment;
import core.app.main.fragments.ChangeWelcomeFragment;
import core.app.main.fragments.ChannelEvents;
import core.app.main.fragments.ChannelUsersFragment;
import core.app.main.fragments.ChannelViewImpl;
import core.app.main.fragments.ConferenceFragment;
import core.app.main.fragments.MediaPreviewFragment;
import core.app.main.fragments.MutedListFragment;
import core.app.main.fragments.PhoneStateFragment;
import core.app.main.fragments.SetupWindowFocusFragment;
import core.app.main.fragments.UserProfileFragment;
import core.app.main.fragments.VideoFragment;
import core.app.main.model.ChannelInfo;
import core.app.main.model.MediaUser;
import core.app.main.model.ViewController;
import core.app.main.session.MediaCallManager;
import core.app.main.session.SessionManager;
import core.app.main.util.Logger;
import core.app.media.ShareSource;
import core.app.media.TxStatus;
import tv.ip.mano.R;
import tv.ip.my.screenRecorder.RecorderService;

public class MyVideoActivity extends BaseActivity implements CallController.CallControllerListener, ChannelHost, MediaCallManager.MediaCallListener, SessionManager.SessionListener, PhoneStateFragment.ChannelListener {
    public ViewGroup bottomContainer;
    public List<MediaUser> allUsers;
    public String profileNickname;
    public View overlayView;
    public ImageButton fullscreenButton;
    public ImageButton cameraToggleButton;
    public View cameraPreview;
    public View confPanel;
    public ImageButton micButton;
    public ImageButton cameraButton;
    public boolean bottomHidden;
    public ImageButton chatButton2;
    public boolean myChannelSetUp;
    public ImageButton soundButton;
    public FloatingActionButton fabMain;
    public ImageButton settingsButton;
    public FloatingActionMenu fabMenu;
    public View privateMessageLayout;
    public TextView privateMessageNameText;
    public TextView titleText2;
    public ImageButton backButton;
    public TextView titleText;
    public ViewGroup leftContainer;
    public ViewGroup bottomControls;
    public String channelName;
    public CallController callController;
    public ViewGroup rightPanel;
    public Runnable endShowRunnable;
    public ViewGroup centerPanel;
    public Runnable countdownRunnable;
    public TextView counterText;
    public ImageButton operatorButton;
    public VideoFragment channelState;
    public ViewController chatFragment;
    public l notificationBuilder;
    public ChannelInfo channelInfo;
    public SimpleDraweeView avatarView2;
    public ChannelListListener channelListListener;
    public TextView fullChatSubtitleText;
    public ActivityMarker channelListView;
    public ImageButton muteButton;
    public ContentListener contentListener;
    public ImageButton voiceButton;
    public ImageButton audioToggleButton;
    public AudioListener audioListener;
    public TextView countdownText;
    public List<MediaUser> usersList;
    public List<MediaUser> channelList;
    public CountDownTimer countDownTimer = null;
    public boolean audioMuted = false;
    public boolean controlsLocked = false;
    public boolean startTransmission = false;
    public int activeIndex = 0;
    public MediaUser selectedUser = null;
    public Handler endShowHandler = new Handler();
    public Handler countdownHandler = new Handler();
    public int pendingCount = 0;
    public String channelTitle = "";
    public String pendingChannelName = null;
    public boolean channelPrivate = false;
    public boolean txEnabled = false;
    public boolean chatVisible = false;
    public boolean autoJoin = false;
    public boolean closeOnBack = false;
    public Handler uiHandler = new Handler();
    public Handler backgroundHandler = new Handler();
    public CallSession activeTask = null;
    public TransferSession channelSession = null;
    public MediaCallManager activeDialog = null;
    public boolean isLocked = false;
    public NotificationManager notificationManager = null;
    public boolean notificationShown = false;
    public long backPressCount = 1L;

    public interface ChatListener {
        void onChannelReady();

        void onCountChanged(int count);

        void onMediaUpdated(Long mediaId, int width, int height);

        void onChannelChanged(ShareSource.Entry entry);

        void onRefresh();

        void onMessageReceived(TxStatus txStatus);

        void onUsersChanged(List<MediaUser> list);

        void onResumed();

        void onPaused();

        void onVolumeChanged(int volume);

        void onMediaChanged(VideoFragment.PlayInfo playInfo, Long mediaId);

        void onPositionChanged(Long mediaId, int currentPosition, int duration);

        void onChatMessage(Long id, String message, boolean flag1, boolean flag2);

        void onTouch(Long mediaId, MotionEvent motionEvent);

        void onClose();
    }

    public interface ActivityMarker {}

    public interface ChannelListListener {
        void onChannelListUpdated(List<MediaUser> list);
    }

    public interface AudioListener {
        boolean isActive();

        void onExitRequested();

        void hideControls();
    }

    public interface ContentListener {}

    public class TabPagerAdapter extends h0 {
        public int pageCount = 3;

        public TabPagerAdapter(c0 fragmentManager) {
            super(fragmentManager);
            appController.config.getClass();
            appController.config.getClass();
        }

        // Picks the page fragment from the type of the tab at this position.
        @Override
        public m e(int index) {
            int ordinal = TabType.fromObject(tabLayout.g(index).a).ordinal();
            return ordinal != 1
                    ? ordinal != 2
                    ? ordinal != 3
                    ? ordinal != 4 ? ordinal != 5 ? new m() : new ActivityPeriodFragment()
                    : MediaPreviewFragment.newInstance(appController.config.getMediaUrl(), true)
                    : new ConferenceFragment() : new ChannelUsersFragment()
                    : AppController.instance.config.chatMode >= 0 ? new AlternateChatFragment() : new ChannelViewImpl();
        }

        @Override
        public int c() {
            return pageCount;
        }
    }

    public class ChannelSlot {
        public int index;
        public TabType section;

        public ChannelSlot(int index, TabType section) {
            this.index = index;
            this.section = section;
        }
    }

    @Override
    public void showMutedList() {
        if (isBusy()) {
            return;
        }

        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }

        c0 fragmentManager = getSupportFragmentManager();
        c.l.b.a aVar = new c.l.b.a(fragmentManager);
        aVar.b(R.id.root, new MutedListFragment());
        aVar.d("channel_chat_muted_list_fragment");
        aVar.f();
        ((InputMethodManager) MyVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public final void setupMyChannel() {
        Logger.log("MyVideoActivity", "setupMyChannel()");
        if (!myChannelSetUp) {
            if (appController.isMyChannelOrCall()) {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyChannelOrCall (1)");
                appController.setChannelPrivate(channelPrivate);

                if (pendingChannelName != null) {
                    appController.setChannelName(pendingChannelName);
                }
                appController.initMyChannel();
                if (appController.isIAmOperator() && !appController.fabDisabled) {
                    updateFabVisibility();
                }
                setupClsControls();
                myChannelSetUp = true;
            }

            if (appController.isMyChannel() || appController.isIAmOperator()) {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyChannel || isIAmOperator (3)");
                appController.config.getClass();
                bottomContainer.setVisibility(View.VISIBLE);
                operatorButton.setVisibility(View.VISIBLE);
                if (appController.isMyChannel()) {
                    Logger.log("MyVideoActivity", "setupMyChannel() - mTxEnabled: " + txEnabled + " startTransmission: " + startTransmission);
                    if (txEnabled || startTransmission) {
                        appController.startTx(appController.getTxSource(), true, true);
                    }
                }
            }
            appController.pendingAction = null;
        }
        ContentListener listener = contentListener;
        if (listener != null) {
            ((ConferenceFragment) listener).updateControls();
        }
        channelName = appController.channelName;
        if (!notificationShown) {
            showInsideChannelNotification();
        }
        try {
            if (!appController.config.simpleMode && appController.channelName.endsWith("-p")) {
                cameraPreview.setVisibility(View.VISIBLE);
            }
            String s0 = appController.getChannelOwner();
            avatarView2.setImageURI(Uri.parse(appController.config.getAvatarUrl(s0)));

            titleText2.setText(appController.getDisplayName(s0));
            fullChatSubtitleText.setText(appController.getDisplayName(s0));
            if (appController.isCall() && appController.audioOnly) {
                e.c.i.p.b_2.b(R.drawable.ic_screen_avatar_call_big).a();
            } else {
                String imageUrl;
                if (appController.isConferenceMode()) {
                    String speaker = appController.getActiveSpeaker();
                    if (speaker == null) {
                        return;
                    }
                    imageUrl = AppController.instance.config.getAvatarUrl(speaker);
                } else {
                    imageUrl = AppController.instance.config.getChannelImageUrl(appController.channelName);
                }
                Uri.parse(imageUrl);
            }
            noOp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getGender() {
        String str = appController.config.profile.gender;
        if (str == null || str.isEmpty()) {
            return "";
        } else {
            switch (str) {
                case "F":
                case "M":
                case "f":
                case "m":
                    return str.toLowerCase();
                default:
                    return "o";
            }
        }
    }

    public void showBottomView() {
        if (AppController.DEBUG) {
            Log.d("RESIZELOG", "showBottomView");
        }
        if (!bottomHidden) {
            return;
        }
        bottomHidden = false;
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white_18dp);
        fadeInBottomControls(3000L);
        try {
            if (getResources().getConfiguration().orientation == 1) {
                bottomControls.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 4.0F));
            } else {
                int layoutMode = Constants.layoutMode;
                bottomControls.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 5.0F));
            }
            hideOverlay();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        VideoFragment videoFragment = channelState;
        if (videoFragment != null) {
            long mediaId;
            if (videoFragment.hasActiveMedia && videoFragment.activeMediaId != null) {
                mediaId = videoFragment.activeMediaId;
            } else {
                mediaId = 0L;
            }
            onMediaIdReceived((int) mediaId);
        }
        refreshLayout();
    }

    public final void updateFabVisibility() {
        Constants config = appController.config;
        if (!config.simpleMode) {
            config.getClass();
            fabMenu.a(false);
            fabMain.setVisibility(View.GONE);
            fabMenu.setVisibility(View.GONE);
            if (appController.isIAmOperator()) {
                fabMenu.setVisibility(View.VISIBLE);
            } else {
                fabMain.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void showInsideChannelNotification() {
        try {
            notificationShown = true;

            PendingIntent activity = PendingIntent.getActivity(this, 10, new Intent(this, MyVideoActivity.class).setFlags(603979776), 0);
            PendingIntent activity2 = PendingIntent.getActivity(this, 10, new Intent(this, MyVideoActivity.class).setFlags(603979776).setAction("close"), 0);
            String str4 = channelTitle;
            String format = String.format("%s", str4 == null || str4.isEmpty() ? appController.channelName : str4);
            l lVar = new l(this, "inside_channel_notification_channel");
            this.notificationBuilder = lVar;
            lVar.v.icon = R.drawable.ic_logo_white_36dp;
            lVar.q = AppController.resolveColor(this, R.color.mainColor);
            lVar.o = "service";
            lVar.r = 1;
            lVar.k = -1;
            lVar.v.when = AppController.instance.currentTime();
            lVar.g = activity;
            lVar.k(format);
            lVar.d(format);
            lVar.g(2, true);

            String string = getString(R.string.menu_exit_live_stream);
            this.notificationBuilder.a(android.R.drawable.ic_menu_close_clear_cancel, string, activity2);
            this.notificationBuilder.e(String.format("%s", getString(R.string.in_channel)));

            NotificationManager notificationManager = this.notificationManager;
            if (notificationManager != null) {
                notificationManager.notify(3, this.notificationBuilder.b());
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void showWelcomeMessageFragment() {
        if (isBusy()) {
            return;
        }

        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }

        c0 fragmentManager = getSupportFragmentManager();
        c.l.b.a aVar = new c.l.b.a(fragmentManager);
        aVar.b(R.id.root, new ChangeWelcomeFragment());
        aVar.d("change_welcome_message_fragment");
        aVar.f();
        ((InputMethodManager) MyVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public void showProfile(String nickname, boolean full, boolean checkModerator) {
        if (isBusy()) {
            return;
        }
        if (!appController.config.canShowProfiles()) {
            return;
        }
        if (appController.config.simpleMode) {
            if (checkModerator && !appController.isModerator()) {
                return;
            }
            if (appController.config.isPrivateChatEnabled()) {
                if (!appController.config.simpleMode && (appController.isModerator() || appController.channelAccess.allowedUsers.contains(nickname))) {
                    openPrivateChat(nickname, false);
                }
            }
            return;
        }

        profileNickname = nickname;
        // Viewers of a closed channel always get the full profile.
        boolean showFull = !appController.channelAccess.isOpen() && !appController.isIAmOperator() ? true : full;
        c0 fragmentManager = getSupportFragmentManager();
        l0 aVar = new c.l.b.a(fragmentManager);
        aVar.b(R.id.root, UserProfileFragment.newInstance(nickname.toLowerCase(), showFull));
        aVar.d("profile_fragment");
        aVar.f();
        ((InputMethodManager) MyVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void onNicknameClicked(String nickname) {
        showProfile(nickname, false, false);
    }

    public final void sortUserList() {

        for (MediaUser u: usersList) {
            if (u.displayName == null || u.displayName.isEmpty()) {
                u.displayName = u.nickname;
            }
        }

        // Order: priority, operators, private users, subscribers, then display name.
        Collections.sort(usersList, new Comparator<MediaUser>() {
            @Override
            public int compare(MediaUser u1, MediaUser u2) {
                if (u1.priority > 0 && u2.priority <= 0) {
                    return -1;
                } else if (u2.priority > 0 && u1.priority <= 0) {
                    return 1;
                } else if (appController.isOperator(u1.nickname) && !appController.isOperator(u2.nickname)) {
                    return -1;
                } else if (appController.isOperator(u2.nickname) && !appController.isOperator(u1.nickname)) {
                    return 1;
                }  else if (appController.isPrivateUser(u1.nickname) && !appController.isPrivateUser(u2.nickname)) {
                    return -1;
                } else if (appController.isPrivateUser(u2.nickname) && !appController.isPrivateUser(u1.nickname)) {
                    return 1;
                } else if (u1.subscriber && !u2.subscriber) {
                    return -1;
                } else if (u2.subscriber && !u1.subscriber) {
                    return 1;
                } else if (u1.displayName == null) {
                    return -1;
                } else if (u2.displayName == null) {
                    return 1;
                } else {
                    return u1.displayName.toLowerCase().compareTo(u2.displayName.toLowerCase());
                }
            }
        });
    }

    @Override
    public void showChannelEventSetup() {
        if (isBusy()) {
            return;
        }

        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }

        c0 fragmentManager = getSupportFragmentManager();
        c.l.b.a aVar = new c.l.b.a(fragmentManager);
        aVar.b(R.id.root, new ChannelEvents());
        aVar.d("channel_event_setup_fragment");
        aVar.f();
        ((InputMethodManager) MyVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public final void stopTransmission() {
        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "stopTx()");
        }
        if (!appController.audioOnly) {
            if (listeners != null && !listeners.isEmpty()) {
                // Call onClose method to notify listeners
                for (Object o : listeners) {
                    if (o != null) {
                        ((ChatListener) o).onClose();
                    }
                }
            }

            cameraToggleButton.setVisibility(View.GONE);
        }

        micButton.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);

        appController.transmitting = false;
        notifyListenersPaused();
        isLocked = false;

        if (appController.config.isScreenRecording()) {
            Intent screenRecorderIntent = new Intent(this, RecorderService.class);
            screenRecorderIntent.setAction("iptv.intent.action.CLOSE");
            startService(screenRecorderIntent);
        }

        appController.stopTx();

        if (AppController.DEBUG) {
            Log.d("AUDIOLOG", "stopTx");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContentListener listener = MyVideoActivity.this.contentListener;
                if (listener != null) {
                    ((ConferenceFragment) listener).updateControls();
                }
            }
        });

        countdownText.setVisibility(View.GONE);
        CountDownTimer timer = countDownTimer;
        if (timer != null) {
            timer.cancel();
        }
        setIconTint(chatButton2, false);
    }

    @Override
    public void showSetupWindowFocus() {
        if (isBusy()) {
            return;
        }

        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }

        c0 fragmentManager = getSupportFragmentManager();
        l0 aVar = new c.l.b.a(fragmentManager);
        aVar.b(R.id.root, new SetupWindowFocusFragment());
        aVar.d("setup_window_focus_fragment");
        aVar.f();
        ((InputMethodManager) MyVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void onChatFragmentCreated(ViewController fragment) {
        chatFragment = fragment;

        ((ChannelViewImpl) fragment).setExpanded(false);

        try {
            applyChannelState(false, null, null);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public final void updateUserInList(MediaUser mediaUser) {
        if (mediaUser == null || mediaUser.nickname == null || mediaUser.nickname.isEmpty()) {
            return;
        }

        for (MediaUser u: channelList) {
            if (mediaUser.nickname.equalsIgnoreCase(u.nickname)) {
                u.status = mediaUser.status;
                u.statusText = mediaUser.statusText;

                if (channelListView != null) {
                    ((ChannelUsersFragment) channelListView).setUsers(channelList, allUsers, usersList);
                }

                break;
            }
        }

        String currentVideoPlaying = appController.getActiveSpeaker();
        if (currentVideoPlaying != null && mediaUser.nickname.equalsIgnoreCase(currentVideoPlaying)) {
            if (selectedUser == null) {
                selectedUser = mediaUser;
            }
        }
    }

    @Override
    public int getUserAge() {
        long birthDate = appController.config.profile.birthDate;
        int age = 0;
        if (birthDate != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(birthDate);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(System.currentTimeMillis());

            age = calendar2.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
            if (calendar.get(Calendar.MONTH) > calendar2.get(Calendar.MONTH) ||
                    (calendar.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                            calendar.get(Calendar.DATE) > calendar2.get(Calendar.DATE))) {
                age--;
            }
        }
        return age;
    }

    public final void onMediaIdReceived(int index) {
        activeIndex = index;
        audioMuted = index == -1;

        if (channelListView != null) {
            ((ChannelUsersFragment) channelListView).setUsers(channelList, allUsers, usersList);
        }

        MediaUser u = null;
        for (MediaUser mu: channelList) {
            if (mu.mediaId == index || mu.altMediaId == index) {
                u = mu;
                break;
            }
        }

        if (u != null) {
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getNickname: " + u.nickname);
            }
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getMediaId: " + u.mediaId);
            }
            selectedUser = u;

            if (appController.isConferenceMode()) {
                Uri.parse(AppController.instance.config.getAvatarUrl(u.nickname));
                noOp();
            }
        }
    }
}
