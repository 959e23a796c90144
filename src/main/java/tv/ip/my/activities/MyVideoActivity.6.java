package tv.ip.my.activities;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.l.b.c0;

import com.facebook.drawee.view.SimpleDraweeView;
import java.util.List;

import lib.app.core.activity.AlertClickListener;
import lib.app.core.activity.AudioClickListener;
import lib.app.core.activity.AvatarLoadCallback;
import lib.app.core.activity.BannerCloseClickListener;
import lib.app.core.activity.BaseActivity;
import lib.app.core.activity.CameraClickListener;
import lib.app.core.activity.CameraToggleClickListener;
import lib.app.core.activity.CancelRecordCallback;
import lib.app.core.activity.CastClickListener;
import lib.app.core.activity.ChannelHost;
import lib.app.core.activity.ChannelPollCallback;
import lib.app.core.activity.ChatClickListener;
import lib.app.core.activity.ChatToggleClickListener;
import lib.app.core.activity.CloudStateCallback;
import lib.app.core.activity.DelayedSetupRunnable;
import lib.app.core.activity.FloatingFullscreenClickListener;
import lib.app.core.activity.FullscreenClickListener;
import lib.app.core.activity.MicClickListener;
import lib.app.core.activity.MuteClickListener;
import lib.app.core.activity.PlayPauseClickListener;
import lib.app.core.activity.PrevChannelClickListener;
import lib.app.core.activity.ProfileClickListener;
import lib.app.core.activity.SecondChatClickListener;
import lib.app.core.activity.SecondMuteClickListener;
import lib.app.core.activity.SettingsClickListener;
import lib.app.core.activity.ShareClickListener;
import lib.app.core.activity.SoundClickListener;
import lib.app.core.activity.SubtitleClickListener;
import lib.app.core.activity.TitleActionClickListener;
import lib.app.core.activity.TitleExtraClickListener;
import lib.app.core.activity.TitleMenuClickListener;
import lib.app.core.activity.VideoClickListener;
import lib.app.core.cloud.CallController;
import lib.app.core.cloud.CallSession;
import lib.app.core.controller.AppController;
import lib.app.core.controller.TransferSession;
import lib.app.core.fragment.ChangeBannerFragment;
import lib.app.core.fragment.ChannelUpdater;
import lib.app.core.fragment.ChannelViewImpl;
import lib.app.core.fragment.TimePickerFragment;
import lib.app.core.fragment.VideoFragment;
import lib.app.core.interactive.MediaCallManager;
import lib.app.core.interactive.SessionManager;
import lib.app.core.model.ChannelInfo;
import lib.app.core.model.ChannelProfile;
import lib.app.core.model.MediaUser;
import lib.app.core.model.ViewController;
import lib.app.core.storage.ChannelDatabase;
import lib.app.core.util.Analytics;
import lib.app.core.util.Logger;
import org.json.JSONObject;
import tv.ip.my.screenRecorder.RecorderService;

public class MyVideoActivity extends BaseActivity
        implements CallController.Listener, ChannelHost,
        MediaCallManager.Listener, SessionManager.Listener, ChannelUpdater.Callback {

    // floating keyboard buttons
    public ImageButton btnPlayPause;
    public ImageButton btnFullscreen;
    public ImageButton btnCast;
    public ImageButton btnSettings;
    public ImageButton btnAudio;
    public ImageButton btnSubtitle;
    public TextView channelNameText;
    public ImageButton btnShare;
    public ImageButton fullscreenButton;
    public ImageButton cameraToggleButton;
    public ImageButton muteButton;
    public ImageButton chatButton;
    public View confPanel;
    public ImageButton micButton;
    public TextView channelInfoText;
    public ImageButton cameraButton;
    public ImageButton chatButton2;
    public boolean chatVisible;
    public ImageButton videoButton;
    public boolean closing;
    public ImageButton alertButton;
    public ImageButton muteButton2;
    public View overlayView;
    public ImageButton bannerCloseButton;
    public ViewGroup leftContainer;
    public ViewGroup rightPanel;
    public String channelName;
    public CallController adapterHolder;
    public Runnable hideBottomRunnable;
    public Runnable hideBottomControlsTask;
    public ImageButton chatToggleButton;
    public ImageButton profileButton;
    public Runnable pendingAction;
    public long recordingSeconds;
    public Runnable keepAliveRunnable;
    public ImageButton titleActionButton;
    public ImageButton titleMenuButton;
    public ImageButton titleExtraButton;
    public VideoFragment channelState;
    public View blankOverlay;
    public ViewController chatFragment;
    public ChannelInfo channelInfo;
    public SimpleDraweeView avatarView2;
    public TextView fullChatTitleText;
    public ChannelListListener mediaListener;
    public ActivityMarker channelListView;
    public ImageButton soundButton;
    public UserListListener userListListener;
    public ImageButton btnPrevChannel;
    public List<MediaUser> channelList;
    public boolean hasGenderSet = false;
    public boolean finishRequested = false;
    public boolean finishedByChannelChange = false;
    public Handler uiHandler = new Handler();
    public Handler bottomHideHandler = new Handler();
    public Handler hideBottomHandler = new Handler();
    public Handler uiHandler2 = new Handler();
    public String channelTitle = "";
    public String pendingChannelName = null;
    public boolean channelPrivate = false;
    public boolean channelSynchronized = false;
    public boolean autoJoin = false;
    public boolean autoHideEnabled = false;
    public boolean dialogShown = false;
    public Handler autoHideHandler = new Handler();
    public Handler backgroundHandler = new Handler();
    public CallSession activeTask = null;
    public TransferSession channelSession = null;
    public MediaCallManager activeDialog2 = null;
    public boolean dialogShowing = false;
    public SessionManager callController = null;
    public boolean autoStart = false;
    public NotificationManager notificationManager = null;
    public long backPressCount = 1L;
    public int retryCount = 0;
    // Restarts the transmission with the current preview while the channel is synchronized
    public Runnable requestMediaRunnable = new Runnable() {
        @Override
        public void run() {
            if (channelSynchronized) {
                appController.startTransmission(appController.getPreview(), false, false);
            }
        }
    };
    public Handler stopCheckHandler = new Handler();

    public interface ActivityMarker {
    }

    public interface ChannelListListener {
        void onChannelListUpdated(List<MediaUser> channels);
    }

    public enum ShareMode {NONE, CAMERA, SCREEN, SCREEN_CAMERA}

    @Override
    public void onDestroy() {
        if (AppController.DEBUG)
            Log.d("DESTROYLOG", "MyVideoActivity onDestroy");

        if (appController.config.isRecorderEnabled()) {
            if (appController.canTransmit()) {

                // Stop the recording service (if needed)
                Intent stopIntent = new Intent(this, RecorderService.class);
                stopIntent.setAction("iptv.intent.action.CLOSE");
                this.startService(stopIntent);
            }
        }

        long endTime = System.currentTimeMillis();
        long durationMs = endTime - recordingSeconds;
        Analytics analytics = appController.getAnalytics();
        String channel = appController.currentChannel;
        Bundle bundle = new Bundle();
        bundle.putString("channel", channel);
        bundle.putLong("duration", durationMs / 1000);
        analytics.logEvent(Analytics.Event.CHANNEL_SESSION, bundle);
        super.onDestroy();

        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Android 8.0+
                notificationManager.notify(3, AppController.buildInsideChannelNotification(this));
            } else { // Android 7/7.1 e abaixo
                notificationManager.cancel(3);
            }
        } catch (Exception e) {
            // ignore
        }

        hideBottomHandler.removeCallbacks(pendingAction);
        autoHideHandler.removeCallbacks(autoHideTask);
        backgroundHandler.removeCallbacks(requestMediaRunnable);
        uiHandler2.removeCallbacks(keepAliveRunnable);

        if (appController.chatEnabled) {
            appController.setChatEnabled(false);
        }

        if (adapterHolder.isInState(CallController.State.CLS_STATE_BOT_RECORDING)
                || adapterHolder.isInState(CallController.State.CLS_STATE_BOT_RECORDING_PAUSED)) {
            if (AppController.DEBUG)
                Log.d("CLOUDSTREAMLOG", "clsCancelRecord");
            lockControls(false);
            adapterHolder.cancelRecording(true, new CancelRecordCallback(this));
        } else if (adapterHolder.isInState(CallController.State.CLS_STATE_BOT_PLAYING_PAUSED)) {
        }

        stopCheckHandler.removeCallbacks(stopCheckTask);

        uiHandler.removeCallbacks(hideBottomRunnable);
        bottomHideHandler.removeCallbacks(hideBottomControlsTask);

        if (!finishedByChannelChange) {
            appController.exitChannel(finishRequested, false);
        }
        if (!finishRequested) {
            appController.closeChannel();
        } else {
            Intent channelIntent = new Intent("REQUEST_ENTER_CHANNEL");
            channelIntent.putExtra("EXTRA_CHANNEL", appController.currentChannel);
            LocalBroadcastManager.getInstance(this).sendBroadcast(channelIntent);
        }

        appController.onTransmissionClosed();

        if (AppController.DEBUG)
            Log.d("DESTROYLOG", "MyVideoActivity onDestroy end");

        if (channelSession != null) {
            channelSession.close();
            channelSession = null;
        }
        if (activeDialog2 != null) {
            Log.d("QUIZLOG", "finish");
            activeDialog2.items.clear();
            activeDialog2.state = MediaCallManager.State.FINISHED;
            try {
                activeDialog2.client.close();
            } catch (Exception e) {
                Logger.error(e);
            }
            activeDialog2 = null;
        }
        if (callController != null) {
            callController.stop();
            callController = null;
        }

        appController.screen = AppController.Screen.MAIN;

        if (appController.shouldRestartLauncher(this)) {
            Intent i = new Intent(this, MyInitActivity.class);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setAction(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            appController.setLauncherRestarted(true);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            String channelName = extras.getString("EXTRA_CHANNEL");
            appController.setCurrentChannel(channelName);
            String channelTitle = extras.getString("EXTRA_CHANNEL_TOPIC", null);
            if (channelTitle != null) {
                this.channelTitle = channelTitle;
                this.pendingChannelName = channelTitle;
            }
            channelPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);

            boolean inside_channel = extras.getBoolean("EXTRA_INSIDE_CHANNEL", false);

            if (appController.currentChannel == null || this.channelName == null
                    || appController.currentChannel.equalsIgnoreCase(this.channelName)) {

                // Process the parameters
                if (extras.containsKey("EXTRA_START_TX")) {
                    boolean EXTRA_TX = extras.getBoolean("EXTRA_START_TX", false);
                    boolean EXTRA_CAM = extras.getBoolean("EXTRA_CAMERA", false);
                    boolean EXTRA_SCR = extras.getBoolean("EXTRA_SCREEN", false);

                    ShareMode txmode;
                    if (EXTRA_CAM && EXTRA_SCR) {
                        txmode = ShareMode.SCREEN_CAMERA;
                    } else if (EXTRA_CAM) {
                        txmode = ShareMode.CAMERA;
                    } else if (EXTRA_SCR) {
                        txmode = ShareMode.SCREEN;
                    } else {
                        txmode = ShareMode.NONE;
                    }
                    setTxMode3(txmode);

                    if (EXTRA_TX) {
                        if (appController.isTransmitting()) {
                            appController.startTransmission(appController.getPreview(), true, true);
                        }
                    }
                }

            } else {
                finishRequested = true;
                appController.exitChannel(true, inside_channel);
                finishedByChannelChange = true;
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onNewIntent != channel -> finish");
                finish();
                return;
            }
        }

        String action = intent.getAction();
        boolean force = intent.getBooleanExtra("FORCE", false);

        if (action == null)
            return;

        switch (action) {
            case "close":
                closeActivity(force);
                break;
        }
    }

    @Override
    public void onPause() {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "MyVideoActivity: onPause");
        super.onPause();

        hideBottomHandler.removeCallbacks(pendingAction);
        hideBottomHandler.postDelayed(pendingAction, 15000);

        ChannelDatabase.instance.setChannelLastSeen(appController.currentChannel, AppController.instance.getLastSeenTime());

        adapterHolder.removeListener(this);

    }

    @Override
    public void onResume() {

        appController.screen = AppController.Screen.TRANSMISSION;

        super.onResume();

        // One-time setup of the views and the channel state
        if (!hasGenderSet) {
            Bundle extras = getIntent().getExtras();
            SharedPreferences sharedPreferences2 = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
            String channelPsw = sharedPreferences2.getString("last_password", null);

            if (extras != null) {
                String channelName = extras.getString("EXTRA_CHANNEL");
                appController.setCurrentChannel(channelName);
                String channelTitle = extras.getString("EXTRA_CHANNEL_TOPIC", null);
                if (channelTitle != null) {
                    this.channelTitle = channelTitle;
                    this.pendingChannelName = channelTitle;
                }
                channelPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);

                if (channelPsw != null && !channelPsw.equalsIgnoreCase("null")) {
                    appController.setChannelPassword(channelName, channelPsw);
                    appController.setPassword(channelPsw);
                } else {
                    if (appController.getSavedPassword() != null) {
                        //Save
                        SharedPreferences.Editor editor = sharedPreferences2.edit();
                        editor.putString("last_password", appController.getSavedPassword());
                        editor.apply();
                        appController.setChannelPassword(channelName, appController.getSavedPassword());
                    } else
                        appController.setChannelPassword(channelName, "");
                }
            } else {
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: setupActivity extras == null -> finish");
                appController.screen = AppController.Screen.EXIT_TRANSMISSION;
                finish();
            }

            final Runnable runWithDelay = new DelayedSetupRunnable(this);
            Handler uiHandler = new Handler();
            uiHandler.postDelayed(runWithDelay, 3000);

            if (notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel mNotificationChannel = new NotificationChannel(
                    "inside_channel_notification_channel",
                    getString(tv.ip.mano.R.string.inside_channel_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

                //Safety check
                if (null != notificationManager) {
                    notificationManager.createNotificationChannel(mNotificationChannel);
                }
            }

            channelNameText.setText(channelTitle);
            fullChatTitleText.setText(channelTitle);

            titleActionButton.setOnClickListener(new TitleActionClickListener(this));

            titleMenuButton.setOnClickListener(new TitleMenuClickListener(this));

            titleExtraButton.setOnClickListener(new TitleExtraClickListener(this));

            fullscreenButton.setOnClickListener(new FullscreenClickListener(this));

            btnPrevChannel.setOnClickListener(new PrevChannelClickListener(this));

            alertButton.setOnClickListener(new AlertClickListener(this));

            muteButton2.setOnClickListener(new SecondMuteClickListener(this));

            if (appController.config.restrictedMode) {
                muteButton2.setVisibility(View.GONE);
                alertButton.setVisibility(View.GONE);
                btnPrevChannel.setVisibility(View.GONE);
                videoButton.setVisibility(View.GONE);
                soundButton.setVisibility(View.GONE);
            }

            if (appController.config.showsExtraButtons()) {
                alertButton.setVisibility(View.VISIBLE);
                btnPrevChannel.setVisibility(View.VISIBLE);
            }

            if (appController.config.restrictedMode) {
                alertButton.setVisibility(View.GONE);
                btnPrevChannel.setVisibility(View.GONE);
            }

            if (appController.isGuest()) {
                alertButton.setVisibility(View.GONE);
                btnPrevChannel.setVisibility(View.GONE);
            }

            chatButton.setOnClickListener(new ChatClickListener(this));
            setIconTint(chatButton2, appController.chatEnabled);
            chatButton2.setVisibility(View.GONE);

            chatButton2.setOnClickListener(new SecondChatClickListener(this));

            videoButton.setOnClickListener(new VideoClickListener(this));

            soundButton.setOnClickListener(new SoundClickListener(this));

            cameraToggleButton.setOnClickListener(new CameraToggleClickListener(this));

            micButton.setOnClickListener(new MicClickListener(this));

            cameraButton.setOnClickListener(new CameraClickListener(this));

            btnPlayPause.setOnClickListener(new PlayPauseClickListener(this));

            btnFullscreen.setOnClickListener(new FloatingFullscreenClickListener(this));

            btnSettings.setOnClickListener(new SettingsClickListener(this));

            btnCast.setOnClickListener(new CastClickListener(this));

            btnAudio.setOnClickListener(new AudioClickListener(this));

            btnSubtitle.setOnClickListener(new SubtitleClickListener(this));

            btnShare.setOnClickListener(new ShareClickListener(this));

            muteButton.setOnClickListener(new MuteClickListener(this));

            if (!appController.canTransmit() || !isMediaPlaying()) {
                cameraToggleButton.setVisibility(View.GONE);
            }

            if (!appController.canTransmit()) {
                micButton.setVisibility(View.GONE);
                cameraButton.setVisibility(View.GONE);
            }

            if (!appController.isAnonymous() && appController.getUserId() != null) {
                ChannelProfile profile = ChannelDatabase.instance.getProfile(appController.getUserId());
                if (profile != null && profile.active) {
                    profileButton.setColorFilter(AppController.resolveColor(this, tv.ip.mano.R.color.accentColor));
                }
                profileButton.setOnClickListener(new ProfileClickListener(this));
            }

            if (overlayView != null) {
                overlayView.setVisibility(View.GONE);
                autoJoin = false;
            }

            if (bannerCloseButton != null)
                bannerCloseButton.setOnClickListener(new BannerCloseClickListener(this));

            chatToggleButton.setOnClickListener(new ChatToggleClickListener(this));

            // Loads the video fragment
            if (channelState == null)
                channelState = new VideoFragment();

            final c0 fragmentManager = this.getSupportFragmentManager();
            final c.l.b.a fragmentTransaction = new c.l.b.a(fragmentManager);
            fragmentTransaction.b(tv.ip.mano.R.id.video_content_frame, channelState);
            fragmentTransaction.e();

            final String channelPoll = ChannelDatabase.instance.getChannelPoll(appController.currentChannel);
            if (channelPoll != null && !channelPoll.isEmpty()) {
                try {
                    Logger.debug("POLLLOG", "DB.getChannelPoll: " + channelPoll);
                } catch (Exception ex) {
                    //
                }
                try {
                    final JSONObject dataObj = (new JSONObject(channelPoll)).getJSONObject("data");
                    final String key = dataObj.getString("skey");
                    final long resetIn = dataObj.optLong("ts", 0);
                    appController.getPollManager().loadPoll(key, new ChannelPollCallback(this, key, resetIn));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            hasGenderSet = true;

            if (appController.getUserId() != null) {
                String userId = appController.getUserId();
                if (!userId.isEmpty()) {
                    if (!appController.config.restrictedMode) {
                        if (AppController.DEBUG)
                            Log.d("POLLLOG", "loadUserAvatar: " + userId);
                        appController.userRepository.loadUser(userId, new AvatarLoadCallback(this));
                    }
                }
            }

            String channelKey = appController.config.getChannelKey(appController.currentChannel);
            if (channelKey != null) {
                if (!appController.config.highlightedKeys.contains(channelKey)) {
                    ChannelDatabase.instance.markChannelSeen(appController.currentChannel);
                    chatToggleButton.setColorFilter(AppController.resolveColor(this, tv.ip.mano.R.color.white));
                } else {
                    chatToggleButton.setColorFilter(AppController.resolveColor(this, tv.ip.mano.R.color.accentColor));
                }
            } else {
                chatToggleButton.setVisibility(View.GONE);
            }
        }

        hideBottomHandler.removeCallbacks(pendingAction);

        if (appController.connecting) {
            confPanel.setVisibility(View.VISIBLE);

            channelInfoText.setText("Conectando...");
        }

        if (!appController.started) {
            autoStart = true;
        }

        appController.setInChannel(true);

        appController.setVisible(true);

        appController.refreshChannel();

        if (appController.isTransmitting() || appController.isReceiving()) {
            lockControls(true);
            adapterHolder.requestState(new CloudStateCallback(this));

            setupClsControls();
        }

        String currentChannelName = appController.currentChannel;

        if (currentChannelName != null && this.channelName != null && !currentChannelName.equalsIgnoreCase(this.channelName)) {

            finishRequested = true;
            appController.exitChannel(true, false);
            finishedByChannelChange = true;
            if (AppController.DEBUG)
                Log.d("CHANNELBUGLOG", "MyVideoActivity: onResume != channel -> finish");
            finish();
            return;
        }

        ChannelDatabase.instance.setChannelLastSeen(appController.currentChannel, AppController.instance.getLastSeenTime());

        synchronized (adapterHolder.listeners) {
            adapterHolder.listeners.add(this);
        }

        if (appController.shouldShowPhoneState()) {
            showPhoneStateFragment();
        }

        if (!appController.userState.isReady()) {
            updateOpUsers();
        }

        fadeInBottomControls(3000L);

    }

    @Override
    public void onStop() {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "MyVideoActivity: onStop");
        super.onStop();

        releaseResources();

        ChannelDatabase.instance.setChannelLastSeen(appController.currentChannel, AppController.instance.getLastSeenTime());
    }

    @Override
    public void showTimePicker() {
        try {
            if (isClosing()) return;

            if (getSupportFragmentManager().J() > 0) {
                getSupportFragmentManager().X();
            }

            c0 fragmentManager = getSupportFragmentManager();
            c.l.b.a fragmentTransaction = new c.l.b.a(fragmentManager);

            fragmentTransaction.b(tv.ip.mano.R.id.root, new TimePickerFragment());
            fragmentTransaction.d("time_picker_fragment");
            fragmentTransaction.f();
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void onChannelKeyChanged(String channelKey) {
        try {
            appController.getPollManager().loadPoll(channelKey, new ChannelPollCallback(this, channelKey, 0L));
        } catch (Exception ex) {
            Logger.error(ex);
        }

        if (callController == null) return;
        callController.stop();
        callController = null;
    }

    @Override
    public void onEditModeChanged(boolean enabled) {
        ActivityMarker listView = this.channelListView;
        if (listView != null) {
            ChannelViewImpl channelView = (ChannelViewImpl) listView;
            channelView.editMode = enabled;
            channelView.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showChangeBannerFragment() {
        if (isClosing()) return;

        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }

        c0 fragmentManager = getSupportFragmentManager();
        c.l.b.a fragmentTransaction = new c.l.b.a(fragmentManager);

        fragmentTransaction.b(tv.ip.mano.R.id.root, new ChangeBannerFragment());
        fragmentTransaction.d("change_banner_fragment");
        fragmentTransaction.f();

        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

}
