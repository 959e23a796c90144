package tv.ip.my.activities;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import c.l.b.c0;
import c.l.b.l0;
import c.l.b.m;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import lib.common.client.activities.ActivityCallbacks;
import lib.common.client.activities.BaseActivity;
import lib.common.client.cloud.CloudStreamController;
import lib.common.client.cloud.CloudStreamMedia;
import lib.common.client.core.AppState;
import lib.common.client.core.ChannelData;
import lib.common.client.core.Constants;
import lib.common.client.fragments.AvSettingsFragment;
import lib.common.client.fragments.BaseVideoFragment;
import lib.common.client.fragments.MainVideoFragment;
import lib.common.client.fragments.PhoneStateFragment;
import lib.common.client.fragments.PlayerFragment;
import lib.common.client.fragments.SelectActivityPeriodFragment;
import lib.common.client.fragments.SetupYtPlaylistFragment;
import lib.common.client.fragments.UsersFragment;
import lib.common.client.panels.OverlayPanel;
import lib.common.client.panels.UserButtonFragment;
import lib.common.client.panels.UserButtonsPanel;
import lib.common.client.store.Store;
import lib.common.client.video.PlayerControls;
import lib.common.client.video.PlayerLayout;
import lib.common.client.video.VideoPlayer;
import lib.common.media.UserData;
import lib.common.media.UserVideo;

import org.json.JSONArray;
import org.json.JSONException;
import tv.ip.mano.R;
import tv.ip.my.screenRecorder.RecorderService;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.permission.Permission;

public class MyVideoActivity extends BaseActivity implements CloudStreamController.Listener, ActivityCallbacks,
        UserButtonsPanel.Listener, OverlayPanel.Listener, PhoneStateFragment.Listener {
    public static int SHARED_VALUE;
    public ViewGroup extraContainer;
    public List<VideoPlayer> permittedVideoPlayers;
    public ImageButton clsCloseButton;
    public ImageButton clsRecordButton;
    public ImageButton clsPauseRecordButton;
    public ImageButton clsStopRecordButton;
    public ChannelData channelData;
    public ImageButton clsPlayButton;
    public ImageButton clsPauseButton;
    public ImageButton clsStopButton;
    public TextView clsRecordTimeText;
    public TextView titleText;
    public TextView descriptionText;
    public TextView subtitleText;
    public ImageButton sendButton;
    public View loadingView;
    public ImageButton emojiButton;
    public View overlayView;
    public ImageButton muteButton;
    public TextView messageText;
    public ImageButton unmuteButton;
    public View emptyView;
    public ImageButton transmitButton;
    public boolean initialized;
    public ImageButton cameraButton;
    public boolean paused;
    public ImageButton screenButton;
    public String mainVideoNick;
    public ImageButton chatButton;
    public TextView counterText;
    public ImageButton optionsButton;
    public ViewGroup rootContainer;
    public CloudStreamController cloudStream;
    public ViewGroup mainVideoContainer;
    public Runnable hideControlsRunnable;
    public TextView statusText;
    public ChannelViewPager viewPager;
    public TabLayout tabLayout;
    public PlayerFragment playerFragment;
    public PlayerControls playerControls;
    public PlayerLayout playerLayout;
    public UsersView usersView;
    public ImageButton menuButton;
    public ImageButton clipboardButton;
    public MainVideoFragment mainVideoFragment;
    public List<VideoPlayer> videoPlayers;
    public List<VideoPlayer> visibleVideoPlayers;
    public boolean controlsHidden = false;
    public VideoPlayer selectedVideoPlayer = null;
    public Handler handler = new Handler();
    public String pendingNick = null;
    public boolean tabsReady = false;
    public boolean autoReconnect = false;
    public Handler controlsHandler = new Handler();
    public Handler statusHandler = new Handler();
    public CloudStreamMedia cloudStreamMedia = null;
    public UserButtonsPanel userButtonsPanel = null;
    public boolean fragmentShown = false;
    public OverlayPanel overlayPanel = null;
    public boolean cameraOverlay = false;
    public boolean recordingStopped = false;
    public TxMode txMode = TxMode.NONE;

    public interface VideoEventListener {
        void onConnected();

        void onDisconnected();

        void onUserVolumeChanged(Long userId, int volume, int position);

        void onMediaStateChanged(PlayerFragment.State state, Long mediaId);

        void onStopped();

        void onVolumeChanged(int volume);

        void onVideoTouched(Long viewId, MotionEvent event);

        void onSizeChanged(int sizePx);

        void onChatMessage(Long userId, String message, boolean isInitializing, boolean history);

        void onSeekChanged(Long userId, int seek, int seekMax);

        void onStarted();

        void onCleared();

        void onUserVideoStateChanged(UserVideo.State userVideoState);

        void onUsersChanged(List<VideoPlayer> users);

        void onUserData(UserData userData);
    }

    public interface UsersView {}

    public interface VideoPlayersListener {
        void onVideoPlayersChanged(List<VideoPlayer> videoPlayers);
    }

    public enum Tab {
        UNKNOWN,
        CHAT,
        CONFERENCE,
        SETTINGS,
        EXTRA,
        ROOM;

        public static Tab from(Object tag) {
            if (tag == null) {
                return UNKNOWN;
            }
            return (Tab) tag;
        }
    }

    public enum TxMode {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA
    }

    public static void checkDrawOverlayPermission(final MyVideoActivity myVideoActivity, final boolean isCameraOverlay) {
        if (myVideoActivity.app.constants.isScreenShareEnabled()) {
            if (AppState.DEBUG) {
                Log.v("MyVideoActivity", "checkDrawOverlayPermission() - cameraOverlay: " + isCameraOverlay);
            }
            myVideoActivity.cameraOverlay = isCameraOverlay;
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(myVideoActivity.getApplicationContext())) {
                if (AppState.DEBUG) {
                    Log.v("VIDEOCAPTURELOG", "We already have permission for it.");
                }
                Intent intent = new Intent(myVideoActivity, RecorderService.class);
                intent.setAction("iptv.intent.action.LAUNCHER");
                myVideoActivity.startService(intent);
                myVideoActivity.recordingStopped = false;
                Intent intent2 = new Intent(myVideoActivity, RecorderService.class);
                intent2.setAction("iptv.intent.action.START_RECORDING");
                intent2.putExtra("camera_overlay", myVideoActivity.cameraOverlay);
                myVideoActivity.startService(intent2);
                myVideoActivity.onScreenRecordingStarted();
                return;
            }
            if (AppState.DEBUG) {
                StringBuilder builder = new StringBuilder("Requesting Permission");
                builder.append(Settings.canDrawOverlays(myVideoActivity.getApplicationContext()));
                Log.v("VIDEOCAPTURELOG", builder.toString());
            }
            myVideoActivity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + myVideoActivity.getApplicationContext().getPackageName())), 123);
        }
    }

    public static void updateVideoPermission(MyVideoActivity myVideoActivity, String nick, boolean fromUpdateVideoPermissions) {
        if (!fromUpdateVideoPermissions) {
            myVideoActivity.removeVideoPlayer(nick, myVideoActivity.permittedVideoPlayers);
        } else if (myVideoActivity.findVideoPlayer(nick, myVideoActivity.permittedVideoPlayers) == null) {
            VideoPlayer videoPlayer = new VideoPlayer(nick);
            VideoPlayer oldVideoPlayer = myVideoActivity.findVideoPlayer(nick, myVideoActivity.videoPlayers);
            if (oldVideoPlayer != null && oldVideoPlayer.title != null && !oldVideoPlayer.title.isEmpty()) {
                videoPlayer.title = oldVideoPlayer.title;
            }
            videoPlayer.videoPermitted = true;
            videoPlayer.addedAt = System.currentTimeMillis();
            myVideoActivity.permittedVideoPlayers.add(videoPlayer);
        }
    }

    @Override
    public void onAudioStateChanged() {
        if (app.audioMuted) {
            muteButton.setVisibility(View.GONE);
            unmuteButton.setVisibility(View.VISIBLE);
        } else {
            muteButton.setVisibility(View.VISIBLE);
            unmuteButton.setVisibility(View.GONE);
        }
        if (this.usersView != null) {
            ((UsersFragment) this.usersView).adapter.notifyDataSetChanged();
        }
    }

    public final void closeMainVideo() {
        if (this.mainVideoFragment != null) {
            if (this.mainVideoFragment.s0()) {
                c0 supportFragmentManager = getSupportFragmentManager();
                c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
                transaction.i(this.mainVideoFragment);
                transaction.e();
            }
            this.mainVideoFragment.release();
        }
        this.mainVideoContainer.setVisibility(View.GONE);
        this.mainVideoFragment = null;
        if (mainVideoNick != null && !mainVideoNick.isEmpty()) {
            VideoPlayer mainVideo = findVideoPlayer(mainVideoNick, this.videoPlayers);
            if (mainVideo != null) {
                mainVideo.userInfo = Store.instance.getUserInfo(mainVideoNick);
                refreshVideoPlayers();
                if (this.usersView != null) {
                    ((UsersFragment) this.usersView).updateVideoPlayers(this.visibleVideoPlayers, permittedVideoPlayers, this.videoPlayers);
                }
            }
        }
        mainVideoNick = null;
        app.mainVideo = null;
        if (isTabSelected(Tab.CONFERENCE) && ((app.isOwner() || app.isAdmin() || !app.locked) && !app.transmitting)) {
            startConference();
        }
    }

    @Override
    public void hideUserButtonFragment(String userButtonFragmentTag) {
        try {
            UserButtonFragment userButtonFragment = (UserButtonFragment) getSupportFragmentManager().I(userButtonFragmentTag);
            userButtonFragment.getClass();
            c0 supportFragmentManager = getSupportFragmentManager();
            c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
            transaction.k(R.anim.slide_top_in, R.anim.slide_bottom_out);
            transaction.i(userButtonFragment);
            transaction.f();
            fragmentShown = false;
            userButtonsPanel.fragmentShown = false;
        } catch (Exception e) {
        }
        app.constants.getClass();
        setRequestedOrientation(2);
    }

    @Override
    public void showSelectActivityPeriod() {
        if (isClosing()) {
            return;
        }
        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }
        c0 supportFragmentManager = getSupportFragmentManager();
        c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
        transaction.b(R.id.root, new SelectActivityPeriodFragment());
        transaction.d("select_activity_period_fragment");
        transaction.f();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public final VideoPlayer findVideoPlayer(String nick, List<VideoPlayer> videoPlayerList) {
        for (VideoPlayer videoPlayer : videoPlayerList) {
            if (videoPlayer.nick.toLowerCase().equals(nick.toLowerCase())) {
                return videoPlayer;
            }
        }
        return null;
    }

    @Override
    public String getLocationJson() {
        Constants constants = app.constants;
        constants.getClass();
        JSONArray array = new JSONArray();
        if (constants.config.locationEnabled && constants.latitude != 0.0d && constants.longitude != 0.0d) {
            try {
                array.put(constants.longitude);
                array.put(constants.latitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String result = array.toString();
        return result == null ? "" : result;
    }

    @Override
    public void changeTxType(TxMode txMode, boolean isOn) {
        TxMode screenMode = TxMode.SCREEN;
        TxMode cameraMode = TxMode.CAMERA;
        TxMode screenCameraMode = TxMode.SCREEN_CAMERA;
        if (AppState.DEBUG) {
            StringBuilder builder = new StringBuilder("changeTxType() - currentTxMode: ");
            builder.append(getTxMode().name());
            builder.append(" - new txMode: ");
            builder.append(txMode.name());
            builder.append(": ");
            builder.append(isOn);
            Log.d("MyVideoActivity", builder.toString());
        }
        int ordinal = getTxMode().ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    return;
                }
                if (!app.constants.isScreenShareEnabled()) {
                    return;
                }
                int ordinal2 = txMode.ordinal();
                if (ordinal2 != 1) {
                    if (ordinal2 == 2 && !isOn) {
                        stopTransmission();
                        setButtonSelected(transmitButton, true);
                        setTxMode(cameraMode);
                        requestTxPermissions();
                        return;
                    }
                    return;
                }
                if (isOn) {
                    return;
                }
                setTxMode(screenMode);
                this.cameraOverlay = false;
                Intent intent = new Intent(this, RecorderService.class);
                intent.setAction("iptv.intent.action.CHANGE_CAMERA_STATE");
                intent.putExtra("camera_overlay", this.cameraOverlay);
                startService(intent);
                return;
            } else if (!app.constants.isScreenShareEnabled()) {
                return;
            } else {
                int ordinal3 = txMode.ordinal();
                if (ordinal3 != 1) {
                    if (ordinal3 == 2) {
                        if (isOn) {
                            Intent intent2 = new Intent(this, RecorderService.class);
                            intent2.setAction("iptv.intent.action.START_RECORDING");
                            startService(intent2);
                            this.recordingStopped = false;
                            return;
                        }
                        Intent intent3 = new Intent(this, RecorderService.class);
                        intent3.setAction("iptv.intent.action.STOP_RECORDING");
                        startService(intent3);
                        this.recordingStopped = true;
                        return;
                    }
                    return;
                } else if (!isOn) {
                    return;
                } else {
                    if (!this.recordingStopped) {
                        if (!Permission.hasPermission(this, "android.permission.CAMERA")) {
                            return;
                        }
                        setTxMode(screenCameraMode);
                        this.cameraOverlay = true;
                        Intent intent4 = new Intent(this, RecorderService.class);
                        intent4.setAction("iptv.intent.action.CHANGE_CAMERA_STATE");
                        intent4.putExtra("camera_overlay", this.cameraOverlay);
                        startService(intent4);
                        return;
                    }
                    stopTransmission();
                    setButtonSelected(transmitButton, true);
                    setTxMode(cameraMode);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyVideoActivity.this.requestTxPermissions();
                        }
                    }, 1000);
                    return;
                }
            }
        } else if (txMode.ordinal() != 2) {
            return;
        } else {
            if (!app.constants.isScreenShareEnabled()) {
                return;
            }
            if (isOn) {
                if (isCameraEnabled()) {
                    setTxMode(screenCameraMode);
                } else {
                    setTxMode(screenMode);
                }
                stopTransmission();
                setButtonSelected(transmitButton, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyVideoActivity.this.requestTxPermissions();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public String getSessionId() {
        return app.sessionId;
    }

    @Override
    public void showUserButtonFragment(m fragment, String tag, boolean withAnimation) {
        hideUserButtonFragment(tag);
        try {
            c0 supportFragmentManager = getSupportFragmentManager();
            c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
            if (withAnimation) {
                transaction.l(R.anim.slide_top_in, R.anim.slide_bottom_out, R.anim.slide_top_in, R.anim.slide_bottom_out);
            }
            transaction.h(R.id.root, fragment, tag, 1);
            transaction.f();
            fragmentShown = true;
            userButtonsPanel.fragmentShown = true;
            app.constants.getClass();
            setRequestedOrientation(1);
            if (this.playerControls != null) {
                ((BaseVideoFragment) this.playerControls).release();
            }
            if (this.mainVideoFragment != null) {
                this.mainVideoFragment.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showOverlayFragment(m fragment, String tag, boolean withAnimation) {
        hideOverlayFragment(tag);
        try {
            c0 supportFragmentManager = getSupportFragmentManager();
            c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
            if (withAnimation) {
                transaction.l(R.anim.slide_top_in, R.anim.slide_bottom_out, R.anim.slide_top_in, R.anim.slide_bottom_out);
            }
            transaction.h(R.id.root, fragment, tag, 1);
            transaction.f();
            fragmentShown = true;
            overlayPanel.fragmentShown = true;
            app.constants.getClass();
            setRequestedOrientation(1);
            if (this.playerControls != null) {
                ((BaseVideoFragment) this.playerControls).release();
            }
            if (this.mainVideoFragment != null) {
                this.mainVideoFragment.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isTabSelected(Tab tab) {
        TabLayout tabLayout = this.tabLayout;
        return Tab.from(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag()).equals(tab);
    }

    @Override
    public void refreshPlayer() {
        if (playerFragment != null) {
            playerFragment.refresh();
        }
    }

    @Override
    public void showAvSettings() {
        try {
            if (isClosing()) {
                return;
            }
            if (getSupportFragmentManager().J() > 0) {
                getSupportFragmentManager().X();
            }
            c0 supportFragmentManager = getSupportFragmentManager();
            c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
            transaction.b(R.id.root, new AvSettingsFragment());
            transaction.d("av_settings_fragment");
            transaction.f();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public final void removeVideoPlayer(String nick, List<VideoPlayer> videoPlayerList) {
        for (int i = 0; i < videoPlayerList.size(); i++) {
            if (videoPlayerList.get(i).nick.toLowerCase().equals(nick.toLowerCase())) {
                videoPlayerList.remove(i);
                return;
            }
        }
    }

    public final void showPhoneState() {
        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }
        c0 supportFragmentManager = getSupportFragmentManager();
        l0 transaction = new c.l.b.a(supportFragmentManager);
        transaction.b(R.id.root, new PhoneStateFragment());
        transaction.d("phone_state_fragment");
        transaction.f();
    }

    public final void requestTxPermissions() {
        if (AppState.DEBUG) {
            Log.d("MyVideoActivity", "requestTxPermissions - txMode: " + getTxMode().name());
        }
        if (getTxMode() == TxMode.NONE) {
            setTxMode(TxMode.CAMERA);
        }
        int ordinal = getTxMode().ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal == 3) {
                    checkPermissions(screenCameraPermissionListener, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
                    return;
                }
                return;
            }
            checkPermissions(screenPermissionListener, "android.permission.RECORD_AUDIO");
        } else if (app.audioOnly) {
            checkPermissions(this.audioPermissionListener, "android.permission.RECORD_AUDIO");
        } else {
            checkPermissions(this.cameraPermissionListener, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        }
    }

    @Override
    public void showSetupYtPlaylist() {
        if (isClosing()) {
            return;
        }
        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }
        c0 supportFragmentManager = getSupportFragmentManager();
        l0 transaction = new c.l.b.a(supportFragmentManager);
        transaction.b(R.id.root, new SetupYtPlaylistFragment());
        transaction.d("setup_yt_playlist_fragment");
        transaction.f();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void closeActivity(boolean enterAutoReconnect) {
        app.exitReason = AppState.ExitReason.EXIT_TRANSMISSION;
        if (AppState.DEBUG) {
            Log.d("CHANNELBUGLOG", "MyVideoActivity: closeActivity -> finish");
        }
        finish();
    }

    public void setupClsControls() {
        if (AppState.DEBUG) {
            StringBuilder builder = new StringBuilder("setupClsControls: cls state: ");
            builder.append(this.cloudStream.getState());
            Log.d("CLOUDSTREAMLOG", builder.toString());
        }
        this.clsPlayButton.setVisibility(View.GONE);
        this.clsPauseButton.setVisibility(View.GONE);
        this.clsStopButton.setVisibility(View.GONE);
        this.clsRecordButton.setVisibility(View.GONE);
        this.clsPauseRecordButton.setVisibility(View.GONE);
        this.clsStopRecordButton.setVisibility(View.GONE);
        this.clsRecordTimeText.setVisibility(View.GONE);
        this.clsCloseButton.setVisibility(View.VISIBLE);
        int ordinal = this.cloudStream.getState().ordinal();
        if (ordinal == 0) {
            if (AppState.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_STOPPED");
            }
            this.clsPlayButton.setVisibility(View.VISIBLE);
            this.clsRecordButton.setVisibility(View.VISIBLE);
        } else if (ordinal == 1) {
            if (AppState.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING");
            }
            this.clsPauseButton.setVisibility(View.VISIBLE);
            this.clsStopButton.setVisibility(View.VISIBLE);
        } else if (ordinal == 2) {
            if (AppState.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING_PAUSED");
            }
            this.clsPlayButton.setVisibility(View.VISIBLE);
            this.clsStopButton.setVisibility(View.VISIBLE);
        } else if (ordinal == 3) {
            if (AppState.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING");
            }
            this.clsPauseRecordButton.setVisibility(View.VISIBLE);
            this.clsStopRecordButton.setVisibility(View.VISIBLE);
            this.clsRecordTimeText.setVisibility(View.VISIBLE);
        } else if (ordinal == 4) {
            if (AppState.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING_PAUSED");
            }
            this.clsRecordButton.setVisibility(View.VISIBLE);
            this.clsStopRecordButton.setVisibility(View.VISIBLE);
            this.clsRecordTimeText.setVisibility(View.VISIBLE);
        }
        CloudStreamMedia media = this.cloudStreamMedia;
        if (media != null && media.count == 0) {
            this.clsPlayButton.setVisibility(View.GONE);
        }
        if (app.canRecord()) {
            String channelName = app.getChannel().name;
            if (channelName != null && app.isRecordingBlocked(channelName)) {
                this.clsRecordButton.setVisibility(View.GONE);
            }
        } else {
            this.clsRecordButton.setVisibility(View.GONE);
        }
        if (this.controlsHidden) {
            hideControls(false);
        } else {
            showControls(false);
        }
        updateClsStatus();
    }
}
