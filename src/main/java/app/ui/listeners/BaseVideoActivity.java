/*
 * Ties a live channel's screen to the shared AppController. onCreate builds the views and the
 * three tabs, onResume joins the channel once and registers with the cloud recorder, and engine
 * events arrive through the listener from createCallbackListener. Those events keep usersList,
 * channelList and allUsers current and then push all three to the audience fragment. Fragments
 * that register through setFilter, attachView or setRequestHandler get applyChannelState at once,
 * so each sees the user's current rights. Timed work runs on several Handlers, which onDestroy
 * clears before leaving or closing the channel.
 */
package app.ui.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.FileTransferController;
import app.call.audio.JsonResponseCallback;
import app.chat.ui.AVSettingsFragment;
import app.chat.ui.AudienceFragment;
import app.chat.ui.BanListFragment;
import app.chat.ui.BaseChatFragment;
import app.chat.ui.BasePlayerFragment;
import app.chat.ui.ChangeBannerFragment;
import app.chat.ui.ChangeWelcomeFragment;
import app.chat.ui.ChannelBanListFragment;
import app.chat.ui.ChannelChatFragment;
import app.chat.ui.ChannelChatLimitedFragment;
import app.chat.ui.ChannelEventFragment;
import app.chat.ui.ChannelEventSetupFragment;
import app.chat.ui.ChannelOptionsFragment;
import app.chat.ui.ChannelSelectFragment;
import app.chat.ui.ClassesListFragment;
import app.chat.ui.FocusWindowSetupFragment;
import app.chat.ui.PhoneStatePermissionFragment;
import app.chat.ui.PrivateChatFragment;
import app.chat.ui.ProfileFragment;
import app.chat.ui.SendNotificationFragment;
import app.chat.ui.SetupYtPlaylistFragment;
import app.chat.ui.TimePickerFragment;
import app.chat.ui.VideoFragment;
import app.chat.ui.WebViewFragment;
import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandType;
import app.file.transfer.FileTransferInfo;
import app.model.CachedChannel;
import app.model.ChannelListItem;
import app.model.ChannelSettings;
import app.model.PushPayload;
import app.model.ChatMessage;
import app.model.Selectable;
import app.model.StateListener;
import app.model.User;
import app.quiz.PollController;
import app.quiz.QuizController;
import app.quiz.QuizQuestion;
import app.quiz.QuizQuestionFragment2;
import app.quiz.QuizResultFragment;
import app.storage.ChatDatabase;
import app.stream.BitrateProfiles;
import app.stream.EngineCallbackInfo;
import app.util.AnalyticsTracker;
import app.util.ChatNotification;
import app.util.FileUtils;
import app.util.Logger2;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.irm.filetransfer.FileTransfer;
import tv.ip.mano.R;
import tv.ip.my.activities.MatchesActivity;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.MyWebViewActivity;
import tv.ip.my.activities.ProfileActivity;
import tv.ip.my.screenRecorder.RecorderService;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * The screen of a live channel: video, chat, audience and settings tabs, transmission, cloud recording,
 * quiz and poll hosting, and the engine's channel callbacks. ClassesActivity2 extends it for rooms.
 */
public class BaseVideoActivity extends BaseActivity implements ActivityCallbacks, CloudStreamController.StateListener,
        QuizController.QuizListener, PollController.PollHost, PhoneStatePermissionFragment.PermissionResultCallback {

    /**
     * Callbacks sent to every object in pendingObjects, each cast to this type: onReady when the
     * camera permission is granted, onError with the clamped profile from applyPreset, onDismiss
     * from stopTransmission, onOpen from onStop2, onClose from dismissAll, and onUsersUpdated and
     * onMessage from the engine listener.
     */
    public interface ConferenceListener {
        void onReady();

        void onTabSelected(int duration);

        void onItemLongClicked(Long mediaId, int x, int y);

        void onError(BitrateProfiles.BitrateProfile profile);

        void release();

        void onMessage(app.stream.ChatMessage chatMessage);

        void onUsersUpdated(List<ChannelListItem> users);

        void onClose();

        void onOpen();

        void onTabUnselected(int duration);

        void onItemSelected(VideoFragment.MediaListener listener, Long mediaId);

        void onChannelUpdate(Long mediaId, int width, int height);

        void onUserUpdated(Long mediaId, String label, boolean persistent, boolean highQuality);

        void onTouch(Long id, MotionEvent motionEvent);

        void onDismiss();
    }

    /**
     * Carries no methods; channelListView has this type and is cast to AudienceFragment wherever
     * it is used.
     */
    public interface ChatAdapterHolder {}

    /**
     * channelListListener gets the lists from onChannelList and userListListener those from
     * onUserListPartial; selectAll and saveState set them back to null.
     */
    public interface UserListListener {
        void onUsersLoaded(List<ChannelListItem> users);
    }

    /**
     * onBackPressed asks isPlaying while the EXTRA tab is shown, and onAudioState calls
     * onHideKeyboard.
     */
    public interface ControlsListener {
        boolean isPlaying();

        void onAccepted();

        void onHideKeyboard();
    }

    /**
     * Carries no methods; mediaListener is cast to ChannelOptionsFragment and txControlsView to
     * AVSettingsFragment.
     */
    public interface ChatUiListener {}

    /**
     * The declaration order fixes the ordinals that updateModel and requestTxPermissions compare:
     * NONE 0, CAMERA 1, SCREEN 2, SCREEN_CAMERA 3.
     */
    public enum ShareMode {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA
    }

    /**
     * onCallReady stores one of these as each tab's tag; isTabSelected, selectTab and
     * TabPagerAdapter read the tags back.
     */
    public enum TabType {
        UNKNOWN,
        CHAT,
        CONFERENCE,
        SETTINGS,
        EXTRA,
        ROOM;

        /**
         * A null tag maps to UNKNOWN. Any other value is cast, so a tag that is not a TabType
         * throws ClassCastException.
         */
        public static TabType fromObject(Object value) {
            if (value == null) {
                return UNKNOWN;
            }
            return (TabType) value;
        }
    }

    public static final int REQUEST_CODE_NONE;
    public ViewGroup mainRoot;
    /**
     * Users asking to transmit. updateVideoPermission adds each with the time of the request,
     * autoHideTask drops requests older than MEDIA_REQUEST_TIMEOUT, and sortMediaRequests orders
     * the list.
     */
    public List<ChannelListItem> allUsers;
    public ViewGroup countdownContainer;
    public ImageButton chatButton;
    public ImageButton editTopicButton;
    public ImageButton alertButton;
    public ImageButton bluetoothButton;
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
    public ImageButton countdownCancelButton;
    public TextView clsCounterNumberText;
    public ImageButton expandChatButton;
    public ImageButton fullscreenButton;
    public View dimView;
    public ImageButton micButton;
    public View cameraPreview;
    public ImageButton unmuteButton;
    public LinearLayout infoLayout;
    public TextView statusText;
    public ImageButton followButton;
    public boolean closing;
    public View statusDummy;
    public ImageButton txBtn;
    public boolean channelPrivate;
    public boolean chatVisible;
    public ImageButton recordButton;
    public boolean dialogShown;
    public ImageButton topicSubscribeButton;
    public FloatingActionButton fabShare;
    public String currentChannelId;
    public ImageButton muteToggleButton;
    public FloatingActionMenu fabSpeedDial;
    public FloatingActionButton fabPrimary;
    public View overlayView;
    public FloatingActionButton fabBottomExit;
    public TextView privateMessageNameText;
    public TextView connectingText;
    public ImageButton cameraToggleButton;
    public TextView liveInfoView;
    public int muteButtonResId;
    public SimpleDraweeView avatarView;
    public ImageView chatBadge;
    public ImageView confBadge;
    public ViewGroup clsControls;
    public ViewGroup bottomControls;
    public ViewGroup leftContainer;
    public String activeChannel;
    /**
     * Taken from the controller in onCreate. Its state picks which recorder buttons
     * setupClsControls shows.
     */
    public CloudStreamController clsController;
    public ViewGroup rightPanel;
    public Runnable hideControlsRunnable;
    public ViewGroup privateMessagePanel;
    public View blankOverlay;
    public Runnable hideChatRunnable;
    public ImageButton clsStopButton;
    public ImageButton clsPlaylistButton;
    public Runnable statusRunnable;
    public TextView titleBottomText;
    public long lastClickTime;
    public View countPanel;
    public Runnable badgeRunnable;
    public TextView counterText;
    public ImageButton clsPauseRecordButton;
    public ChannelViewPager channelPager;
    public ImageButton clsRecordButton;
    public TabLayout tabLayout;
    public ImageButton btnPrevChannel;
    public View controlsVisibleView;
    public CachedChannel channelInfo;
    public NotificationCompat.Builder notificationBuilder;
    public View rootView;
    public CachedChannel channelDetails;
    public SimpleDraweeView ownerAvatarView;
    public UserListListener channelListListener;
    public TextView subtitleText;
    public UserListListener userListListener;
    public TextView countdownText;
    public ChatAdapterHolder channelListView;
    public ImageButton clsPauseButton;
    public ImageButton btnChatFull;
    public StateListener chatFragment;
    public ImageButton btnCloseChat;
    /**
     * The channel's audience. onUserList replaces it, onUserJoin adds to it, and onUserLeave and
     * autoHideTask remove from it; sortUserList orders it.
     */
    public List<ChannelListItem> usersList;
    /**
     * The users currently streaming media. onMediaStateChange replaces it; updateUserInList and
     * onMediaIdReceived2 search it.
     */
    public List<ChannelListItem> channelList;
    /**
     * The countdown started by onCountdown. It is canceled when the next countdown starts and in
     * stopTransmission.
     */
    public CountDownTimer countDownTimer = null;
    /**
     * Total length in seconds of the running countdown. updateTimerText reads it to choose between
     * the m:ss and h:mm:ss formats.
     */
    public int countdownSeconds = 0;
    public boolean muted = false;
    public boolean autoStart = false;
    public boolean audioMuted = false;
    public boolean autoJoin = false;
    public boolean channelNameSet = false;
    public boolean controlsVisible = false;
    public int confCount = 0;
    /**
     * Media id last passed to onMediaIdReceived2; getCount returns it.
     */
    public int activeIndex = 0;
    public int pendingCount = 0;
    public int unreadCount = 0;
    /**
     * Set from onMediaIdReceived2, or by updateUserInList when the entry is the active speaker and
     * nothing is selected yet.
     */
    public ChannelListItem selectedUser = null;
    public Handler hideControlsHandler = new Handler();
    public Handler chatHandler = new Handler();
    public Handler statusHandler = new Handler();
    public Handler badgeHandler = new Handler();
    public int retryAttempts = 0;
    /**
     * Nick to leave time, in ms, for users who left normally. autoHideTask removes those older
     * than USER_REMOVE_DELAY from usersList, onUserJoin cancels a pending removal, and onUserList
     * and updateOpUsers clear the map because they rebuild the list.
     */
    public final Map<String, Long> leavingUsers = Collections.synchronizedMap(new LinkedHashMap<>());
    public String channelTitle = "";
    public String currentChannelIdValue = null;
    public boolean autoHideControls = false;
    /**
     * When false, requestMediaRunnable does nothing. The camera, mic and screen permission
     * listeners set it to false when access is denied.
     */
    public boolean autoHideEnabled = false;
    public boolean bottomHidden = false;
    public boolean cameraOverlay = false;
    public boolean overlayShown = false;
    /**
     * requestMediaTx2 sets it to true for a media request, or to the new hand-raised state
     * otherwise.
     */
    public boolean isAutoRotate = false;
    public Handler uiHandler = new Handler();
    public Handler mediaRequestHandler = new Handler();
    /**
     * The file reception in progress. fileTransferPermission creates it, and it is finished by
     * onFileTransferFinished, by a failed start or in onDestroy.
     */
    public FileTransferController channelSession = null;
    /**
     * The QuizController, created on the first QUIZ command and torn down in onDestroy.
     */
    public QuizController mediaCallManager = null;
    /**
     * Set by lockClsControls(true). While it is set, unlockClsControls leaves the buttons disabled
     * unless it is forced.
     */
    public boolean clsControlsLocked = false;
    /**
     * The PollController, created on the first POLL command; clearSession and onDestroy finish it
     * and drop it.
     */
    public PollController sessionManager = null;
    public boolean isLocked = false;
    public boolean screenSharing = false;
    /**
     * What the next transmission shares; read through getChatModel and changed only through
     * setTxMode.
     */
    public ShareMode txMode = ShareMode.NONE;
    /**
     * Set the first time showInsideChannelNotification runs, so setupChannel posts the
     * notification once.
     */
    public boolean notificationShown = false;
    public NotificationManager notificationManager = null;
    public boolean recording = false;
    /**
     * Value of the recording clock; elapsedTimeRunnable shows it and then adds one.
     */
    public long elapsedSeconds = 0L;
    /**
     * Holds System.currentTimeMillis() from onCreate. onDestroy subtracts it to report the session
     * length in seconds.
     */
    public long recordingSeconds = 1L;
    /**
     * requestType through requestSize describe the file offered by onFileTransferRequest. They are
     * kept until the storage permission answers and reset to these defaults when the transfer ends
     * or fails to start.
     */
    public int requestType = 0;
    public String requestTitle = "";
    public String requestUrl = "";
    public String requestMessage = "";
    public boolean requestFlag = false;
    public String requestExtra = "";
    public int requestSize = 0;

    /**
     * Runs every 10 seconds: drops stale media requests and removes users that left
     * longer ago than the configured delay.
     */
    public Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) {
                Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable");
            }
            // Removing before posting keeps one pending copy, so the task runs every 10 seconds
            // even if it is posted again elsewhere.
            uiHandler.removeCallbacks(autoHideTask);
            uiHandler.postDelayed(autoHideTask, 10000L);

            // remove media requests from list
            long milis = System.currentTimeMillis();
            // A request older than MEDIA_REQUEST_TIMEOUT is dropped. With a timeout of 60000 ms
            // and now at 100000, a request stamped 30000 goes and one stamped 50000 stays.
            if (!allUsers.isEmpty()) {
                // Stale entries are collected first and removed after the loop, because removing
                // from an ArrayList during a for-each throws ConcurrentModificationException.
                ArrayList<ChannelListItem> deletedUsers = new ArrayList<>();
                for (ChannelListItem user : allUsers) {
                    if (user.timestamp < milis - AppSettings.MEDIA_REQUEST_TIMEOUT) {
                        if (AppController.DEBUG) {
                            Log.d("LOGDELAYEDREMOVE", "removeMediaRequestUserFromListRunnable: " + user.key + " -> REMOVE");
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
                // The same rule applies to users who left: an entry older than USER_REMOVE_DELAY
                // is removed from usersList at once, and its key is queued in removedUsers.
                Set<String> keys = leavingUsers.keySet();
                ArrayList<String> removedUsers = new ArrayList<>();
                for (String user : keys) {
                    Long timestamp = leavingUsers.get(user);
                    if (AppController.DEBUG) {
                        Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + user + " - ts: " + timestamp);
                    }
                    // The stored Long is unboxed for the comparison; onUserLeave stores
                    // System.currentTimeMillis(), so entries are never null.
                    if (timestamp < milis - AppSettings.USER_REMOVE_DELAY) {
                        if (AppController.DEBUG) {
                            Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + user + " -> REMOVE");
                        }
                        removedUsers.add(user);
                        removeUserByName(user, usersList);
                    }
                }
                if (!removedUsers.isEmpty()) {
                    // The map entries are deleted only after the loop over keySet, which would
                    // otherwise change while it is being iterated.
                    for (String user : removedUsers) {
                        if (AppController.DEBUG) {
                            Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + user + " -> REMOVE 2");
                        }
                        if (leavingUsers.containsKey(user)) {
                            leavingUsers.remove(user);
                        }
                    }
                    // The audience is re-sorted only when at least one user was removed.
                    sortUserList();
                }
            }

            // All three lists are pushed on every run, so expired media requests disappear even
            // when nobody left.
            ChatAdapterHolder listView = channelListView;
            if (listView != null) {
                ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
            }
        }
    };

    public Runnable requestMediaRunnable = new Runnable() {
        @Override
        public void run() {
            // Withdraws the media request that requestMediaTx2 made, once its duration has run
            // out.
            if (autoHideEnabled) {
                AppController app = controller;
                app.setMediaRequest(app.channelName, false, false);
            }
        }
    };

    public AlertDialog alertDialog = null;
    /**
     * Seconds shown before a cloud recording starts; countdownRunnable counts it down and puts it
     * back to 3.
     */
    public long countdownValue = 3L;
    public Handler countdownHandler = new Handler();

    /**
     * Counts down before the cloud recording starts, then starts it.
     */
    public Runnable countdownRunnable = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            // With the value 3 the screen shows 3, 2, 1 and 0, one second apart, so recording
            // starts about three seconds after the first tick.
            clsCounterNumberText.setText(String.format("%d", Long.valueOf(countdownValue)));
            if (countdownValue > 0L) {
                countdownHandler.postDelayed(countdownRunnable, 1000L);
                countdownValue -= 1L;
            } else {
                // Put back for the next countdown, and removeCallbacks drops any stray copy of the
                // runnable.
                countdownValue = 3L;
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownContainer.setVisibility(View.GONE);
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "clsRecord");
                }
                // Disables the recorder buttons without setting clsControlsLocked, so a later
                // unlockClsControls without force can enable them again.
                lockClsControls(false);
                // The state before the switch goes with MediaLoadCallback, and the state is set to
                // recording before START is sent.
                CloudStreamController.ClsState previousState = clsController.getState();
                clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING);
                clsController.sendRecorderCommand(CommandType.START, new MediaLoadCallback(BaseVideoActivity.this, previousState));
            }
        }
    };

    public Handler elapsedHandler = new Handler();

    /**
     * Updates the recording clock once per second while the bot is recording.
     */
    public Runnable elapsedTimeRunnable = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            TimeUnit unit = TimeUnit.SECONDS;
            // Splits the seconds into h:mm:ss. For 3725 seconds: toHours is 1, toMinutes 62 minus
            // 60 gives 2, and toSeconds 3725 minus 3720 gives 5, so "1:02:05".
            elapsedText.setText(String.format("%d:%02d:%02d",
                    unit.toHours(elapsedSeconds),
                    unit.toMinutes(elapsedSeconds)
                            - TimeUnit.HOURS.toMinutes(unit.toHours(elapsedSeconds)),
                    unit.toSeconds(elapsedSeconds)
                            - TimeUnit.MINUTES.toSeconds(unit.toMinutes(elapsedSeconds))));
            // Adds one after showing, so the first tick displays the starting value.
            elapsedSeconds += 1L;
            // Stops rescheduling once the recorder leaves CLS_STATE_BOT_RECORDING; a new post is
            // needed to run it again.
            if (clsController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING)) {
                elapsedHandler.postDelayed(elapsedTimeRunnable, 1000L);
            }
        }
    };

    public boolean fileTransferActive = false;

    public PermissionListener fileTransferPermission = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            BaseVideoActivity activity = BaseVideoActivity.this;
            // Only one reception runs at a time: an earlier session is finished before a new one
            // is made.
            if (activity.channelSession != null) {
                activity.channelSession.finish();
                activity.channelSession = null;
            }
            ListenerHolder callback = new ListenerHolder(activity);
            FileTransferController session = new FileTransferController(activity, callback);
            activity.channelSession = session;
            int mediaId = activity.requestType;
            String message = activity.requestMessage;
            boolean multicast = activity.requestFlag;
            String extra = activity.requestExtra;
            int receiverId = activity.requestSize;
            Logger2.log("FTPLOG", "start");
            boolean started = true;
            // started stays false unless the steps below build a transfer. On false the session is
            // finished and the request fields are reset further down.
            if (session.transfer == null) {
                started = false;
                if (message != null) {
                    session.completed = false;
                    // the message carries "name:size:count"
                    String[] parts = message.split(":");
                    // With fewer than three parts nothing is started. For "clip.mp4:2048000:32"
                    // the name is clip.mp4, the size 2048000 and the chunk count 32.
                    if (parts.length >= 3) {
                        String fileName = parts[0];
                        long fileSize = Long.parseLong(parts[1]);
                        int chunkCount = Integer.parseInt(parts[2]);
                        try {
                            FileTransferInfo info = new FileTransferInfo();
                            session.task = info;
                            info.mediaId = mediaId;
                            info.extra = extra;
                            info.receiverId = receiverId;
                            Context context = session.context;
                            // The target folder is the storage path joined with the file-transfer
                            // folder name from resources.
                            String folder = String.format("%s/%s", FileUtils.getStoragePath(context),
                                    context.getString(tv.ip.mano.R.string.file_transfer_folder_name));
                            File dir = new File(folder);
                            // mkdir creates only the last folder level; if that fails, the file
                            // path below is still built and the later write fails.
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            // The canonical-path check throws for a name such as "../x" that
                            // resolves outside the folder. The catch below turns the throw into a
                            // failed start.
                            File target = new File(folder, fileName);
                            if (!isWithinFolder(dir, target)) {
                                throw new IOException("Invalid file name: " + fileName);
                            }
                            info.file = target;
                            FileTransferInfo receptionInfo = session.task;
                            receptionInfo.size = fileSize;
                            receptionInfo.chunkCount = chunkCount;
                            Logger2.log("FTPLOG",
                                    "start: createReceptionSession - mediaId: " + mediaId + " - size: " + fileSize);
                            // The shared FileTransfer is created once and reused; the unicast call
                            // below receives that same instance.
                            if (FileTransfer.instance == null) {
                                FileTransfer.instance = new FileTransfer();
                            }
                            session.transfer = FileTransfer.instance.createReceptionSession(session);
                            // requestFlag picks the mode: multicast passes the whole task, and
                            // unicast passes the media id, the UTF-8 path bytes, the size and the
                            // chunk count.
                            if (multicast) {
                                Logger2.log("FTPLOG", "start: startMulticast");
                                started = session.transfer.startMulticast(session.task);
                            } else {
                                Logger2.log("FTPLOG", "start: startUnicast");
                                FileTransfer.ReceptionSession receptionSession = session.transfer;
                                FileTransferInfo unicastInfo = session.task;
                                try {
                                    // the reception session was created by the shared FileTransfer instance
                                    started = FileTransfer.startUnicast(FileTransfer.instance, receptionSession.handle,
                                            unicastInfo.mediaId, unicastInfo.file.getAbsolutePath().getBytes("UTF-8"),
                                            unicastInfo.size, unicastInfo.chunkCount);
                                } catch (Exception e) {
                                    // started stays false
                                }
                            }
                            Logger2.log("FTPLOG", "start: end");
                        } catch (Exception e) {
                            started = false;
                        }
                    }
                }
            }
            // On success the progress view opens at 0%. On failure the session is released and
            // every request field goes back to its default, as in onFileTransferFinished.
            if (started) {
                activity.fileTransferView.setVisibility(View.VISIBLE);
                activity.fileTransferStatusText.setText("Iniciando recebimento de arquivo");
                activity.fileTransferProgressText.setText("0%");
            } else {
                if (activity.channelSession != null) {
                    activity.channelSession.finish();
                    activity.channelSession = null;
                }
                activity.fileTransferView.setVisibility(View.GONE);
                activity.requestType = 0;
                activity.requestTitle = "";
                activity.requestUrl = "";
                activity.requestMessage = "";
                activity.requestFlag = false;
                activity.requestExtra = "";
                activity.requestSize = 0;
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {}
    };

    public PermissionListener cameraPermission = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // Denying the camera or mic ends any transmission and stops later media-request
            // withdrawals.
            autoHideEnabled = false;
            stopTransmission();
        }

        @Override
        public void onPermissionGranted() {
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "initVideoTx()");
            }
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "initChannelTx()");
            }
            // Listeners are told the camera is ready before initTx starts the transmission.
            List<Object> pendingObjects = BaseVideoActivity.this.pendingObjects;
            if (pendingObjects != null && !pendingObjects.isEmpty()) {
                for (Object listener : pendingObjects) {
                    if (listener != null) {
                        ((ConferenceListener) listener).onReady();
                    }
                }
            }
            expandChatButton.setVisibility(View.VISIBLE);
            initTx();
        }
    };

    /**
     * Used by requestTxPermissions for audio-only channels, which ask for RECORD_AUDIO alone.
     */
    public PermissionListener micPermission = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            autoHideEnabled = false;
            stopTransmission();
        }

        @Override
        public void onPermissionGranted() {
            initTx();
        }
    };

    public PermissionListener screenPermission = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // A refused screen share also drops the share mode back to NONE.
            autoHideEnabled = false;
            setTxMode(ShareMode.NONE);
            stopTransmission();
        }

        @Override
        public void onPermissionGranted() {
            // Starts screen capture without the camera overlay; cameraSwitchPermission below
            // passes true for SCREEN_CAMERA.
            BaseVideoActivity.checkDrawOverlayPermission(BaseVideoActivity.this, false);
        }
    };

    public PermissionListener cameraSwitchPermission = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            autoHideEnabled = false;
            setTxMode(ShareMode.NONE);
            stopTransmission();
        }

        @Override
        public void onPermissionGranted() {
            BaseVideoActivity.checkDrawOverlayPermission(BaseVideoActivity.this, true);
        }
    };

    public PermissionListener phonePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // Both answers report to the controller, which then decides how to go on.
            controller.onPhoneStatePermissionResult();
        }

        @Override
        public void onPermissionGranted() {
            controller.onPhoneStatePermissionResult();
        }
    };

    /**
     * Built in onCreate; routes the notification server's answers about following, subscription
     * and channel setup.
     */
    public JsonResponseCallback responseHandler;
    public Handler bottomHideHandler = new Handler();
    public Handler hideBottomHandler = new Handler();
    public Handler uiHandler2 = new Handler();
    public View channelNameView;
    public TextView channelNameText;
    public ImageButton shareButton;
    /**
     * pendingAction marks the controller as out of the channel 15 seconds after onPause; onResume
     * and onDestroy cancel it.
     */
    public Runnable pendingAction;
    public Runnable keepAliveRunnable;
    public Runnable hideOverlayRunnable;
    public static final int CLASS_MARKER = 0;
    /**
     * Set from EXTRA_START_TX in onCreate. setupChannel starts transmitting for the owner when
     * this or txEnabled is true.
     */
    public boolean startTransmission = false;
    public TextView bannerText;
    public TextView titleText2;
    /**
     * Topic from the intent. setupChannel applies it through changeTopic when the user owns the
     * channel or the call.
     */
    public String pendingChannelName = null;
    public TextView viewerCountText;
    public int retryCount = 0;
    public String lastTopic;
    public int tabPosition;
    public ChatUiListener mediaListener;
    public ImageButton bannerCloseButton;
    public FloatingActionButton fabMain;
    public FloatingActionMenu fabMenu;
    public FloatingActionButton fabBottom;
    public ViewGroup overlayContainer;
    public Runnable hideBottomControlsTask;
    public SimpleDraweeView avatarView2;
    public TextView fullChatTitleText;
    public TextView fullChatSubtitleText;
    public View connectingPanel;
    public ImageButton  classesButton;
    public ImageButton clsStopRecordButton;
    public ImageButton clsPlayButton;
    public View toolBar;
    public VideoFragment channelState;
    /**
     * Guards the one-time part of onResume, which reads the intent, joins the channel and adds the
     * video fragment.
     */
    public boolean hasGenderSet = false;
    /**
     * When true, onDestroy broadcasts REQUEST_ENTER_CHANNEL instead of closing the channel.
     */
    public boolean finishRequested = false;
    /**
     * Set when the activity already left the channel because another channel was requested, so
     * onDestroy does not leave it a second time.
     */
    public boolean finishedByChannelChange = false;
    /**
     * restartTxRunnable restarts the transmission only while this is true.
     */
    public boolean channelSynchronized = false;
    public Handler backgroundHandler = new Handler();
    public boolean dialogShowing = false;
    /**
     * Starts at 1, so on the EXTRA tab the first back press closes the screen directly; see
     * onBackPressed for when the count drops to 0.
     */
    public long backPressCount = 1L;

    // Restarts the transmission with the current preview while the channel is synchronized
    public Runnable restartTxRunnable = new Runnable() {
        @Override
        public void run() {
            if (channelSynchronized) {
                controller.initTransmission();
            }
        }
    };

    public Handler stopCheckHandler = new Handler();
    public TextView countLabel;
    public View countBadge;
    public View headerView;
    public View footerView;
    public ImageButton uploadButton;
    public ViewGroup topContainer;
    public ViewGroup centerContainer;
    public ViewGroup sideContainer;
    public ImageButton lockButton;
    public Runnable tickRunnable;
    public ImageButton writeButton;
    public ImageButton screenButton;
    public ImageButton switchButton;
    public ControlsListener controlsListener;
    public int confUnread = 0;
    public boolean recordingRequested = false;
    public boolean reconnectEnabled = false;
    /**
     * When true, back presses click closeButton, and onConfigurationChanged leaves the layout
     * alone.
     */
    public boolean closeOnBack = false;
    public Handler tickHandler = new Handler();
    public Handler hideHandler = new Handler();
    public boolean launcherPending = false;
    public long lastBackPressTime = 0L;
    public String profileNickname;
    public boolean myChannelSetUp;
    public View privateMessageLayout;
    public Runnable endShowRunnable;
    public ImageButton operatorButton;
    public ImageButton voiceButton;
    public ImageButton audioToggleButton;
    public boolean controlsLocked = false;
    public Handler endShowHandler = new Handler();
    public boolean txEnabled = false;
    public View titleBar;
    public TextView clsCounterText;
    public View loadingView;
    public boolean retryAllowed;
    public ImageButton castButton;
    public String privateChatTarget;
    public ImageButton audioSelectButton;
    public int selectedTab;
    public ViewGroup videoContainer;
    public ImageButton txToggleButton;
    public StateListener chatPanel;
    public ImageButton likeButton;
    public ChatUiListener txControlsView;
    public ImageButton subtitleButton;
    public PrivateChatFragment privateChatFragment;
    public boolean txRequested = false;
    /**
     * Unread channel messages for the chat badge, capped at 99.
     */
    public int chatUnread = 0;
    /**
     * Pending media-voice requests for the conference badge: a request raises it up to a cap of
     * 99, a cancel lowers it to no less than 0.
     */
    public int voiceRequestCount = 0;
    public Handler controlsHandler = new Handler();
    public int reconnectAttempts = 0;
    public String searchQuery = "";
    public boolean usersLoaded = false;
    public boolean fullscreen = false;
    public boolean landscapeLocked = false;
    public boolean restrictedMode = false;
    public boolean paused = false;
    public Handler txHandler = new Handler();
    /**
     * Set by updateModel when screen recording is stopped or started, cleared by
     * checkDrawOverlayPermission; isConnected returns it.
     */
    public boolean recordingStopped = false;
    public long txSequence = 1L;
    public AlertDialog pollDialog = null;
    public ImageButton headerButton;
    public boolean bottomControlsShown;
    public String stateText;
    public FloatingActionButton mainFab;
    public FloatingActionButton secondaryFab;
    public int currentPage;
    public ImageView previewImage;
    public ImageView iconImage;
    public ViewGroup rootLayout;
    public ViewGroup contentLayout;
    public ImageButton controlButton;
    public ImageButton toggleButton;
    public ImageButton optionButton;
    public boolean userInteracted = false;
    public boolean videoStarted = false;
    public int selectedPosition = 0;
    public boolean chatOpen = false;
    public Selectable roomListener;
    public static int SHARED_VALUE;
    public ViewGroup extraContainer;
    public TextView descriptionText;
    public ImageButton sendButton;
    public ImageButton emojiButton;
    public TextView messageText;
    public View emptyView;
    public boolean initialized;
    public String mainVideoNick;
    public ImageButton optionsButton;
    public ViewGroup rootContainer;
    public BasePlayerFragment playerFragment;
    public ImageButton menuButton;
    public ImageButton clipboardButton;
    public boolean controlsHidden = false;
    public Handler handler = new Handler();
    public String pendingNick = null;
    public boolean tabsReady = false;
    public boolean autoReconnect = false;
    public static final int CONFIG_CODE;
    public ViewGroup topBarContainer;
    public ViewGroup bottomBarContainer;
    public ImageButton leftActionButton;
    public ImageButton rightActionButton;
    public TextView infoText;
    public ImageButton extraButton;
    public LinearLayout optionsLayout;
    public boolean resumed;
    public FloatingActionButton actionFab;
    public ImageButton botButton;
    public TextView nameText;
    public ImageButton toolbarButton;
    public int likeCount;
    public SimpleDraweeView channelImage;
    public ImageView logoImage;
    public ViewGroup contentContainer;
    public ViewGroup chatContainer;
    public ViewGroup conferenceContainer;
    public String pendingChannel;
    public ViewGroup settingsContainer;
    public ImageButton prevButton;
    public ImageButton nextButton;
    public boolean joinPending = false;
    public boolean closeRequested = false;
    public int streamCount = 0;
    public String selectedChannel = null;
    /**
     * When true, the first QUIZ command makes the user follow the channel owner if notifications
     * are on and the user is not following yet.
     */
    public boolean quizAutoJoin = false;
    /**
     * Set to false when transmission is withdrawn; while false, a non-owner sees a confirmation
     * dialog before transmitting.
     */
    public boolean colaborationAccepted = false;
    public boolean locked = false;
    public AlertDialog locationDialog = null;


    static {
        // Both constants are 0.
        REQUEST_CODE_NONE = 0;
        CONFIG_CODE = 0;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator appended to
     * the base stops "/a/files2/x" from matching base "/a/files". A file equal to the folder
     * itself does not match.
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Orders the media requests with SortByTimeComparator; onUserLeave and the MEDIAVOICE handlers
     * call it after changing allUsers.
     */
    public static void sortMediaRequests(BaseVideoActivity activity) {
        Collections.sort(activity.allUsers, new SortByTimeComparator(activity));
    }

    /**
     * Breaks the milliseconds into hours, minutes and seconds: 3725000 ms gives 3725 s, 1 hour,
     * 125 s left, so 2 minutes and 5 seconds. The format depends on the countdown's total length,
     * not on the time left: under 3600 s it is m:ss such as "2:05", and otherwise "1:02:05".
     */
    public static void updateTimerText(BaseVideoActivity activity, long millis) {
        long totalSeconds = millis / 1000L;
        long hours = totalSeconds / 3600L;
        long remainder = totalSeconds - 3600L * hours;
        long minutes = remainder / 60L;
        long seconds = remainder - 60L * minutes;
        String text = activity.countdownSeconds < 3600
                ? String.format(Locale.ENGLISH, "%d:%02d", Long.valueOf(minutes), Long.valueOf(seconds))
                : String.format(Locale.ENGLISH, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        activity.countdownText.setText(text);
    }

    /**
     * Inflates a checkbox view whose ShareCheckListener receives the given key.
     */
    public static View createDontShowAgainView(BaseVideoActivity activity, String key) {
        View view = View.inflate(activity, tv.ip.mano.R.layout.dialog_checkbox, null);
        CheckBox box = (CheckBox) view.findViewById(tv.ip.mano.R.id.checkbox);
        box.setOnCheckedChangeListener(new ShareCheckListener(activity, key));
        box.setText(tv.ip.mano.R.string.not_display_again);
        return view;
    }

    /**
     * When media requests are enabled, sends a request and, for durations under an hour, posts
     * requestMediaRunnable to withdraw it. Otherwise it toggles the raised hand and tints txBtn to
     * match.
     */
    public void requestMediaTx2() {
        BaseVideoActivity activity = this;
        Logger2.log("CALLBUG", "MyVideoActivity::requestMediaTx()");
        AppController app = activity.controller;
        if (app.isMediaRequestEnabled()) {
            activity.isAutoRotate = true;
            app.setMediaRequest(app.channelName, true, false);
            activity.mediaRequestHandler.removeCallbacks(activity.requestMediaRunnable);
            int duration = activity.controller.settings.mediaRequestDuration;
            // durations of an hour or more keep the request until it is withdrawn
            if (duration < 3600) {
                // The duration is in seconds: 120 posts the withdrawal after 120000 ms.
                activity.mediaRequestHandler.postDelayed(activity.requestMediaRunnable, TimeUnit.SECONDS.toMillis(duration));
            }
        } else {
            // The compound XOR flips app.handRaised in place and passes the new value, so false
            // becomes true.
            app.setHandRaised(app.handRaised ^= true);
            boolean raised = activity.isAutoRotate = activity.controller.handRaised;
            activity.setIconTint(activity.txBtn, raised);
        }
    }

    /**
     * The speaker changes only while connected, but the button is retinted either way.
     */
    public static void toggleSpeaker(BaseVideoActivity activity) {
        if (activity.controller.isConnected()) {
            AppController app = activity.controller;
            if (app.speakerOn) {
                app.setSpeakerOn(false);
            } else {
                app.setSpeakerOn(true);
            }
        }
        activity.updateSpeakerButton();
    }

    /**
     * index holds the tab's drawable resource id and mode its TabType.
     */
    public class TabInfo {
        public int index;
        public TabType mode;

        public TabInfo(int drawable, TabType id) {
            index = drawable;
            mode = id;
        }
    }

    /**
     * Builds the views, the pager and its tabs, the runnables and the notification handler, and
     * reads EXTRA_START_TX. Joining the channel waits for onResume.
     */
    @Override
    public void onCreate(Bundle bundle) {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "onCreate: " + (bundle != null ? bundle.toString() : ""));
        // The base class gets no saved state, so fragments from an earlier instance are not
        // restored and this method rebuilds everything.
        super.onCreate(null);
        // A five-minute location interval (300000 ms) for the base class.
        locationIntervalMs = 300000L;

        clsController = controller.cloudStreamController;
        setContentView(R.layout.activity_video);
        // Keeps the screen on and lets the channel show over the lock screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        // From Lollipop on, the status bar is drawn opaque black.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(0xFF000000);
        }

        channelPager = findViewById(R.id.pager);
        // Keeps up to five pages on either side of the current one, so all three tabs' fragments
        // stay created while the user swipes.
        channelPager.setOffscreenPageLimit(5);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        channelPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Creates one tab per adapter page. TabPagerAdapter.getItem reads the tab tags, so
        // onCallReady must tag the tabs before the pager first creates its fragments.
        tabLayout.setupWithViewPager(channelPager);

        fabMain = (FloatingActionButton) findViewById(R.id.btn_invite_people);
        fabMenu = (FloatingActionMenu) findViewById(R.id.btn_floating_action_menu);
        fabBottom = (FloatingActionButton) findViewById(R.id.btn_invite_people2);
        fabShare = (FloatingActionButton) findViewById(R.id.btn_invite_followers);

        onCallReady();

        leftContainer = findViewById(R.id.video_root_frame);
        rightPanel = findViewById(R.id.chat_root_frame);
        overlayContainer = findViewById(R.id.overlay);
        bottomControls = findViewById(R.id.overlay_full);
        infoLayout = findViewById(R.id.root_view);
        privateMessagePanel = findViewById(R.id.private_message_root);
        dimView = findViewById(R.id.private_message_toolbar);
        // Hidden until setLabel opens a private chat over the channel.
        privateMessagePanel.setVisibility(View.GONE);

        connectingPanel = findViewById(R.id.connecting_info);
        connectingText = findViewById(R.id.connecting_info_txt);

        channelNameView = findViewById(R.id.live_info_view);
        TextView textView = findViewById(R.id.live_info_txt);
        channelNameText = findViewById(R.id.channel_name);
        View channelView = findViewById(R.id.channel_name_view);

        fileTransferView = findViewById(R.id.file_transfer_view);
        fileTransferStatusText = findViewById(R.id.file_transfer_txt);
        fileTransferProgressText = findViewById(R.id.file_transfer_progress_txt);
        ProgressBar progressBar = findViewById(R.id.file_transfer_progress);
        editTopicButton = findViewById(R.id.btn_edit_topic);
        expandChatButton = findViewById(R.id.btn_expand_chat);
        closeButton = findViewById(R.id.btn_retract_chat);

        toolBar = findViewById(R.id.tool_bar);
        blankOverlay = findViewById(R.id.toolbar_chat_full);
        avatarView2 = findViewById(R.id.img_avatar_full_chat);
        fullChatTitleText = findViewById(R.id.txt_title_full_chat);
        fullChatSubtitleText = findViewById(R.id.txt_subtitle_full_chat);
        soundButton = findViewById(R.id.btn_share_2);

        titleText2 = findViewById(R.id.user_name);
        titleText2.setText("");
        cameraPreview = findViewById(R.id.follow_view);
        cameraPreview.setVisibility(View.GONE);

        countPanel = findViewById(R.id.joined_users_view);
        counterText = findViewById(R.id.txt_followers);
        viewerCountText = findViewById(R.id.txt_joined_users);

        privateMessageNameText = findViewById(R.id.txt_name_private_message);
        avatarView = findViewById(R.id.img_avatar_private_message);

        ImageButton closePrivateMsgBtn = findViewById(R.id.btn_back);
        closePrivateMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(false);
            }
        });

        // fab menu handling:
        showBottomView();
        // While the menu is open it becomes clickable, so a tap on its background closes it.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean isOpen) {
                if (isOpen) {
                    fabMenu.setClickable(true);
                    fabMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fabMenu.close(true);
                        }
                    });
                } else {
                    fabMenu.setClickable(false);
                }
            }
        });

        fullscreenButton = findViewById(R.id.btn_close_bottom_view);

        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInviteUsers();
            }
        });

        fabBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes without animation and the invite list opens 300 ms later.
                fabMenu.close(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openInviteUsers();
                    }
                }, 300L);
            }
        });

        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseVideoActivity.this);
                builder.setTitle(getString(R.string.invite_followers));

                LinearLayout layout = new LinearLayout(BaseVideoActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText input = new EditText(BaseVideoActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Dialog margins are given in dp and scaled by the density: at density 2.0, 24 dp
                // becomes 48 px and 6 dp becomes 12 px.
                float scale = getResources().getDisplayMetrics().density;
                int dpAsPixelsWidth = (int) (24 * scale);
                int dpAsPixelsHeight = (int) (6 * scale);
                params2.setMargins(dpAsPixelsWidth, dpAsPixelsHeight, dpAsPixelsWidth, dpAsPixelsHeight);

                input.setLayoutParams(params2);
                input.setText(channelTitle);

                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                dpAsPixelsWidth = (int) (24 * scale);
                dpAsPixelsHeight = (int) (16 * scale);
                // The negative bottom margin pulls the input up toward its label.
                params3.setMargins(dpAsPixelsWidth, dpAsPixelsHeight, dpAsPixelsWidth, (int) (-6 * scale));

                TextView mTextExistingImage = new TextView(BaseVideoActivity.this);
                mTextExistingImage.setText(String.format("%s :", getString(R.string.message)));
                layout.addView(mTextExistingImage, params3);

                layout.addView(input, params2);
                final TextView helpText = new TextView(BaseVideoActivity.this);

                builder.setView(layout);

                // ShareChannelClickListener receives the input, so it reads the edited text when
                // Send is pressed.
                builder.setPositiveButton(getString(R.string.send), new ShareChannelClickListener(BaseVideoActivity.this, input));
                builder.setNegativeButton(BaseVideoActivity.this.getString(R.string.cancel), new CancelDialogListener2(BaseVideoActivity.this));
                builder.show();
                fabMenu.close(false);
            }
        });

        ImageButton closePrivateMessageButton = findViewById(R.id.btn_close_private_message);
        closePrivateMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        topicSubscribeButton = findViewById(R.id.btn_topic_subscribed);
        followButton = findViewById(R.id.btn_follow);
        alertButton = findViewById(R.id.btn_conversation);
        classesButton = findViewById(R.id.btn_classes);
        btnPrevChannel = findViewById(R.id.btn_conversation_2);
        cameraToggleButton = findViewById(R.id.btn_switch_camera);
        chatButton = findViewById(R.id.btn_toggle_mic);
        txBtn = findViewById(R.id.btn_ask_collaboration);
        shareButton = findViewById(R.id.btn_share);
        micButton = findViewById(R.id.btn_mute);
        unmuteButton = findViewById(R.id.btn_unmute);
        screenButton = findViewById(R.id.btn_share_screen);
        uploadButton = findViewById(R.id.btn_upload);
        writeButton = findViewById(R.id.btn_write);
        operatorButton = findViewById(R.id.btn_operator);
        lockButton = findViewById(R.id.btn_lock);

        // The three lists are created here; autoHideTask and the engine callbacks assume they are
        // not null.
        usersList = new ArrayList<>();
        channelList = new ArrayList<>();
        allUsers = new ArrayList<>();

        // Fades the top overlay out and drops any other pending copy of itself.
        hideOverlayRunnable = new Runnable() {
            @Override
            public void run() {
                hideOverlay();
                hideControlsHandler.removeCallbacks(hideOverlayRunnable);
            }
        };

        hideBottomControlsTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (bottomControls.getAnimation() != null) {
                        bottomControls.getAnimation().cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Fades the bottom controls out over 500 ms; OverlayHideAnimatorListener handles
                // the end of the fade.
                bottomControls.animate().alpha(0.0F).setDuration(500L).setListener(new OverlayHideAnimatorListener(BaseVideoActivity.this));
                bottomHideHandler.removeCallbacks(hideBottomControlsTask);
                bottomHideHandler.removeCallbacks(hideBottomControlsTask);
            }
        };


        // Marks the controller as out of the channel; onPause posts this 15 seconds ahead.
        pendingAction = new Runnable() {
            @Override
            public void run() {
                controller.setInChannel(false);
                hideBottomHandler.removeCallbacks(pendingAction);
            }
        };

        // Sends a keep-alive for the current channel and reschedules itself every refreshInterval
        // ms; onEnterChannelResult starts it and onDestroy stops it.
        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                String channel = controller.channelName;
                if (channel != null) {
                    controller.sendKeepAlive(channel);
                }
                uiHandler2.removeCallbacks(keepAliveRunnable);
                uiHandler2.postDelayed(keepAliveRunnable, refreshInterval);
            }
        };

        bannerCloseButton = findViewById(R.id.btn_banner_close);
        bannerText = findViewById(R.id.banner_txt);
        overlayView = findViewById(R.id.banner_view);

        clsControls = findViewById(R.id.cls_controls);
        countdownContainer = findViewById(R.id.cls_counter_view);
        clsRecordButton = findViewById(R.id.btn_cls_record);
        clsPauseRecordButton = findViewById(R.id.btn_cls_record_pause);
        clsStopRecordButton = findViewById(R.id.btn_cls_record_stop);
        clsPlayButton = findViewById(R.id.btn_cls_play);
        clsPauseButton = findViewById(R.id.btn_cls_pause);
        clsStopButton = findViewById(R.id.btn_cls_stop);
        clsPlaylistButton = findViewById(R.id.btn_cls_playlist);
        countdownCancelButton = findViewById(R.id.btn_cls_counter_cancel);
        elapsedText = findViewById(R.id.txt_cls_duration);
        statusText = findViewById(R.id.txt_cls_counter_title);
        clsCounterNumberText = findViewById(R.id.txt_cls_counter_number);

        // Answers may come from another thread, so each one is handled inside runOnUiThread.
        responseHandler = new JsonResponseCallback() {
            @Override
            public void onSuccess(final Object response, final ChatNotification.NotificationType type) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // A follow change counts only when its nick matches the channel owner,
                            // ignoring case. The new state is saved, the follow button is tinted,
                            // and the subscription level is reset to -1.
                            if (type == ChatNotification.NotificationType.NOTIFICATION_SET_FOLLOW || type == ChatNotification.NotificationType.NOTIFICATION_SET_UNFOLLOW) {
                                JSONObject jsonData = ((JSONObject) response).getJSONObject("body");
                                if (jsonData.has("nick") && controller.getChannelOwner() != null) {
                                    // check the expected nick is in the notification
                                    if (jsonData.getString("nick").equalsIgnoreCase(controller.getChannelOwner())) {
                                        if (jsonData.has("following")) {
                                            boolean following = jsonData.getBoolean("following");

                                            // update saved profile
                                            ChatDatabase.instance.setUserFollowing(jsonData.getString("nick"), following);
                                            // and the channel one, through extra request
                                            if (following) {
                                                followButton.setColorFilter(AppController.getColor(BaseVideoActivity.this, R.color.accentColor));
                                                // Both branches set subscriptionLoaded and a level
                                                // of -1 once the server answers, and only if a
                                                // channel name is still set.
                                                controller.notificationController.setChannelSubscription(controller.channelName, -1L, new JsonResponseCallback() {
                                                    @Override
                                                    public void onSuccess(Object response, ChatNotification.NotificationType type) {
                                                        if (controller.channelName != null && !controller.channelName.isEmpty()) {
                                                            controller.channelSettings.subscriptionLoaded = true;
                                                            controller.channelSettings.subscriptionLevel = -1;
                                                        }
                                                    }
                                                });

                                            } else {
                                                followButton.setColorFilter(AppController.getColor(BaseVideoActivity.this, R.color.white));
                                                controller.notificationController.setChannelSubscription(controller.channelName, -1L, new JsonResponseCallback() {
                                                    @Override
                                                    public void onSuccess(Object response, ChatNotification.NotificationType type) {
                                                        if (controller.channelName != null && !controller.channelName.isEmpty()) {
                                                            controller.channelSettings.subscriptionLoaded = true;
                                                            controller.channelSettings.subscriptionLevel = -1;
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } else if (type == ChatNotification.NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE) {
                                // A "subscribe" value is taken as is. Without one, a logged-in
                                // user is subscribed at -1, a guest who follows the owner locally
                                // is subscribed too, and anyone else is marked as not loaded.
                                JSONObject jsonData = ((JSONObject) response).getJSONObject("body");
                                if (jsonData.has("subscribe")) {
                                    controller.channelSettings.subscriptionLoaded = true;
                                    controller.channelSettings.subscriptionLevel = jsonData.getInt("subscribe");
                                } else if (controller.isLoggedIn()) {
                                    controller.notificationController.setChannelSubscription(controller.channelName, -1L, new JsonResponseCallback() {
                                        @Override
                                        public void onSuccess(final Object response, final ChatNotification.NotificationType type) {
                                            if (controller.channelName != null && !controller.channelName.isEmpty()) {
                                                controller.channelSettings.subscriptionLoaded = true;
                                                controller.channelSettings.subscriptionLevel = -1;
                                            }
                                        }
                                    });
                                } else {
                                    User channelProfile = ChatDatabase.instance.getUser(controller.getChannelOwner());
                                    if (channelProfile != null && channelProfile.following) {
                                        controller.notificationController.setChannelSubscription(controller.channelName, -1L, new JsonResponseCallback() {
                                            @Override
                                            public void onSuccess(final Object response, final ChatNotification.NotificationType type) {
                                                if (controller.channelName != null && !controller.channelName.isEmpty()) {
                                                    controller.channelSettings.subscriptionLoaded = true;
                                                    controller.channelSettings.subscriptionLevel = -1;
                                                }
                                            }
                                        });
                                    } else {
                                        controller.channelSettings.subscriptionLoaded = false;
                                        controller.channelSettings.subscriptionLevel = -1;
                                    }
                                }
                                // If a quiz is running and the subscription is still not loaded,
                                // the owner is followed. Its answer comes back through this same
                                // handler.
                                autoJoin = true;
                                if (mediaCallManager != null) {
                                    try {
                                        if (controller.channelSettings != null && !controller.channelSettings.subscriptionLoaded) {
                                            User profile = ChatDatabase.instance.getUser(controller.getChannelOwner());
                                            if (profile == null || !profile.following)
                                                controller.notificationController.setUserFollowed(controller.getChannelOwner(), true, false, responseHandler);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                if (mediaListener != null) ((ChannelOptionsFragment) mediaListener).scheduleRefresh();
                            } else if (type == ChatNotification.NotificationType.NOTIFICATION_CHANNEL_SETUP) {
                                if (controller.channelName != null) {
                                    controller.notificationController.getChannelProfile(controller.channelName, responseHandler);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        this.countdownText = findViewById(R.id.txt_tribune_timer);

        findViewById(R.id.btn_flush_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.flushAudio();
            }
        });

        // In landscape the video and the chat sit side by side with weights 4 and 5, so the video
        // gets 4/9 of the width, and the bottom area is collapsed at once.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            infoLayout.setOrientation(LinearLayout.HORIZONTAL);
            leftContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4f));
            rightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5f));
            hideBottomView(true);
            expandChatButton.setRotation(270f);
            closeButton.setRotation(270f);
        } else {
            // In portrait both control bars fade in and are set to hide three seconds later.
            fadeInTopControls(3000L);
            fadeInBottomControls(3000L);
        }

        // The first cleanup runs 10 seconds after creation and then keeps itself going.
        uiHandler.postDelayed(autoHideTask, 10000L);

        bluetoothButton = findViewById(R.id.btn_bluetooth);
        // Hidden until onMediaStateChange or onBluetoothStateChanged finds an audio route.
        bluetoothButton.setVisibility(View.GONE);

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until onBluetoothStateChanged enables it again, so repeated taps
                // are ignored meanwhile.
                bluetoothButton.setEnabled(false);
                controller.audioController.setBluetoothEnabled(true);
            }
        });

        recordingSeconds = System.currentTimeMillis();

        // prepare for start if desired
        Bundle extras = getIntent().getExtras();
        // Both camera and screen give SCREEN_CAMERA, one of them gives CAMERA or SCREEN, and
        // neither gives NONE.
        if (extras != null && extras.containsKey("EXTRA_START_TX")) {
            startTransmission = extras.getBoolean("EXTRA_START_TX", false);
            boolean camera = extras.getBoolean("EXTRA_CAMERA", false);
            boolean screen = extras.getBoolean("EXTRA_SCREEN", false);
            setTxMode(camera && screen ? ShareMode.SCREEN_CAMERA : camera ? ShareMode.CAMERA : screen ? ShareMode.SCREEN : ShareMode.NONE);
        }
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Three pages match the three tabs onCallReady sets up; getCount passes the number through
         * adjustTabCount.
         */
        public int pageCount = 3;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment for a page depends on the TabType tag of the tab at the same position.
            TabType pageId = TabType.fromObject(tabLayout.getTabAt(position).getTag());
            return createTabFragment(pageId);
        }

        @Override
        public int getCount() {
            return adjustTabCount(pageCount);
        }
    }

    public void onCallReady() {
        // The order here, chat, conference and settings, decides which tab index gets which tag
        // and icon.
        List<TabInfo> tabItems = new ArrayList<>();
        tabItems.add(new TabInfo(R.drawable.ic_chat_public_white_24px, TabType.CHAT));
        tabItems.add(new TabInfo(R.drawable.ic_person_cam_white_24dp, TabType.CONFERENCE));
        tabItems.add(new TabInfo(R.drawable.ic_baseline_more_horiz_24, TabType.SETTINGS));

        hideFabMenu();

        //Assigning the Icons To The Tabs
        for (int i = 0; i < tabItems.size(); i++) {
            TabInfo slot = tabItems.get(i);
            // Each tab gets a custom view with its icon; the selected tab is tinted with the
            // accent color.
            FrameLayout tabView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.video_tab_view, null);
            final ImageView tabImageView = tabView.findViewById(R.id.tabIcon);
            tabImageView.setImageDrawable(ContextCompat.getDrawable(this, slot.index));
            tabImageView.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));

            //Setting the Icon To The Tab
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setTag(slot.mode);
                tab.setCustomView(tabView);
                if (tab.isSelected()) {
                    tabImageView.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
                }
                // The badge views are kept for CHAT and CONFERENCE only; updateBadges needs both.
                switch (slot.mode) {
                    case CHAT:
                        chatBadge = tabView.findViewById(R.id.tabBadge);
                        break;
                    case CONFERENCE:
                        confBadge = tabView.findViewById(R.id.tabBadge);
                        break;
                }
            }
        }

        tabLayout.addOnTabSelectedListener(new TabSelectionListener(this));
    }

    public Fragment createTabFragment(TabType pageId) {
        switch (pageId) {
            case CHAT:
                // A messagesPerDay of 0 or more picks the limited chat, and a negative value the
                // unlimited one.
                if (AppController.instance.settings.messagesPerDay >= 0) return new ChannelChatLimitedFragment(); else return new ChannelChatFragment();
            case CONFERENCE:
                return new AudienceFragment();
            case SETTINGS:
                return new ChannelOptionsFragment();
            case EXTRA:
                // The EXTRA tab shows the web view URL from the settings.
                return WebViewFragment.newInstance(controller.settings.getWebViewUrl(), false, false);
            case ROOM:
                return new ClassesListFragment();
            case UNKNOWN:
            default:
                // UNKNOWN, and any tab without a tag, gets an empty fragment.
                return new Fragment();
        }
    }

    /**
     * Tears the screen down in order: stops the screen recorder, logs the session, updates the
     * notification, cancels timers, lowers the hand, cancels a recording, leaves or closes the
     * channel, then releases the file transfer, quiz and poll.
     */
    @Override
    public void onDestroy() {
        if (AppController.DEBUG)
            Log.d("DESTROYLOG", "MyVideoActivity onDestroy");

        if (controller.settings.isScreenShareAllowed()) {
            if (controller.canTransmit()) {

                // Stop the recording service (if needed)
                Intent stopIntent = new Intent(this, RecorderService.class);
                stopIntent.setAction("iptv.intent.action.CLOSE");
                this.startService(stopIntent);
            }
        }

        long endTime = System.currentTimeMillis();
        // The length is whole seconds: 95400 ms is logged as 95.
        long durationMs = endTime - recordingSeconds;
        AnalyticsTracker analytics = controller.getAnalytics();
        String channel = controller.channelName;
        Bundle bundle = new Bundle();
        bundle.putString("channel", channel);
        bundle.putLong("duration", durationMs / 1000);
        analytics.logEvent(AnalyticsTracker.AnalyticsEvent.CHANNEL_SESSION, bundle);
        super.onDestroy();

        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            // Id 3 is the in-channel notification's id. From Android 8 it is replaced with
            // AppController.createNotification, and on older versions it is removed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Android 8.0+
                notificationManager.notify(3, AppController.createNotification(this));
            } else { // Android 7/7.1 e abaixo
                notificationManager.cancel(3);
            }
        } catch (Exception e) {
            // ignore
        }

        // Every runnable that reschedules itself or points at views is removed, so none runs after
        // the activity is gone.
        hideBottomHandler.removeCallbacks(pendingAction);
        uiHandler.removeCallbacks(autoHideTask);
        backgroundHandler.removeCallbacks(restartTxRunnable);
        uiHandler2.removeCallbacks(keepAliveRunnable);

        // A raised hand is lowered on the way out.
        if (controller.handRaised) {
            controller.setHandRaised(false);
        }

        // A recording, running or paused, is canceled; lockClsControls(false) disables the buttons
        // meanwhile.
        if (clsController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING)
                || clsController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)) {
            if (AppController.DEBUG)
                Log.d("CLOUDSTREAMLOG", "clsCancelRecord");
            lockClsControls(false);
            clsController.cancelRecording(true, new StringResultCallback(this));
        } else if (clsController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
        }

        uiHandler.removeCallbacks(hideOverlayRunnable);
        bottomHideHandler.removeCallbacks(hideBottomControlsTask);

        // When the activity left on a channel change the channel was already left, so leaveChannel
        // runs only otherwise.
        if (!finishedByChannelChange) {
            controller.leaveChannel(finishRequested, false);
        }
        // Unless a finish was requested the channel is closed. Otherwise a local broadcast asks to
        // enter controller.channelName, which by then names the new channel.
        if (!finishRequested) {
            controller.closeChannel();
        } else {
            Intent channelIntent = new Intent("REQUEST_ENTER_CHANNEL");
            channelIntent.putExtra("EXTRA_CHANNEL", controller.channelName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(channelIntent);
        }

        controller.stopCallUi(this);

        if (AppController.DEBUG)
            Log.d("DESTROYLOG", "MyVideoActivity onDestroy end");

        // The file transfer, the quiz and the poll are released last, after the channel has been
        // left.
        if (channelSession != null) {
            channelSession.finish();
            channelSession = null;
        }
        if (mediaCallManager != null) {
            Log.d("QUIZLOG", "finish");
            mediaCallManager.questions.clear();
            mediaCallManager.state = QuizController.QuizState.FINISHED;
            try {
                mediaCallManager.session.cancel();
            } catch (Exception e) {
                Logger2.logException(e);
            }
            mediaCallManager = null;
        }
        if (sessionManager != null) {
            sessionManager.finish();
            sessionManager = null;
        }

        // The app phase goes back to MAIN.
        controller.phase = AppController.AppPhase.MAIN;

        // When the controller asks for it, the launcher activity is started again with CLEAR_TOP.
        if (controller.shouldRestartLauncher(this)) {
            Intent i = new Intent(this, MyInitActivity.class);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setAction(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            controller.setLauncherRestarted(true);
        }
    }

    /**
     * Handles a new intent while the screen is open: it applies share extras for the same channel,
     * finishes for a different one, and closes on the notification's "close" action.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            String channelName = extras.getString("EXTRA_CHANNEL");
            // The controller takes the new channel before the comparison below.
            controller.setChannel(channelName);
            String channelTitle = extras.getString("EXTRA_CHANNEL_TOPIC", null);
            if (channelTitle != null) {
                this.channelTitle = channelTitle;
                this.pendingChannelName = channelTitle;
            }
            channelPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);

            boolean inside_channel = extras.getBoolean("EXTRA_INSIDE_CHANNEL", false);

            // A missing name on either side counts as the same channel. this.channelName is set in
            // setupChannel, so before that every new intent is treated as the same channel.
            if (controller.channelName == null || this.channelName == null
                    || controller.channelName.equalsIgnoreCase(this.channelName)) {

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
                    setTxMode(txmode);

                    // EXTRA_START_TX restarts the transmission only if it is already running.
                    if (EXTRA_TX) {
                        if (controller.isTransmitting()) {
                            controller.initTransmission();
                        }
                    }
                }

            } else {
                // For a different channel the current one is left; finishRequested makes onDestroy
                // broadcast the request to enter the new channel.
                finishRequested = true;
                controller.leaveChannel(true, inside_channel);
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

        // "close" is the action of the notification's exit button from
        // showInsideChannelNotification.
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
        // While paused, isInForeground and isQuizHidden report false.
        resumed = false;

        hideBottomHandler.removeCallbacks(pendingAction);
        // The user counts as out of the channel only if the pause lasts 15 seconds; onResume
        // cancels this first.
        hideBottomHandler.postDelayed(pendingAction, 15000);

        ChatDatabase.instance.setChannelLastTs(controller.channelName, AppController.instance.getServerTime());

        // The recorder listener is removed here and added again in onResume.
        clsController.removeStateListener(this);

    }

    @Override
    public void onResume() {

        // The phase is set before super.onResume.
        controller.phase = AppController.AppPhase.TRANSMISSION;

        super.onResume();
        resumed = true;

        // One-time setup of the views and the channel state
        if (!hasGenderSet) {
            // The intent extras supply the channel, topic and privacy; without extras the activity
            // finishes.
            Bundle extras = getIntent().getExtras();
            SharedPreferences sharedPreferences2 = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
            String channelPsw = sharedPreferences2.getString("last_password", null);

            if (extras != null) {
                String channelName = extras.getString("EXTRA_CHANNEL");
                controller.setChannel(channelName);
                String channelTitle = extras.getString("EXTRA_CHANNEL_TOPIC", null);
                if (channelTitle != null) {
                    this.channelTitle = channelTitle;
                    this.pendingChannelName = channelTitle;
                }
                channelPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);

                // A saved password other than the text "null" is reused and the channel treated as
                // private. Otherwise the controller's password is saved for later, or an empty one
                // is set.
                if (channelPsw != null && !channelPsw.equalsIgnoreCase("null")) {
                    controller.savePassword(channelPsw);
                    controller.privateChannel = true;
                } else {
                    if (controller.getChannelPassword() != null) {
                        //Save
                        SharedPreferences.Editor editor = sharedPreferences2.edit();
                        editor.putString("last_password", controller.getChannelPassword());
                        editor.apply();
                        controller.savePassword(controller.getChannelPassword());
                    } else
                        controller.savePassword("");
                }

                // Enters the channel, as CallActivity does (a class room is entered by its own screen)
                if (!controller.isRoomId(channelName)) {
                    // Class rooms are not joined here.
                    controller.joinChannel(channelName, controller.getChannelPassword());
                }
            } else {
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: setupActivity extras == null -> finish");
                controller.phase = AppController.AppPhase.EXIT_TRANSMISSION;
                finish();
            }

            // DelayedSetupRunnable runs three seconds after the first resume.
            final Runnable runWithDelay = new DelayedSetupRunnable(this);
            Handler uiHandler = new Handler();
            uiHandler.postDelayed(runWithDelay, 3000);

            if (notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The channel id must match the one NotificationCompat.Builder uses in
            // showInsideChannelNotification; low importance keeps the notification quiet.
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

            setupClickListeners();

            // Loads the video fragment
            if (channelState == null)
                channelState = new VideoFragment();

            final FragmentManager fragmentManager = this.getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The video fragment is added only once, because this block runs only on the first
            // resume.
            fragmentTransaction.add(tv.ip.mano.R.id.video_content_frame, channelState);
            fragmentTransaction.commit();

            final String channelPoll = ChatDatabase.instance.getChannelPollData(controller.channelName);
            if (channelPoll != null && !channelPoll.isEmpty()) {
                try {
                    Logger2.debug("POLLLOG", "DB.getChannelPoll: " + channelPoll);
                } catch (Exception ex) {
                    //
                }
                try {
                    // The stored poll is JSON whose data object holds skey and an optional ts,
                    // which defaults to 0. For {"data":{"skey":"k1","ts":1000}} the poll for k1 is
                    // fetched with 1000.
                    final JSONObject dataObj = (new JSONObject(channelPoll)).getJSONObject("data");
                    final String key = dataObj.getString("skey");
                    final long resetIn = dataObj.optLong("ts", 0);
                    controller.getPollServices().pollForMatch(key, new PollResultCallback(this, key, resetIn));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Set after the block so later resumes skip it, even when the intent had no extras.
            hasGenderSet = true;

            // The user's own basic profile is loaded unless the app runs restricted.
            if (controller.getOwnNick() != null) {
                String userId = controller.getOwnNick();
                if (!userId.isEmpty()) {
                    if (!controller.settings.isRestricted()) {
                        if (AppController.DEBUG)
                            Log.d("POLLLOG", "loadUserAvatar: " + userId);
                        controller.notificationController.getUserBasicProfile(userId, new UserCallback(this));
                    }
                }
            }

            // With a topic the button shows accent when subscribed and white otherwise; channels
            // without a topic hide it.
            String channelKey = controller.settings.getRoomTopic(controller.channelName);
            if (channelKey != null) {
                if (!controller.settings.hasSnsTopic(channelKey)) {
                    ChatDatabase.instance.setChannelLastTs(controller.channelName, AppController.instance.getServerTime());
                    topicSubscribeButton.setColorFilter(AppController.getColor(this, tv.ip.mano.R.color.white));
                } else {
                    topicSubscribeButton.setColorFilter(AppController.getColor(this, tv.ip.mano.R.color.accentColor));
                }
            } else {
                topicSubscribeButton.setVisibility(View.GONE);
            }
        }

        // Coming back within 15 seconds cancels the pending out-of-channel mark from onPause.
        hideBottomHandler.removeCallbacks(pendingAction);

        if (!controller.isConnected()) {
            connectingPanel.setVisibility(View.VISIBLE);

            connectingText.setText("Conectando...");
        }

        // Remembers to start once connected; onTimeout reads autoStart.
        if (!controller.isConnected()) {
            autoStart = true;
        }

        controller.setInChannel(true);

        controller.setVisible(true);

        controller.refreshChannel();

        // While media flows, the recorder buttons stay locked until HideProgressCallbackTwo
        // receives the recorder's state.
        if (controller.isTransmitting() || controller.isReceiving()) {
            lockClsControls(true);
            clsController.requestState(new HideProgressCallbackTwo(this));

            setupClsControls();
        }

        String currentChannelName = controller.channelName;

        // If the controller moved to another channel meanwhile, this screen leaves and finishes.
        if (currentChannelName != null && this.channelName != null && !currentChannelName.equalsIgnoreCase(this.channelName)) {

            finishRequested = true;
            controller.leaveChannel(true, false);
            finishedByChannelChange = true;
            if (AppController.DEBUG)
                Log.d("CHANNELBUGLOG", "MyVideoActivity: onResume != channel -> finish");
            finish();
            return;
        }

        ChatDatabase.instance.setChannelLastTs(controller.channelName, AppController.instance.getServerTime());

        // Added under the list's own lock, matching removeStateListener in onPause.
        synchronized (clsController.stateListeners) {
            clsController.stateListeners.add(this);
        }

        if (controller.shouldShowPhoneState()) {
            showPhoneState();
        }

        // When the channel hides its user list, the operators are listed instead.
        if (!controller.channelSettings.canShowUserList()) {
            updateOpUsers();
        }

        fadeInBottomControls(3000L);

    }

    @Override
    public void onStop() {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "MyVideoActivity: onStop");
        super.onStop();

        // Dialogs are dismissed whenever the screen stops.
        dismissDialogs();

        ChatDatabase.instance.setChannelLastTs(controller.channelName, AppController.instance.getServerTime());
    }

    @Override
    public void clearSelection() {
        try {
            if (isActivityGone()) return;

            // Like the other fragment screens below, this pops the top back-stack entry, adds its
            // fragment over the root with a back-stack name, commits even after state is saved,
            // and hides the keyboard.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(tv.ip.mano.R.id.root, new TimePickerFragment());
            fragmentTransaction.addToBackStack("time_picker_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void clearSession(String channelKey) {
        // The running poll is finished. An empty key starts no new one, and a null key throws and
        // is logged.
        if (sessionManager != null)
            sessionManager.finish();
        sessionManager = null;

        try {
            if (!channelKey.isEmpty())
                controller.getPollServices().pollForMatch(channelKey, new PollResultCallback(this, channelKey, 0L));
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
    }

    @Override
    public void setEnabledFlag(boolean enabled) {
        ChatAdapterHolder listView = this.channelListView;
        if (listView != null) {
            AudienceFragment channelView = (AudienceFragment) listView;
            // Shows or hides the positions in the audience list and redraws it.
            channelView.showPositions = enabled;
            channelView.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the banner editor using the same pattern as clearSelection.
     */
    @Override
    public void retry() {
        if (isActivityGone()) return;

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(tv.ip.mano.R.id.root, new ChangeBannerFragment());
        fragmentTransaction.addToBackStack("change_banner_fragment");
        fragmentTransaction.commitAllowingStateLoss();

        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public void setupClickListeners() {
        // Only listeners are attached here, once, on the first resume; visibility follows the
        // user's rights below.
        editTopicButton.setOnClickListener(new TitleActionClickListener(this));

        expandChatButton.setOnClickListener(new TitleMenuClickListener(this));

        closeButton.setOnClickListener(new TitleExtraClickListener(this));

        fullscreenButton.setOnClickListener(new FullscreenClickListener(this));

        btnPrevChannel.setOnClickListener(new PrevChannelClickListener(this));

        alertButton.setOnClickListener(new AlertClickListener(this));

        classesButton.setOnClickListener(new SecondMuteClickListener(this));

        // Restricted mode hides the extra buttons. The admin rule below can show two of them
        // again, so the later restricted and guest checks hide them once more; those two rules
        // win.
        if (controller.settings.isRestricted()) {
            classesButton.setVisibility(View.GONE);
            alertButton.setVisibility(View.GONE);
            btnPrevChannel.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
        }

        if (controller.settings.isAdminOrHigher()) {
            alertButton.setVisibility(View.VISIBLE);
            btnPrevChannel.setVisibility(View.VISIBLE);
        }

        if (controller.settings.isRestricted()) {
            alertButton.setVisibility(View.GONE);
            btnPrevChannel.setVisibility(View.GONE);
        }

        if (controller.isGuest()) {
            alertButton.setVisibility(View.GONE);
            btnPrevChannel.setVisibility(View.GONE);
        }

        chatButton.setOnClickListener(new ChatClickListener(this));
        // The button is tinted from the hand state but stays hidden until onTxStateChange shows
        // it.
        setIconTint(txBtn, controller.handRaised);
        txBtn.setVisibility(View.GONE);

        txBtn.setOnClickListener(new SecondChatClickListener(this));

        shareButton.setOnClickListener(new VideoClickListener(this));

        soundButton.setOnClickListener(new SoundClickListener(this));

        cameraToggleButton.setOnClickListener(new CameraToggleClickListener(this));

        micButton.setOnClickListener(new MicClickListener(this));

        unmuteButton.setOnClickListener(new CameraClickListener(this));

        clsPlaylistButton.setOnClickListener(new PlayPauseClickListener(this));

        clsRecordButton.setOnClickListener(new FloatingFullscreenClickListener(this));

        clsStopRecordButton.setOnClickListener(new SettingsClickListener(this));

        clsPauseRecordButton.setOnClickListener(new CastClickListener(this));

        clsPlayButton.setOnClickListener(new AudioClickListener(this));

        clsPauseButton.setOnClickListener(new SubtitleClickListener(this));

        clsStopButton.setOnClickListener(new ShareClickListener(this));

        countdownCancelButton.setOnClickListener(new MuteClickListener(this));

        // Switching cameras needs the right to transmit and a playing stream.
        if (!controller.canTransmit() || !isLoading()) {
            cameraToggleButton.setVisibility(View.GONE);
        }

        if (!controller.canTransmit()) {
            micButton.setVisibility(View.GONE);
            unmuteButton.setVisibility(View.GONE);
        }

        // The follow button works only for logged-in users with a nick, and it starts tinted if
        // the user already follows.
        if (!controller.isGuest() && controller.getOwnNick() != null) {
            User profile = ChatDatabase.instance.getUser(controller.getOwnNick());
            if (profile != null && profile.following) {
                followButton.setColorFilter(AppController.getColor(this, tv.ip.mano.R.color.accentColor));
            }
            followButton.setOnClickListener(new ProfileClickListener(this));
        }

        // The banner starts hidden, and autoJoin is reset with it.
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
            autoJoin = false;
        }

        if (bannerCloseButton != null)
            bannerCloseButton.setOnClickListener(new BannerCloseClickListener(this));

        topicSubscribeButton.setOnClickListener(new FollowButtonListener(this));
    }

    public final void applyChannelState(boolean fromEvent, String event, String userName) {
        // These access controls need to be at the top, to work correctly from start.
        if (controller.canTransmit() || controller.canModerate()) {
            // Share and screen buttons are shown for transmitters and moderators, and hidden again
            // below when the channel is restricted or a playlist is on.
            shareButton.setVisibility(View.VISIBLE);
            screenButton.setVisibility(View.VISIBLE);
        }

        // Audio-only mode turns video off in the controller; this method never turns it back on.
        if (controller.channelSettings.audioOnlyEnabled) {
            if (AppController.DEBUG)
                Log.d("MyVideoActivity", "onChannelMode: audio conference ");
            controller.audioOnly = true;
            controller.videoEnabled = false;
        }

        if (controller.channelSettings.multiVoiceEnabled || controller.canModerate() || controller.isOwner()) {
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            uploadButton.setVisibility(View.GONE);
        }

        // Keep chat visible!
        if (chatFragment != null) {
            ((ChannelChatFragment) chatFragment).setChatInputVisibility(false);
        }

        // Enable or disable the chat input depending on the channel's restrictions and the user's rights
        if (controller.channelSettings.moderatedEnabled) {
            // In a moderated channel only operators and the owner may write. Otherwise free chat
            // or operator status enables the input, and everyone else is blocked.
            if (controller.isOperator() || controller.isOwner()) {
                if (chatFragment != null) chatFragment.onEnabledChanged(true);
            }

            else {
                if (chatFragment != null) chatFragment.onEnabledChanged(false);
            }
        }

        else if (controller.channelSettings.freeChatEnabled || controller.isOperator()) {
            if (chatFragment != null) chatFragment.onEnabledChanged(true);
        }

        else {
            if (chatFragment != null) chatFragment.onEnabledChanged(false);
        }

        // The result of the comparison here is discarded, so the "v" event changes nothing.
        if (fromEvent && event != null && userName != null && event.equalsIgnoreCase("v")) {
            userName.equalsIgnoreCase(controller.getOwnNick());
        }

        // User rights changed
        if (event != null &&
                (event.equalsIgnoreCase("o") ||
                        event.equalsIgnoreCase("w") ||
                        event.equalsIgnoreCase("g"))) {

            // An "o", "w" or "g" event changes rights: the audience is re-sorted and redrawn, and
            // when the change is the user's own, setupChannel runs again.
            sortUserList();

            // Visual refresh of all lists
            if (channelListView != null)
                ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);

            if (fromEvent && userName != null &&
                    userName.equalsIgnoreCase(controller.getOwnNick())) {
                setupChannel();
            }

            // Moderators on the conference tab get the fab refreshed, and users who may not
            // transmit lose it.
            if (controller.canModerate()) {
                if (isTabSelected(TabType.CONFERENCE) && !controller.isRestricted())
                    updateFabVisibility();
            } else if (!controller.canTransmit()) {
                hideFabMenu();
            }

            if (!controller.channelSettings.canShowUserList())
                updateOpUsers();
        }

        // Recorder controls and the write button follow the right to moderate or transmit.
        if (controller.canModerate() || controller.canTransmit()) {
            clsControls.setVisibility(View.VISIBLE);
            writeButton.setVisibility(View.VISIBLE);
        } else {
            clsControls.setVisibility(View.GONE);
            writeButton.setVisibility(View.GONE);
        }

        // In text-only mode plain viewers who may not transmit have the chat deactivated.
        if (controller.channelSettings.textOnlyEnabled &&
                (!controller.isOperator()) &&
                (!controller.canTransmit())) {
            if (chatFragment != null)
                chatFragment.onActiveChanged(false);
        } else {
            if (chatFragment != null)
                chatFragment.onActiveChanged(true);
        }

        // Channel properties changed
        if (event == null || event.equalsIgnoreCase("U")) {
            // A null event, which is what fragment registration passes, or "U" refreshes the
            // channel, or rebuilds the operator list when the user list is hidden.
            if (controller.channelSettings.canShowUserList())
                controller.refreshChannel();
            else {
                usersList.clear();
                if (channelListView != null)
                    ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);
                updateOpUsers();
            }
        }

        // "H" resets the selected media to 0 and asks for the media state again.
        if (event != null && event.equalsIgnoreCase("H")) {
            setPosition(0);
            controller.requestMediaState();
        }

        if (mediaListener != null)
            ((ChannelOptionsFragment) mediaListener).scheduleRefresh();

        if (controller.isRestricted()) {
            shareButton.setVisibility(View.GONE);
            screenButton.setVisibility(View.GONE);
            hideFabMenu();
        }

        if (controller.channelSettings.playlistEnabled) {
            shareButton.setVisibility(View.GONE);
            screenButton.setVisibility(View.GONE);
            hideFabMenu();
        }

        // "C" runs ChannelCreatedTask on the UI thread.
        if (event != null && event.equalsIgnoreCase("C")) {
            runOnUiThread(new ChannelCreatedTask(this));
        }
    }

    @Override
    public void notifyChanged() {
        // Does nothing while the overlay is visible; otherwise opens the notification sender using
        // the clearSelection pattern.
        if (isMuted()) return;
        // Exit any other fragment that might be in the way
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        // Get the Fragment Manager
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Get the Fragment Transaction
        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();

        fragmentTransaction.add(tv.ip.mano.R.id.root,
                new SendNotificationFragment());
        fragmentTransaction.addToBackStack("send_notification_fragment");

        // Save the changes
        fragmentTransaction.commitAllowingStateLoss();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void reconnect() {
        try {
            // A rejoin happens only when reconnection is enabled, channel settings exist and
            // closure mode is off. Exceptions are swallowed.
            if (reconnectEnabled && controller.channelSettings != null &&
                    !controller.channelSettings.closureEnabled) {

                // The channel's own profile, looked up by channel name, decides whether the
                // channel counts as blocked.
                User profile =
                        ChatDatabase.instance.getUser(controller.channelName);

                // Rejoin only when the channel is not locked
                if (profile == null || !profile.blocked) {
                    controller.reloadChannel(controller.channelName, true, false);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds usersList from the channel's operator and chat-operator lists when the user list is
     * hidden, and then refreshes the badges.
     */
    public void updateOpUsers() {
        AppSettings.OperatorMode op = AppSettings.OperatorMode.OPERATOR;
        AppSettings.OperatorMode even = AppSettings.OperatorMode.CHAT_MODERATOR;
        AppSettings.OperatorMode both = AppSettings.OperatorMode.CHAT_MODERATOR_AND_OPERATOR;

        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "updateOpUsers");

        // Nothing changes while the settings show the full user list.
        if (controller.settings.showUserList) return;

        AppSettings.OperatorMode none = AppSettings.OperatorMode.NONE;
        // The fixed list "g,o" splits into two entries, so the mode is always
        // CHAT_MODERATOR_AND_OPERATOR and the one-entry branches are not reached.
        String[] modes = "g,o".split(",");
        AppSettings.OperatorMode mode;
        if (modes.length == 0) {
            mode = none;
        } else if (modes.length != 1) {
            mode = both;
        } else if (modes[0].equalsIgnoreCase("g")) {
            mode = even;
        } else if (modes[0].equalsIgnoreCase("o")) {
            mode = op;
        } else {
            mode = none;
        }

        if (mode.equals(none)) {
            return; // no operator
        }

        if (controller.channelSettings.canShowUserList()) {
            return;
        }

        usersList.clear();

        // Both lists are copied before use, so the channel settings are not changed.
        ArrayList<String> opList = new ArrayList<>(controller.channelSettings.opUsers);
        ArrayList<String> vipList = new ArrayList<>(controller.channelSettings.chatOpUsers);

        // create an order Set with the opList and vipList depending on the selected filter mode
        TreeSet<String> modeUsers = new TreeSet<>();

        // The TreeSet sorts the nicks and merges duplicates: a nick in both lists is listed once.
        if (mode.equals(even)) {
            modeUsers.addAll(vipList);
        }
        else if (mode.equals(op)) {
            modeUsers.addAll(opList);
        }
        else if (mode.equals(both)) {
            modeUsers.addAll(opList);
            modeUsers.addAll(vipList);
        }

        // create a new userList and pass it
        ArrayList<ChannelListItem> userList = new ArrayList<>();
        boolean containsOperator = false;

        // Each entry gets its online state, avatar and last-seen time, and updateUserInList copies
        // that state to a matching streaming entry.
        for (String username : modeUsers) {
            ChannelListItem user = new ChannelListItem(username);
            user.status = controller.isUserOnline(username);
            user.avatarUrl = controller.settings.getUserAvatarThumbUrl(user.key);
            user.timestamp = controller.getLastSeen(user.key);
            updateUserInList(user);

            // containsOperator turns true when any entry has a positive count; when none does,
            // confUnread is reset and the badges are refreshed.
            if (!containsOperator) {
                if (user.count > 0) {
                    containsOperator = true;
                }
            }

            userList.add(user);
        }

        // Pending removals are dropped because the list has just been rebuilt.
        synchronized (leavingUsers) {
            leavingUsers.clear();
        }

        usersList.clear();
        usersList.addAll(userList);

        sortUserList();

        if (channelListView != null)
            ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);

        if (!containsOperator) {
            confUnread = 0;
            updateBadges();
        }
    }

        public void hideControls() {
        // Hides the toolbar, the bottom area and the tabs, and stops swiping between pages.
        toolBar.setVisibility(View.GONE);
        bottomControls.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        channelPager.setPagingEnabled(false);

        // The banner is hidden only while it is showing on the chat tab.
        if (chatVisible && overlayView != null && isTabSelected(TabType.CHAT)) {
            overlayView.setVisibility(View.GONE);
        }

    }

    @Override
    public void applyPreset(BitrateProfiles.BitrateProfile newProfile, boolean saving) {
        // Clamp the profile to the maximum the channel allows
        AppController controller = AppController.instance;
        // The profile is clamped to the channel's limit: a requested quality level of 4 against a
        // maximum of 2 becomes the maximum profile.
        BitrateProfiles.BitrateProfile maxAllowed = controller.getMaxProfile(controller.channelSettings.userTxBitrate);
        if (newProfile.qualityLevel > maxAllowed.qualityLevel) {
            newProfile = maxAllowed;
        }

        // Only saving calls store the profile; onProfileChanged passes false.
        if (saving) {
            AppController.instance.setTxProfile(newProfile);
        }

        // Broadcast profile changes to the registered listeners
        if (pendingObjects != null && !pendingObjects.isEmpty()) {
            // The listeners receive the clamped profile through onError.
            for (Object listener : pendingObjects) {
                if (listener != null)
                    ((ConferenceListener) listener).onError(newProfile);
            }
        }

        // Update recording service if needed
        if (controller.settings.isScreenShareAllowed()) {
            // The screen recorder is told to pick up the new profile.
            Intent startIntent = new Intent(BaseVideoActivity.this, RecorderService.class);
            startIntent.setAction("iptv.intent.action.CHANGE_PROFILE");
            startService(startIntent);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null)
                    ((ChannelOptionsFragment) mediaListener).scheduleRefresh();
            }
        });
    }

        public void refreshUserState() {
        // Refreshes the avatar and display name of the user matched by currentChannelId in both
        // lists, then tints the lock button from the channel's blocked flag.
        User profile =
                ChatDatabase.instance.getUser(currentChannelId);

        // Update channel in all lists
        ChannelListItem myProfile = findChannelByName(profile.name, usersList);
        if (myProfile != null) {
            myProfile.avatarUrl = controller.settings.getUserAvatarThumbUrl(profile.nick);
            myProfile.displayName = profile.getDisplayName();

            if (channelListView != null)
                ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);

        }

        ChannelListItem myProfile2 = findChannelByName(profile.name, channelList);
        if (myProfile2 != null) {
            myProfile2.avatarUrl = controller.settings.getUserAvatarThumbUrl(profile.nick);
            myProfile2.displayName = profile.getDisplayName();

            if (channelListView != null)
                ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);
        }

        // Tint the lock button when the current channel is locked
        if (controller.channelName != null && currentChannelId.equalsIgnoreCase(controller.channelName)) {
            User chProfile =
                    ChatDatabase.instance.getUser(controller.channelName);
            if (chProfile != null && chProfile.blocked) {
                lockButton.setColorFilter(AppController.getColor(this, tv.ip.mano.R.color.accentColor));
            } else {
                lockButton.setColorFilter(AppController.getColor(this, tv.ip.mano.R.color.white));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 is the overlay-permission request sent by checkDrawOverlayPermission.
        if (requestCode == 123) {
            if (controller.settings.isScreenShareAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Overlay permission is checked one second after returning from settings.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Settings.canDrawOverlays(getApplicationContext())) {
                            if (AppController.DEBUG)
                                Log.v("VIDEOCAPTURELOG", "We already have permission for it.");

                            // With permission granted the recorder gets LAUNCHER and then
                            // START_RECORDING with the camera overlay flag, as in
                            // checkDrawOverlayPermission, and then the transmission starts.
                            Intent startIntent = new Intent(Objects.requireNonNull(BaseVideoActivity.this), RecorderService.class);
                            startIntent.setAction("iptv.intent.action.LAUNCHER");
                            startService(startIntent);
                            launcherPending = false;

                            Intent ris = new Intent(Objects.requireNonNull(BaseVideoActivity.this), RecorderService.class);
                            ris.setAction("iptv.intent.action.START_RECORDING");
                            ris.putExtra("camera_overlay", cameraOverlay);
                            startService(ris);

                            initTx();

                        } else {
                            // Overlay permission missing: reset the share state
                            recordingRequested = false;
                            // Without the overlay permission the share mode goes back to NONE and
                            // the transmission stops.
                            setTxMode(ShareMode.NONE);
                            stopTransmission();
                        }
                    }
                }, 1000);
            }
        }

        // 1 is the invite list from openInviteUsers; "users" holds a JSON array of nicks.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String users = data.getStringExtra("users");
                if (users != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(users);
                        ArrayList<String> userList = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            userList.add(jsonArray.getString(i));
                        }

                        // The password is sent only for private channels, and responseHandler
                        // receives the answer.
                        controller.notificationController.shareToUsers(userList, controller.channelName, controller.privateChannel ?
                                controller.getChannelPassword() : null, channelTitle, controller.nextId(), responseHandler);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override // Manage backpress to close fragments correctly
    public void onBackPressed() {

        // Back presses are ignored while a quiz or poll fragment is on screen.
        if (mediaCallManager != null && mediaCallManager.fragmentShown)
            return;

        if (sessionManager != null && sessionManager.flag)
            return;

        // Back closes the first open layer in this order: fab menu, back-stack fragment, a
        // selected video, the private chat, a chat selection.
        if (fabMenu.isOpened()) {
            fabMenu.close(true);
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }

        if (channelState != null) {
            // Deselects the current video instead of leaving.
            if (channelState.mediaSelected) {
                channelState.selectMedia(channelState.selectedMediaId, false);
                return;
            }
            else if (privateChatFragment != null) {
                closeFragment();
                return;
            }
        }

        if (chatFragment != null) {
            if (((BaseChatFragment) chatFragment).hasSelection) {
                ((BaseChatFragment) chatFragment).clearSelection();
                return;
            }
        }

        // On the EXTRA tab a playing item only resets the count. With closeOnBack the close button
        // is clicked instead.
        if (isTabSelected(TabType.EXTRA)) {
            if (controlsListener != null && controlsListener.isPlaying()) {
                backPressCount = 0;
                return;
            }
            else {
                if (closeOnBack && closeButton != null) {
                    closeButton.performClick();
                    return;
                }
            }

            // Check time-based back press for double tap
            long currentTime = System.currentTimeMillis();

            // After more than two seconds the count goes back to 0. A press at count 0 shows the
            // toast, sets the count to 1 and records the time; a press at count 1 falls through
            // and closes. Since the count starts at 1, the toast only appears after a reset.
            if (lastBackPressTime != 0 && currentTime > lastBackPressTime + 2000) {
                backPressCount = 0;
            }

            if (backPressCount == 0) {
                Toast.makeText(BaseVideoActivity.this,
                        tv.ip.mano.R.string.back_again_to_close_channel, Toast.LENGTH_SHORT).show();

                backPressCount++;
                lastBackPressTime = currentTime;
                return;

            }
        }

        if (closeOnBack && closeButton != null) {
            closeButton.performClick();
            return;
        }

        // With nothing else to close, the screen finishes.
        closeActivity(false);
    }

    @Override
    public void showError() {
        if (isActivityGone()) {
            return;
        }

        // Opens the channel mute list using the clearSelection pattern.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.root, new ChannelBanListFragment());
        transaction.addToBackStack("channel_chat_muted_list_fragment");
        transaction.commitAllowingStateLoss();
        ((InputMethodManager) BaseVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public void setupChannel() {
        Logger2.log("MyVideoActivity", "setupMyChannel()");
        // The owner/call branch runs once, guarded by myChannelSetUp. The operator branch is not
        // guarded, so for an operator who is not the owner it runs on every call.
        if (!myChannelSetUp) {
            if (controller.isOwner() || controller.isMyCall()) {
                Logger2.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyChannelOrCall (1)");
                // The owner sets privacy and the pending topic before initMyChannel.
                controller.setPrivateChannel(channelPrivate);

                if (pendingChannelName != null) {
                    controller.changeTopic(pendingChannelName);
                }
                controller.initMyChannel();
                if (controller.isOperator() && !controller.isRestricted()) {
                    updateFabVisibility();
                }
                // setupClsControls runs before the flag is set.
                setupClsControls();
                myChannelSetUp = true;
            }

            if (controller.isOwner() || controller.isOperator()) {
                Logger2.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyChannel || isIAmOperator (3)");
                controller.settings.getClass();
                clsControls.setVisibility(View.VISIBLE);
                operatorButton.setVisibility(View.VISIBLE);
                if (controller.isOwner()) {
                    Logger2.log("MyVideoActivity", "setupMyChannel() - mTxEnabled: " + txEnabled + " startTransmission: " + startTransmission);
                    // The owner starts transmitting when asked to by onTxStateChange or by the
                    // start extra.
                    if (txEnabled || startTransmission) {
                        controller.initTransmission();
                    }
                }
            }
            // pendingChannel is cleared for any user.
            controller.pendingChannel = null;
        }
        ChatUiListener listener = mediaListener;
        if (listener != null) {
            ((ChannelOptionsFragment) listener).scheduleRefresh();
        }
        // Recorded so that onNewIntent and onResume can tell when the controller has moved to
        // another channel.
        channelName = controller.channelName;
        // The in-channel notification is posted only once.
        if (!notificationShown) {
            showInsideChannelNotification();
        }
        try {
            // A channel name ending in "-p" shows the follow view, except on a TV tuner.
            if (!controller.settings.isTvTuner && controller.channelName.endsWith("-p")) {
                cameraPreview.setVisibility(View.VISIBLE);
            }
            // The owner's avatar and display name fill the header and the full-chat subtitle.
            String channelOwner = controller.getChannelOwner();
            avatarView2.setImageURI(Uri.parse(controller.settings.getUserAvatarUrl(channelOwner)));

            titleText2.setText(controller.getDisplayName(channelOwner));
            fullChatSubtitleText.setText(controller.getDisplayName(channelOwner));
            if (controller.isInCall() && controller.audioOnly) {
                ImageRequestBuilder.newBuilderWithResourceId(R.drawable.ic_screen_avatar_call_big).build();
            } else {
                String imageUrl;
                if (controller.isCollabMode()) {
                    String speaker = controller.getActiveSpeaker();
                    // In collab mode with no active speaker the method returns here.
                    if (speaker == null) {
                        return;
                    }
                    imageUrl = AppController.instance.settings.getUserAvatarUrl(speaker);
                } else {
                    imageUrl = AppController.instance.settings.getChannelAvatarFullUrl(controller.channelName);
                }
                Uri.parse(imageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getGender() {
        // "F", "M", "f" and "m" come back in lower case. Any other non-empty value gives "o", and
        // null or empty gives "".
        String str = controller.settings.serverInfo.gender;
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
        // Returns at once unless the bottom area is collapsed; bottomHidden starts false.
        if (!bottomHidden) {
            return;
        }
        bottomHidden = false;
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white_18dp);
        fadeInBottomControls(3000L);
        try {
            // Orientation 1 is portrait: the bottom area takes height weight 4. In landscape it
            // takes width weight 5.
            if (getResources().getConfiguration().orientation == 1) {
                bottomControls.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 4.0F));
            } else {
                bottomControls.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 5.0F));
            }
            hideOverlay();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        VideoFragment videoFragment = channelState;
        if (videoFragment != null) {
            long mediaId;
            // The selected media id, or 0 with none, is truncated to int and passed on.
            if (videoFragment.mediaSelected && videoFragment.selectedMediaId != null) {
                mediaId = videoFragment.selectedMediaId;
            } else {
                mediaId = 0L;
            }
            onMediaIdReceived2((int) mediaId);
        }
        // The videos are laid out again for the new space.
        scrollToBottom();
    }

    public final void updateFabVisibility() {
        AppSettings config = controller.settings;
        // On a TV tuner nothing changes. Otherwise operators get the fab menu and other users the
        // single invite button.
        if (!config.isTvTuner) {
            config.getClass();
            fabMenu.close(false);
            fabMain.setVisibility(View.GONE);
            fabMenu.setVisibility(View.GONE);
            if (controller.isOperator()) {
                fabMenu.setVisibility(View.VISIBLE);
            } else {
                fabMain.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void showInsideChannelNotification() {
        try {
            notificationShown = true;

            // Both PendingIntents use request code 10 but differ in action, so Android keeps them
            // apart. The "close" one arrives in onNewIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 10, new Intent(this, BaseVideoActivity.class).setFlags(603979776), 0);
            PendingIntent closeIntent = PendingIntent.getActivity(this, 10, new Intent(this, BaseVideoActivity.class).setFlags(603979776).setAction("close"), 0);
            String title = channelTitle;
            // The notification shows the channel title, or the channel name when the title is
            // empty.
            String format = String.format("%s", title == null || title.isEmpty() ? controller.channelName : title);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "inside_channel_notification_channel");
            this.notificationBuilder = builder;
            builder.setSmallIcon(R.drawable.ic_logo_white_36dp);
            builder.setColor(AppController.getColor(this, R.color.mainColor));
            builder.setCategory("service");
            builder.setVisibility(1);
            builder.setPriority(-1);
            builder.setWhen(AppController.instance.getServerTime());
            builder.setContentIntent(contentIntent);
            builder.setTicker(format);
            builder.setContentText(format);
            // Ongoing, so the user cannot swipe it away; onDestroy replaces or removes id 3.
            builder.setOngoing(true);

            String string = getString(R.string.menu_exit_live_stream);
            this.notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, string, closeIntent);
            this.notificationBuilder.setContentTitle(String.format("%s", getString(R.string.in_channel)));

            NotificationManager notificationManager = this.notificationManager;
            if (notificationManager != null) {
                // Nothing is posted if the manager was not created yet, and any exception is
                // swallowed.
                notificationManager.notify(3, this.notificationBuilder.build());
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void resumeMedia() {
        if (isActivityGone()) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Opens the welcome-message editor using the clearSelection pattern.
        transaction.add(R.id.root, new ChangeWelcomeFragment());
        transaction.addToBackStack("change_welcome_message_fragment");
        transaction.commitAllowingStateLoss();
        ((InputMethodManager) BaseVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public void openProfile(String nickname, boolean full, boolean checkModerator) {
        if (isActivityGone()) {
            return;
        }
        // Nothing opens when profile editing is disabled. On a TV tuner the method always returns
        // without opening a profile fragment.
        if (controller.settings.isEditProfileDisabled()) {
            return;
        }
        if (controller.settings.isTvTuner) {
            if (checkModerator && !controller.canModerate()) {
                return;
            }
            if (!controller.settings.isChatLocked()) {
                if (!controller.settings.isTvTuner && (controller.canModerate() || controller.channelSettings.voiceUsers.contains(nickname))) {
                    setLabel(nickname, false);
                }
            }
            return;
        }

        // Kept so that other screens can tell whose profile was opened last.
        profileNickname = nickname;
        // Viewers of a closed channel always get the full profile.
        boolean showFull = !controller.channelSettings.freeChatEnabled && !controller.isOperator() ? true : full;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The nick is lowercased before it reaches the fragment.
        transaction.add(R.id.root, ProfileFragment.newInstance(nickname.toLowerCase(), showFull));
        transaction.addToBackStack("profile_fragment");
        transaction.commitAllowingStateLoss();
        ((InputMethodManager) BaseVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void showToast(String nickname) {
        // A tap on a name opens the short profile.
        openProfile(nickname, false, false);
    }

    public final void sortUserList() {

        // Empty display names fall back to the key, so the last comparison always has text.
        for (ChannelListItem u: usersList) {
            if (u.displayName == null || u.displayName.isEmpty()) {
                u.displayName = u.key;
            }
        }

        // Order: priority, operators, private users, subscribers, then display name.
        Collections.sort(usersList, new Comparator<ChannelListItem>() {
            @Override
            public int compare(ChannelListItem u1, ChannelListItem u2) {
                // Priority comes first, then admins, then media-voice users, then subscribers,
                // then names ignoring case. Two subscribers "bob" and "Ann" sort Ann before bob.
                if (u1.priority > 0 && u2.priority <= 0) {
                    return -1;
                } else if (u2.priority > 0 && u1.priority <= 0) {
                    return 1;
                } else if (controller.isAdminName(u1.key) && !controller.isAdminName(u2.key)) {
                    return -1;
                } else if (controller.isAdminName(u2.key) && !controller.isAdminName(u1.key)) {
                    return 1;
                }  else if (controller.isMediaVoiceUser(u1.key) && !controller.isMediaVoiceUser(u2.key)) {
                    return -1;
                } else if (controller.isMediaVoiceUser(u2.key) && !controller.isMediaVoiceUser(u1.key)) {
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
    public void close() {
        if (isActivityGone()) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Opens the channel event setup using the clearSelection pattern.
        transaction.add(R.id.root, new ChannelEventSetupFragment());
        transaction.addToBackStack("channel_event_setup_fragment");
        transaction.commitAllowingStateLoss();
        ((InputMethodManager) BaseVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public void stopTransmission() {
        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "stopTx()");
        }
        // Listeners get onDismiss only when video was on; the camera toggle is hidden with it.
        if (!controller.audioOnly) {
            if (pendingObjects != null && !pendingObjects.isEmpty()) {
                // Call onClose method to notify listeners
                for (Object o : pendingObjects) {
                    if (o != null) {
                        ((ConferenceListener) o).onDismiss();
                    }
                }
            }

            cameraToggleButton.setVisibility(View.GONE);
        }

        micButton.setVisibility(View.GONE);
        unmuteButton.setVisibility(View.GONE);

        // The flag is cleared before onStop2 tells listeners through onOpen.
        controller.transmitting = false;
        onStop2();
        isLocked = false;

        // The screen recorder service is closed before the controller stops.
        if (controller.settings.isScreenShareAllowed()) {
            Intent screenRecorderIntent = new Intent(this, RecorderService.class);
            screenRecorderIntent.setAction("iptv.intent.action.CLOSE");
            startService(screenRecorderIntent);
        }

        controller.stopTransmission();

        if (AppController.DEBUG) {
            Log.d("AUDIOLOG", "stopTx");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatUiListener listener = BaseVideoActivity.this.mediaListener;
                if (listener != null) {
                    ((ChannelOptionsFragment) listener).scheduleRefresh();
                }
            }
        });

        // The countdown is hidden and stopped, and the hand button goes back to white.
        countdownText.setVisibility(View.GONE);
        CountDownTimer timer = countDownTimer;
        if (timer != null) {
            timer.cancel();
        }
        setIconTint(txBtn, false);
    }

    @Override
    public void hideDialog() {
        if (isActivityGone()) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Opens the focus window setup using the clearSelection pattern.
        transaction.add(R.id.root, new FocusWindowSetupFragment());
        transaction.addToBackStack("setup_window_focus_fragment");
        transaction.commitAllowingStateLoss();
        ((InputMethodManager) BaseVideoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void setFilter(StateListener fragment) {
        // The channel chat registers here; the state is applied at once so its input matches the
        // current rights, and any error is logged.
        chatFragment = fragment;

        ((ChannelChatFragment) fragment).wideLayout = false;

        try {
            applyChannelState(false, null, null);
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    public final void updateUserInList(ChannelListItem mediaUser) {
        // Entries with a null or empty key are ignored.
        if (mediaUser == null || mediaUser.key == null || mediaUser.key.isEmpty()) {
            return;
        }

        // Only the first streaming entry with the same key, ignoring case, gets the new status and
        // subtitle.
        for (ChannelListItem u: channelList) {
            if (mediaUser.key.equalsIgnoreCase(u.key)) {
                u.status = mediaUser.status;
                u.subtitle = mediaUser.subtitle;

                if (channelListView != null) {
                    ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);
                }

                break;
            }
        }

        // The active speaker becomes selectedUser only if none is selected yet.
        String currentVideoPlaying = controller.getActiveSpeaker();
        if (currentVideoPlaying != null && mediaUser.key.equalsIgnoreCase(currentVideoPlaying)) {
            if (selectedUser == null) {
                selectedUser = mediaUser;
            }
        }
    }

    @Override
    public int getAge() {
        // A birth date of 0 gives age 0.
        long birthDate = controller.settings.serverInfo.birthDate;
        int age = 0;
        if (birthDate != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(birthDate);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(System.currentTimeMillis());

            age = calendar2.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
            // Before this year's birthday one is taken off: a birth month after the current month,
            // or the same month with a later day, turns a year difference of 30 into 29.
            if (calendar.get(Calendar.MONTH) > calendar2.get(Calendar.MONTH) ||
                    (calendar.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                            calendar.get(Calendar.DATE) > calendar2.get(Calendar.DATE))) {
                age--;
            }
        }
        return age;
    }

    public final void onMediaIdReceived2(int index) {
        // -1 marks no media: isReady then reports true.
        activeIndex = index;
        audioMuted = index == -1;

        if (channelListView != null) {
            ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);
        }

        ChannelListItem u = null;
        // The first streaming entry whose order or level equals the index is selected.
        for (ChannelListItem mu: channelList) {
            if (mu.order == index || mu.level == index) {
                u = mu;
                break;
            }
        }

        if (u != null) {
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getNickname: " + u.key);
            }
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getMediaId: " + u.order);
            }
            selectedUser = u;

            if (controller.isCollabMode()) {
                Uri.parse(AppController.instance.settings.getUserAvatarUrl(u.key));
                }
        }
    }

    @Override
    public void setLabel(String nick, boolean isGroup) {
        // A nick equal to the user's own opens nothing.
        if (controller.getOwnNick().equalsIgnoreCase(nick)) {
            return;
        }
        ChannelListItem user = findChannelByName(nick, this.usersList);
        AppSettings config = controller.settings;
        // When chats may open in place and the nick is in the audience, the private chat opens
        // over the channel. Otherwise, unless chat is locked, it opens in
        // MyPrivateMessageActivity.
        if (!config.openChatInActivity && user != null) {
            String lowerNick = nick.toLowerCase();
            PrivateChatFragment fragment = new PrivateChatFragment();
            Bundle bundle = new Bundle();
            bundle.putString("nick", lowerNick);
            fragment.setArguments(bundle);
            this.privateChatFragment = fragment;
            String name = user.displayName;
            // The display name falls back to the key.
            String displayName = name != null && !name.isEmpty() ? user.displayName : user.key;
            this.privateChatFragment.compactSendPanel = true;
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.add(R.id.private_message_fragment, this.privateChatFragment);
            transaction.commit();
            privateMessagePanel.setVisibility(View.VISIBLE);
            // Opening the chat clears that user's unread count and refreshes the badges.
            user.count = 0;
            updateBadges();
            ChatAdapterHolder listView = this.channelListView;
            if (listView != null) {
                ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
            }
            privateMessageNameText.setText(displayName);
            privateMessageNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseVideoActivity.this.openProfile(nick, true, false);
                }
            });
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseVideoActivity.this.openProfile(nick, true, false);
                }
            });
            avatarView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(user.key.toLowerCase())));
            // The target nick is kept here and in the controller until closeFragment clears both.
            privateChatTarget = nick;
            controller.currentChatNick = nick;
            hideFabMenu();
        } else if (!config.isChatLocked()) {
            // In channel mode a confirmation dialog appears first, because opening the private
            // chat screen requires leaving the channel.
            if (controller.isChannelMode()) {
                // Opening the private chat screen requires leaving the current channel
                dismissDialogs();
                alertDialog = new AlertDialog.Builder(this).setTitle("Sair do canal")
                        .setMessage("Para iniciar uma conversa com " + nick
                        + " ser\u00e1 necess\u00e1rio sair deste canal. Deseja continuar?")
                        .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        BaseVideoActivity.this.setFullscreen(false);
                        Intent intent = new Intent(Objects.requireNonNull(BaseVideoActivity.this),
                                MyPrivateMessageActivity.class);
                        intent.putExtra("EXTRA_TARGET_USER", nick);
                        intent.putExtra("EXTRA_IS_GROUP", isGroup);
                        BaseVideoActivity.this.startActivity(intent);
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).create();
                // The dialog shows only while the activity is not finishing.
                if (!isFinishing()) {
                    alertDialog.show();
                }
            } else {
                ChatDatabase.instance.setUserIrm(nick, false);
                Intent intent = new Intent(this, MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", nick);
                intent.putExtra("EXTRA_IS_GROUP", isGroup);
                startActivity(intent);
            }
        }
    }

    @Override
    public void removeFragment(String tag) {
        try {
            // Removes the tagged fragment with a slide and clears the poll flag. Any exception is
            // swallowed, and the orientation is released to the user in every case.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_top_in, R.anim.slide_bottom_out);
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            dialogShowing = false;
            sessionManager.flag = false;
        } catch (Exception ignored) {}
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void showMessage(String nick, String reason) {
        // The user leaves the audience only if the kick request is accepted.
        if (controller.channelCore().requestKick(nick, reason)) {
            removeUserByName(nick, this.usersList);
            updateBadges();
            ChatAdapterHolder listView = this.channelListView;
            if (listView != null) {
                ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
            }
        }
    }

        public void showControls() {
        toolBar.setVisibility(View.VISIBLE);
        bottomControls.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        // restrictedMode keeps the banner hidden and page swiping off.
        if (!restrictedMode && chatVisible && overlayView != null && isTabSelected(TabType.CHAT)) {
            overlayView.setVisibility(View.VISIBLE);
        }
        if (!restrictedMode) {
            channelPager.setPagingEnabled(true);
        }
        ChatAdapterHolder panel = channelListView;
        // The audience list is redrawn.
        if (panel != null) {
            AudienceFragment conference = (AudienceFragment) panel;
            int size = conference.items.size();
            conference.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reloadList() {
        if (isActivityGone()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // Opens the ban list using the clearSelection pattern.
        transaction.add(R.id.root, new BanListFragment());
        transaction.addToBackStack("channel_ban_list_fragment");
        transaction.commitAllowingStateLoss();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public boolean isConnected() {
        // Answers with recordingStopped, which updateModel sets when it stops the screen
        // recording.
        return recordingStopped;
    }

    @Override
    public boolean isMuted() {
        // True while the top overlay is visible; notifyChanged and pauseMedia use it.
        return overlayContainer.getVisibility() == View.VISIBLE;
    }

    public void updateControls() {}

    public void showPollDialog(String skey, long date, boolean hasMatches) {
        // Runs on the UI thread and checks again there, because the activity may finish in
        // between.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseVideoActivity.this.isFinishing()) {
                    return;
                }
                // Only one poll dialog exists at a time; the earlier one is dismissed.
                AlertDialog dialog = BaseVideoActivity.this.pollDialog;
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {}
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseVideoActivity.this,
                        R.style.DialogTransparent);
                View view = BaseVideoActivity.this.getLayoutInflater()
                        .inflate(R.layout.fragment_poll_open_matches, null);
                Button closeButton = (Button) view.findViewById(R.id.btn_close);
                Button openMatchesButton = (Button) view.findViewById(R.id.btn_open_matches);
                TextView messageText = (TextView) view.findViewById(R.id.message);
                // With no matches the empty message shows and the open button is hidden. With
                // matches and a date, the date and time are added to the message.
                if (!hasMatches) {
                    messageText.setText(BaseVideoActivity.this.getString(R.string.poll_open_empty_matches_dialog_message));
                    openMatchesButton.setVisibility(View.GONE);
                } else if (date != 0L) {
                    String datePart = DateFormat.getDateInstance(2, Locale.getDefault()).format(Long.valueOf(date));
                    // 24-hour clocks use "kk:mm" up to API 17 and "HH:mm" after it; 12-hour clocks
                    // use "hh:mm a".
                    String timePattern = android.text.format.DateFormat.is24HourFormat(BaseVideoActivity.this)
                            ? Build.VERSION.SDK_INT <= 17 ? "kk:mm" : "HH:mm" : "hh:mm a";
                    String dateTime = datePart.concat(" ").concat(android.text.format.DateFormat.format(timePattern, date).toString());
                    messageText.setText(String.format(BaseVideoActivity.this.getString(R.string.poll_open_matches_dialog_message_with_date),
                            dateTime));
                }
                builder.setView(view);
                builder.setCancelable(false);
                try {
                    // The orientation is locked to portrait while the dialog is up; both buttons
                    // release it when they close it.
                    BaseVideoActivity.this.pollDialog = builder.show();
                    BaseVideoActivity.this.dialogShowing = true;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BaseVideoActivity activity = BaseVideoActivity.this;
                            activity.dialogShowing = false;
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            BaseVideoActivity.this.pollDialog.dismiss();
                        }
                    });
                    openMatchesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            BaseVideoActivity activity = BaseVideoActivity.this;
                            activity.dialogShowing = false;
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            BaseVideoActivity.this.pollDialog.dismiss();
                            Intent intent = new Intent(BaseVideoActivity.this, MatchesActivity.class);
                            intent.putExtra("EXTRA_SKEY", skey);
                            BaseVideoActivity.this.startActivity(intent);
                        }
                    });
                } catch (Exception ignored) {}
                BaseVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                StateListener panel = BaseVideoActivity.this.chatPanel;
                if (panel != null) {
                    ((BaseChatFragment) panel).hideKeyboard();
                }
                BaseChatFragment privateChat = BaseVideoActivity.this.privateChatFragment;
                if (privateChat != null) {
                    privateChat.hideKeyboard();
                }
            }
        });
    }

        /**
         * Returns channelInfo.
         */
        public CachedChannel getChannelInfo() {
        return channelInfo;
    }

        public void onRecordTouchStart() {
        // Page swiping is off while a record touch lasts; onRecordTouchEnd turns it back on.
        channelPager.setPagingEnabled(false);
    }

    public void hideBottomView(boolean force) {
        if (AppController.DEBUG) {
            Log.d("RESIZELOG", "hideBottomView");
        }
        // A call while already collapsed does nothing unless forced; landscape layouts force it.
        if (bottomHidden && !force) {
            return;
        }
        StateListener panel = this.chatPanel;
        if (panel != null) {
            ((BaseChatFragment) panel).hideKeyboard();
        }
        // Weight 0 collapses the bottom area in either orientation. Both bars are then faded in,
        // with the top bar hiding after 1500 ms.
        bottomHidden = true;
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_18dp);
        try {
            ViewGroup container;
            LinearLayout.LayoutParams params;
            if (getResources().getConfiguration().orientation == 1) {
                container = bottomControls;
                params = new LinearLayout.LayoutParams(-1, 0, 0.0F);
            } else {
                container = bottomControls;
                params = new LinearLayout.LayoutParams(0, -1, 0.0F);
            }
            container.setLayoutParams(params);
            fadeInTopControls(1500L);
            fadeInBottomControls(3000L);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The overlay hide is scheduled again for three seconds.
        scheduleHideControls();
    }

    public final void hideFabMenu() {
        // The menu closes without animation before both fabs are hidden.
        fabMenu.close(false);
        fabMain.setVisibility(View.GONE);
        fabMenu.setVisibility(View.GONE);
    }

    /**
     * Returns mediaCallManager.
     */
    @Override
    public QuizController getQuizController() {
        return mediaCallManager;
    }

    public final void hideOverlay() {
        try {
            if (overlayContainer.getAnimation() != null) {
                overlayContainer.getAnimation().cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The overlay fades out over 500 ms, is removed at the end, and overlayShown turns false.
        overlayContainer.animate().alpha(0.0F).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (AppController.DEBUG) {
                    Log.d("ADLOG", "hideOverlay: onAnimationEnd");
                }
                BaseVideoActivity.this.overlayContainer.setVisibility(View.GONE);
                BaseVideoActivity.this.overlayShown = false;
            }
        });
        // Cancels the pending hide, so a fade already under way is not started twice.
        hideControlsHandler.removeCallbacks(hideOverlayRunnable);
    }

    @Override
    public void setAdapterState(UserListListener listener) {
        this.channelListListener = listener;
    }

    public void initTx() {
        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "initTx()");
        }
        // The transmission starts before txRequested is cleared.
        controller.initTransmission();
        txRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseVideoActivity.this.showTxControls();
                ChatUiListener controls = BaseVideoActivity.this.txControlsView;
                if (controls != null) {
                    ((AVSettingsFragment) controls).setupButtons();
                }
                // Screen sharing uses the profile that getMaxProfile(512) returns.
                if (BaseVideoActivity.this.getChatModel() == ShareMode.SCREEN || BaseVideoActivity.this.getChatModel() == ShareMode.SCREEN_CAMERA) {
                    AppController controller = BaseVideoActivity.this.controller;
                    controller.setTxProfile(controller.getMaxProfile(512));
                }
                BaseVideoActivity activity = BaseVideoActivity.this;
                // In restricted mode the transmission toggle is clicked automatically.
                if (activity.restrictedMode) {
                    ImageButton toggle = activity.txToggleButton;
                    if (toggle != null) {
                        toggle.performClick();
                    }
                }
            }
        });
    }

    @Override
    public void onClsStateChanged(CloudStreamController.ClsState state) {
        // Every recorder state change redraws the recorder buttons.
        setupClsControls();
    }

    public void lockClsControls(boolean remember) {
        if (AppController.DEBUG) {
            Log.d("CLSLOG", "lockClsControls");
        }
        // Only true sets the lock flag; false just greys the buttons at alpha 0.5. The playlist
        // button is not disabled here.
        if (remember) {
            clsControlsLocked = true;
        }
        clsRecordButton.setEnabled(false);
        clsPauseRecordButton.setEnabled(false);
        clsStopRecordButton.setEnabled(false);
        clsPlayButton.setEnabled(false);
        clsPauseButton.setEnabled(false);
        clsStopButton.setEnabled(false);
        clsRecordButton.setAlpha(0.5F);
        clsPauseRecordButton.setAlpha(0.5F);
        clsStopRecordButton.setAlpha(0.5F);
        clsPlayButton.setAlpha(0.5F);
        clsPauseButton.setAlpha(0.5F);
        clsStopButton.setAlpha(0.5F);
    }

        public void refreshTxControls() {
        ChatUiListener controls = this.txControlsView;
        if (controls != null) {
            ((AVSettingsFragment) controls).setupButtons();
        }
    }

    /**
     * Shows the slow-connection dialog for a quiz, locked to portrait like the poll dialog.
     */
    @Override
    public void onSessionReady() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseVideoActivity.this.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseVideoActivity.this);
                View view = BaseVideoActivity.this.getLayoutInflater()
                        .inflate(R.layout.fragment_quiz_slow_connection, null);
                Button closeButton = (Button) view.findViewById(R.id.btn_close);
                builder.setView(view);
                builder.setCancelable(false);
                try {
                    AlertDialog dialog = builder.show();
                    BaseVideoActivity.this.dialogShowing = true;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            BaseVideoActivity activity = BaseVideoActivity.this;
                            activity.dialogShowing = false;
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            dialog.dismiss();
                        }
                    });
                } catch (Exception ignored) {}
                BaseVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                StateListener panel = BaseVideoActivity.this.chatPanel;
                if (panel != null) {
                    ((BaseChatFragment) panel).hideKeyboard();
                }
                BaseChatFragment privateChat = BaseVideoActivity.this.privateChatFragment;
                if (privateChat != null) {
                    privateChat.hideKeyboard();
                }
            }
        });
    }

    public final void updateBadges() {
        // A badge shows only while its tab is not selected and its count is above 0. Otherwise the
        // count is reset, so opening the chat tab sets chatUnread to 0.
        if (!isTabSelected(TabType.CHAT) && chatUnread > 0) {
            chatBadge.setVisibility(View.VISIBLE);
        } else {
            chatBadge.setVisibility(View.INVISIBLE);
            chatUnread = 0;
        }
        // Pending voice requests keep the conference badge visible, but voiceRequestCount is not
        // reset here.
        if (!isTabSelected(TabType.CONFERENCE) && (confUnread > 0 || voiceRequestCount > 0)) {
            confBadge.setVisibility(View.VISIBLE);
        } else {
            confBadge.setVisibility(View.INVISIBLE);
            confUnread = 0;
        }
    }

    /**
     * Stores the listener for onUserListPartial.
     */
    @Override
    public void addListener(UserListListener listener) {
        this.userListListener = listener;
    }

    /**
     * Tints an ImageButton with the accent color when highlighted and white otherwise; the cast
     * throws for any other view.
     */
    public final void setIconTint(View view, boolean highlighted) {
        ((ImageButton) view)
                .setColorFilter(ContextCompat.getColor(this, highlighted ? R.color.accentColor : R.color.white));
    }

    /**
     * Returns txMode, with a debug log.
     */
    @Override
    public ShareMode getChatModel() {
        if (AppController.DEBUG) {
            Log.v("MyVideoActivity", new StringBuilder("getTxMode() - currentTxMode: ").append(txMode.name()).toString());
        }
        return txMode;
    }

    /**
     * Logs the old and new mode and stores the new one.
     */
    public void setTxMode(ShareMode txMode) {
        if (AppController.DEBUG) {
            Log.v("MyVideoActivity",
                    new StringBuilder("setTxMode() - currentTxMode: ").append(this.txMode.name()).append(" - new txMode: ")
                    .append(txMode.name()).toString());
        }
        this.txMode = txMode;
    }

    @Override
    public void setPosition(int result) {

        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "onMessageMediaIdRx - mediaId: " + result);
        }

        // Media id 0 is passed as a deselection, any other id as a selection.
        channelState.selectMedia((long) result, result == 0);

        onMediaIdReceived2(result);
    }

        public void showOverlay() {
        // Fades both bars in, unless the top overlay is already shown.
        if (!overlayShown) {
            fadeInTopControls(3000);
            fadeInBottomControls(3000);
        }
    }

    /**
     * Returns sessionManager.
     */
    @Override
    public PollController getPollController() {
        return sessionManager;
    }

    @Override
    public void startMedia() {
    }

    @Override
    public void onPermissionResult() {
        // The answer goes to phonePermissionListener.
        requestPermissions(phonePermissionListener, "android.permission.READ_PHONE_STATE");
    }

    @Override
    public void attachView(ChatUiListener l) {
        // The options fragment registers here and gets the current state at once.
        mediaListener = l;
        try {
            applyChannelState(false, null, null);
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    public final void fadeInTopControls(long fadeOutDelay) {
        // A pending hide is canceled before the fade-in, so the overlay does not vanish during it.
        hideControlsHandler.removeCallbacks(hideOverlayRunnable);
        overlayContainer.setVisibility(View.VISIBLE);
        try{if (this.overlayContainer.getAnimation() != null) { this.overlayContainer.getAnimation().cancel(); }}catch (Exception e){
            e.printStackTrace();
        }
        // The fade-in takes 300 ms; the hide is scheduled only once it ends. With 3000 the overlay
        // hides about 3.3 s after the call.
        overlayContainer.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                overlayShown = true;
                hideControlsHandler.removeCallbacks(hideOverlayRunnable);
                hideControlsHandler.postDelayed(hideOverlayRunnable, fadeOutDelay);
            }
        });
    }

    public final void fadeInBottomControls(long fadeOutDelay) {
        // Same steps as fadeInTopControls for the bottom bar, with its own handler and task.
        bottomHideHandler.removeCallbacks(hideBottomControlsTask);
        bottomControls.setVisibility(View.VISIBLE);
        try{if (this.bottomControls.getAnimation() != null) { this.bottomControls.getAnimation().cancel(); }}catch (Exception e){
            e.printStackTrace();
        }
        bottomControls.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // bottomControlsShown is set when the fade-in ends.
                bottomControlsShown = true;
                bottomHideHandler.removeCallbacks(hideBottomControlsTask);

                // a non-positive delay keeps the bottom controls visible
                if (fadeOutDelay > 0) {
                    bottomHideHandler.postDelayed(hideBottomControlsTask, fadeOutDelay);
                }
            }
        });
    }

        public void onRecordTouchEnd() {
        // Turns page swiping back on.
        channelPager.setPagingEnabled(true);
    }

    @Override
    public void onNotPlaying() {

        // Shows the "too late" question dialog on the UI thread, locked to portrait until the user
        // closes it.
        if (isFinishing()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(BaseVideoActivity.this);
                View view = getLayoutInflater().inflate(tv.ip.mano.R.layout.fragment_question_too_late, null);
                Button buttonOk = (Button) view.findViewById(tv.ip.mano.R.id.btn_close);
                builder.setView(view);
                builder.setCancelable(false);

                try {
                    final AlertDialog alert= builder.show();
                    dialogShowing=true;

                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogShowing=false;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            alert.dismiss();
                        }
                    });
                }catch (Exception e){

                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                if (chatFragment != null) {
                    ((BaseChatFragment) chatFragment).hideKeyboard();
                }
                if (privateChatFragment != null) {
                    privateChatFragment.hideKeyboard();
                }
            }
        });
    }

    @Override
    public String getStatus() {
        // Fixed path, also passed to loadOlderMessages in onEnterChannelResult.
        return "ppcs/channel";
    }

    public void openInviteUsers() {
        final Intent intent = new Intent(this, MyUserListActivity.class);
        // The result comes back to onActivityResult as request 1.
        intent.putExtra("EXTRA_TYPE", 5);
        intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        intent.putExtra("EXTRA_TITLE","Convidar");
        startActivityForResult(intent,1);
    }

    @Override
    public void requestFocus() {
        // Redraws the audience list.
        if (channelListView != null) {
            ((AudienceFragment) channelListView).updateItems(channelList, allUsers, usersList);
        }
    }

    @Override
    public boolean isLoading() {
        // False without a video fragment.
        if (channelState != null) {
            return channelState.isStreamPlaying();
        }
        return false;
    }

    @Override
    public void dismissAll() {
        // Listeners get onClose.
        if (pendingObjects != null && !pendingObjects.isEmpty()) {
            for (Object listener : pendingObjects) {
                if (listener != null) {
                    ((ConferenceListener) listener).onClose();
                }
            }
        }
    }

    public void unlockClsControls(boolean force) {
        if (AppController.DEBUG) {
            Log.d("CLSLOG", "unlockClsControls");
        }
        // Trace: with the lock flag set and force false the buttons stay disabled. force clears
        // the flag and enables all seven buttons at full alpha.
        if (clsControlsLocked && !force) {
            return;
        }
        if (force) {
            clsControlsLocked = false;
        }
        clsPauseButton.setEnabled(true);
        clsStopButton.setEnabled(true);
        clsPlaylistButton.setEnabled(true);
        clsPauseRecordButton.setEnabled(true);
        clsStopRecordButton.setEnabled(true);
        clsPlayButton.setEnabled(true);
        clsRecordButton.setEnabled(true);
        clsPauseButton.setAlpha(1.0F);
        clsStopButton.setAlpha(1.0F);
        clsPlaylistButton.setAlpha(1.0F);
        clsPauseRecordButton.setAlpha(1.0F);
        clsStopRecordButton.setAlpha(1.0F);
        clsPlayButton.setAlpha(1.0F);
        clsRecordButton.setAlpha(1.0F);
    }

    @Override
    public void onStop2() {
        // Listeners get onOpen; stopTransmission calls this.
        if (pendingObjects != null && !pendingObjects.isEmpty()) {
            for (Object listener : pendingObjects) {
                if (listener != null) {
                    ((ConferenceListener) listener).onOpen();
                }
            }
        }
    }

        public void showEditTopicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_topic));
        LinearLayout ll = new LinearLayout(this);
        // Same dialog layout as the invite dialog in onCreate, prefilled with the current title;
        // Apply sends the typed text to changeTopic.
        ll.setOrientation(1);

        final EditText topicInput = new EditText(this);
        topicInput.setInputType(1);
        LinearLayout.LayoutParams topicLayout = new LinearLayout.LayoutParams(-1, -2);
        float density = getResources().getDisplayMetrics().density;
        int h_spacing = (int) (24.0f * density);
        int v_spacing = (int) (6.0f * density);
        topicLayout.setMargins(h_spacing, v_spacing, h_spacing, v_spacing);
        topicInput.setLayoutParams(topicLayout);
        topicInput.setText(this.channelTitle);

        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(-1, -2);
        labelLayout.setMargins(h_spacing, (int) (16.0f * density), h_spacing, (int) (-6.0f * density));
        TextView titleTextView = new TextView(this);
        titleTextView.setText(String.format("%s :", getString(R.string.topic)));

        ll.addView(titleTextView, labelLayout);
        ll.addView(topicInput, topicLayout);

        TextView statusTextView = new TextView(this);
        builder.setView(ll);
        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String topic = topicInput.getText().toString();
                BaseVideoActivity.this.controller.changeTopic(topic);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void setRequestHandler(ChatAdapterHolder holder) {
        // The audience fragment registers here and gets the current state at once.
        this.channelListView = holder;
        try {
            applyChannelState(false, null, null);
        } catch (Exception e2) {
            Logger2.logException(e2);
        }
    }

    @Override
    public boolean isInForeground() {
        // True between onResume and onPause.
        return this.resumed;
    }

    @Override
    public boolean isReady() {
        // Returns audioMuted.
        return this.audioMuted;
    }

        public void onServerError(ApiException error, boolean closeActivity) {
        // Shows a toast only when closeActivity is true; the activity stays open.
        if (closeActivity) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTooLate() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                final AlertDialog alertDialog;
                if (BaseVideoActivity.this.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog
                        .Builder(BaseVideoActivity.this);
                View dialogView = BaseVideoActivity.this.getLayoutInflater().inflate(R.layout.fragment_quiz_too_late, null);

                Button closeButton = (Button) dialogView.findViewById(R.id.btn_close);

                builder.setView(dialogView);
                builder.setCancelable(false);

                try {
                    alertDialog = builder.show();
                    BaseVideoActivity.this.dialogShowing = true;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            BaseVideoActivity.this.dialogShowing = false;
                            // Same flow as onNotPlaying with the quiz "too late" layout.
                            BaseVideoActivity.this.setRequestedOrientation(2);
                            alertDialog.dismiss();
                        }
                    });
                } catch (Exception ignored) {
                }

                BaseVideoActivity.this.setRequestedOrientation(1);
                if (BaseVideoActivity.this.chatFragment != null) {
                    ((BaseChatFragment) BaseVideoActivity.this.chatFragment).hideKeyboard();
                }
                if (BaseVideoActivity.this.privateChatFragment != null) {
                    BaseVideoActivity.this.privateChatFragment.hideKeyboard();
                }
            }
        });
    }

    @Override
    public int getCount() {
        // Returns activeIndex.
        return this.activeIndex;
    }

        public void applyTopic(String topic, boolean save) {
        // Calls setLabel with the topic as the nick.
        setLabel(topic, save);
    }

    @Override
    public int getIndex() {
        // Returns the number of streaming users.
        return this.channelList.size();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        int deg = 0;
        // Orientation 2 is landscape: both chat buttons turn 270 degrees, and back to 0 in
        // portrait.
        if (config.orientation == 2) {
            deg = 270;
        }
        this.expandChatButton.setRotation((float) deg);
        this.closeButton.setRotation((float) deg);
        // With closeOnBack set only the buttons turn; the layout stays as it is.
        if (!this.closeOnBack) {
            if (config.orientation == 2) {
                this.infoLayout.setOrientation(0);
                this.leftContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4.0F));
                this.rightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5.0F));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.statusText.getLayoutParams();
                // In landscape the status text margin is 24 dp and the bottom area is forced
                // closed. In portrait the weights become 2.2 and 4, the margin 48 dp, and the
                // bottom area opens again.
                params.setMargins(0, (int) (24.0F * getResources().getDisplayMetrics().density), 0, 0);
                this.statusText.setLayoutParams(params);
                hideBottomView(true);
                return;
            }
            this.infoLayout.setOrientation(1);
            this.leftContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.2F));
            this.rightPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4.0F));
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) this.statusText.getLayoutParams();
            params2.setMargins(0, (int) (48.0F * getResources().getDisplayMetrics().density), 0, 0);
            this.statusText.setLayoutParams(params2);
            showBottomView();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void selectAll() {
        // Drops userListListener.
        userListListener = null;
    }

    @Override
    public void saveState() {
        // Drops channelListListener.
        channelListListener = null;
    }

    @Override
    public boolean isQuizHidden() {
        // Returns resumed.
        return this.resumed;
    }

    @Override
    public boolean isVisible() {
        // Returns bottomHidden.
        return this.bottomHidden;
    }

    /**
     * Shows which poll requirements are met. Each required item shows either its ok mark or its
     * missing mark, and items not required stay hidden.
     */
    @Override
    public void showMissingRequirements(Set<PollController.Requirement> required, Set<PollController.Requirement> missing) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (BaseVideoActivity.this.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseVideoActivity.this, R.style.DialogTransparent);
                View dialogView = BaseVideoActivity.this.getLayoutInflater().inflate(R.layout.fragment_poll_missing_requirements, null);

                Button closeButton = (Button) dialogView.findViewById(R.id.btn_close);
                Button goProfileButton = (Button) dialogView.findViewById(R.id.btn_go_profile);
                View gender = dialogView.findViewById(R.id.gender);
                View genderOk = dialogView.findViewById(R.id.gender_ok);
                View genderMissing = dialogView.findViewById(R.id.gender_missing);
                View age = dialogView.findViewById(R.id.age);
                View ageOk = dialogView.findViewById(R.id.age_ok);
                View ageMissing = dialogView.findViewById(R.id.age_missing);
                View location = dialogView.findViewById(R.id.location);
                View locationOk = dialogView.findViewById(R.id.location_ok);
                View locationMissing = dialogView.findViewById(R.id.location_missing);
                View locationRequest = dialogView.findViewById(R.id.requesting_location);

                gender.setVisibility(View.GONE);
                genderOk.setVisibility(View.GONE);
                genderMissing.setVisibility(View.GONE);
                age.setVisibility(View.GONE);
                ageOk.setVisibility(View.GONE);
                ageMissing.setVisibility(View.GONE);
                location.setVisibility(View.GONE);
                locationOk.setVisibility(View.GONE);
                locationMissing.setVisibility(View.GONE);
                locationRequest.setVisibility(View.GONE);

                if (required.contains(PollController.Requirement.GENDER)) {
                    gender.setVisibility(View.VISIBLE);
                    if (missing.contains(PollController.Requirement.GENDER)) {
                        genderMissing.setVisibility(View.VISIBLE);
                    } else {
                        genderOk.setVisibility(View.VISIBLE);
                    }
                }
                if (required.contains(PollController.Requirement.AGE)) {
                    age.setVisibility(View.VISIBLE);
                    if (missing.contains(PollController.Requirement.AGE)) {
                        ageMissing.setVisibility(View.VISIBLE);
                    } else {
                        ageOk.setVisibility(View.VISIBLE);
                    }
                }
                if (required.contains(PollController.Requirement.LOCATION)) {
                    location.setVisibility(View.VISIBLE);
                    // The location row also shows a requesting indicator while the controller is
                    // asking for a location.
                    if (BaseVideoActivity.this.controller.locationRequested) {
                        locationRequest.setVisibility(View.VISIBLE);
                    }
                    if (missing.contains(PollController.Requirement.LOCATION)) {
                        locationMissing.setVisibility(View.VISIBLE);
                    } else {
                        locationOk.setVisibility(View.VISIBLE);
                    }
                }

                builder.setView(dialogView);
                builder.setCancelable(false);

                // An earlier alertDialog is dismissed before this one replaces it.
                AlertDialog alertDialog = BaseVideoActivity.this.alertDialog;
                if (alertDialog != null) {
                    try {
                        alertDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }

                try {
                    BaseVideoActivity.this.alertDialog = builder.show();
                    BaseVideoActivity.this.dialogShowing = true;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            BaseVideoActivity.this.dialogShowing = false;
                            BaseVideoActivity.this.setRequestedOrientation(2);
                            AlertDialog alertDialog = BaseVideoActivity.this.alertDialog;
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            // Both buttons leave the channel; the profile button then opens the
                            // profile editor.
                            BaseVideoActivity.this.closeActivity(false);
                        }
                    });

                    goProfileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            BaseVideoActivity.this.dialogShowing = false;
                            BaseVideoActivity.this.setRequestedOrientation(2);
                            AlertDialog alertDialog = BaseVideoActivity.this.alertDialog;
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            BaseVideoActivity.this.closeActivity(false);

                            Intent intent = new Intent(BaseVideoActivity.this, ProfileActivity.class);
                            intent.putExtra("EXTRA_EDIT_PROFILE", true);
                            BaseVideoActivity.this.startActivity(intent);
                        }
                    });
                } catch (Exception ignored) {
                }

                BaseVideoActivity.this.setRequestedOrientation(1);
                if (BaseVideoActivity.this.chatFragment != null) {
                    ((BaseChatFragment) BaseVideoActivity.this.chatFragment).hideKeyboard();
                }
                if (BaseVideoActivity.this.privateChatFragment != null) {
                    BaseVideoActivity.this.privateChatFragment.hideKeyboard();
                }
            }
        });
    }

    @Override
    public void bindUser(Selectable listener) {
        roomListener = listener;
    }

    @Override
    public String getChannelTitle() {
        // Falls back to the channel name when the title is null or empty.
        String title = channelTitle;
        if (title != null && !title.isEmpty()) {
            return channelTitle;
        }
        return controller.channelName;
    }

    public static void checkDrawOverlayPermission(final BaseVideoActivity myVideoActivity, final boolean isCameraOverlay) {
        // Does nothing unless screen sharing is allowed.
        if (myVideoActivity.controller.settings.isScreenShareAllowed()) {
            if (AppController.DEBUG) {
                Log.v("MyVideoActivity", "checkDrawOverlayPermission() - cameraOverlay: " + isCameraOverlay);
            }
            myVideoActivity.cameraOverlay = isCameraOverlay;
            // Before API 23, or with the overlay permission granted, screen capture starts right
            // away.
            if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(myVideoActivity.getApplicationContext())) {
                if (AppController.DEBUG) {
                    Log.v("VIDEOCAPTURELOG", "We already have permission for it.");
                }
                // LAUNCHER is sent before START_RECORDING, which carries the camera overlay flag,
                // and initTx runs after both.
                Intent intent = new Intent(myVideoActivity, RecorderService.class);
                intent.setAction("iptv.intent.action.LAUNCHER");
                myVideoActivity.startService(intent);
                myVideoActivity.recordingStopped = false;
                Intent intent2 = new Intent(myVideoActivity, RecorderService.class);
                intent2.setAction("iptv.intent.action.START_RECORDING");
                intent2.putExtra("camera_overlay", myVideoActivity.cameraOverlay);
                myVideoActivity.startService(intent2);
                myVideoActivity.initTx();
                return;
            }
            if (AppController.DEBUG) {
                StringBuilder builder = new StringBuilder("Requesting Permission");
                builder.append(Settings.canDrawOverlays(myVideoActivity.getApplicationContext()));
                Log.v("VIDEOCAPTURELOG", builder.toString());
            }
            // Otherwise the system overlay settings open; onActivityResult goes on from request
            // 123.
            myVideoActivity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + myVideoActivity.getApplicationContext().getPackageName())), 123);
        }
    }

    public static void updateVideoPermission(BaseVideoActivity myVideoActivity, String nick, boolean fromUpdateVideoPermissions) {
        // false removes the requester. true adds the nick only if it is absent, so repeated
        // requests keep the first time.
        if (!fromUpdateVideoPermissions) {
            myVideoActivity.removeUserByName(nick, myVideoActivity.allUsers);
        } else if (myVideoActivity.findChannelByName(nick, myVideoActivity.allUsers) == null) {
            ChannelListItem videoPlayer = new ChannelListItem(nick);
            ChannelListItem oldVideoPlayer = myVideoActivity.findChannelByName(nick, myVideoActivity.usersList);
            // The display name is copied from the audience entry when it has one.
            if (oldVideoPlayer != null && oldVideoPlayer.displayName != null && !oldVideoPlayer.displayName.isEmpty()) {
                videoPlayer.displayName = oldVideoPlayer.displayName;
            }
            videoPlayer.selected = true;
            // The time lets autoHideTask expire the request.
            videoPlayer.timestamp = System.currentTimeMillis();
            myVideoActivity.allUsers.add(videoPlayer);
        }
    }

    @Override
    public void disconnect() {
        // Shows the mute or unmute button according to the controller's mic state, then redraws
        // the audience.
        if (controller.micMuted) {
            micButton.setVisibility(View.GONE);
            unmuteButton.setVisibility(View.VISIBLE);
        } else {
            micButton.setVisibility(View.VISIBLE);
            unmuteButton.setVisibility(View.GONE);
        }
        if (this.channelListView != null) {
            ((AudienceFragment) this.channelListView).adapter.notifyDataSetChanged();
        }
    }

    public final void closeMainVideo() {
        if (this.channelState != null) {
            // The video fragment is removed only if it is attached, but it is always released and
            // dropped.
            if (this.channelState.isAdded()) {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.remove(this.channelState);
                transaction.commit();
            }
            this.channelState.release();
        }
        this.leftContainer.setVisibility(View.GONE);
        this.channelState = null;
        // The main video's user gets its display name back in the audience list, which is then
        // re-sorted.
        if (mainVideoNick != null && !mainVideoNick.isEmpty()) {
            ChannelListItem mainVideo = findChannelByName(mainVideoNick, this.usersList);
            if (mainVideo != null) {
                mainVideo.displayName = controller.getDisplayName(mainVideoNick);
                sortUserList();
                if (this.channelListView != null) {
                    ((AudienceFragment) this.channelListView).updateItems(this.channelList, allUsers, this.usersList);
                }
            }
        }
        mainVideoNick = null;
        controller.mainVideo = null;
        // On the conference tab the fab comes back when the user may invite and is not
        // transmitting.
        if (isTabSelected(TabType.CONFERENCE) && ((controller.isOwner() || controller.isOperator() || !controller.roomLocked) && !controller.transmitting)) {
            updateFabVisibility();
        }
    }

        public void hideUserButtonFragment(String userButtonFragmentTag) {
        try {
            Fragment userButtonFragment = getSupportFragmentManager().findFragmentByTag(userButtonFragmentTag);
            // getClass throws when no fragment has the tag; the catch then skips the removal.
            userButtonFragment.getClass();
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_top_in, R.anim.slide_bottom_out);
            transaction.remove(userButtonFragment);
            transaction.commitAllowingStateLoss();
            dialogShowing = false;
            // The quiz flag is cleared after the removal; any exception is swallowed.
            mediaCallManager.fragmentShown = false;
        } catch (Exception e) {
        }
        controller.settings.getClass();
        // The orientation is released in every case.
        setRequestedOrientation(2);
    }

    @Override
    public void showNotifications() {
        if (isActivityGone()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // Opens the channel select fragment using the clearSelection pattern.
        transaction.add(R.id.root, new ChannelSelectFragment());
        transaction.addToBackStack("select_activity_period_fragment");
        transaction.commitAllowingStateLoss();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public final ChannelListItem findChannelByName(String nick, List<ChannelListItem> videoPlayerList) {
        for (ChannelListItem videoPlayer : videoPlayerList) {
            // Compares lower-cased keys and returns the first match, or null. A null nick throws.
            if (videoPlayer.key.toLowerCase().equals(nick.toLowerCase())) {
                return videoPlayer;
            }
        }
        return null;
    }

    @Override
    public String getLocation() {
        AppSettings constants = controller.settings;
        constants.getClass();
        JSONArray array = new JSONArray();
        // Returns "[lon,lat]" when sharing location, for example "[-46.6,-23.5]". A zero
        // coordinate, or not sharing, gives "[]".
        if (controller.isSharingLocation() && constants.lastLatitude != 0.0d && constants.lastLongitude != 0.0d) {
            try {
                array.put(constants.lastLongitude);
                array.put(constants.lastLatitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String result = array.toString();
        return result == null ? "" : result;
    }

    @Override
    public void updateModel(ShareMode txMode, boolean isOn) {
        ShareMode screenMode = ShareMode.SCREEN;
        ShareMode cameraMode = ShareMode.CAMERA;
        ShareMode screenCameraMode = ShareMode.SCREEN_CAMERA;
        if (AppController.DEBUG) {
            StringBuilder builder = new StringBuilder("changeTxType() - currentTxMode: ");
            builder.append(getChatModel().name());
            builder.append(" - new txMode: ");
            builder.append(txMode.name());
            builder.append(": ");
            builder.append(isOn);
            Log.d("MyVideoActivity", builder.toString());
        }
        // The current mode's ordinal, CAMERA 1, SCREEN 2 or SCREEN_CAMERA 3, picks the branch;
        // NONE does nothing.
        int ordinal = getChatModel().ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    return;
                }
                // From SCREEN_CAMERA, every change needs screen sharing to be allowed.
                if (!controller.settings.isScreenShareAllowed()) {
                    return;
                }
                // Turning the camera off keeps the screen share and tells the recorder to drop the
                // overlay.
                int ordinal2 = txMode.ordinal();
                if (ordinal2 != 1) {
                    // Turning the screen off restarts as a plain camera transmission; the
                    // permissions are asked at once.
                    if (ordinal2 == 2 && !isOn) {
                        stopTransmission();
                        setIconTint(txBtn, true);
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
            } else if (!controller.settings.isScreenShareAllowed()) {
                return;
            } else {
                // From SCREEN, a screen toggle starts or stops the recording and sets
                // recordingStopped to match.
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
                    // Turning the camera on while recording adds the overlay, but only if CAMERA
                    // is granted. With the recording stopped it restarts as a camera transmission.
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
                    setIconTint(txBtn, true);
                    setTxMode(cameraMode);
                    // The permission request waits one second after stopTransmission.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BaseVideoActivity.this.requestTxPermissions();
                        }
                    }, 1000);
                    return;
                }
            }
        } else if (txMode.ordinal() != 2) {
            // From CAMERA only a screen request is handled.
            return;
        } else {
            if (!controller.settings.isScreenShareAllowed()) {
                return;
            }
            // Turning the screen on gives SCREEN_CAMERA when video is on and SCREEN otherwise,
            // then restarts the transmission after a second.
            if (isOn) {
                if (controller.videoEnabled) {
                    setTxMode(screenCameraMode);
                } else {
                    setTxMode(screenMode);
                }
                stopTransmission();
                setIconTint(txBtn, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseVideoActivity.this.requestTxPermissions();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public String getLastMessage() {
        // Returns the channel name.
        return controller.channelName;
    }

    @Override
    public void showFragment(Fragment fragment, String tag, boolean withAnimation) {
        // A fragment with the same tag is removed first, so only one quiz view exists.
        hideUserButtonFragment(tag);
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            if (withAnimation) {
                transaction.setCustomAnimations(R.anim.slide_top_in, R.anim.slide_bottom_out, R.anim.slide_top_in, R.anim.slide_bottom_out);
            }
            transaction.add(R.id.root, fragment, tag);
            transaction.commitAllowingStateLoss();
            // While the fragment is up, dialogShowing and the quiz flag stay set, the screen is
            // locked to portrait, and both players are released.
            dialogShowing = true;
            if (mediaCallManager != null) // the quiz's controller: null without a quiz
                mediaCallManager.fragmentShown = true;
            controller.settings.getClass();
            setRequestedOrientation(1);
            if (this.playerFragment != null) {
                this.playerFragment.release();
            }
            if (this.channelState != null) {
                this.channelState.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        public void showOverlayFragment(Fragment fragment, String tag, boolean withAnimation) {
        hideUserButtonFragment(tag);
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            if (withAnimation) {
                transaction.setCustomAnimations(R.anim.slide_top_in, R.anim.slide_bottom_out, R.anim.slide_top_in, R.anim.slide_bottom_out);
            }
            transaction.add(R.id.root, fragment, tag);
            transaction.commitAllowingStateLoss();
            dialogShowing = true;
            // Same as showFragment, but it sets the poll's flag, which onBackPressed checks.
            sessionManager.flag = true;
            controller.settings.getClass();
            setRequestedOrientation(1);
            if (this.playerFragment != null) {
                this.playerFragment.release();
            }
            if (this.channelState != null) {
                this.channelState.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isTabSelected(TabType tab) {
        TabLayout tabLayout = this.tabLayout;
        // Reads the selected tab's tag; a selected tab without a tag counts as UNKNOWN.
        return TabType.fromObject(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag()).equals(tab);
    }

    @Override
    public void refresh() {
        if (playerFragment != null) {
            // Passes the refresh to the player fragment, if any.
            playerFragment.onRefresh();
        }
    }

    /**
     * Opens the AV settings fragment using the clearSelection pattern; onTitleChanged calls this.
     */
    @Override
    public void updateTitle() {
        try {
            if (isActivityGone()) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.add(R.id.root, new AVSettingsFragment());
            transaction.addToBackStack("av_settings_fragment");
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public final void removeUserByName(String nick, List<ChannelListItem> videoPlayerList) {
        // Removes only the first key that matches ignoring case.
        for (int i = 0; i < videoPlayerList.size(); i++) {
            if (videoPlayerList.get(i).key.toLowerCase().equals(nick.toLowerCase())) {
                videoPlayerList.remove(i);
                return;
            }
        }
    }

    public final void showPhoneState() {
        // Opens the phone-state permission fragment over whatever is on top.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.add(R.id.root, new PhoneStatePermissionFragment());
        transaction.addToBackStack("phone_state_fragment");
        transaction.commitAllowingStateLoss();
    }

    public final void requestTxPermissions() {
        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "requestTxPermissions - txMode: " + getChatModel().name());
        }
        // With nothing chosen the camera is assumed.
        if (getChatModel() == ShareMode.NONE) {
            setTxMode(ShareMode.CAMERA);
        }
        // CAMERA asks for the camera and mic, or only the mic on audio-only channels. SCREEN asks
        // for the mic. SCREEN_CAMERA asks for both and uses the overlay listener.
        int ordinal = getChatModel().ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal == 3) {
                    requestPermissions(cameraSwitchPermission, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
                    return;
                }
                return;
            }
            requestPermissions(screenPermission, "android.permission.RECORD_AUDIO");
        } else if (controller.audioOnly) {
            requestPermissions(this.micPermission, "android.permission.RECORD_AUDIO");
        } else {
            requestPermissions(this.cameraPermission, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        }
    }

        public void showSetupYtPlaylist() {
        if (isActivityGone()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.add(R.id.root, new SetupYtPlaylistFragment());
        transaction.addToBackStack("setup_yt_playlist_fragment");
        transaction.commitAllowingStateLoss();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

        public void closeActivity(boolean enterAutoReconnect) {
        // The phase changes before finish so onDestroy runs in the exit phase.
        controller.phase = AppController.AppPhase.EXIT_TRANSMISSION;
        if (AppController.DEBUG) {
            Log.d("CHANNELBUGLOG", "MyVideoActivity: closeActivity -> finish");
        }
        finish();
    }

    public void setupClsControls() {
        if (AppController.DEBUG) {
            StringBuilder builder = new StringBuilder("setupClsControls: cls state: ");
            builder.append(this.clsController.getState());
            Log.d("CLOUDSTREAMLOG", builder.toString());
        }
        // Every button is hidden first and only the playlist button is shown. Then the state's
        // ordinal shows its pair: 0 stopped, 1 playing, 2 play paused, 3 recording, 4 record
        // paused, as the debug tags name them.
        this.clsPlayButton.setVisibility(View.GONE);
        this.clsPauseButton.setVisibility(View.GONE);
        this.clsStopButton.setVisibility(View.GONE);
        this.clsRecordButton.setVisibility(View.GONE);
        this.clsPauseRecordButton.setVisibility(View.GONE);
        this.clsStopRecordButton.setVisibility(View.GONE);
        this.elapsedText.setVisibility(View.GONE);
        this.clsPlaylistButton.setVisibility(View.VISIBLE);
        int ordinal = this.clsController.getState().ordinal();
        if (ordinal == 0) {
            if (AppController.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_STOPPED");
            }
            this.clsPlayButton.setVisibility(View.VISIBLE);
            this.clsRecordButton.setVisibility(View.VISIBLE);
        } else if (ordinal == 1) {
            if (AppController.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING");
            }
            this.clsPauseButton.setVisibility(View.VISIBLE);
            this.clsStopButton.setVisibility(View.VISIBLE);
        } else if (ordinal == 2) {
            if (AppController.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING_PAUSED");
            }
            this.clsPlayButton.setVisibility(View.VISIBLE);
            this.clsStopButton.setVisibility(View.VISIBLE);
        } else if (ordinal == 3) {
            if (AppController.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING");
            }
            this.clsPauseRecordButton.setVisibility(View.VISIBLE);
            this.clsStopRecordButton.setVisibility(View.VISIBLE);
            this.elapsedText.setVisibility(View.VISIBLE);
        } else if (ordinal == 4) {
            if (AppController.DEBUG) {
                Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING_PAUSED");
            }
            this.clsRecordButton.setVisibility(View.VISIBLE);
            this.clsStopRecordButton.setVisibility(View.VISIBLE);
            this.elapsedText.setVisibility(View.VISIBLE);
        }
        // The record button stays hidden for users who cannot moderate, or when recording is
        // blocked for the channel.
        if (controller.canModerate()) {
            String channelName = controller.channelName;
            if (channelName != null && controller.isRecordingBlocked(channelName)) {
                this.clsRecordButton.setVisibility(View.GONE);
            }
        } else {
            this.clsRecordButton.setVisibility(View.GONE);
        }
        // The bars are shown or hidden again to match controlsHidden.
        if (this.controlsHidden) {
            hideControls();
        } else {
            showControls();
        }
    }

    @Override
    public EmptyCallbackListener createCallbackListener() {
        // Builds the engine listener; each callback updates this screen's lists, dialogs or
        // fragments.
        return new EmptyCallbackListener(this) {
            @Override
            public void onUserLeave(String nickname, ChatNotification.ChannelLeftReason reason) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onUserLeave");
                }
                // Nothing happens while the channel hides its user list.
                if (BaseVideoActivity.this.controller.channelSettings.canShowUserList()) {
                    if (reason != ChatNotification.ChannelLeftReason.CHANNEL_LEFT_REASON_KICK
                            && reason != ChatNotification.ChannelLeftReason.CHANNEL_LEFT_REASON_KILL
                            && reason != ChatNotification.ChannelLeftReason.CHANNEL_LEFT_REASON_QUIT) {
                        // Removal is delayed so a quick rejoin does not flicker the user list
                        synchronized (BaseVideoActivity.this.leavingUsers) {
                            if (AppController.DEBUG) {
                                Log.d("LOGDELAYEDREMOVE", "onUserLeave: " + nickname);
                            }
                            BaseVideoActivity.this.leavingUsers.put(nickname, System.currentTimeMillis());
                        }
                    } else {
                        // Kick, kill and quit remove the user at once.
                        BaseVideoActivity activity = BaseVideoActivity.this;
                        activity.removeUserByName(nickname, activity.usersList);
                        BaseVideoActivity.this.sortUserList();
                        BaseVideoActivity activity1 = BaseVideoActivity.this;
                        ChatAdapterHolder listView = activity1.channelListView;
                        if (listView != null) {
                            List<ChannelListItem> channelList = activity1.channelList;
                            List<ChannelListItem> allUsers = activity1.allUsers;
                            List<ChannelListItem> usersList = activity1.usersList;
                            ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
                        }
                    }
                    // A user who leaves is always dropped from the streaming and request lists,
                    // which are then re-sorted and redrawn.
                    BaseVideoActivity activity = BaseVideoActivity.this;
                    activity.removeUserByName(nickname, activity.channelList);
                    BaseVideoActivity activity1 = BaseVideoActivity.this;
                    activity1.removeUserByName(nickname, activity1.allUsers);
                    BaseVideoActivity.sortMediaRequests(BaseVideoActivity.this);
                    BaseVideoActivity activity2 = BaseVideoActivity.this;
                    Collections.sort(activity2.channelList, new ContactNameComparator(activity2));
                    BaseVideoActivity activity3 = BaseVideoActivity.this;
                    ChatAdapterHolder listView = activity3.channelListView;
                    if (listView != null) {
                        List<ChannelListItem> channelList = activity3.channelList;
                        List<ChannelListItem> allUsers = activity3.allUsers;
                        List<ChannelListItem> usersList = activity3.usersList;
                        ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
                    }
                }
            }

            @Override
            public void onChannelList(List<ChannelListItem> list) {
                UserListListener listener = BaseVideoActivity.this.channelListListener;
                if (listener != null) {
                    // Forwards the list to channelListListener, if set.
                    listener.onUsersLoaded(list);
                }
            }

            @Override
            public void onTxStopped() {
                // Ends any transmission through onRoomReady.
                BaseVideoActivity.this.onRoomReady();
            }

            @Override
            public void onChannelMode(boolean added, boolean removed, String lastMode, String mode) {
                // Forwards mode changes to onChannelUpdate.
                BaseVideoActivity.this.onChannelUpdate(added, removed, lastMode, mode);
            }

            @Override
            public void onUserJoin(String nickname) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onUserJoin");
                }
                // Nothing happens while the user list is hidden.
                if (BaseVideoActivity.this.controller.channelSettings.canShowUserList()) {
                    ChannelListItem user = new ChannelListItem(nickname);
                    user.avatarUrl = BaseVideoActivity.this.controller.settings.getUserAvatarThumbUrl(nickname);
                    user.status = BaseVideoActivity.this.controller.isUserOnline(user.key);
                    // The unread count is looked up twice, once for the flag and once for the
                    // number.
                    user.unread = ChatDatabase.instance.countUnreadFrom(user.key) > 0;
                    user.count = ChatDatabase.instance.countUnreadFrom(user.key);
                    BaseVideoActivity activity = BaseVideoActivity.this;
                    // The streaming entry, if any, gets the new status.
                    activity.updateUserInList(user);
                    BaseVideoActivity activity1 = BaseVideoActivity.this;
                    // The user is added only if not listed yet, which avoids duplicates after a
                    // quick rejoin.
                    if (activity1.findChannelByName(user.key, activity1.usersList) == null) {
                        activity1.usersList.add(user);
                        activity1.sortUserList();
                        ChatAdapterHolder listView = activity1.channelListView;
                        if (listView != null) {
                            List<ChannelListItem> channelList = activity1.channelList;
                            List<ChannelListItem> allUsers = activity1.allUsers;
                            List<ChannelListItem> usersList = activity1.usersList;
                            ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
                        }
                    }
                    synchronized (BaseVideoActivity.this.leavingUsers) {
                        if (AppController.DEBUG) {
                            Log.d("LOGDELAYEDREMOVE", "onUserJoin: " + nickname);
                        }
                        // A rejoin cancels any pending delayed removal.
                        if (BaseVideoActivity.this.leavingUsers.containsKey(nickname)) {
                            BaseVideoActivity.this.leavingUsers.remove(nickname);
                        }
                    }
                }
            }

            @Override
            public void onKicked(String channel, String reason) {
                SharedPreferences.Editor editor = BaseVideoActivity.this.getSharedPreferences("MyIPTVPrefsFile", 0).edit();
                // The saved password is erased so it is not used for the channel again.
                editor.putString("last_password", null);
                editor.apply();
                Toast.makeText(BaseVideoActivity.this, tv.ip.mano.R.string.action_kicked, 1).show();
                if (AppController.DEBUG) {
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onKicked -> finish");
                }
                BaseVideoActivity activity = BaseVideoActivity.this;
                // The screen exits after the toast.
                activity.controller.phase = AppController.AppPhase.EXIT_TRANSMISSION;
                activity.finish();
            }

            @Override
            public void onProfileLoaded(ChatNotification notification) {
                BaseVideoActivity.this.handleMasRequestCompleted(notification);
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onMASRequestCompleted: ");
                }
                // Desktop registration shows the new credentials in a dialog.
                if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_REG_DESKTOP) {
                    String username = notification.nick;
                    String password = notification.password;
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onMASRequestCompleted: username: " + username);
                    }
                    BaseVideoActivity.this.dismissDialogs();
                    BaseVideoActivity.this.alertDialog = new AlertDialog.Builder(BaseVideoActivity.this).setTitle("Habilitar desktop")
                            .setMessage("Utilize as credenciais abaixo para efetuar login no desktop:\n\nUsu\u00e1rio: "
                            + username + "\nSenha: " + password)
                            .setPositiveButton("Sim, gostaria", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    }).create();
                    if (!BaseVideoActivity.this.isFinishing()) {
                        BaseVideoActivity.this.alertDialog.show();
                    }
                }
            }

            @Override
            public void onFileTransferFinished(int result) {
                FileTransferController session = BaseVideoActivity.this.channelSession;
                if (session != null) {
                    session.finish();
                    BaseVideoActivity.this.channelSession = null;
                }
                // Hides the progress view and resets the request fields, as a failed start does.
                BaseVideoActivity.this.fileTransferView.setVisibility(8);
                BaseVideoActivity activity = BaseVideoActivity.this;
                activity.requestType = 0;
                activity.requestTitle = "";
                activity.requestUrl = "";
                activity.requestMessage = "";
                activity.requestFlag = false;
                activity.requestExtra = "";
                activity.requestSize = 0;
            }

            @Override
            public void onChannelMessageCount(String channel, int count, long time) {
                BaseVideoActivity.this.onChannelStatus(channel, count, time);
            }

            @Override
            public void onEnterChannel(String channel, int result, int detail, int extra) {
                BaseVideoActivity.this.onEnterChannelResult(channel, result, detail, extra);
            }

            @Override
            public void onUiRefresh() {
                // Relays the videos out in collab mode only.
                if (BaseVideoActivity.this.controller.isCollabMode()) {
                    BaseVideoActivity activity = BaseVideoActivity.this;
                    activity.scrollToBottom();
                }
            }

            @Override
            public void onTitleChanged(String title) {
                BaseVideoActivity activity = BaseVideoActivity.this;
                // Stores the new title, shows it in both title views and opens AV settings.
                activity.channelTitle = title;
                activity.channelNameText.setText(title);
                BaseVideoActivity activity1 = BaseVideoActivity.this;
                activity1.fullChatTitleText.setText(activity1.channelTitle);
                BaseVideoActivity.this.updateTitle();
            }

            @Override
            public void onChatEnabled(boolean enabled) {
                StateListener chat = BaseVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).setInputEnabled(enabled);
                }
            }

            @Override
            public void onOpenGraphParsed(String target, String name, String status, String avatar) {
                BaseVideoActivity activity = BaseVideoActivity.this;
                // An open private chat gets the preview; otherwise the channel chat does.
                BaseChatFragment privateChat = activity.privateChatFragment;
                if (privateChat != null) {
                    privateChat.onOpenGraphParsed(target, name, status, avatar);
                } else {
                    StateListener chat = activity.chatFragment;
                    if (chat != null) {
                        ((BaseChatFragment) chat).onOpenGraphParsed(target, name, status, avatar);
                    }
                }
            }

            @Override
            public void onFileReady(ChatMessage message) {
                boolean isChannel = message.targetUser != null && message.targetUser.equalsIgnoreCase(BaseVideoActivity.this.controller.channelName);
                // Private messages with a sequence refresh the private chat; channel messages
                // refresh the channel chat.
                if (!isChannel && message.sequence != 0L) {
                    PrivateChatFragment privateChat = BaseVideoActivity.this.privateChatFragment;
                    if (privateChat != null) {
                        privateChat.refreshMessages();
                        return;
                    }
                }
                if (isChannel && message.targetUser.equalsIgnoreCase(BaseVideoActivity.this.controller.channelName)) {
                    StateListener chat = BaseVideoActivity.this.chatFragment;
                    if (chat != null) {
                        ((ChannelChatFragment) chat).refreshMessages();
                    }
                }
            }

            @Override
            public void onMediaStateChange(List<ChannelListItem> users) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onMediaStateChange");
                }
                AppController controller = BaseVideoActivity.this.controller;
                // When voice reception is off, a user who cannot moderate sees only their own
                // channel item.
                if (!controller.channelSettings.mediaVoiceRxEnabled) {
                    String nickname = controller.getOwnNick();
                    if (!BaseVideoActivity.this.controller.canModerate()) {
                        users.clear();
                        ChannelListItem own = BaseVideoActivity.this.controller.getChannelItem(nickname);
                        if (own != null) {
                            users.add(own);
                        }
                        if (BaseVideoActivity.this.controller.getChannelItem(nickname) != null) {
                            ChannelListItem mediaUser = BaseVideoActivity.this.controller.getChannelItem(nickname);
                            if (mediaUser != null) {
                                users.add(mediaUser);
                            }
                        }
                    }
                }
                // streamCount keeps the size of the list after that filter.
                BaseVideoActivity.this.streamCount = users.size();
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", new StringBuilder("streamCount: ").append(BaseVideoActivity.this.streamCount).toString());
                }
                BaseVideoActivity activity1 = BaseVideoActivity.this;
                CloudStreamController.ClsState playing = CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING;
                if (AppController.DEBUG) {
                    Log.d("CLSLOG", "setMediaUsers");
                }
                activity1.channelList.clear();
                activity1.channelList.addAll(users);
                int botFound = 0;
                for (ChannelListItem user : activity1.channelList) {
                    if (user == null) {
                        continue;
                    }
                    if (AppController.DEBUG) {
                        Log.d("CLSLOG", new StringBuilder("setMediaUsers -> ").append(user.key).toString());
                    }
                    if (AppController.DEBUG) {
                        Log.d("CLSLOG",
                                new StringBuilder("setMediaUsers - mAppController.isMyChannel()").append(activity1.controller.isOwner())
                                .toString());
                    }
                    if (AppController.DEBUG) {
                        Log.d("CLSLOG",
                                new StringBuilder("setMediaUsers - mAppController.isBot(u.getNickname())")
                                .append(ChatDatabase.instance.isBotUser(user.key)).toString());
                    }
                    // Streaming entries take display names from the audience.
                    ChannelListItem known = activity1.findChannelByName(user.key, activity1.usersList);
                    if (known != null) {
                        String displayName = known.displayName;
                        if (displayName != null && !displayName.isEmpty()) {
                            user.displayName = known.displayName;
                        }
                    }
                    // For the owner or an operator, a bot in the list marks the recorder as
                    // playing.
                    if (!activity1.controller.isOwner() && !activity1.controller.isOperator() || !ChatDatabase.instance.isBotUser(user.key)) {
                        continue;
                    }
                    botFound = 1;
                    activity1.clsController.setState(playing);
                    activity1.setupClsControls();
                }
                // Without a bot, a recorder still marked playing goes back to stopped.
                if ((activity1.controller.isOwner() || activity1.controller.isOperator()) && botFound == 0 && activity1.clsController.isInState(playing)) {
                    activity1.clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED);
                    activity1.setupClsControls();
                }
                if (AppController.DEBUG) {
                    Log.d("CLSLOG",
                            new StringBuilder("setMediaUsers - userList.size(): ").append(activity1.channelList.size()).toString());
                }
                String message;
                if (activity1.findChannelByName(activity1.controller.getOwnNick(), activity1.channelList) != null) {
                    if (AppController.DEBUG) {
                        Log.d("CLSLOG", new StringBuilder("setMediaUsers - mAppController.isAudioOnly(): ").append(activity1.controller.audioOnly).toString());
                    }
                    if (AppController.DEBUG) {
                        message = new StringBuilder("setMediaUsers - mAppController.isCameraEnabled(): ").append(activity1.controller.videoEnabled)
                                .toString();
                        Log.d("CLSLOG", message);
                    }
                } else if (AppController.DEBUG) {
                    message = "setMediaUsers - ragmentInVideoCall.hideCameraPreview()";
                    Log.d("CLSLOG", message);
                }
                BaseVideoActivity activity2 = BaseVideoActivity.this;
                Collections.sort(activity2.channelList, new ContactNameComparator(activity2));
                BaseVideoActivity activity3 = BaseVideoActivity.this;
                ChatAdapterHolder listView = activity3.channelListView;
                if (listView != null) {
                    List<ChannelListItem> channelList = activity3.channelList;
                    List<ChannelListItem> allUsers = activity3.allUsers;
                    List<ChannelListItem> usersList = activity3.usersList;
                    ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
                }
                // Listeners get a copy of the list on the UI thread.
                BaseVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Object> currentListeners = BaseVideoActivity.this.pendingObjects;
                        if (currentListeners != null && !currentListeners.isEmpty()) {
                            for (Object listener : BaseVideoActivity.this.pendingObjects) {
                                if (listener != null) {
                                    ((ConferenceListener) listener).onUsersUpdated(new ArrayList<>(users));
                                }
                            }
                        }
                        BaseVideoActivity.this.setupClsControls();
                        BaseVideoActivity activity4 = BaseVideoActivity.this;
                        // More than one stream, unless the only one is a bot ("-b" suffix)
                        int multiStream;
                        // One item gives 1 unless its key ends in "-b". No items give 0, and two
                        // or more give 1. Any exception gives 0.
                        try {
                            int size = activity4.controller.channelItems.size();
                            multiStream = 1;
                            if (size == 1) {
                                if (activity4.controller.channelItems.get(0).key.endsWith("-b")) {
                                    multiStream = 0;
                                }
                            } else if (activity4.controller.channelItems.size() <= 1) {
                                multiStream = 0;
                            }
                        } catch (Exception e) {
                            multiStream = 0;
                        }
                        // 0 is View.VISIBLE and 8 View.GONE.
                        activity4.channelNameView.setVisibility(multiStream != 0 ? 0 : 8);
                        // The bluetooth button shows only when a route is available, and its icon
                        // follows the bluetooth state.
                        if (BaseVideoActivity.this.controller.isAudioRouteAvailable() && BaseVideoActivity.this.controller.audioController.isAvailable()) {
                            BaseVideoActivity.this.bluetoothButton.setVisibility(0);
                        } else {
                            BaseVideoActivity.this.bluetoothButton.setVisibility(8);
                        }
                        BaseVideoActivity activity5;
                        ImageButton button;
                        int drawableId;
                        if (BaseVideoActivity.this.controller.audioController.isBluetoothActive()) {
                            activity5 = BaseVideoActivity.this;
                            button = activity5.bluetoothButton;
                            drawableId = tv.ip.mano.R.drawable.ic_bluetooth_audio_24dp;
                        } else {
                            activity5 = BaseVideoActivity.this;
                            button = activity5.bluetoothButton;
                            drawableId = tv.ip.mano.R.drawable.ic_bluetooth_disabled_24dp;
                        }
                        button.setImageDrawable(ContextCompat.getDrawable(activity5, drawableId));
                    }
                });
            }

            @Override
            public void onCountdown(int millis) {
                BaseVideoActivity activity = BaseVideoActivity.this;
                // 90500 ms gives a countdown of 90 seconds, so updateTimerText uses m:ss.
                activity.countdownSeconds = millis / 1000;
                activity.countdownText.setVisibility(0);
                BaseVideoActivity activity1 = BaseVideoActivity.this;
                long duration = millis;
                BaseVideoActivity.updateTimerText(activity1, duration);
                CountDownTimer timer = BaseVideoActivity.this.countDownTimer;
                if (timer != null) {
                    timer.cancel();
                }
                // An earlier timer is canceled first; the new one ticks each second and hides the
                // text when it ends.
                BaseVideoActivity.this.countDownTimer = new CountDownTimer(duration, 1000L) {
                    @Override
                    public void onFinish() {
                        BaseVideoActivity.this.countdownText.setText("");
                        BaseVideoActivity.this.countdownText.setVisibility(8);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        BaseVideoActivity.updateTimerText(BaseVideoActivity.this, millisUntilFinished);
                    }
                };
                BaseVideoActivity.this.countDownTimer.cancel();
                BaseVideoActivity.this.countDownTimer.start();
            }

            @Override
            public void onStartingSignedIn() {
                BaseVideoActivity.this.connectingPanel.setVisibility(0);
                BaseVideoActivity.this.connectingText.setText(tv.ip.mano.R.string.authenticating);
            }

            @Override
            public void onNotificationReceived(ChatNotification notification) {
                ChatNotification.NotificationType type = notification.notificationType;
                ChatNotification.NotificationType chatType = ChatNotification.NotificationType.NOTIFICATION_CHAT;
                int limit = 99;
                // Channel chat for this channel goes to the chat fragment and raises the chat
                // counter up to 99.
                if (type == chatType) {
                    String channel = notification.channelName;
                    BaseVideoActivity activity;
                    if (channel != null) {
                        if (channel.equalsIgnoreCase(BaseVideoActivity.this.controller.channelName)) {
                            StateListener chat = BaseVideoActivity.this.chatFragment;
                            if (chat != null) {
                                ((ChannelChatFragment) chat).onMessageReceived(notification);
                            }
                            activity = BaseVideoActivity.this;
                            if (++activity.chatUnread > 99) {
                                activity.chatUnread = 99;
                            }
                            activity.updateBadges();
                        }
                    } else {
                        // A private message that is not ephemeral tints the chat button, and
                        // outside TV tuners the bottom bar fades in.
                        if (!notification.ephemeral) {
                            BaseVideoActivity activity1 = BaseVideoActivity.this;
                            activity1.chatButton.setColorFilter(AppController.getColor(activity1, tv.ip.mano.R.color.accentColor));
                            if (BaseVideoActivity.this.controller.settings.isNotTvTuner()) {
                                BaseVideoActivity.this.fadeInBottomControls(3000L);
                            }
                        }
                        BaseVideoActivity activity1 = BaseVideoActivity.this;
                        // An open private chat with the sender refreshes. Otherwise the sender's
                        // audience entry gets its unread count and the conference badge rises.
                        if (activity1.privateChatFragment != null && notification.senderNick.equalsIgnoreCase(activity1.privateChatTarget)) {
                            BaseVideoActivity.this.privateChatFragment.refreshMessages();
                        } else {
                            BaseVideoActivity activity2 = BaseVideoActivity.this;
                            ChannelListItem user = activity2.findChannelByName(notification.senderNick, activity2.usersList);
                            if (user != null && !notification.fromSelf) {
                                user.count = ChatDatabase.instance.countUnreadFrom(user.key);
                                user.unread = true;
                                BaseVideoActivity.this.sortUserList();
                                BaseVideoActivity activity3 = BaseVideoActivity.this;
                                ChatAdapterHolder listView = activity3.channelListView;
                                if (listView != null) {
                                    List<ChannelListItem> channelList = activity3.channelList;
                                    List<ChannelListItem> allUsers = activity3.allUsers;
                                    List<ChannelListItem> usersList = activity3.usersList;
                                    ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
                                }
                                BaseVideoActivity activity4 = BaseVideoActivity.this;
                                activity4.confUnread++;
                                activity4.updateBadges();
                            } else if (!notification.ephemeral) {
                                BaseVideoActivity activity3 = BaseVideoActivity.this;
                                activity3.alertButton.setColorFilter(AppController.getColor(activity3, tv.ip.mano.R.color.accentColor));
                            }
                        }
                        // Ephemeral messages also go to the channel chat and raise the chat
                        // counter.
                        if (notification.ephemeral) {
                            StateListener chat = BaseVideoActivity.this.chatFragment;
                            if (chat != null) {
                                ((ChannelChatFragment) chat).onMessageReceived(notification);
                            }
                            activity = BaseVideoActivity.this;
                            if (++activity.chatUnread > 99) {
                                activity.chatUnread = 99;
                            }
                            activity.updateBadges();
                        }
                    }
                }
                if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_CTCP) {
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", new StringBuilder("onNotification: NOTIFICATION_CTCP ").append(notification.messageText).append(" - from: ").append(notification.senderNick).toString());
                    }
                    BaseVideoActivity activity;
                    // Commands are matched by substring in this order, so a message holding
                    // MEDIAVOICEREQUEST is never taken as another command.
                    if (notification.messageText.contains("MEDIAVOICEREQUEST")) {
                        BaseVideoActivity.updateVideoPermission(BaseVideoActivity.this, notification.senderNick, true);
                        BaseVideoActivity.sortMediaRequests(BaseVideoActivity.this);
                        BaseVideoActivity activity1 = BaseVideoActivity.this;
                        ChatAdapterHolder listView = activity1.channelListView;
                        if (listView != null) {
                            List<ChannelListItem> channelList = activity1.channelList;
                            List<ChannelListItem> allUsers = activity1.allUsers;
                            List<ChannelListItem> usersList = activity1.usersList;
                            ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
                        }
                        // Only the owner or an operator counts requests, up to 99.
                        if (!BaseVideoActivity.this.controller.isOwner() && !BaseVideoActivity.this.controller.isOperator()) {
                            return;
                        }
                        activity = BaseVideoActivity.this;
                        if (++activity.voiceRequestCount > 99) {
                            activity.voiceRequestCount = limit;
                        }
                    } else {
                        if (!notification.messageText.contains("MEDIAVOICECANCEL")) {
                            // Likes are handled only when the sender is the user or passes
                            // UserUtils.isService. The fifth space-separated word is the count, so
                            // "a b c d 57" gives 57.
                            if (notification.messageText.contains("CHLIKES")) {
                                if (!notification.senderNick.equalsIgnoreCase(BaseVideoActivity.this.controller.getOwnNick()) && !UserUtils.isService(notification.senderNick)) {
                                    return;
                                }
                                String[] parts = notification.messageText.split(" ");
                                try {
                                    BaseVideoActivity.this.likeCount = Integer.parseInt(parts[4]);
                                } catch (Exception e) {}
                                BaseVideoActivity activity1 = BaseVideoActivity.this;
                                activity1.counterText.setText(AppController.formatCount(activity1.likeCount, true));
                                return;
                            }
                            // Marks the private message sent at that time as failed.
                            if (notification.messageText.contains("PRIVMSGERROR")) {
                                BaseVideoActivity.this.privateChatFragment.updateMessageStatus(notification.sentAt, 1, false);
                                return;
                            }
                            // End of a file send: the reception checks for missing packets. Any
                            // other FTP command is ignored.
                            if (notification.messageText.toLowerCase().startsWith("FTPEOFSND".toLowerCase())) {
                                FileTransferController session = BaseVideoActivity.this.channelSession;
                                if (session != null) {
                                    Logger2.log("FTPLOG", "verifyPendingPackets");
                                    FileTransfer.ReceptionSession transfer = session.transfer;
                                    if (transfer == null) {
                                        return;
                                    }
                                    Logger2.log("FTPLOG", "verifyPendingPackets: ret: " + FileTransfer.verifyPendingPackets(transfer.fileTransfer, transfer.handle));
                                }
                                return;
                            }
                            if (notification.messageText.toLowerCase().startsWith("FTP".toLowerCase())) {
                                return;
                            }
                            if (notification.messageText.toLowerCase().startsWith("QUIZ".toLowerCase())) {
                                BaseVideoActivity activity1 = BaseVideoActivity.this;
                                // The quiz controller is created on the first QUIZ command.
                                if (activity1.mediaCallManager == null) {
                                    activity1.mediaCallManager = new QuizController(activity1, activity1.controller.channelName);
                                    try {
                                        BaseVideoActivity activity2 = BaseVideoActivity.this;
                                        if (activity2.quizAutoJoin) {
                                            AppController controller = activity2.controller;
                                            ChannelSettings state = controller.channelSettings;
                                            if (state != null && state.notificationEnabled) {
                                                User profile = ChatDatabase.instance.getUser(controller.getChannelOwner());
                                                if (profile == null || !profile.following) {
                                                    AppController controller2 = BaseVideoActivity.this.controller;
                                                    controller2.notificationController.setUserFollowed(controller2.getChannelOwner(), true, false, BaseVideoActivity.this.responseHandler);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {}
                                }
                                QuizController quiz = BaseVideoActivity.this.mediaCallManager;
                                String command = notification.messageText;
                                QuizController.QuizState inQuestion = QuizController.QuizState.IN_QUESTION;
                                QuizController.QuizState uninitialized = QuizController.QuizState.UNINITIALIZED;
                                Log.d("QUIZLOG", "onReceiveCommand: " + command);
                                // Commands have the form "QUIZ <ACTION> <json payload>"
                                String[] parts = command.split(" ");
                                // Commands have at least three words. "QUIZ QUESTION {...}" gives
                                // the action QUESTION and the payload "{...}".
                                if (parts.length > 2) {
                                    String prefix = parts[0];
                                    if (prefix.equalsIgnoreCase("QUIZ")) {
                                        String action = parts[1];
                                        String payload = command.replaceFirst(prefix + " " + action + " ", "");
                                        int actionIndex;
                                        // RESULT 0, SESSION 1, QUESTION 2, HIDE 3, START 4, FINISH
                                        // 5; an unknown action gets -1 and is ignored.
                                        switch (action) {
                                            case "RESULT":
                                                actionIndex = 0;
                                                break;
                                            case "SESSION":
                                                actionIndex = 1;
                                                break;
                                            case "QUESTION":
                                                actionIndex = 2;
                                                break;
                                            case "HIDE":
                                                actionIndex = 3;
                                                break;
                                            case "START":
                                                actionIndex = 4;
                                                break;
                                            case "FINISH":
                                                actionIndex = 5;
                                                break;
                                            default:
                                                actionIndex = -1;
                                                break;
                                        }
                                        if (actionIndex != 0) {
                                            if (actionIndex != 1) {
                                                if (actionIndex == 2) {
                                                    Log.d("QUIZLOG", "onQuestionReceived: " + payload);
                                                    JSONObject json;
                                                    Exception failure;
                                                    try {
                                                        json = new JSONObject(payload);
                                                    } catch (JSONException e) {
                                                        failure = e;
                                                        Logger2.logException(failure);
                                                        return;
                                                    }
                                                    int quizId = json.optInt("quiz_id", -1);
                                                    if (quizId > 0) {
                                                        int currentQuizId = quiz.quizId;
                                                        // A quiz id that differs from the current one starts
                                                        // a new session from this payload.
                                                        if (currentQuizId == 0 || currentQuizId != quizId) {
                                                            quiz.quizId = 0;
                                                            quiz.createSession(payload);
                                                        }
                                                    }
                                                    int seq = json.optInt("seq");
                                                    String message;
                                                    // Questions older than the last sequence, already
                                                    // shown, or already waiting are dropped.
                                                    if (seq < quiz.sequence) {
                                                        message = "onQuestionReceived: QUESTION OLD";
                                                        Log.d("QUIZLOG", message);
                                                        return;
                                                    }
                                                    int questionId = json.optInt("question_id");
                                                    QuizQuestion question = quiz.getQuestion(questionId);
                                                    if (question != null && question.isLocked) {
                                                        message = "onQuestionReceived: QUESTION ALREADY RECEIVED";
                                                        Log.d("QUIZLOG", message);
                                                        return;
                                                    }
                                                    if (questionId == quiz.pendingQuestionId) {
                                                        message = "onQuestionReceived: QUESTION ALREADY RECEIVED AND PENDING TO DISPLAY";
                                                        Log.d("QUIZLOG", message);
                                                        return;
                                                    }
                                                    quiz.currentQuestionId = questionId;
                                                    quiz.sequence = seq;
                                                    if (question == null) {
                                                        question = new QuizQuestion();
                                                    }
                                                    question.showingResult = false;
                                                    // The duration is at least 9000 ms: 5000 becomes
                                                    // 9000, and 15000 stays.
                                                    int duration = Math.max(json.optInt("duration", 0), 9000);
                                                    if (duration > 0) {
                                                        question.timeoutMillis = duration;
                                                    }
                                                    question.lifeUsable = !json.optBoolean("lifes_disallowed", false);
                                                    question.questionId = questionId;
                                                    question.questionNumber = seq;
                                                    question.text = json.optString("text");
                                                    question.options.clear();
                                                    // Options are read until the first empty text.
                                                    JSONArray options = json.optJSONArray("options");
                                                    if (options != null) {
                                                        for (int index = 0; index < options.length(); index++) {
                                                            String optionText = options.optString(index);
                                                            if (optionText.isEmpty()) {
                                                                break;
                                                            }
                                                            QuizQuestion.Option option = new QuizQuestion.Option();
                                                            option.text = optionText;
                                                            option.optionId = index;
                                                            question.options.add(option);
                                                        }
                                                    }
                                                    quiz.questions.put(question.questionId, question);
                                                    if (json.has("players")) {
                                                        try {
                                                            quiz.players = json.getInt("players");
                                                        } catch (JSONException e) {
                                                            Logger2.logException(e);
                                                        }
                                                    }
                                                    quiz.pendingQuestionId = 0;
                                                    quiz.questionShownAt = 0L;
                                                    quiz.pendingResultId = 0;
                                                    // While the quiz is uninitialized, the question
                                                    // waits and the slow-internet check runs after
                                                    // min(timeout/3, 1000) ms. With 9000 ms that is
                                                    // 1000.
                                                    if (quiz.state == uninitialized) {
                                                        quiz.pendingQuestionId = question.questionId;
                                                        quiz.questionShownAt = System.currentTimeMillis();
                                                        int delay = Math.min(question.timeoutMillis / 3, 1000);
                                                        Log.d("QUIZLOG",
                                                                "onQuestionReceived: SLOW INTERNET DETECTED: waiting for "
                                                                + delay + "ms to show error message");
                                                        quiz.handler.postDelayed(quiz.slowInternetRunnable, delay);
                                                        return;
                                                    }
                                                    quiz.state = inQuestion;
                                                    try {
                                                        // The question is locked only once its fragment has
                                                        // been shown.
                                                        quiz.listener.showFragment(QuizQuestionFragment2.newInstance(question.questionId), "quiz_view", true);
                                                        question.isLocked = true;
                                                        return;
                                                    } catch (Exception e) {
                                                        failure = e;
                                                    }
                                                    Logger2.logException(failure);
                                                    return;
                                                }
                                                if (actionIndex == 3) {
                                                    Log.d("QUIZLOG", "onHideReceived: " + payload);
                                                    quiz.pendingQuestionId = 0;
                                                    quiz.questionShownAt = 0L;
                                                    quiz.pendingResultId = 0;
                                                    try {
                                                        QuizController.QuizState state = quiz.state;
                                                        // HIDE removes the quiz view unless a question or
                                                        // the eliminated screen is showing.
                                                        if (state != inQuestion && state != QuizController.QuizState.IN_ELIMINATED_SCREEN) {
                                                            quiz.listener.removeFragment("quiz_view");
                                                        }
                                                        return;
                                                    } catch (Exception e) {
                                                        Logger2.logException(e);
                                                        return;
                                                    }
                                                }
                                                if (actionIndex != 4) {
                                                    if (actionIndex != 5) {
                                                        return;
                                                    }
                                                    Log.d("QUIZLOG", "onFinishReceived: " + payload);
                                                    JSONObject json;
                                                    Exception failure;
                                                    try {
                                                        json = new JSONObject(payload);
                                                    } catch (JSONException e) {
                                                        failure = e;
                                                        Logger2.logException(failure);
                                                        return;
                                                    }
                                                    // FINISH records a new quiz id without resetting the
                                                    // session, and only its first arrival is handled.
                                                    int quizId = json.optInt("quiz_id", -1);
                                                    if (quizId > 0) {
                                                        int currentQuizId = quiz.quizId;
                                                        if (currentQuizId == 0 || currentQuizId != quizId) {
                                                            quiz.quizId = quizId;
                                                        }
                                                    }
                                                    if (quiz.finished) {
                                                        Log.d("QUIZLOG", "onFinishReceived: FINISH ALREADY RECEIVED");
                                                        return;
                                                    }
                                                    quiz.finished = true;
                                                    if (json.has("players")) {
                                                        try {
                                                            quiz.players = json.getInt("players");
                                                        } catch (JSONException e) {
                                                            Logger2.logException(e);
                                                        }
                                                    }
                                                    quiz.state = QuizController.QuizState.IN_QUIZ_RESULT;
                                                    quiz.pendingQuestionId = 0;
                                                    quiz.questionShownAt = 0L;
                                                    quiz.pendingResultId = 0;
                                                    try {
                                                        QuizController.QuizListener listener = quiz.listener;
                                                        // The result screen gets the raw payload.
                                                        Fragment fragment = new QuizResultFragment();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("data", payload);
                                                        fragment.setArguments(bundle);
                                                        listener.showFragment(fragment, "quiz_view", true);
                                                        return;
                                                    } catch (Exception e) {
                                                        failure = e;
                                                    }
                                                    Logger2.logException(failure);
                                                    return;
                                                }
                                            }
                                            // SESSION and START both reach this line and create
                                            // the session from the payload.
                                            quiz.createSession(payload);
                                            return;
                                        }
                                        Log.d("QUIZLOG", "onResultReceived: " + payload);
                                        JSONObject json;
                                        try {
                                            json = new JSONObject(payload);
                                        } catch (JSONException e) {
                                            Logger2.logException(e);
                                            return;
                                        }
                                        int quizId = json.optInt("quiz_id", -1);
                                        if (quizId > 0) {
                                            int currentQuizId = quiz.quizId;
                                            if (currentQuizId == 0 || currentQuizId != quizId) {
                                                quiz.quizId = 0;
                                                quiz.createSession(payload);
                                            }
                                        }
                                        int questionId = json.optInt("question_id");
                                        // A result for an unknown question has no selected answer,
                                        // -1.
                                        QuizQuestion question = quiz.getQuestion(questionId);
                                        int selected;
                                        if (question != null) {
                                            selected = question.selectedAnswer;
                                        } else {
                                            question = new QuizQuestion();
                                            selected = -1;
                                        }
                                        String message;
                                        // Results already shown, waiting, or older than the
                                        // sequence are only logged.
                                        if (question.isHidden) {
                                            message = "onResultReceived: RESULT ALREADY RECEIVED";
                                        } else if (questionId == quiz.pendingResultId) {
                                            message = "onResultReceived: RESULT ALREADY RECEIVED AND PENDING TO DISPLAY";
                                        } else {
                                            int seq = json.optInt("seq");
                                            if (seq >= quiz.sequence) {
                                                quiz.sequence = seq;
                                                question.showingResult = true;
                                                question.questionId = questionId;
                                                question.questionNumber = seq;
                                                question.text = json.optString("text");
                                                question.selectedAnswer = selected;
                                                question.correctAnswer = json.optInt("correct");
                                                JSONArray options = json.optJSONArray("options");
                                                JSONArray stats = json.optJSONArray("stats");
                                                question.options.clear();
                                                if (options != null && stats != null) {
                                                    int total = 0;
                                                    for (int index = 0; index < stats.length(); index++) {
                                                        total += stats.optInt(index, 0);
                                                    }
                                                    for (int index = 0; index < options.length(); index++) {
                                                        String optionText = options.optString(index);
                                                        if (optionText.isEmpty()) {
                                                            break;
                                                        }
                                                        QuizQuestion.Option option = new QuizQuestion.Option();
                                                        option.text = optionText;
                                                        int votes = option.votes = stats.optInt(index);
                                                        option.optionId = index;
                                                        option.correct = question.correctAnswer == index;
                                                        // Percentages truncate toward zero: stats [3,1] give
                                                        // 75 and 25, and stats [1,2] give 33 and 66. With no
                                                        // votes, 0/0 is NaN, and the int cast turns it into
                                                        // 0.
                                                        option.percent = (int) ((float) votes / total * 100.0F);
                                                        question.options.add(option);
                                                    }
                                                }
                                                quiz.questions.put(question.questionId, question);
                                                if (json.has("players")) {
                                                    try {
                                                        quiz.players = json.getInt("players");
                                                    } catch (JSONException e) {
                                                        Logger2.logException(e);
                                                    }
                                                }
                                                quiz.pendingQuestionId = 0;
                                                quiz.questionShownAt = 0L;
                                                quiz.pendingResultId = 0;
                                                // An uninitialized quiz keeps the result waiting and
                                                // checks the connection after one second.
                                                if (quiz.state == uninitialized) {
                                                    quiz.pendingResultId = question.questionId;
                                                    Log.d("QUIZLOG",
                                                            "onResultReceived: SLOW INTERNET DETECTED: waiting for 1000ms to show error message");
                                                    quiz.handler.postDelayed(quiz.slowInternetRunnable, 1000L);
                                                    return;
                                                }
                                                quiz.state = QuizController.QuizState.IN_QUESTION_RESULT;
                                                quiz.listener.showFragment(QuizQuestionFragment2.newInstance(question.questionId), "quiz_view", true);
                                                question.isHidden = true;
                                                return;
                                            }
                                            message = "onQuestionReceived: RESULT OLD";
                                        }
                                        Log.d("QUIZLOG", message);
                                        return;
                                    }
                                }
                                return;
                            }
                            // The poll controller is created on the first POLL command and handles
                            // it.
                            if (notification.messageText.toLowerCase().startsWith("POLL".toLowerCase())) {
                                BaseVideoActivity activity1 = BaseVideoActivity.this;
                                if (activity1.sessionManager == null) {
                                    activity1.sessionManager = new PollController(activity1, activity1.controller.channelName);
                                }
                                BaseVideoActivity.this.sessionManager.onReceiveCommand(notification.messageText);
                                return;
                            }
                            // Tribune commands refresh the classes list if it is old.
                            if (notification.messageText.toLowerCase().startsWith("TRIBUNE_".toLowerCase())) {
                                Selectable tribune = BaseVideoActivity.this.roomListener;
                                if (tribune != null) {
                                    ((ClassesListFragment) tribune).requestDataIfStale();
                                }
                                return;
                            }
                            if (notification.messageText.toLowerCase().startsWith("EVENT".toLowerCase())) {
                                try {
                                    // The JSON follows the word EVENT and opens the event
                                    // fragment.
                                    String eventJson = notification.messageText.substring(5).trim();
                                    if (!BaseVideoActivity.this.isActivityGone()) {
                                        FragmentManager supportFragmentManager = BaseVideoActivity.this.getSupportFragmentManager();
                                        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                                        Fragment fragment = new ChannelEventFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("json_str_cmd", eventJson);
                                        fragment.setArguments(bundle);
                                        transaction.add(tv.ip.mano.R.id.root, fragment);
                                        transaction.addToBackStack("channel_event_fragment");
                                        transaction.commitAllowingStateLoss();
                                    }
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            // Other commands are ignored.
                            return;
                        }
                        // MEDIAVOICECANCEL removes the request. The owner's counter drops, but not
                        // below 0.
                        BaseVideoActivity.updateVideoPermission(BaseVideoActivity.this, notification.senderNick, false);
                        BaseVideoActivity.sortMediaRequests(BaseVideoActivity.this);
                        BaseVideoActivity activity1 = BaseVideoActivity.this;
                        ChatAdapterHolder listView = activity1.channelListView;
                        if (listView != null) {
                            List<ChannelListItem> channelList = activity1.channelList;
                            List<ChannelListItem> allUsers = activity1.allUsers;
                            List<ChannelListItem> usersList = activity1.usersList;
                            ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
                        }
                        if (!BaseVideoActivity.this.controller.isOwner() && !BaseVideoActivity.this.controller.isOperator()) {
                            return;
                        }
                        activity = BaseVideoActivity.this;
                        if (--activity.voiceRequestCount < 0) {
                            limit = 0;
                            activity.voiceRequestCount = limit;
                        }
                    }
                    // The badges are refreshed after either counter change.
                    activity.updateBadges();
                }
            }

            @Override
            public void onMessageRange(long from, long to) {
                StateListener chat = BaseVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).updateMessageId(from, to);
                }
            }

            @Override
            public void onRouteFound(EngineCallbackInfo packet) {
                FileTransferController session = BaseVideoActivity.this.channelSession;
                if (session != null) {
                    FileTransfer.ReceptionSession transfer = session.transfer;
                    if (transfer != null) {
                        FileTransferInfo info = session.task;
                        // A packet is written only when no task is set or the task's media id
                        // equals the packet's timestamp; the packet is then cleared.
                        if (info == null || info.mediaId == packet.timestamp) {
                            byte[] data = packet.data;
                            int length = packet.length;
                            FileTransfer.writePacket(transfer.fileTransfer, transfer.handle, data, length);
                            packet.clear();
                        }
                    }
                }
            }

            @Override
            public void onCallStatus(long messageId, ChatNotification.NotificationStatus status, boolean flag) {
                // Passes the status ordinal to the private chat.
                PrivateChatFragment privateChat = BaseVideoActivity.this.privateChatFragment;
                if (privateChat != null) {
                    privateChat.updateMessageStatus(messageId, status.ordinal(), flag);
                }
            }

            @Override
            public void onStartingEngine() {
                // Shows the connecting state and blocks the chat input.
                BaseVideoActivity.this.connectingPanel.setVisibility(0);
                BaseVideoActivity.this.connectingText.setText(tv.ip.mano.R.string.connecting);
                StateListener chat = BaseVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).setInputEnabled(false);
                }
            }

            @Override
            public void onHistoryRange(long from, long to) {
                StateListener chat = BaseVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).updateMessageStatus(from, to);
                }
            }

            @Override
            public void onIdsRemoved(List<Long> ids) {
                StateListener chat = BaseVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).removeMessages(ids);
                }
            }

            @Override
            public void onAlbumLoaded(PushPayload event) {
                event.getScope();
                // Only a channel push for this channel counts, and only the first one while no
                // banner is up.
                if (event.getScope() != PushPayload.TargetType.Channel) {
                    return;
                }
                if (event.getChannel() != null && event.getChannel().equalsIgnoreCase(BaseVideoActivity.this.controller.channelName)) {
                    BaseVideoActivity activity = BaseVideoActivity.this;
                    View view = activity.overlayView;
                    if (view != null) {
                        if (activity.chatVisible) {
                            return;
                        }
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                Intent intent;
                                // Message actions open a private chat with the body ready to send,
                                // link actions open the web view, and other actions do nothing.
                                if (event.action.getType() == PushPayload.ActionType.message) {
                                    ChatDatabase.instance.setUserChatting(event.action.target, true);
                                    ChatDatabase.instance.setUserIrm(event.action.target, true);
                                    intent = new Intent(BaseVideoActivity.this, MyPrivateMessageActivity.class);
                                    intent.putExtra("EXTRA_TARGET_USER", event.action.target);
                                    intent.putExtra("EXTRA_IS_GROUP", false);
                                    intent.putExtra("EXTRA_SEND_MESSAGE", event.action.body);
                                } else {
                                    if (event.action.getType() != PushPayload.ActionType.link) {
                                        return;
                                    }
                                    intent = new Intent(BaseVideoActivity.this, MyWebViewActivity.class);
                                    intent.putExtra("HREF", event.action.body);
                                    intent.putExtra("ENABLE_CHAT", false);
                                    intent.putExtra("ENABLE_INVITE", false);
                                    intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
                                }
                                BaseVideoActivity.this.startActivity(intent);
                                // Leaving for another screen marks the controller as out of the
                                // channel.
                                BaseVideoActivity.this.controller.setInChannel(false);
                            }
                        });
                        TextView textView = BaseVideoActivity.this.bannerText;
                        if (textView != null) {
                            String text = event.body;
                            if (text != null) {
                                textView.setText(text);
                            }
                        }
                        // The banner shows at once on the chat tab; chatVisible blocks later
                        // pushes.
                        if (BaseVideoActivity.this.isTabSelected(TabType.CHAT)) {
                            BaseVideoActivity.this.overlayView.setVisibility(0);
                        }
                        BaseVideoActivity.this.chatVisible = true;
                    }
                }
            }

            @Override
            public void onViewerCount(String channel, int total, int viewers) {
                BaseVideoActivity.this.updateParticipantCount(channel, total, viewers);
            }

            @Override
            public void onAudioState(boolean enabled, boolean speaker, String message) {
                // Refreshes the mic buttons and asks the controls listener to hide the keyboard.
                BaseVideoActivity.this.disconnect();
                try {
                    ControlsListener listener = BaseVideoActivity.this.controlsListener;
                    if (listener != null) {
                        listener.onHideKeyboard();
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onLocationChanged(Location location) {
                Logger2.log("LOCATIONLOG",
                        new StringBuilder("MyVideoActivity::onLocationChanged latitude: ").append(location.getLatitude())
                        .append(", longitude: ").append(location.getLongitude()).toString());
                // The new location is stored, the location dialog closes, and a running poll is
                // rebuilt from its last session.
                BaseVideoActivity.this.controller.settings.setLastLocation(location.getLatitude(), location.getLongitude());
                AlertDialog dialog = BaseVideoActivity.this.locationDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                PollController poll = BaseVideoActivity.this.sessionManager;
                if (poll != null) {
                    Log.d("POLLLOG", "onReceiveLocation");
                    poll.pollId = 0;
                    poll.createSession(poll.lastSession);
                }
            }

            @Override
            public void onFileUpdated(ChatMessage message) {
                boolean isChannel = message.targetUser != null && message.targetUser.equalsIgnoreCase(BaseVideoActivity.this.controller.channelName);
                PrivateChatFragment privateChat;
                if (!isChannel && message.sequence != 0L && (privateChat = BaseVideoActivity.this.privateChatFragment) != null) {
                    privateChat.refreshMessages();
                } else if (isChannel && message.targetUser.equalsIgnoreCase(BaseVideoActivity.this.controller.channelName)) {
                    StateListener chat = BaseVideoActivity.this.chatFragment;
                    if (chat != null) {
                        ((ChannelChatFragment) chat).refreshMessages();
                    }
                }
                // The media type picks the dialog title. missingness is set after this check, so a
                // file that is not downloaded shows the dialog on its next update.
                if (message.fileMissing) {
                    int titleId = tv.ip.mano.R.string.file_missing_dialog_title;
                    int mediaType = message.mediaType;
                    if (mediaType == 1) {
                        titleId = tv.ip.mano.R.string.image_missing_dialog_title;
                    } else if (mediaType == 3) {
                        titleId = tv.ip.mano.R.string.video_missing_dialog_title;
                    } else if (mediaType == 5) {
                        titleId = tv.ip.mano.R.string.document_missing_dialog_title;
                    }
                    new AlertDialog.Builder(BaseVideoActivity.this).setTitle(titleId)
                            .setMessage(tv.ip.mano.R.string.file_missing_dialog_text)
                            .setPositiveButton(tv.ip.mano.R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
                }
                if (!message.mediaDownloaded) {
                    message.fileMissing = true;
                }
            }

            @Override
            public void onTxStateChange(boolean txEnabled, boolean mediaVoice) {
                BaseVideoActivity.this.onTxStateChange(txEnabled, mediaVoice);
            }

            @Override
            public void onTimeout(long time) {
                super.onTimeout(time);
                BaseVideoActivity.this.connectingPanel.setVisibility(8);
                BaseVideoActivity activity = BaseVideoActivity.this;
                // The rejoin uses the saved password, else the controller's password, else a plain
                // join request.
                if (activity.controller.channelName != null) {
                    String string = activity.getSharedPreferences("MyIPTVPrefsFile", 0).getString("last_password", null);
                    if (string != null && !string.equalsIgnoreCase("null")) {
                        AppController controller = BaseVideoActivity.this.controller;
                        controller.joinChannel(controller.channelName, string);
                        BaseVideoActivity.this.controller.savePassword(string);
                    } else if (BaseVideoActivity.this.controller.getChannelPassword() != null) {
                        AppController controller = BaseVideoActivity.this.controller;
                        controller.joinChannel(controller.channelName, controller.getChannelPassword());
                    } else {
                        AppController controller = BaseVideoActivity.this.controller;
                        controller.requestJoin(controller.channelName);
                    }
                }
                BaseVideoActivity activity1 = BaseVideoActivity.this;
                // When a start was waiting for the connection, autoStart is passed on and the user
                // is marked in the channel.
                if (activity1.autoStart) {
                    activity1.controller.setAutoStart(true);
                    BaseVideoActivity.this.controller.setInChannel(true);
                }
                Selectable tribune = BaseVideoActivity.this.roomListener;
                if (tribune != null) {
                    ((ClassesListFragment) tribune).requestDataIfStale();
                }
            }

            @Override
            public void onUserListPartial(List<ChannelListItem> list) {
                UserListListener listener = BaseVideoActivity.this.userListListener;
                if (listener != null) {
                    listener.onUsersLoaded(list);
                }
            }

            @Override
            public void onDisconnected() {
                // A dialog appears only if the controller is not disconnecting on purpose.
                if (BaseVideoActivity.this.isActivityGone()) {
                    return;
                }
                BaseVideoActivity activity = BaseVideoActivity.this;
                if (!activity.controller.isDisconnecting) {
                    activity.showDisconnectedDialog();
                }
            }

            @Override
            public void onNeedClose() {
                BaseVideoActivity activity = BaseVideoActivity.this;
                // Leaves the channel and finishes; finishRequested makes onDestroy broadcast the
                // enter request.
                activity.closeRequested = true;
                activity.controller.leaveChannel(true, false);
                BaseVideoActivity.this.finishRequested = true;
                if (AppController.DEBUG) {
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onNeedClose -> finish");
                }
                BaseVideoActivity activity1 = BaseVideoActivity.this;
                activity1.controller.phase = AppController.AppPhase.EXIT_TRANSMISSION;
                activity1.finish();
            }

            @Override
            public void onUserList(List<ChannelListItem> list) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", new StringBuilder("onUserList: ").append(list.size()).toString());
                }
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "onUserList: ");
                }
                // A full list replaces everything, so pending removals are dropped.
                synchronized (BaseVideoActivity.this.leavingUsers) {
                    BaseVideoActivity.this.leavingUsers.clear();
                }
                BaseVideoActivity.this.usersList.clear();
                BaseVideoActivity.this.usersList.addAll(list);
                int hasUnread = 0;
                for (ChannelListItem user : BaseVideoActivity.this.usersList) {
                    User profile = ChatDatabase.instance.getUser(user.key);
                    if (profile != null) {
                        user.avatarUrl = BaseVideoActivity.this.controller.settings.getUserAvatarThumbUrl(user.key);
                        // Users with a stored profile get their avatar, online state and unread
                        // count.
                        user.status = !profile.isStale();
                        user.unread = ChatDatabase.instance.countUnreadFrom(user.key) > 0;
                        int unread = user.count = ChatDatabase.instance.countUnreadFrom(user.key);
                        if (hasUnread == 0 && unread > 0) {
                            hasUnread = 1;
                        }
                    }
                    BaseVideoActivity.this.updateUserInList(user);
                    // For the owner or an operator, a bot with the recorder stopped moves it to
                    // play paused.
                    if (!BaseVideoActivity.this.controller.isOwner() && !BaseVideoActivity.this.controller.isOperator() || !ChatDatabase.instance.isBotUser(user.key)
                            || !BaseVideoActivity.this.clsController.isInState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED)) {
                        continue;
                    }
                    BaseVideoActivity.this.clsController.setState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED);
                    BaseVideoActivity.this.setupClsControls();
                }
                BaseVideoActivity.this.sortUserList();
                BaseVideoActivity activity = BaseVideoActivity.this;
                ChatAdapterHolder listView = activity.channelListView;
                if (listView != null) {
                    List<ChannelListItem> channelList = activity.channelList;
                    List<ChannelListItem> allUsers = activity.allUsers;
                    List<ChannelListItem> usersList = activity.usersList;
                    ((AudienceFragment) listView).updateItems(channelList, allUsers, usersList);
                }
                // When nobody has unread messages the conference badge is cleared.
                if (hasUnread == 0) {
                    BaseVideoActivity activity1 = BaseVideoActivity.this;
                    activity1.confUnread = 0;
                    activity1.updateBadges();
                }
            }

            public void onIdle() {}

            @Override
            public void onFileTransferRequest(int requestType, String requestTitle, String requestUrl, String requestMessage, boolean requestFlag, String requestExtra, int requestSize) {
                BaseVideoActivity activity = BaseVideoActivity.this;
                // Stores the offer and asks for storage access; fileTransferPermission continues
                // from there.
                activity.requestType = requestType;
                activity.requestTitle = requestTitle;
                activity.requestUrl = requestUrl;
                activity.requestMessage = requestMessage;
                activity.requestFlag = requestFlag;
                activity.requestExtra = requestExtra;
                activity.requestSize = requestSize;
                activity.requestPermissions(activity.fileTransferPermission, "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE");
            }

            @Override
            public void onSpeakerState(boolean speakerOn) {
                BaseVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatAdapterHolder listView = BaseVideoActivity.this.channelListView;
                        if (listView != null) {
                            boolean enabled = speakerOn;
                            AudienceFragment updater = (AudienceFragment) listView;
                            // The speaker state goes into the audience fragment's micMuted flag.
                            updater.micMuted = enabled;
                            updater.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onMessage(app.stream.ChatMessage txStatus) {
                // Passes the status to every listener.
                List<Object> currentListeners = BaseVideoActivity.this.pendingObjects;
                if (currentListeners != null && !currentListeners.isEmpty()) {
                    for (Object listener : BaseVideoActivity.this.pendingObjects) {
                        if (listener != null) {
                            ((ConferenceListener) listener).onMessage(txStatus);
                        }
                    }
                }
            }

            @Override
            public void onLoginRequired() {
                BaseVideoActivity.this.closeActivity(false);
            }

            @Override
            public void onBluetoothStateChanged() {
                BaseVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageButton button;
                        int visibility;
                        if (BaseVideoActivity.this.controller.isAudioRouteAvailable() && BaseVideoActivity.this.controller.audioController.isAvailable()) {
                            button = BaseVideoActivity.this.bluetoothButton;
                            visibility = 0;
                        } else {
                            button = BaseVideoActivity.this.bluetoothButton;
                            visibility = 8;
                        }
                        button.setVisibility(visibility);
                        BaseVideoActivity activity;
                        ImageButton iconButton;
                        int drawableId;
                        if (BaseVideoActivity.this.controller.audioController.isBluetoothActive()) {
                            activity = BaseVideoActivity.this;
                            iconButton = activity.bluetoothButton;
                            drawableId = tv.ip.mano.R.drawable.ic_bluetooth_audio_24dp;
                        } else {
                            activity = BaseVideoActivity.this;
                            iconButton = activity.bluetoothButton;
                            drawableId = tv.ip.mano.R.drawable.ic_bluetooth_disabled_24dp;
                        }
                        iconButton.setImageDrawable(ContextCompat.getDrawable(activity, drawableId));
                        // Re-enables the button disabled by its own click.
                        BaseVideoActivity.this.bluetoothButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onSyncResumed() {
                if (BaseVideoActivity.this.isActivityGone()) {
                    return;
                }
                BaseVideoActivity.this.showConnectionErrorDialog();
            }

            public void onReady() {}

            @Override
            public void onError(int code) {
                BaseVideoActivity.this.onServerError(null, true);
            }

            @Override
            public void onLogout() {
                BaseVideoActivity.this.closeActivity(false);
            }

            @Override
            public void onProfileChanged() {
                BaseVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppController controller = BaseVideoActivity.this.controller;
                        BitrateProfiles.BitrateProfile profile = controller.getCurrentTxProfile();
                        // The current profile is applied without saving it again, and a toast
                        // names it.
                        BaseVideoActivity.this.applyPreset(profile, false);
                        Selectable tribune = BaseVideoActivity.this.roomListener;
                        if (tribune != null) {
                            ((ClassesListFragment) tribune).requestDataIfStale();
                        }
                        Toast.makeText(BaseVideoActivity.this, String.format(Locale.ENGLISH, "Perfil alterado: %s", profile.label),
                                1).show();
                    }
                });
            }
        };
    }

    public void onEnterChannelResult(String channel, int result, int detail, int extra) {
        // Any open dialog is dismissed before the result is shown.
        BaseVideoActivity.this.dismissDialogs();
        BaseVideoActivity activity = BaseVideoActivity.this;
        // With chat history on, the chat is cleared and reloaded from message 0.
        if (activity.controller.channelSettings.chatHistoryEnabled) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StateListener chat = BaseVideoActivity.this.chatFragment;
                    if (chat != null) {
                        ((ChannelChatFragment) chat).clearChat();
                    }
                    AppController controller = BaseVideoActivity.this.controller;
                    controller.loadOlderMessages(controller.channelName, 0L, "ppcs/channel");
                }
            });
        }
        // Results 0 and 100 count as entered; any other code shows an error and leaves.
        if (result != 0 && result != 100) {
            String message = String.format(BaseVideoActivity.this.getString(tv.ip.mano.R.string.dialog_enter_channel_error),
                    BaseVideoActivity.this.controller.channelName);
            Toast.makeText(BaseVideoActivity.this, message, 1).show();
            BaseVideoActivity.this.setFullscreen(false);
        } else {
            BaseVideoActivity.this.setupChannel();
            // Owners and operators get the recorder controls and are added as recorder listeners.
            if (BaseVideoActivity.this.controller.isOwner() || BaseVideoActivity.this.controller.isOperator()) {
                BaseVideoActivity.this.setClsEnabled(true);
                BaseVideoActivity activity1 = BaseVideoActivity.this;
                activity1.clsController.stateListeners.add(activity1);
            }
            BaseVideoActivity activity1 = BaseVideoActivity.this;
            activity1.joinPending = false;
            activity1.controller.requestMediaState();
            BaseVideoActivity.this.controller.updateNotification();
            // For result 0 an active transmission is stopped and activated again, with the mic
            // state kept.
            if (result != 100) {
                BaseVideoActivity activity2 = BaseVideoActivity.this;
                if (activity2.txEnabled) {
                    activity2.stopTransmission();
                    AppController controller = BaseVideoActivity.this.controller;
                    controller.setTxActive(controller.getOwnNick(), true, !BaseVideoActivity.this.controller.micMuted);
                }
            }
        }
        // A named channel gets its profile, becomes the last channel, and starts the keep-alive
        // timer.
        if (channel != null) {
            BaseVideoActivity activity1 = BaseVideoActivity.this;
            AppController controller = activity1.controller;
            if (controller.isLoggedIn()) {
                controller.notificationController.getChannelProfile(channel, activity1.responseHandler);
            }
            BaseVideoActivity.this.controller.setLastChannel(channel);
            BaseVideoActivity activity2 = BaseVideoActivity.this;
            activity2.uiHandler2.removeCallbacks(activity2.keepAliveRunnable);
            BaseVideoActivity activity3 = BaseVideoActivity.this;
            activity3.uiHandler2.postDelayed(activity3.keepAliveRunnable, activity3.refreshInterval);
            AnalyticsTracker analytics = BaseVideoActivity.this.controller.getAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("channel", channel);
            analytics.logEvent(AnalyticsTracker.AnalyticsEvent.CHANNEL_JOIN, bundle);
        }
    }

    public void onChannelStatus(String channel, int count, long time) {
        // Only counts for the current channel reach the chat.
        if (!channel.equalsIgnoreCase(BaseVideoActivity.this.controller.channelName)) {
            return;
        }
        StateListener chat = BaseVideoActivity.this.chatFragment;
        if (chat != null) {
            ((ChannelChatFragment) chat).onMessagesLoaded(count, time);
        }
    }

    public void updateParticipantCount(String channel, int total, int viewers) {
        String current = BaseVideoActivity.this.controller.channelName;
        if (current != null && channel.equalsIgnoreCase(current)) {
            View view;
            int visibility;
            // Non-admins see the viewer count only from 10 viewers: 9 hides it, 10 shows it.
            if (viewers < 10 && !BaseVideoActivity.this.controller.settings.isAdminOrHigher()) {
                view = BaseVideoActivity.this.countPanel;
                visibility = 8;
            } else {
                view = BaseVideoActivity.this.countPanel;
                visibility = 0;
            }
            view.setVisibility(visibility);
            BaseVideoActivity.this.viewerCountText.setText(AppController.formatCount(viewers, true));
            // Owners and operators also refresh the classes list.
            if (BaseVideoActivity.this.controller.isOwner() || BaseVideoActivity.this.controller.isOperator()) {
                Selectable tribune = BaseVideoActivity.this.roomListener;
                if (tribune != null) {
                    ((ClassesListFragment) tribune).requestDataIfStale();
                }
            }
        }
    }

    public void onChannelUpdate(boolean added, boolean removed, String lastMode, String mode) {
        if (AppController.DEBUG) {
            StringBuilder builder = new StringBuilder("onChannelMode: ");
            builder.append(added ? "+" : "");
            builder.append(removed ? "-" : "").append(" lastMode: ").append(lastMode).append(" | ");
            Log.d("MyVideoActivity", builder.append(mode).toString());
        }
        ChannelSettings state = BaseVideoActivity.this.controller.channelSettings;
        // A key makes the channel private: the invite fabs hide and the key is saved as the last
        // password. Without a key the saved password is cleared.
        if (state.keyEnabled) {
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "onChannelMode: private channel ");
            }
            BaseVideoActivity activity = BaseVideoActivity.this;
            activity.controller.privateChannel = true;
            activity.fabMain.setVisibility(8);
            BaseVideoActivity.this.fabShare.setVisibility(8);
            SharedPreferences.Editor editor = BaseVideoActivity.this.getSharedPreferences("MyIPTVPrefsFile", 0)
                    .edit();
            editor.putString("last_password", BaseVideoActivity.this.controller.channelSettings.keyValue);
            editor.apply();
            AppController controller = BaseVideoActivity.this.controller;
            controller.savePassword(controller.channelSettings.keyValue);
        } else {
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "onChannelMode: public channel ");
            }
            BaseVideoActivity activity = BaseVideoActivity.this;
            activity.controller.privateChannel = false;
            activity.fabMain.setVisibility(0);
            BaseVideoActivity.this.fabShare.setVisibility(0);
            BaseVideoActivity.this.controller.clearPassword();
        }
        // When the "x" mode is added, moderators apply the current profile again and save it.
        if (added && lastMode != null && lastMode.equalsIgnoreCase("x")) {
            try {
                if (BaseVideoActivity.this.controller.canModerate()) {
                    BaseVideoActivity activity = BaseVideoActivity.this;
                    activity.applyPreset(activity.controller.getCurrentTxProfile(), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BaseVideoActivity activity = BaseVideoActivity.this;
        // The mode letter is passed on as the event and the mode as the user name.
        activity.applyChannelState(added, lastMode, mode);
    }

    public void onTxStateChange(boolean txEnabled, boolean mediaVoice) {
        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "onTxStateChange - txEnabled: " + txEnabled + " - mediaVoice: " + mediaVoice);
        }
        int visibility = 0;
        // When transmission is granted, a non-owner who has not accepted yet confirms first.
        // Without voice reception it starts at once; with voice reception the voice dialog shows.
        if (txEnabled) {
            BaseVideoActivity activity = BaseVideoActivity.this;
            activity.setIconTint(activity.txBtn, true);
            BaseVideoActivity.this.txBtn.setVisibility(0);
            BaseVideoActivity activity1 = BaseVideoActivity.this;
            activity1.txEnabled = true;
            if (AppController.DEBUG) {
                Log.d("MyVideoActivity", "showStartTxDialog()");
            }
            AppController controller = activity1.controller;
            boolean voiceEnabled = controller.channelSettings.voiceRxEnabled;
            if (!activity1.colaborationAccepted && !controller.isOwner()) {
                activity1.dismissDialogs();
                String string = activity1.getString(tv.ip.mano.R.string.receive_colaboration_dialog_message);
                // With voice reception the voice text follows the confirmation text after a blank
                // line.
                String message = voiceEnabled
                        ? string.concat("\n\n")
                        .concat(activity1.getString(tv.ip.mano.R.string.voice_rx_dialog_message)) : string;
                activity1.alertDialog = new AlertDialog.Builder(activity1)
                        .setTitle(tv.ip.mano.R.string.receive_colaboration_dialog_title).setMessage(message)
                        .setPositiveButton(tv.ip.mano.R.string.receive_colaboration_dialog_confirm_btn,
                        new ReloadClickListener(activity1)).setNegativeButton(tv.ip.mano.R.string.cancel, new CancelDialogListener2(activity1))
                        .setCancelable(false).create();
                if (!activity1.isFinishing()) {
                    activity1.alertDialog.show();
                }
            } else if (!voiceEnabled) {
                activity1.initTx();
            } else {
                activity1.dismissDialogs();
                activity1.alertDialog = new AlertDialog.Builder(activity1)
                        .setTitle(tv.ip.mano.R.string.voice_rx_dialog_title)
                        .setMessage(tv.ip.mano.R.string.voice_rx_dialog_message)
                        .setPositiveButton(tv.ip.mano.R.string.voice_rx_dialog_confirm_btn, new DismissDialogListener(activity1))
                        .setCancelable(false).create();
                if (!activity1.isFinishing()) {
                    activity1.alertDialog.show();
                }
            }
        } else {
            // When it is withdrawn the state is reset and transmission stops. The button stays
            // visible in interactive channels or for operators.
            BaseVideoActivity activity = BaseVideoActivity.this;
            activity.setIconTint(activity.txBtn, false);
            BaseVideoActivity activity1 = BaseVideoActivity.this;
            activity1.txEnabled = false;
            activity1.colaborationAccepted = false;
            activity1.stopTransmission();
            AppController controller = BaseVideoActivity.this.controller;
            ImageButton button;
            if (!controller.channelSettings.interactiveEnabled && !controller.isOperator()) {
                button = BaseVideoActivity.this.txBtn;
                visibility = 8;
            } else {
                button = BaseVideoActivity.this.txBtn;
            }
            button.setVisibility(visibility);
        }
        // The notification is updated in both cases.
        BaseVideoActivity.this.controller.updateNotification();
    }

    public void onRoomReady() {
        BaseVideoActivity activity = BaseVideoActivity.this;
        // Ends transmission and resets the share mode.
        activity.txEnabled = false;
        activity.setTxMode(ShareMode.NONE);
        BaseVideoActivity.this.stopTransmission();
    }

    @Override
    public JsonResponseCallback getCallbackHandler() {
        // Returns responseHandler.
        return responseHandler;
    }

    @Override
    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    // lays the videos out again, e.g. after the picture-in-picture or name-label setting changed
    @Override
    public void scrollToBottom() {
        if (channelState != null) {
            channelState.scheduleLayout();
        }
    }

    @Override
    public void clearHistory() {
        if (chatFragment != null) {
            ((ChannelChatFragment) chatFragment).clearChat();
        }
    }

    // leaves the channel screen; true when the channel could not be entered at all
    @Override
    public void setFullscreen(boolean flag) {
        closeActivity(flag);
    }

    // a tap on the video shows or hides the controls over it
    @Override
    public void pauseMedia() {
        if (isMuted()) {
            hideOverlay();
        } else {
            showOverlay();
        }
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // the audience list went away
    @Override
    public void finishLoad() {
        channelListView = null;
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void dismissDialogs() {
        // Dismisses and drops alertDialog; a failing dismiss is logged.
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            alertDialog = null;
        }
    }

    public void updateSpeakerButton() {
        // Tints the sound button by the speaker state.
        setIconTint(soundButton, controller.speakerOn);
    }

    // closes the private chat opened over the channel
    public void closeFragment() {
        if (privateChatFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(privateChatFragment).commitAllowingStateLoss();
            privateChatFragment = null;
        }
        privateMessagePanel.setVisibility(View.GONE);
        privateChatTarget = null;
        // The controller's chat target is cleared with it.
        controller.currentChatNick = null;
    }

    // the mute/unmute and camera buttons of a running transmission
    public void showTxControls() {
        disconnect();
        // Shows the mic buttons, plus the camera toggle unless audio-only.
        if (!controller.audioOnly) {
            cameraToggleButton.setVisibility(View.VISIBLE);
        }
    }

    public void scheduleHideControls() {
        // Hides the top overlay after three seconds, replacing any earlier schedule.
        hideControlsHandler.removeCallbacks(hideOverlayRunnable);
        hideControlsHandler.postDelayed(hideOverlayRunnable, 3000L);
    }

    // the cloud recorder's controls, for the owner and the admins of the channel
    public void setClsEnabled(boolean enabled) {
        // Shows or hides the recorder controls and redraws their buttons.
        clsControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
        setupClsControls();
    }

    public void selectTab(TabType type) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Selects the first tab with that type; nothing happens if none has it.
            if (tab != null && TabType.fromObject(tab.getTag()) == type) {
                tab.select();
                return;
            }
        }
    }

    // how often the channel is kept alive; rooms set their own interval
    public long refreshInterval = 30000L;

    public int adjustTabCount(int count) {
        // Returns the count unchanged; getCount passes the page count through here.
        return count;
    }

    public void showDisconnectedDialog() {
        dismissDialogs();
        // Replaces any dialog with the disconnected message; Close only dismisses it.
        alertDialog = new AlertDialog.Builder(this).setMessage(R.string.disconnected)
                .setPositiveButton(R.string.close, new DismissDialogListener(this)).create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    public void showConnectionErrorDialog() {
        dismissDialogs();
        // Same as showDisconnectedDialog with the server error message.
        alertDialog = new AlertDialog.Builder(this).setMessage(R.string.server_error)
                .setPositiveButton(R.string.close, new DismissDialogListener(this)).create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    // a recording was added to the playlist: ask the cloud recorder for its state again
    public void loadRoomInfo() {
        // Locks the recorder buttons until HideProgressCallbackTwo receives the new state.
        lockClsControls(true);
        clsController.requestState(new HideProgressCallbackTwo(this));
        setupClsControls();
    }
}
