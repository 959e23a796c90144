package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.h.b.l;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import ipcore.client.app.activities.BaseActivity;
import ipcore.client.app.activities.ChannelHost;
import ipcore.client.app.activities.FileTransferCallback;
import ipcore.client.app.activities.ShareCheckListener;
import ipcore.client.app.activities.StartRecordingCallback;
import ipcore.client.app.activities.UserComparator2;
import ipcore.client.app.call.MediaCallManager;
import ipcore.client.app.call.SessionManager;
import ipcore.client.app.cloud.CallAction;
import ipcore.client.app.cloud.CallController;
import ipcore.client.app.cloud.CallSession;
import ipcore.client.app.core.AppController;
import ipcore.client.app.core.Constants;
import ipcore.client.app.core.MediaRequest;
import ipcore.client.app.core.TransferSession;
import ipcore.client.app.fragments.ChannelUpdater;
import ipcore.client.app.fragments.ChatFragment;
import ipcore.client.app.fragments.PhoneStateFragment;
import ipcore.client.app.fragments.VideoFragment;
import ipcore.client.app.model.ChannelDetails;
import ipcore.client.app.model.ChannelInfo;
import ipcore.client.app.model.MediaUser;
import ipcore.client.app.util.FileUtils;
import ipcore.client.app.util.Logger;
import ipcore.client.media.ShareSource;
import ipcore.client.media.TxStatus;
import ipcore.client.transfer.session.ReceptionInfo;

import tv.ip.irm.filetransfer.FileTransfer;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.permission.PermissionListener;

public class MyVideoActivity extends BaseActivity implements CallController.CallControllerListener, ChannelHost, MediaCallManager.MediaCallListener, SessionManager.SessionListener, PhoneStateFragment.ChannelListener {

    public interface ChatListener {
        void onTxStarted();

        void onCountChanged(int value);

        void onPositionChanged(Long channelId, int position, int duration);

        void onChannelChanged(ShareSource.State state);

        void onChannelReady();

        void onMessageReceived(TxStatus status);

        void onUsersChanged(List<MediaUser> users);

        void onPauseView();

        void onClose();

        void onVolumeChanged(int volume);

        void onMediaChanged(VideoFragment.MediaType mediaType, Long mediaInfo);

        void onMediaUpdated(Long channelId, int playerState, int errorId);

        void onChatMessage(Long channelId, String message, boolean iconEnabled, boolean iconEnabled2);

        void onTouch(Long channelId, MotionEvent event);

        void onResumeView();
    }

    public interface ContentListener {}

    public interface ChannelListListener {
        void onChannelListUpdated(List<MediaUser> channels);
    }

    public interface AudioListener {
        boolean isActive();

        void onExitRequested();

        void hideControls();
    }

    public interface ActivityMarker {}

    public enum ShareMode {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA
    }
    public static final int REQUEST_CODE_NONE;
    public ViewGroup mainRoot;
    public List<MediaUser> allUsers;
    public ViewGroup countdownContainer;
    public ImageButton chatButton;
    public ImageButton backButton;
    public ImageButton alertButton;
    public ImageButton bluetoothButton;
    public MediaRequest activeFragmentRequest;
    public ImageButton closeButton;
    public String channelName;
    public ImageButton settingsButton;
    public TextView titleText;
    public ImageButton soundButton;
    public View fileTransferView;
    public TextView elapsedText;
    public TextView fileTransferStatusText;
    public TextView countdownLabel;
    public TextView fileTransferProgressText;
    public ImageButton muteButton;
    public TextView clsCounterNumberText;
    public ImageButton cameraSwitchButton;
    public ImageButton fullscreenButton;
    public View dimView;
    public ImageButton micButton;
    public View cameraPreview;
    public ImageButton cameraButton;
    public LinearLayout infoLayout;
    public TextView statusText;
    public ImageButton audioButton;
    public boolean closing;
    public View statusDummy;
    public ImageButton requestMediaButton;
    public boolean channelPrivate;
    public boolean chatVisible;
    public ImageButton recordButton;
    public boolean dialogShown;
    public ImageButton chatToggleButton;
    public FloatingActionButton fabShare;
    public String currentChannelId;
    public ImageButton muteToggleButton;
    public FloatingActionMenu fabSpeedDial;
    public FloatingActionButton fabPrimary;
    public View overlayView;
    public FloatingActionButton fabBottomExit;
    public TextView privateMessageNameText;
    public TextView channelInfoText;
    public ImageButton cameraToggleButton;
    public TextView liveInfoView;
    public int muteButtonResId;
    public SimpleDraweeView avatarView;
    public ImageView chatBadge;
    public ImageView confBadge;
    public ViewGroup bottomContainer;
    public ViewGroup bottomControls;
    public ViewGroup leftContainer;
    public String activeChannel;
    public CallController clsController;
    public ViewGroup rightPanel;
    public Runnable hideControlsRunnable;
    public ViewGroup centerPanel;
    public View blankOverlay;
    public Runnable hideChatRunnable;
    public ImageButton btnShare;
    public ImageButton btnPlayPause;
    public Runnable statusRunnable;
    public TextView titleBottomText;
    public long lastClickTime;
    public View countPanel;
    public Runnable badgeRunnable;
    public TextView counterText;
    public ImageButton btnCast;
    public ChannelViewPager channelPager;
    public ImageButton btnFullscreen;
    public TabLayout tabLayout;
    public ImageButton btnPrevChannel;
    public VideoFragment videoFragment;
    public View controlsVisibleView;
    public ChannelInfo channelInfo;
    public l notificationBuilder;
    public View rootView;
    public ChannelDetails channelDetails;
    public SimpleDraweeView ownerAvatarView;
    public ChannelListListener channelListListener;
    public TextView subtitleText;
    public ChannelListListener userListListener;
    public TextView countdownText;
    public ContentListener channelListView;
    public ImageButton btnSubtitle;
    public ActivityMarker activityMarker;
    public ImageButton btnChatFull;
    public ChatFragment chatFragment;
    public ImageButton btnCloseChat;
    public AudioListener audioListenerView;
    public TextView timerText;
    public List<MediaUser> usersList;
    public List<MediaUser> channelList;
    public CountDownTimer countDownTimer = null;
    public int countdownSeconds = 0;
    public boolean muted = false;
    public boolean autoStart = false;
    public boolean audioMuted = false;
    public boolean autoJoin = false;
    public boolean channelNameSet = false;
    public boolean controlsVisible = false;
    public int confCount = 0;
    public int activeIndex = 0;
    public int pendingCount = 0;
    public int unreadCount = 0;
    public MediaUser selectedUser = null;
    public Handler hideControlsHandler = new Handler();
    public Handler chatHandler = new Handler();
    public Handler statusHandler = new Handler();
    public Handler badgeHandler = new Handler();
    public int retryAttempts = 0;
    public final Map<String, Long> leavingUsers = Collections.synchronizedMap(new LinkedHashMap<>());
    public String channelTitle = "";
    public String currentChannelIdValue = null;
    public boolean autoHideControls = false;
    public boolean autoHideEnabled = false;
    public boolean bottomHidden = false;
    public boolean cameraOverlay = false;
    public boolean overlayShown = false;
    public boolean mediaRequested = false;
    public Handler uiHandler = new Handler();
    public Handler mediaRequestHandler = new Handler();
    public CallSession activeTask = null;
    public TransferSession channelSession = null;
    public MediaCallManager mediaCallManager = null;
    public boolean clsControlsLocked = false;
    public SessionManager sessionManager = null;
    public boolean isLocked = false;
    public boolean screenSharing = false;
    public ShareMode txMode = ShareMode.NONE;
    public boolean notificationShown = false;
    public NotificationManager notificationManager = null;
    public boolean recording = false;
    public long elapsedSeconds = 0L;
    public long recordingSeconds = 1L;
    public int requestType = 0;
    public String requestTitle = "";
    public String requestUrl = "";
    public String requestMessage = "";
    public boolean requestFlag = false;
    public String requestExtra = "";
    public int retryCount = 0;

    /**
     * Runs every 10 seconds: drops stale media requests and removes users that left
     * longer ago than the configured delay.
     */
    public Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            if (AppController.logEnabled) {
                Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable");
            }
            uiHandler.removeCallbacks(autoHideTask);
            uiHandler.postDelayed(autoHideTask, 10000L);

            // remove media requests from list
            long milis = System.currentTimeMillis();
            if (!allUsers.isEmpty()) {
                ArrayList<MediaUser> deletedUsers = new ArrayList<>();
                for (MediaUser user : allUsers) {
                    if (user.lastSeen < milis - Constants.MEDIA_REQUEST_TIMEOUT) {
                        if (AppController.logEnabled) {
                            Log.d("LOGDELAYEDREMOVE", "removeMediaRequestUserFromListRunnable: " + user.name + " -> REMOVE");
                        }
                        deletedUsers.add(user);
                    }
                }
                if (!deletedUsers.isEmpty()) {
                    try {
                        allUsers.removeAll(deletedUsers);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            // Remove the users from the list
            if (!leavingUsers.isEmpty()) {
                Set<String> keys = leavingUsers.keySet();
                ArrayList<String> removedUsers = new ArrayList<>();
                for (String user : keys) {
                    Long timestamp = leavingUsers.get(user);
                    if (AppController.logEnabled) {
                        Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + user + " - ts: " + timestamp);
                    }
                    if (timestamp < milis - Constants.USER_REMOVE_DELAY) {
                        if (AppController.logEnabled) {
                            Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + user + " -> REMOVE");
                        }
                        removedUsers.add(user);
                        removeChannelByName(user, usersList);
                    }
                }
                if (!removedUsers.isEmpty()) {
                    for (String user : removedUsers) {
                        if (AppController.logEnabled) {
                            Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + user + " -> REMOVE 2");
                        }
                        if (leavingUsers.containsKey(user)) {
                            leavingUsers.remove(user);
                        }
                    }
                    sortUserList();
                }
            }

            ContentListener listView = channelListView;
            if (listView != null) {
                ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
            }
        }
    };

    public Runnable requestMediaRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoHideEnabled) {
                AppController app = appController;
                app.setMediaRequest(app.getCurrentChannel(), false, false);
            }
        }
    };

    public AlertDialog alertDialog = null;
    public AlertDialog activeDialog = null;
    public long countdownValue = 3L;
    public Handler countdownHandler = new Handler();

    /**
     * Counts down before the cloud recording starts, then starts it.
     */
    public Runnable countdownRunnable = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            clsCounterNumberText.setText(String.format("%d", Long.valueOf(countdownValue)));
            if (countdownValue > 0L) {
                countdownHandler.postDelayed(countdownRunnable, 1000L);
                countdownValue -= 1L;
            } else {
                countdownValue = 3L;
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownContainer.setVisibility(View.GONE);
                if (AppController.logEnabled) {
                    Log.d("CLOUDSTREAMLOG", "clsRecord");
                }
                setRecordControlsVisible(false);
                CallController.ClsState previousState = clsController.getState();
                clsController.setState(CallController.ClsState.CLS_STATE_BOT_RECORDING);
                clsController.sendCommand(CallAction.START, new StartRecordingCallback(MyVideoActivity.this, previousState));
            }
        }
    };

    public long recordingElapsedSeconds = 0L;
    public Handler recordingTimerHandler = new Handler();

    /**
     * Updates the recording clock once per second while the bot is recording.
     */
    public Runnable recordingTimerRunnable = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            TimeUnit unit = TimeUnit.SECONDS;
            elapsedText.setText(String.format("%d:%02d:%02d",
                    unit.toHours(recordingElapsedSeconds),
                    unit.toMinutes(recordingElapsedSeconds)
                            - TimeUnit.HOURS.toMinutes(unit.toHours(recordingElapsedSeconds)),
                    unit.toSeconds(recordingElapsedSeconds)
                            - TimeUnit.MINUTES.toSeconds(unit.toMinutes(recordingElapsedSeconds))));
            recordingElapsedSeconds += 1L;
            if (clsController.isInState(CallController.ClsState.CLS_STATE_BOT_RECORDING)) {
                recordingTimerHandler.postDelayed(recordingTimerRunnable, 1000L);
            }
        }
    };

    public boolean fileTransferActive = false;

    public PermissionListener fileTransferPermission = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            MyVideoActivity activity = MyVideoActivity.this;
            if (activity.channelSession != null) {
                activity.channelSession.release();
                activity.channelSession = null;
            }
            FileTransferCallback callback = new FileTransferCallback(activity);
            TransferSession session = new TransferSession(activity, callback);
            activity.channelSession = session;
            int mediaId = activity.requestType;
            String message = activity.requestMessage;
            boolean multicast = activity.requestFlag;
            String extra = activity.requestExtra;
            int receiverId = activity.retryCount;
            Logger.log("FTPLOG", "start");
            boolean started = true;
            if (session.receptionSession == null) {
                started = false;
                if (message != null) {
                    session.stopped = false;
                    // the message carries "name:size:count"
                    String[] parts = message.split(":");
                    if (parts.length >= 3) {
                        String fileName = parts[0];
                        long fileSize = Long.parseLong(parts[1]);
                        int chunkCount = Integer.parseInt(parts[2]);
                        try {
                            ReceptionInfo info = new ReceptionInfo();
                            session.receptionInfo = info;
                            info.mediaId = mediaId;
                            info.extra = extra;
                            info.receiverId = receiverId;
                            Context context = session.context;
                            String folder = String.format("%s/%s", FileUtils.getStorageDir(context),
                                    context.getString(tv.ip.mano.R.string.file_transfer_folder_name));
                            File dir = new File(folder);
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            File target = new File(folder, fileName);
                            if (!isWithinFolder(dir, target)) {
                                throw new IOException("Invalid file name: " + fileName);
                            }
                            info.file = target;
                            ReceptionInfo receptionInfo = session.receptionInfo;
                            receptionInfo.fileSize = fileSize;
                            receptionInfo.chunkCount = chunkCount;
                            Logger.log("FTPLOG",
                                    "start: createReceptionSession - mediaId: " + mediaId + " - size: " + fileSize);
                            if (FileTransfer.instance == null) {
                                FileTransfer.instance = new FileTransfer();
                            }
                            session.receptionSession = FileTransfer.instance.createReceptionSession(session);
                            if (multicast) {
                                Logger.log("FTPLOG", "start: startMulticast");
                                started = session.receptionSession.startMulticast(session.receptionInfo);
                            } else {
                                Logger.log("FTPLOG", "start: startUnicast");
                                FileTransfer.ReceptionSession receptionSession = session.receptionSession;
                                ReceptionInfo unicastInfo = session.receptionInfo;
                                try {
                                    // the reception session was created by the shared FileTransfer instance
                                    started = FileTransfer.startUnicast(FileTransfer.instance, receptionSession.handle,
                                            unicastInfo.mediaId, unicastInfo.file.getAbsolutePath().getBytes("UTF-8"),
                                            unicastInfo.fileSize, unicastInfo.chunkCount);
                                } catch (Exception e) {
                                    // started stays false
                                }
                            }
                            Logger.log("FTPLOG", "start: end");
                        } catch (Exception e) {
                            started = false;
                        }
                    }
                }
            }
            if (started) {
                activity.fileTransferView.setVisibility(View.VISIBLE);
                activity.fileTransferStatusText.setText("Iniciando recebimento de arquivo");
                activity.fileTransferProgressText.setText("0%");
            } else {
                if (activity.channelSession != null) {
                    activity.channelSession.release();
                    activity.channelSession = null;
                }
                activity.fileTransferView.setVisibility(View.GONE);
                activity.requestType = 0;
                activity.requestTitle = "";
                activity.requestUrl = "";
                activity.requestMessage = "";
                activity.requestFlag = false;
                activity.requestExtra = "";
                activity.retryCount = 0;
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {}
    };

    public PermissionListener cameraPermission = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            autoHideEnabled = false;
            stopTransmission();
        }

        @Override
        public void onPermissionGranted() {
            if (AppController.logEnabled) {
                Log.d("MyVideoActivity", "initVideoTx()");
            }
            if (AppController.logEnabled) {
                Log.d("MyVideoActivity", "initChannelTx()");
            }
            List<Object> listeners = channelListeners;
            if (listeners != null && !listeners.isEmpty()) {
                for (Object listener : channelListeners) {
                    if (listener != null) {
                        ((ChatListener) listener).onTxStarted();
                    }
                }
            }
            cameraSwitchButton.setVisibility(View.VISIBLE);
            startTransmission();
        }
    };

    public PermissionListener micPermission = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            autoHideEnabled = false;
            stopTransmission();
        }

        @Override
        public void onPermissionGranted() {
            startTransmission();
        }
    };

    public PermissionListener screenPermission = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            autoHideEnabled = false;
            setShareMode(ShareMode.NONE);
            stopTransmission();
        }

        @Override
        public void onPermissionGranted() {
            MyVideoActivity.checkDrawOverlayPermission(MyVideoActivity.this, true);
        }
    };

    public PermissionListener cameraSwitchPermission = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            autoHideEnabled = false;
            setShareMode(ShareMode.NONE);
            stopTransmission();
        }

        @Override
        public void onPermissionGranted() {
            MyVideoActivity.checkDrawOverlayPermission(MyVideoActivity.this, false);
        }
    };

    public PermissionListener phonePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            appController.onPhoneStatePermissionResult();
        }

        @Override
        public void onPermissionGranted() {
            appController.onPhoneStatePermissionResult();
        }
    };

    static {
        REQUEST_CODE_NONE = 0;
    }

    private static boolean isWithinFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public static void sortMediaRequests(MyVideoActivity activity) {
        Collections.sort(activity.allUsers, new UserComparator2(activity));
    }

    public static void updateTimerText(MyVideoActivity activity, long millis) {
        long totalSeconds = millis / 1000L;
        long hours = totalSeconds / 3600L;
        long remainder = totalSeconds - 3600L * hours;
        long minutes = remainder / 60L;
        long seconds = remainder - 60L * minutes;
        String text = activity.countdownSeconds < 3600
                ? String.format(Locale.ENGLISH, "%d:%02d", Long.valueOf(minutes), Long.valueOf(seconds))
                : String.format(Locale.ENGLISH, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        activity.timerText.setText(text);
    }

    public static View createDontShowAgainView(MyVideoActivity activity, String key) {
        View view = View.inflate(activity, tv.ip.mano.R.layout.dialog_checkbox, null);
        CheckBox box = (CheckBox) view.findViewById(tv.ip.mano.R.id.checkbox);
        box.setOnCheckedChangeListener(new ShareCheckListener(activity, key));
        box.setText(tv.ip.mano.R.string.not_display_again);
        return view;
    }

    public static void requestMediaTx(MyVideoActivity activity) {
        Logger.log("CALLBUG", "MyVideoActivity::requestMediaTx()");
        AppController app = activity.appController;
        if (app.settings.mediaRequestMode) {
            activity.mediaRequested = true;
            app.setMediaRequest(app.getCurrentChannel(), true, false);
            activity.mediaRequestHandler.removeCallbacks(activity.requestMediaRunnable);
            int duration = activity.appController.settings.mediaRequestDuration;
            // durations of an hour or more keep the request until it is withdrawn
            if (duration < 3600) {
                activity.mediaRequestHandler.postDelayed(activity.requestMediaRunnable, TimeUnit.SECONDS.toMillis(duration));
            }
        } else {
            app.setHandRaised(app.handRaised ^= true);
            boolean raised = activity.mediaRequested = activity.appController.handRaised;
            activity.setIconTint(activity.requestMediaButton, raised);
        }
    }

    public static void toggleSpeaker(MyVideoActivity activity) {
        if (activity.appController.isConnected()) {
            AppController app = activity.appController;
            if (app.speakerEnabled) {
                app.disableSpeaker();
            } else {
                app.enableSpeaker();
            }
        }
        activity.updateSpeakerButton();
    }
}
