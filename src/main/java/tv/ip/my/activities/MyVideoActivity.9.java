package tv.ip.my.activities;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.common.activities.AcceptColaborationListener;
import app.core.common.activities.BaseActivity;
import app.core.common.activities.CancelColaborationListener;
import app.core.common.activities.ChannelHost;
import app.core.common.activities.ClsStateListener;
import app.core.common.activities.UserComparator;
import app.core.common.activities.VoiceRxConfirmListener;
import app.core.common.calls.CallController;
import app.core.common.calls.CallSession;
import app.core.common.controller.AppController;
import app.core.common.controller.ChannelListener;
import app.core.common.controller.Constants;
import app.core.common.controller.ResponseHandler;
import app.core.common.controller.TransferSession;
import app.core.common.data.Database;
import app.core.common.fragments.ChannelChatFragment;
import app.core.common.fragments.ChannelEventFragment;
import app.core.common.fragments.ChannelUpdater;
import app.core.common.fragments.ChatFragmentBase;
import app.core.common.fragments.PhoneStateFragment;
import app.core.common.fragments.PrivateChatFragment;
import app.core.common.fragments.TribuneFragment;
import app.core.common.fragments.VideoFragment;
import app.core.common.interactive.MediaCallManager;
import app.core.common.interactive.QuizQuestion;
import app.core.common.interactive.QuizQuestionFragment;
import app.core.common.interactive.QuizResultFragment;
import app.core.common.interactive.SessionManager;
import app.core.common.model.ChannelEvent;
import app.core.common.model.ChannelProfile;
import app.core.common.model.ChannelState;
import app.core.common.model.ChatMessage;
import app.core.common.model.MediaHolder;
import app.core.common.model.MediaUser;
import app.core.common.model.ViewController;
import app.core.common.util.Analytics;
import app.core.common.util.Logger;
import app.core.common.util.ServerNotification;
import app.core.common.util.UserUtils;
import app.core.media.DataPacket;
import app.core.media.ShareSource;
import app.core.media.TxStatus;
import app.core.transfer.model.TransferInfo;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.strings.outline.helper.StringOutline;
import tv.ip.irm.filetransfer.FileTransfer;
import tv.ip.my.util.ChannelViewPager;

public class MyVideoActivity extends BaseActivity
        implements CallController.CallControllerListener, ChannelHost,
        MediaCallManager.MediaCallListener,
        SessionManager.SessionListener,
        PhoneStateFragment.ChannelListener {
    public static final int CONFIG_CODE;
    public ViewGroup topBarContainer;
    public List<MediaUser> allUsers;
    public ViewGroup bottomBarContainer;
    public ImageButton leftActionButton;
    public ImageButton rightActionButton;
    public ResponseHandler responseHandler;
    public TextView titleText;
    public View fileTransferView;
    public TextView subtitleText;
    public TextView statusText;
    public ImageButton menuButton;
    public TextView infoText;
    public ImageButton shareButton;
    public ImageButton extraButton;
    public View headerView;
    public ImageButton settingsButton;
    public View connectionStatusView;
    public LinearLayout optionsLayout;
    public TextView connectionStatusText;
    public ImageButton micButton;
    public boolean paused;
    public View multiStreamView;
    public ImageButton txButton;
    public boolean fullscreen;
    public ImageButton inviteButton;
    public boolean resumed;
    public ImageButton privateMessageButton;
    public FloatingActionButton actionFab;
    public String privateChatTarget;
    public ImageButton botButton;
    public View bannerView;
    public TextView bannerText;
    public TextView nameText;
    public ImageButton toolbarButton;
    public TextView descriptionText;
    public int likeCount;
    public SimpleDraweeView channelImage;
    public ImageView logoImage;
    public ViewGroup contentContainer;
    public ViewGroup chatContainer;
    public ViewGroup conferenceContainer;
    public String pendingChannel;
    public CallController clsController;
    public ViewGroup settingsContainer;
    public ViewGroup extraContainer;
    public View dimView;
    public Runnable hideControlsRunnable;
    public ImageButton prevButton;
    public ImageButton nextButton;
    public Runnable hideBottomRunnable;
    public TextView likeCountText;
    public View viewerCountView;
    public Runnable keepAliveRunnable;
    public TextView viewerCountText;
    public ImageButton cameraButton;
    public ChannelViewPager channelPager;
    public ImageButton chatToggleButton;
    public ViewController chatFragment;
    public View overlayView;
    public MediaHolder mediaHolder;
    public SimpleDraweeView avatarView;
    public ChannelListListener channelListListener;
    public TextView toolbarTitleText;
    public ChannelListListener userListListener;
    public ContentListener channelListView;
    public ImageButton shareChannelButton;
    public ActivityMarker tribuneListener;
    public ImageButton chatButton;
    public PrivateChatFragment privateChatFragment;
    public ImageButton bluetoothButton;
    public AudioListener audioListener;
    public TextView countdownText;
    public List<MediaUser> usersList;
    public List<MediaUser> channelList;
    public CountDownTimer countDownTimer = null;
    public int countdownSeconds = 0;
    public boolean joinPending = false;
    public boolean closeRequested = false;
    public boolean finishRequested = false;
    public int chatUnread = 0;
    public int confUnread = 0;
    public int voiceRequestCount = 0;
    public int activeIndex = 0;
    public MediaUser selectedUser = null;
    public Handler hideControlsHandler = new Handler();
    public Handler bottomHideHandler = new Handler();
    public Handler keepAliveHandler = new Handler();
    public int streamCount = 0;
    public final Map<String, Long> leavingUsers = Collections.synchronizedMap(new LinkedHashMap<>());
    public String channelTitle = "";
    public String selectedChannel = null;
    public boolean txEnabled = false;
    public boolean bannerShown = false;
    public boolean quizAutoJoin = false;
    public boolean colaborationAccepted = false;
    public Handler uiHandler = new Handler();
    public Handler backgroundHandler = new Handler();
    public CallSession callSession = null;
    public TransferSession fileTransferSession = null;
    public MediaCallManager quizManager = null;
    public SessionManager pollManager = null;
    public boolean locked = false;
    public ShareMode shareMode = ShareMode.NONE;
    public boolean autoStart = false;
    public NotificationManager notificationManager = null;
    public boolean muted = false;
    public long lastBackPressTime = 0L;
    public long backPressCount = 1L;
    public int requestType = 0;
    public String requestTitle = "";
    public String requestUrl = "";
    public String requestMessage = "";
    public boolean requestFlag = false;
    public String requestExtra = "";
    public int requestSize = 0;
    public AlertDialog locationDialog = null;
    public long countdownValue = 3L;
    public Handler countdownHandler = new Handler();
    public long elapsedSeconds = 0L;

    public interface ChatListener {
        void onClose();

        void onCountChanged(int count);

        void onPositionChanged(Long id, int x, int y);

        void onChannelChanged(ShareSource.Profile profile);

        void onRefresh();

        void onMessageReceived(TxStatus txStatus);

        void onUsersChanged(List<MediaUser> users);

        void onPause2();

        void onResume2();

        void onVolumeChanged(int volume);

        void onMediaChanged(VideoFragment.Mode mode, Long id);

        void onMediaUpdated(Long id, int width, int height);

        void onChatMessage(Long id, String text, boolean first, boolean second);

        void onTouch(Long id, MotionEvent motionEvent);

        void onChannelReady();
    }

    public interface ContentListener {}

    public interface ChannelListListener {
        void onChannelListUpdated(List<MediaUser> list);
    }

    public interface AudioListener {
        boolean isActive();

        void onExitRequested();

        void hideControls();
    }

    public interface ActivityMarker {}

    public class ChannelSlot {
        public int index;
        public TabType section;

        public ChannelSlot(int index, TabType section) {
            this.index = index;
            this.section = section;
        }
    }

    public enum TabType {
        UNKNOWN,
        CHAT,
        CONFERENCE,
        SETTINGS,
        EXTRA,
        ROOM;

        public static TabType fromObject(Object value) {
            if (value == null) {
                return UNKNOWN;
            }
            return (TabType) value;
        }
    }

    public enum ShareMode {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA;
    }

    @Override
    public ChannelListener createChannelListener() {
        return new ChannelListener(this) {
            @Override
            public void onUserLeave(String nickname, ServerNotification.LeaveReason reason) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onUserLeave");
                }
                if (MyVideoActivity.this.appController.channelState.isActive()) {
                    if (reason != ServerNotification.LeaveReason.CHANNEL_LEFT_REASON_KICK
                            && reason != ServerNotification.LeaveReason.CHANNEL_LEFT_REASON_KILL
                            && reason != ServerNotification.LeaveReason.CHANNEL_LEFT_REASON_QUIT) {
                        // Removal is delayed so a quick rejoin does not flicker the user list
                        synchronized (MyVideoActivity.this.leavingUsers) {
                            if (AppController.DEBUG) {
                                Log.d("LOGDELAYEDREMOVE", "onUserLeave: " + nickname);
                            }
                            MyVideoActivity.this.leavingUsers.put(nickname, System.currentTimeMillis());
                        }
                    } else {
                        MyVideoActivity activity = MyVideoActivity.this;
                        activity.removeUserByName(nickname, activity.usersList);
                        MyVideoActivity.this.sortUserList();
                        MyVideoActivity activity1 = MyVideoActivity.this;
                        ContentListener listView = activity1.channelListView;
                        if (listView != null) {
                            List<MediaUser> channelList = activity1.channelList;
                            List<MediaUser> allUsers = activity1.allUsers;
                            List<MediaUser> usersList = activity1.usersList;
                            ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
                        }
                    }
                    MyVideoActivity activity = MyVideoActivity.this;
                    activity.removeUserByName(nickname, activity.channelList);
                    MyVideoActivity activity1 = MyVideoActivity.this;
                    activity1.removeUserByName(nickname, activity1.allUsers);
                    MyVideoActivity.sortMediaRequests(MyVideoActivity.this);
                    MyVideoActivity activity2 = MyVideoActivity.this;
                    Collections.sort(activity2.channelList, new UserComparator(activity2));
                    MyVideoActivity activity3 = MyVideoActivity.this;
                    ContentListener listView = activity3.channelListView;
                    if (listView != null) {
                        List<MediaUser> channelList = activity3.channelList;
                        List<MediaUser> allUsers = activity3.allUsers;
                        List<MediaUser> usersList = activity3.usersList;
                        ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
                    }
                }
            }

            @Override
            public void onChannelList(List<MediaUser> list) {
                ChannelListListener listener = MyVideoActivity.this.channelListListener;
                if (listener != null) {
                    listener.onChannelListUpdated(list);
                }
            }

            @Override
            public void onTxStopped() {
                MyVideoActivity activity = MyVideoActivity.this;
                activity.txEnabled = false;
                activity.setShareMode(ShareMode.NONE);
                MyVideoActivity.this.stopTransmission();
            }

            @Override
            public void onChannelMode(boolean added, boolean removed, String lastMode, String mode) {
                if (AppController.DEBUG) {
                    StringBuilder builder = StringOutline.builder("onChannelMode: ");
                    builder.append(added ? "+" : "");
                    StringOutline.append4(builder, removed ? "-" : "", " lastMode: ", lastMode, " | ");
                    StringOutline.logAppend(builder, mode, "MyVideoActivity");
                }
                ChannelState state = MyVideoActivity.this.appController.channelState;
                if (state.hasPassword && state.passwordRequired) {
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onChannelMode: private channel ");
                    }
                    MyVideoActivity activity = MyVideoActivity.this;
                    activity.appController.privateChannel = true;
                    activity.inviteButton.setVisibility(8);
                    MyVideoActivity.this.shareChannelButton.setVisibility(8);
                    SharedPreferences.Editor editor = MyVideoActivity.this.getSharedPreferences("MyIPTVPrefsFile", 0)
                            .edit();
                    editor.putString("last_password", MyVideoActivity.this.appController.channelState.password);
                    editor.apply();
                    AppController controller = MyVideoActivity.this.appController;
                    controller.savePassword(controller.channelState.password);
                } else {
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onChannelMode: public channel ");
                    }
                    MyVideoActivity activity = MyVideoActivity.this;
                    activity.appController.privateChannel = false;
                    activity.inviteButton.setVisibility(0);
                    MyVideoActivity.this.shareChannelButton.setVisibility(0);
                    MyVideoActivity.this.appController.clearPassword();
                }
                if (added && lastMode != null && lastMode.equalsIgnoreCase("x")) {
                    try {
                        if (MyVideoActivity.this.appController.isModerator()) {
                            MyVideoActivity activity = MyVideoActivity.this;
                            activity.applyProfile(activity.appController.getProfile(), true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                MyVideoActivity activity = MyVideoActivity.this;
                activity.onChannelModeChanged(added, lastMode, mode);
            }

            @Override
            public void onUserJoin(String nickname) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onUserJoin");
                }
                if (MyVideoActivity.this.appController.channelState.isActive()) {
                    MediaUser user = new MediaUser(nickname);
                    user.avatarUrl = Database.instance.getAvatarUrl(nickname);
                    user.status = Database.instance.getStatus(user.nickname);
                    user.hasUnread = Database.instance.hasUnread(user.nickname);
                    user.unreadCount = Database.instance.getUnreadCount(user.nickname);
                    MyVideoActivity activity = MyVideoActivity.this;
                    activity.updateUserInfo(user);
                    MyVideoActivity activity1 = MyVideoActivity.this;
                    if (activity1.findChannelByName(user.nickname, activity1.usersList) == null) {
                        activity1.usersList.add(user);
                        activity1.sortUserList();
                        ContentListener listView = activity1.channelListView;
                        if (listView != null) {
                            List<MediaUser> channelList = activity1.channelList;
                            List<MediaUser> allUsers = activity1.allUsers;
                            List<MediaUser> usersList = activity1.usersList;
                            ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
                        }
                    }
                    synchronized (MyVideoActivity.this.leavingUsers) {
                        if (AppController.DEBUG) {
                            Log.d("LOGDELAYEDREMOVE", "onUserJoin: " + nickname);
                        }
                        if (MyVideoActivity.this.leavingUsers.containsKey(nickname)) {
                            MyVideoActivity.this.leavingUsers.remove(nickname);
                        }
                    }
                }
            }

            @Override
            public void onKicked(String channel, String reason) {
                SharedPreferences.Editor editor = MyVideoActivity.this.getSharedPreferences("MyIPTVPrefsFile", 0).edit();
                editor.putString("last_password", null);
                editor.apply();
                Toast.makeText(MyVideoActivity.this, tv.ip.mano.R.string.action_kicked, 1).show();
                if (AppController.DEBUG) {
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onKicked -> finish");
                }
                MyVideoActivity activity = MyVideoActivity.this;
                activity.appController.exitMode = AppController.ExitMode.EXIT_TRANSMISSION;
                activity.finish();
            }

            @Override
            public void onMasRequestCompleted(ServerNotification notification) {
                MyVideoActivity.this.handleServerNotification(notification);
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onMASRequestCompleted: ");
                }
                if (notification.type == ServerNotification.Type.NOTIFICATION_REG_DESKTOP) {
                    String username = notification.username;
                    String password = notification.password;
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onMASRequestCompleted: username: " + username);
                    }
                    MyVideoActivity.this.dismissDialog();
                    MyVideoActivity.this.currentDialog = new AlertDialog.Builder(MyVideoActivity.this).setTitle("Habilitar desktop")
                            .setMessage("Utilize as credenciais abaixo para efetuar login no desktop:\n\nUsu\u00e1rio: "
                            + username + "\nSenha: " + password)
                            .setPositiveButton("Sim, gostaria", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    }).create();
                    if (!MyVideoActivity.this.isFinishing()) {
                        MyVideoActivity.this.currentDialog.show();
                    }
                }
            }

            @Override
            public void onFileTransferFinished(int result) {
                TransferSession session = MyVideoActivity.this.fileTransferSession;
                if (session != null) {
                    session.close();
                    MyVideoActivity.this.fileTransferSession = null;
                }
                MyVideoActivity.this.fileTransferView.setVisibility(8);
                MyVideoActivity activity = MyVideoActivity.this;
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
                if (!channel.equalsIgnoreCase(MyVideoActivity.this.appController.currentChannel)) {
                    return;
                }
                ViewController chat = MyVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).onMessageCount(count, time);
                }
            }

            @Override
            public void onJoinChannelResult(String channel, int result, int detail, int extra) {
                MyVideoActivity.this.dismissDialog();
                MyVideoActivity activity = MyVideoActivity.this;
                if (!activity.appController.silentJoin) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewController chat = MyVideoActivity.this.chatFragment;
                            if (chat != null) {
                                ((ChannelChatFragment) chat).clearMessages();
                            }
                            AppController controller = MyVideoActivity.this.appController;
                            controller.requestHistory(controller.currentChannel, 0L, "ppcs/channel");
                        }
                    });
                }
                if (result != 0 && result != 100) {
                    String message = String.format(MyVideoActivity.this.getString(tv.ip.mano.R.string.dialog_enter_channel_error),
                            MyVideoActivity.this.appController.getChannelName());
                    Toast.makeText(MyVideoActivity.this, message, 1).show();
                    MyVideoActivity.this.leaveChannel(false);
                } else {
                    MyVideoActivity.this.onJoinCompleted();
                    if (MyVideoActivity.this.appController.isMyChannel() || MyVideoActivity.this.appController.isAdmin()) {
                        MyVideoActivity.this.setClsEnabled(true);
                        MyVideoActivity activity1 = MyVideoActivity.this;
                        activity1.clsController.setCallback(new ClsStateListener(activity1));
                    }
                    MyVideoActivity activity1 = MyVideoActivity.this;
                    activity1.joinPending = false;
                    activity1.appController.startPing();
                    MyVideoActivity.this.appController.updateNotification();
                    if (result != 100) {
                        MyVideoActivity activity2 = MyVideoActivity.this;
                        if (activity2.txEnabled) {
                            activity2.stopTransmission();
                            AppController controller = MyVideoActivity.this.appController;
                            controller.startTransmit(controller.getNickname(), true, !MyVideoActivity.this.appController.isAudioMuted());
                        }
                    }
                }
                if (channel != null) {
                    MyVideoActivity activity1 = MyVideoActivity.this;
                    AppController controller = activity1.appController;
                    if (!controller.config.offlineMode) {
                        controller.service.requestChannelInfo(channel, activity1.responseHandler);
                    }
                    MyVideoActivity.this.appController.subscribeChannel(channel);
                    MyVideoActivity activity2 = MyVideoActivity.this;
                    activity2.keepAliveHandler.removeCallbacks(activity2.keepAliveRunnable);
                    MyVideoActivity activity3 = MyVideoActivity.this;
                    activity3.keepAliveHandler.postDelayed(activity3.keepAliveRunnable, 30000L);
                    Analytics analytics = MyVideoActivity.this.appController.getAnalytics();
                    Bundle bundle = new Bundle();
                    bundle.putString("channel", channel);
                    analytics.logEvent(Analytics.Event.CHANNEL_JOIN, bundle);
                }
                int mode = Constants.MODE;
            }

            @Override
            public void onLayoutChanged() {
                if (MyVideoActivity.this.appController.isConferenceMode()) {
                    MyVideoActivity activity = MyVideoActivity.this;
                    activity.refreshLayout();
                }
            }

            @Override
            public void onChannelTitle(String title) {
                MyVideoActivity activity = MyVideoActivity.this;
                activity.channelTitle = title;
                activity.titleText.setText(title);
                MyVideoActivity activity1 = MyVideoActivity.this;
                activity1.toolbarTitleText.setText(activity1.channelTitle);
                MyVideoActivity.this.updateTitle();
            }

            @Override
            public void onChatEnabled(boolean enabled) {
                ViewController chat = MyVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).setChatEnabled(enabled);
                }
            }

            @Override
            public void onPrivateMessageInfo(String target, String name, String status, String avatar) {
                MyVideoActivity activity = MyVideoActivity.this;
                ChatFragmentBase privateChat = activity.privateChatFragment;
                if (privateChat != null) {
                    privateChat.updatePrivateInfo(target, name, status, avatar);
                } else {
                    ViewController chat = activity.chatFragment;
                    if (chat != null) {
                        ((ChatFragmentBase) chat).updatePrivateInfo(target, name, status, avatar);
                    }
                }
            }

            @Override
            public void onMessageUpdated(ChatMessage message) {
                boolean isChannel = message.isChannel;
                if (!isChannel && message.privateId != 0L) {
                    PrivateChatFragment privateChat = MyVideoActivity.this.privateChatFragment;
                    if (privateChat != null) {
                        privateChat.refreshMessages();
                        return;
                    }
                }
                if (isChannel && message.channel.equalsIgnoreCase(MyVideoActivity.this.appController.currentChannel)) {
                    ViewController chat = MyVideoActivity.this.chatFragment;
                    if (chat != null) {
                        ((ChannelChatFragment) chat).refreshMessages();
                    }
                }
            }

            @Override
            public void onMediaStateChange(List<MediaUser> users) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onMediaStateChange");
                }
                AppController controller = MyVideoActivity.this.appController;
                if (controller.channelState.restrictedMedia) {
                    String nickname = controller.getNickname();
                    if (!MyVideoActivity.this.appController.isPrivileged(nickname)) {
                        users.clear();
                        MediaUser own = MyVideoActivity.this.appController.getOwnMediaUser();
                        if (own != null) {
                            users.add(own);
                        }
                        if (MyVideoActivity.this.appController.hasMediaUser(nickname)) {
                            MediaUser mediaUser = MyVideoActivity.this.appController.getMediaUser(nickname);
                            if (mediaUser != null) {
                                users.add(mediaUser);
                            }
                        }
                    }
                }
                MyVideoActivity.this.streamCount = users.size();
                if (AppController.DEBUG) {
                    StringOutline.logAppendInt(StringOutline.builder("streamCount: "), MyVideoActivity.this.streamCount, "MyVideoActivity");
                }
                MyVideoActivity activity1 = MyVideoActivity.this;
                CallController.ClsState playing = CallController.ClsState.CLS_STATE_BOT_PLAYING;
                if (AppController.DEBUG) {
                    Log.d("CLSLOG", "setMediaUsers");
                }
                activity1.channelList.clear();
                activity1.channelList.addAll(users);
                int botFound = 0;
                for (MediaUser user : activity1.channelList) {
                    if (user == null) {
                        continue;
                    }
                    if (AppController.DEBUG) {
                        StringOutline.logAppend(StringOutline.builder("setMediaUsers -> "), user.nickname, "CLSLOG");
                    }
                    if (AppController.DEBUG) {
                        Log.d("CLSLOG",
                                StringOutline.builder("setMediaUsers - mAppController.isMyChannel()").append(activity1.appController.isMyChannel())
                                .toString());
                    }
                    if (AppController.DEBUG) {
                        Log.d("CLSLOG",
                                StringOutline.builder("setMediaUsers - mAppController.isBot(u.getNickname())")
                                .append(activity1.appController.isBot(user.nickname)).toString());
                    }
                    MediaUser known = activity1.findChannelByName(user.nickname, activity1.usersList);
                    if (known != null) {
                        String displayName = known.displayName;
                        if (displayName != null && !displayName.isEmpty()) {
                            user.displayName = known.displayName;
                        }
                    }
                    if (!activity1.appController.isMyChannel() && !activity1.appController.isAdmin() || !activity1.appController.isBot(user.nickname)) {
                        continue;
                    }
                    botFound = 1;
                    activity1.clsController.setState(playing);
                    activity1.updateClsState();
                }
                if ((activity1.appController.isMyChannel() || activity1.appController.isAdmin()) && botFound == 0 && activity1.clsController.isState(playing)) {
                    activity1.clsController.setState(CallController.ClsState.CLS_STATE_BOT_STOPPED);
                    activity1.updateClsState();
                }
                if (AppController.DEBUG) {
                    Log.d("CLSLOG",
                            StringOutline.builder("setMediaUsers - userList.size(): ").append(activity1.channelList.size()).toString());
                }
                String message;
                if (activity1.findChannelByName(activity1.appController.getNickname(), activity1.channelList) != null) {
                    if (AppController.DEBUG) {
                        StringOutline.logAppendBoolean(StringOutline.builder("setMediaUsers - mAppController.isAudioOnly(): "), activity1.appController.audioOnly,
                                "CLSLOG");
                    }
                    if (AppController.DEBUG) {
                        message = StringOutline.builder("setMediaUsers - mAppController.isCameraEnabled(): ").append(activity1.appController.cameraEnabled)
                                .toString();
                        Log.d("CLSLOG", message);
                    }
                } else if (AppController.DEBUG) {
                    message = "setMediaUsers - ragmentInVideoCall.hideCameraPreview()";
                    Log.d("CLSLOG", message);
                }
                MyVideoActivity activity2 = MyVideoActivity.this;
                Collections.sort(activity2.channelList, new UserComparator(activity2));
                MyVideoActivity activity3 = MyVideoActivity.this;
                ContentListener listView = activity3.channelListView;
                if (listView != null) {
                    List<MediaUser> channelList = activity3.channelList;
                    List<MediaUser> allUsers = activity3.allUsers;
                    List<MediaUser> usersList = activity3.usersList;
                    ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
                }
                MyVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Object> currentListeners = MyVideoActivity.this.listeners;
                        if (currentListeners != null && !currentListeners.isEmpty()) {
                            for (Object listener : MyVideoActivity.this.listeners) {
                                if (listener != null) {
                                    ((ChatListener) listener).onUsersChanged(new ArrayList<>(users));
                                }
                            }
                        }
                        MyVideoActivity.this.updateClsState();
                        MyVideoActivity activity4 = MyVideoActivity.this;
                        // More than one stream, unless the only one is a bot ("-b" suffix)
                        int multiStream;
                        try {
                            int size = activity4.appController.streams.size();
                            multiStream = 1;
                            if (size == 1) {
                                if (activity4.appController.streams.get(0).nickname.endsWith("-b")) {
                                    multiStream = 0;
                                }
                            } else if (activity4.appController.streams.size() <= 1) {
                                multiStream = 0;
                            }
                        } catch (Exception e) {
                            multiStream = 0;
                        }
                        activity4.multiStreamView.setVisibility(multiStream != 0 ? 0 : 8);
                        if (MyVideoActivity.this.appController.isAudioRouteAvailable() && MyVideoActivity.this.appController.bluetooth.isAvailable()) {
                            MyVideoActivity.this.bluetoothButton.setVisibility(0);
                        } else {
                            MyVideoActivity.this.bluetoothButton.setVisibility(8);
                        }
                        MyVideoActivity activity5;
                        ImageButton button;
                        int drawableId;
                        if (MyVideoActivity.this.appController.bluetooth.isConnected()) {
                            activity5 = MyVideoActivity.this;
                            button = activity5.bluetoothButton;
                            drawableId = tv.ip.mano.R.drawable.ic_bluetooth_audio_24dp;
                        } else {
                            activity5 = MyVideoActivity.this;
                            button = activity5.bluetoothButton;
                            drawableId = tv.ip.mano.R.drawable.ic_bluetooth_disabled_24dp;
                        }
                        button.setImageDrawable(ContextCompat.getDrawable(activity5, drawableId));
                    }
                });
            }

            @Override
            public void onCountdown(int millis) {
                MyVideoActivity activity = MyVideoActivity.this;
                activity.countdownSeconds = millis / 1000;
                activity.countdownText.setVisibility(0);
                MyVideoActivity activity1 = MyVideoActivity.this;
                long duration = millis;
                MyVideoActivity.updateDurationText(activity1, duration);
                CountDownTimer timer = MyVideoActivity.this.countDownTimer;
                if (timer != null) {
                    timer.cancel();
                }
                MyVideoActivity.this.countDownTimer = new CountDownTimer(duration, 1000L) {
                    @Override
                    public void onFinish() {
                        MyVideoActivity.this.countdownText.setText("");
                        MyVideoActivity.this.countdownText.setVisibility(8);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        MyVideoActivity.updateDurationText(MyVideoActivity.this, millisUntilFinished);
                    }
                };
                MyVideoActivity.this.countDownTimer.cancel();
                MyVideoActivity.this.countDownTimer.start();
            }

            @Override
            public void onAuthenticating() {
                MyVideoActivity.this.connectionStatusView.setVisibility(0);
                MyVideoActivity.this.connectionStatusText.setText(tv.ip.mano.R.string.authenticating);
            }

            @Override
            public void onNotification(ServerNotification notification) {
                ServerNotification.Type type = notification.type;
                ServerNotification.Type chatType = ServerNotification.Type.NOTIFICATION_CHAT;
                int limit = 99;
                if (type == chatType) {
                    String channel = notification.channel;
                    MyVideoActivity activity;
                    if (channel != null) {
                        if (channel.equalsIgnoreCase(MyVideoActivity.this.appController.currentChannel)) {
                            ViewController chat = MyVideoActivity.this.chatFragment;
                            if (chat != null) {
                                ((ChannelChatFragment) chat).addNotification(notification);
                            }
                            activity = MyVideoActivity.this;
                            if (++activity.chatUnread > 99) {
                                activity.chatUnread = 99;
                            }
                            activity.updateBadges();
                        }
                    } else {
                        if (!notification.isPublic) {
                            MyVideoActivity activity1 = MyVideoActivity.this;
                            activity1.chatButton.setColorFilter(AppController.resolveColor(activity1, tv.ip.mano.R.color.accentColor));
                            if (MyVideoActivity.this.appController.config.isAutoShowControls()) {
                                MyVideoActivity.this.showBottomControls(3000L);
                            }
                        }
                        MyVideoActivity activity1 = MyVideoActivity.this;
                        if (activity1.privateChatFragment != null && notification.sender.equalsIgnoreCase(activity1.privateChatTarget)) {
                            MyVideoActivity.this.privateChatFragment.addNotification(notification);
                        } else {
                            MyVideoActivity activity2 = MyVideoActivity.this;
                            MediaUser user = activity2.findChannelByName(notification.sender, activity2.usersList);
                            if (user != null && !notification.isOwn) {
                                user.unreadCount = Database.instance.getUnreadCount(user.nickname);
                                user.hasUnread = true;
                                MyVideoActivity.this.sortUserList();
                                MyVideoActivity activity3 = MyVideoActivity.this;
                                ContentListener listView = activity3.channelListView;
                                if (listView != null) {
                                    List<MediaUser> channelList = activity3.channelList;
                                    List<MediaUser> allUsers = activity3.allUsers;
                                    List<MediaUser> usersList = activity3.usersList;
                                    ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
                                }
                                MyVideoActivity activity4 = MyVideoActivity.this;
                                activity4.confUnread++;
                                activity4.updateBadges();
                            } else if (!notification.isPublic) {
                                MyVideoActivity activity3 = MyVideoActivity.this;
                                activity3.privateMessageButton.setColorFilter(AppController.resolveColor(activity3, tv.ip.mano.R.color.accentColor));
                            }
                        }
                        if (notification.isPublic) {
                            ViewController chat = MyVideoActivity.this.chatFragment;
                            if (chat != null) {
                                ((ChannelChatFragment) chat).addNotification(notification);
                            }
                            activity = MyVideoActivity.this;
                            if (++activity.chatUnread > 99) {
                                activity.chatUnread = 99;
                            }
                            activity.updateBadges();
                        }
                    }
                }
                if (notification.type == ServerNotification.Type.NOTIFICATION_CTCP) {
                    if (AppController.DEBUG) {
                        StringOutline.logAppend(StringOutline.builder("onNotification: NOTIFICATION_CTCP ").append(notification.text).append(" - from: "),
                                notification.sender, "MyVideoActivity");
                    }
                    MyVideoActivity activity;
                    if (notification.text.contains("MEDIAVOICEREQUEST")) {
                        MyVideoActivity.setChannelSelected(MyVideoActivity.this, notification.sender, true);
                        MyVideoActivity.sortMediaRequests(MyVideoActivity.this);
                        MyVideoActivity activity1 = MyVideoActivity.this;
                        ContentListener listView = activity1.channelListView;
                        if (listView != null) {
                            List<MediaUser> channelList = activity1.channelList;
                            List<MediaUser> allUsers = activity1.allUsers;
                            List<MediaUser> usersList = activity1.usersList;
                            ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
                        }
                        if (!MyVideoActivity.this.appController.isOwner() && !MyVideoActivity.this.appController.isAdmin()) {
                            return;
                        }
                        activity = MyVideoActivity.this;
                        if (++activity.voiceRequestCount > 99) {
                            activity.voiceRequestCount = limit;
                        }
                    } else {
                        if (!notification.text.contains("MEDIAVOICECANCEL")) {
                            if (notification.text.contains("CHLIKES")) {
                                if (!notification.sender.equalsIgnoreCase(MyVideoActivity.this.appController.config.nickname) && !UserUtils.isService(notification.serviceTag)) {
                                    return;
                                }
                                String[] parts = notification.text.split(" ");
                                try {
                                    MyVideoActivity.this.likeCount = Integer.parseInt(parts[4]);
                                } catch (Exception e) {}
                                MyVideoActivity activity1 = MyVideoActivity.this;
                                activity1.likeCountText.setText(AppController.formatCount(activity1.likeCount, true));
                                return;
                            }
                            if (notification.text.contains("PRIVMSGERROR")) {
                                MyVideoActivity.this.privateChatFragment.updateMessageStatus(notification.messageId, 1, false);
                                return;
                            }
                            if (notification.text.toLowerCase().startsWith("FTPEOFSND".toLowerCase())) {
                                TransferSession session = MyVideoActivity.this.fileTransferSession;
                                if (session != null) {
                                    Logger.log("FTPLOG", "verifyPendingPackets");
                                    FileTransfer.Transfer transfer = session.transfer;
                                    if (transfer == null) {
                                        return;
                                    }
                                    Logger.log("FTPLOG", "verifyPendingPackets: ret: " + FileTransfer.verifyPendingPackets(transfer.fileTransfer, transfer.handle));
                                }
                                return;
                            }
                            if (notification.text.toLowerCase().startsWith("FTP".toLowerCase())) {
                                return;
                            }
                            if (notification.text.toLowerCase().startsWith("QUIZ".toLowerCase())) {
                                MyVideoActivity activity1 = MyVideoActivity.this;
                                if (activity1.quizManager == null) {
                                    activity1.quizManager = new MediaCallManager(activity1, activity1.appController.currentChannel);
                                    try {
                                        MyVideoActivity activity2 = MyVideoActivity.this;
                                        if (activity2.quizAutoJoin) {
                                            AppController controller = activity2.appController;
                                            ChannelState state = controller.channelState;
                                            if (state != null && !state.quizDisabled) {
                                                ChannelProfile profile = Database.instance.getProfile(controller.getChannelOwner());
                                                if (profile == null || !profile.muted) {
                                                    AppController controller2 = MyVideoActivity.this.appController;
                                                    controller2.service.requestProfile(controller2.getChannelOwner(), true, false, MyVideoActivity.this.responseHandler);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {}
                                }
                                MediaCallManager quiz = MyVideoActivity.this.quizManager;
                                String command = notification.text;
                                MediaCallManager.State inQuestion = MediaCallManager.State.IN_QUESTION;
                                MediaCallManager.State uninitialized = MediaCallManager.State.UNINITIALIZED;
                                Log.d("QUIZLOG", "onReceiveCommand: " + command);
                                // Commands have the form "QUIZ <ACTION> <json payload>"
                                String[] parts = command.split(" ");
                                if (parts.length > 2) {
                                    String prefix = parts[0];
                                    if (prefix.equalsIgnoreCase("QUIZ")) {
                                        String action = parts[1];
                                        String payload = command.replaceFirst(prefix + " " + action + " ", "");
                                        int actionIndex;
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
                                                    StringOutline.logConcat("onQuestionReceived: ", payload, "QUIZLOG");
                                                    JSONObject json;
                                                    Exception failure;
                                                    try {
                                                        json = new JSONObject(payload);
                                                    } catch (JSONException e) {
                                                        failure = e;
                                                        Logger.logException(failure);
                                                        return;
                                                    }
                                                    int quizId = json.optInt("quiz_id", -1);
                                                    if (quizId > 0) {
                                                        int currentQuizId = quiz.quizId;
                                                        if (currentQuizId == 0 || currentQuizId != quizId) {
                                                            quiz.quizId = 0;
                                                            quiz.startSession(payload);
                                                        }
                                                    }
                                                    int seq = json.optInt("seq");
                                                    String message;
                                                    if (seq < quiz.lastSeq) {
                                                        message = "onQuestionReceived: QUESTION OLD";
                                                        Log.d("QUIZLOG", message);
                                                        return;
                                                    }
                                                    int questionId = json.optInt("question_id");
                                                    QuizQuestion question = quiz.getQuestion(questionId);
                                                    if (question != null && question.displayed) {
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
                                                    quiz.lastSeq = seq;
                                                    if (question == null) {
                                                        question = new QuizQuestion();
                                                    }
                                                    question.isResult = false;
                                                    int duration = Math.max(json.optInt("duration", 0), 9000);
                                                    if (duration > 0) {
                                                        question.duration = duration;
                                                    }
                                                    question.livesAllowed = !json.optBoolean("lifes_disallowed", false);
                                                    question.id = questionId;
                                                    question.seq = seq;
                                                    question.text = json.optString("text");
                                                    question.options.clear();
                                                    JSONArray options = json.optJSONArray("options");
                                                    if (options != null) {
                                                        for (int index = 0; index < options.length(); index++) {
                                                            String optionText = options.optString(index);
                                                            if (optionText.isEmpty()) {
                                                                break;
                                                            }
                                                            QuizQuestion.Option option = new QuizQuestion.Option();
                                                            option.text = optionText;
                                                            option.index = index;
                                                            question.options.add(option);
                                                        }
                                                    }
                                                    quiz.questions.put(question.id, question);
                                                    if (json.has("players")) {
                                                        try {
                                                            quiz.players = json.getInt("players");
                                                        } catch (JSONException e) {
                                                            Logger.logException(e);
                                                        }
                                                    }
                                                    quiz.pendingQuestionId = 0;
                                                    quiz.pendingSince = 0L;
                                                    quiz.pendingResultId = 0;
                                                    if (quiz.state == uninitialized) {
                                                        quiz.pendingQuestionId = question.id;
                                                        quiz.pendingSince = System.currentTimeMillis();
                                                        int delay = Math.min(question.duration / 3, 1000);
                                                        Log.d("QUIZLOG",
                                                                "onQuestionReceived: SLOW INTERNET DETECTED: waiting for "
                                                                + delay + "ms to show error message");
                                                        quiz.handler.postDelayed(quiz.slowNetworkRunnable, delay);
                                                        return;
                                                    }
                                                    quiz.state = inQuestion;
                                                    try {
                                                        quiz.listener.showFragment(QuizQuestionFragment.newInstance(question.id), "quiz_view", true);
                                                        question.displayed = true;
                                                        return;
                                                    } catch (Exception e) {
                                                        failure = e;
                                                    }
                                                    Logger.logException(failure);
                                                    return;
                                                }
                                                if (actionIndex == 3) {
                                                    StringOutline.logConcat("onHideReceived: ", payload, "QUIZLOG");
                                                    quiz.pendingQuestionId = 0;
                                                    quiz.pendingSince = 0L;
                                                    quiz.pendingResultId = 0;
                                                    try {
                                                        MediaCallManager.State state = quiz.state;
                                                        if (state != inQuestion && state != MediaCallManager.State.IN_ELIMINATED_SCREEN) {
                                                            quiz.listener.removeFragment("quiz_view");
                                                        }
                                                        return;
                                                    } catch (Exception e) {
                                                        Logger.logException(e);
                                                        return;
                                                    }
                                                }
                                                if (actionIndex != 4) {
                                                    if (actionIndex != 5) {
                                                        return;
                                                    }
                                                    StringOutline.logConcat("onFinishReceived: ", payload, "QUIZLOG");
                                                    JSONObject json;
                                                    Exception failure;
                                                    try {
                                                        json = new JSONObject(payload);
                                                    } catch (JSONException e) {
                                                        failure = e;
                                                        Logger.logException(failure);
                                                        return;
                                                    }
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
                                                            Logger.logException(e);
                                                        }
                                                    }
                                                    quiz.state = MediaCallManager.State.IN_QUIZ_RESULT;
                                                    quiz.pendingQuestionId = 0;
                                                    quiz.pendingSince = 0L;
                                                    quiz.pendingResultId = 0;
                                                    try {
                                                        MediaCallManager.MediaCallListener listener = quiz.listener;
                                                        Fragment fragment = new QuizResultFragment();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("data", payload);
                                                        fragment.setArguments(bundle);
                                                        listener.showFragment(fragment, "quiz_view", true);
                                                        return;
                                                    } catch (Exception e) {
                                                        failure = e;
                                                    }
                                                    Logger.logException(failure);
                                                    return;
                                                }
                                            }
                                            quiz.startSession(payload);
                                            return;
                                        }
                                        StringOutline.logConcat("onResultReceived: ", payload, "QUIZLOG");
                                        JSONObject json;
                                        try {
                                            json = new JSONObject(payload);
                                        } catch (JSONException e) {
                                            Logger.logException(e);
                                            return;
                                        }
                                        int quizId = json.optInt("quiz_id", -1);
                                        if (quizId > 0) {
                                            int currentQuizId = quiz.quizId;
                                            if (currentQuizId == 0 || currentQuizId != quizId) {
                                                quiz.quizId = 0;
                                                quiz.startSession(payload);
                                            }
                                        }
                                        int questionId = json.optInt("question_id");
                                        QuizQuestion question = quiz.getQuestion(questionId);
                                        int selected;
                                        if (question != null) {
                                            selected = question.selectedOption;
                                        } else {
                                            question = new QuizQuestion();
                                            selected = -1;
                                        }
                                        String message;
                                        if (question.resultDisplayed) {
                                            message = "onResultReceived: RESULT ALREADY RECEIVED";
                                        } else if (questionId == quiz.pendingResultId) {
                                            message = "onResultReceived: RESULT ALREADY RECEIVED AND PENDING TO DISPLAY";
                                        } else {
                                            int seq = json.optInt("seq");
                                            if (seq >= quiz.lastSeq) {
                                                quiz.lastSeq = seq;
                                                question.isResult = true;
                                                question.id = questionId;
                                                question.seq = seq;
                                                question.text = json.optString("text");
                                                question.selectedOption = selected;
                                                question.correctOption = json.optInt("correct");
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
                                                        option.index = index;
                                                        option.correct = question.correctOption == index;
                                                        option.percent = (int) ((float) votes / total * 100.0F);
                                                        question.options.add(option);
                                                    }
                                                }
                                                quiz.questions.put(question.id, question);
                                                if (json.has("players")) {
                                                    try {
                                                        quiz.players = json.getInt("players");
                                                    } catch (JSONException e) {
                                                        Logger.logException(e);
                                                    }
                                                }
                                                quiz.pendingQuestionId = 0;
                                                quiz.pendingSince = 0L;
                                                quiz.pendingResultId = 0;
                                                if (quiz.state == uninitialized) {
                                                    quiz.pendingResultId = question.id;
                                                    Log.d("QUIZLOG",
                                                            "onResultReceived: SLOW INTERNET DETECTED: waiting for 1000ms to show error message");
                                                    quiz.handler.postDelayed(quiz.slowNetworkRunnable, 1000L);
                                                    return;
                                                }
                                                quiz.state = MediaCallManager.State.IN_QUESTION_RESULT;
                                                quiz.listener.showFragment(QuizQuestionFragment.newInstance(question.id), "quiz_view", true);
                                                question.resultDisplayed = true;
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
                            if (notification.text.toLowerCase().startsWith("POLL".toLowerCase())) {
                                MyVideoActivity activity1 = MyVideoActivity.this;
                                if (activity1.pollManager == null) {
                                    activity1.pollManager = new SessionManager(activity1, activity1.appController.currentChannel);
                                }
                                MyVideoActivity.this.pollManager.handleCommand(notification.text);
                                return;
                            }
                            if (notification.text.toLowerCase().startsWith("TRIBUNE_".toLowerCase())) {
                                ActivityMarker tribune = MyVideoActivity.this.tribuneListener;
                                if (tribune != null) {
                                    ((TribuneFragment) tribune).refresh();
                                }
                                return;
                            }
                            if (notification.text.toLowerCase().startsWith("EVENT".toLowerCase())) {
                                try {
                                    String eventJson = notification.text.substring(5).trim();
                                    if (!MyVideoActivity.this.isStopped()) {
                                        FragmentManager supportFragmentManager = MyVideoActivity.this.getSupportFragmentManager();
                                        c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
                                        Fragment fragment = new ChannelEventFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("json_str_cmd", eventJson);
                                        fragment.setArguments(bundle);
                                        transaction.b(tv.ip.mano.R.id.root, fragment);
                                        transaction.d("channel_event_fragment");
                                        transaction.f();
                                    }
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            return;
                        }
                        MyVideoActivity.setChannelSelected(MyVideoActivity.this, notification.sender, false);
                        MyVideoActivity.sortMediaRequests(MyVideoActivity.this);
                        MyVideoActivity activity1 = MyVideoActivity.this;
                        ContentListener listView = activity1.channelListView;
                        if (listView != null) {
                            List<MediaUser> channelList = activity1.channelList;
                            List<MediaUser> allUsers = activity1.allUsers;
                            List<MediaUser> usersList = activity1.usersList;
                            ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
                        }
                        if (!MyVideoActivity.this.appController.isOwner() && !MyVideoActivity.this.appController.isAdmin()) {
                            return;
                        }
                        activity = MyVideoActivity.this;
                        if (--activity.voiceRequestCount < 0) {
                            limit = 0;
                            activity.voiceRequestCount = limit;
                        }
                    }
                    activity.updateBadges();
                }
            }

            @Override
            public void onMessageRange(long from, long to) {
                ViewController chat = MyVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).onMessageRange(from, to);
                }
            }

            @Override
            public void onFileData(DataPacket packet) {
                TransferSession session = MyVideoActivity.this.fileTransferSession;
                if (session != null) {
                    FileTransfer.Transfer transfer = session.transfer;
                    if (transfer != null) {
                        TransferInfo info = session.info;
                        if (info == null || info.id == packet.transferId) {
                            byte[] data = packet.data;
                            int length = packet.length;
                            FileTransfer.writePacket(transfer.fileTransfer, transfer.handle, data, length);
                            packet.release();
                        }
                    }
                }
            }

            @Override
            public void onMessageStatus(long messageId, ServerNotification.MessageStatus status, boolean flag) {
                PrivateChatFragment privateChat = MyVideoActivity.this.privateChatFragment;
                if (privateChat != null) {
                    privateChat.updateMessageStatus(messageId, status.ordinal(), flag);
                }
            }

            @Override
            public void onConnecting() {
                MyVideoActivity.this.connectionStatusView.setVisibility(0);
                MyVideoActivity.this.connectionStatusText.setText(tv.ip.mano.R.string.connecting);
                ViewController chat = MyVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).setConnected(false);
                }
            }

            @Override
            public void onHistoryRange(long from, long to) {
                ViewController chat = MyVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).onHistoryRange(from, to);
                }
            }

            @Override
            public void onMessagesDeleted(List<Long> ids) {
                ViewController chat = MyVideoActivity.this.chatFragment;
                if (chat != null) {
                    ((ChannelChatFragment) chat).removeMessages(ids);
                }
            }

            @Override
            public void onChannelEvent(ChannelEvent event) {
                event.getScope();
                if (event.getScope() != ChannelEvent.Scope.Channel) {
                    return;
                }
                if (event.getChannel() != null && event.getChannel().equalsIgnoreCase(MyVideoActivity.this.appController.currentChannel)) {
                    MyVideoActivity activity = MyVideoActivity.this;
                    View view = activity.bannerView;
                    if (view != null) {
                        if (activity.bannerShown) {
                            return;
                        }
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                Intent intent;
                                if (event.action.getType() == ChannelEvent.ActionType.message) {
                                    Database.instance.setRead(event.action.target, true);
                                    Database.instance.setNotified(event.action.target, true);
                                    intent = new Intent(MyVideoActivity.this, MyPrivateMessageActivity.class);
                                    intent.putExtra("EXTRA_TARGET_USER", event.action.target);
                                    intent.putExtra("EXTRA_IS_GROUP", false);
                                    intent.putExtra("EXTRA_SEND_MESSAGE", event.action.value);
                                } else {
                                    if (event.action.getType() != ChannelEvent.ActionType.link) {
                                        return;
                                    }
                                    intent = new Intent(MyVideoActivity.this, MyWebViewActivity.class);
                                    intent.putExtra("HREF", event.action.value);
                                    intent.putExtra("ENABLE_CHAT", false);
                                    intent.putExtra("ENABLE_INVITE", false);
                                    intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
                                }
                                MyVideoActivity.this.startActivity(intent);
                                MyVideoActivity.this.appController.setChatVisible(false);
                            }
                        });
                        TextView textView = MyVideoActivity.this.bannerText;
                        if (textView != null) {
                            String text = event.text;
                            if (text != null) {
                                textView.setText(text);
                            }
                        }
                        if (MyVideoActivity.this.isTabVisible(TabType.CHAT)) {
                            MyVideoActivity.this.bannerView.setVisibility(0);
                        }
                        MyVideoActivity.this.bannerShown = true;
                    }
                }
            }

            @Override
            public void onViewerCount(String channel, int total, int viewers) {
                String current = MyVideoActivity.this.appController.currentChannel;
                if (current != null && channel.equalsIgnoreCase(current)) {
                    View view;
                    int visibility;
                    if (viewers < 10 && !MyVideoActivity.this.appController.config.isViewerCountAlwaysVisible()) {
                        view = MyVideoActivity.this.viewerCountView;
                        visibility = 8;
                    } else {
                        view = MyVideoActivity.this.viewerCountView;
                        visibility = 0;
                    }
                    view.setVisibility(visibility);
                    MyVideoActivity.this.viewerCountText.setText(AppController.formatCount(viewers, true));
                    if (MyVideoActivity.this.appController.isOwner() || MyVideoActivity.this.appController.isAdmin()) {
                        ActivityMarker tribune = MyVideoActivity.this.tribuneListener;
                        if (tribune != null) {
                            ((TribuneFragment) tribune).refresh();
                        }
                    }
                }
            }

            @Override
            public void onAudioState(boolean enabled, boolean speaker, String message) {
                MyVideoActivity.this.onAudioStateChanged(enabled, speaker, message, true);
                try {
                    AudioListener listener = MyVideoActivity.this.audioListener;
                    if (listener != null) {
                        listener.hideControls();
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onLocationChanged(Location location) {
                Logger.log("LOCATIONLOG",
                        StringOutline.builder("MyVideoActivity::onLocationChanged latitude: ").append(location.getLatitude())
                        .append(", longitude: ").append(location.getLongitude()).toString());
                MyVideoActivity.this.appController.config.setLocation(location.getLatitude(), location.getLongitude());
                AlertDialog dialog = MyVideoActivity.this.locationDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                SessionManager poll = MyVideoActivity.this.pollManager;
                if (poll != null) {
                    Log.d("POLLLOG", "onReceiveLocation");
                    poll.retryCount = 0;
                    poll.submit(poll.pendingRequest);
                }
            }

            @Override
            public void onMessageOpened(ChatMessage message) {
                boolean isChannel = message.isChannel;
                PrivateChatFragment privateChat;
                if (!isChannel && message.privateId != 0L && (privateChat = MyVideoActivity.this.privateChatFragment) != null) {
                    privateChat.refreshMessages();
                } else if (isChannel && message.channel.equalsIgnoreCase(MyVideoActivity.this.appController.currentChannel)) {
                    ViewController chat = MyVideoActivity.this.chatFragment;
                    if (chat != null) {
                        ((ChannelChatFragment) chat).refreshMessages();
                    }
                }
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
                    new AlertDialog.Builder(MyVideoActivity.this).setTitle(titleId)
                            .setMessage(tv.ip.mano.R.string.file_missing_dialog_text)
                            .setPositiveButton(tv.ip.mano.R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
                }
                if (!message.fileExists) {
                    message.fileMissing = true;
                }
            }

            @Override
            public void onTxStateChange(boolean txEnabled, boolean mediaVoice) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onTxStateChange - txEnabled: " + txEnabled + " - mediaVoice: " + mediaVoice);
                }
                int visibility = 0;
                if (txEnabled) {
                    MyVideoActivity activity = MyVideoActivity.this;
                    activity.setButtonActive(activity.txButton, true);
                    MyVideoActivity.this.txButton.setVisibility(0);
                    MyVideoActivity activity1 = MyVideoActivity.this;
                    activity1.txEnabled = true;
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "showStartTxDialog()");
                    }
                    AppController controller = activity1.appController;
                    boolean voiceEnabled = controller.channelState.voiceEnabled;
                    if (!activity1.colaborationAccepted && !controller.isMyChannel()) {
                        activity1.dismissDialog();
                        String string = activity1.getString(tv.ip.mano.R.string.receive_colaboration_dialog_message);
                        String message = voiceEnabled
                                ? string.concat("\n\n")
                                .concat(activity1.getString(tv.ip.mano.R.string.voice_rx_dialog_message)) : string;
                        activity1.currentDialog = new AlertDialog.Builder(activity1)
                                .setTitle(tv.ip.mano.R.string.receive_colaboration_dialog_title).setMessage(message)
                                .setPositiveButton(tv.ip.mano.R.string.receive_colaboration_dialog_confirm_btn,
                                new AcceptColaborationListener(activity1)).setNegativeButton(tv.ip.mano.R.string.cancel, new CancelColaborationListener(activity1))
                                .setCancelable(false).create();
                        if (!activity1.isFinishing()) {
                            activity1.currentDialog.show();
                        }
                    } else if (!voiceEnabled) {
                        activity1.startTransmission();
                    } else {
                        activity1.dismissDialog();
                        activity1.currentDialog = new AlertDialog.Builder(activity1)
                                .setTitle(tv.ip.mano.R.string.voice_rx_dialog_title)
                                .setMessage(tv.ip.mano.R.string.voice_rx_dialog_message)
                                .setPositiveButton(tv.ip.mano.R.string.voice_rx_dialog_confirm_btn, new VoiceRxConfirmListener(activity1))
                                .setCancelable(false).create();
                        if (!activity1.isFinishing()) {
                            activity1.currentDialog.show();
                        }
                    }
                } else {
                    MyVideoActivity activity = MyVideoActivity.this;
                    activity.setButtonActive(activity.txButton, false);
                    MyVideoActivity activity1 = MyVideoActivity.this;
                    activity1.txEnabled = false;
                    activity1.colaborationAccepted = false;
                    activity1.stopTransmission();
                    AppController controller = MyVideoActivity.this.appController;
                    ImageButton button;
                    if (!controller.channelState.txAllowed && !controller.isAdmin()) {
                        button = MyVideoActivity.this.txButton;
                        visibility = 8;
                    } else {
                        button = MyVideoActivity.this.txButton;
                    }
                    button.setVisibility(visibility);
                }
                MyVideoActivity.this.appController.updateNotification();
                int mode = Constants.MODE;
            }

            @Override
            public void onConnected(long time) {
                super.onConnected(time);
                MyVideoActivity.this.connectionStatusView.setVisibility(8);
                MyVideoActivity activity = MyVideoActivity.this;
                if (activity.appController.currentChannel != null) {
                    String string = activity.getSharedPreferences("MyIPTVPrefsFile", 0).getString("last_password", null);
                    if (string != null && !string.equalsIgnoreCase("null")) {
                        AppController controller = MyVideoActivity.this.appController;
                        controller.joinChannelWithPassword(controller.currentChannel, string);
                        MyVideoActivity.this.appController.savePassword(string);
                    } else if (MyVideoActivity.this.appController.getSavedPassword() != null) {
                        AppController controller = MyVideoActivity.this.appController;
                        controller.joinChannelWithPassword(controller.currentChannel, controller.getSavedPassword());
                    } else {
                        AppController controller = MyVideoActivity.this.appController;
                        controller.joinChannel(controller.currentChannel);
                    }
                }
                MyVideoActivity activity1 = MyVideoActivity.this;
                if (activity1.autoStart) {
                    activity1.appController.setAutoStart(true);
                    MyVideoActivity.this.appController.setChatVisible(true);
                }
                ActivityMarker tribune = MyVideoActivity.this.tribuneListener;
                if (tribune != null) {
                    ((TribuneFragment) tribune).refresh();
                }
            }

            @Override
            public void onUserListPartial(List<MediaUser> list) {
                ChannelListListener listener = MyVideoActivity.this.userListListener;
                if (listener != null) {
                    listener.onChannelListUpdated(list);
                }
            }

            @Override
            public void onDisconnected() {
                if (MyVideoActivity.this.isStopped()) {
                    return;
                }
                MyVideoActivity activity = MyVideoActivity.this;
                if (!activity.appController.reconnecting) {
                    activity.showDisconnectedDialog();
                }
            }

            @Override
            public void onNeedClose() {
                MyVideoActivity activity = MyVideoActivity.this;
                activity.closeRequested = true;
                activity.appController.leaveChannel(true, false);
                MyVideoActivity.this.finishRequested = true;
                if (AppController.DEBUG) {
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onNeedClose -> finish");
                }
                MyVideoActivity activity1 = MyVideoActivity.this;
                activity1.appController.exitMode = AppController.ExitMode.EXIT_TRANSMISSION;
                activity1.finish();
            }

            @Override
            public void onUserList(List<MediaUser> list) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", StringOutline.builder("onUserList: ").append(list.size()).toString());
                }
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "onUserList: ");
                }
                synchronized (MyVideoActivity.this.leavingUsers) {
                    MyVideoActivity.this.leavingUsers.clear();
                }
                MyVideoActivity.this.usersList.clear();
                MyVideoActivity.this.usersList.addAll(list);
                int hasUnread = 0;
                for (MediaUser user : MyVideoActivity.this.usersList) {
                    ChannelProfile profile = Database.instance.getProfile(user.nickname);
                    if (profile != null) {
                        user.avatarUrl = profile.avatarUrl;
                        user.status = profile.status;
                        user.hasUnread = profile.hasUnread;
                        int unread = user.unreadCount = Database.instance.getUnreadCount(user.nickname);
                        if (hasUnread == 0 && unread > 0) {
                            hasUnread = 1;
                        }
                    }
                    MyVideoActivity.this.updateUserInfo(user);
                    if (!MyVideoActivity.this.appController.isMyChannel() && !MyVideoActivity.this.appController.isAdmin() || !MyVideoActivity.this.appController.isBot(user.nickname)
                            || !MyVideoActivity.this.clsController.isState(CallController.ClsState.CLS_STATE_BOT_STOPPED)) {
                        continue;
                    }
                    MyVideoActivity.this.clsController.setState(CallController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED);
                    MyVideoActivity.this.updateClsState();
                }
                MyVideoActivity.this.sortUserList();
                MyVideoActivity activity = MyVideoActivity.this;
                ContentListener listView = activity.channelListView;
                if (listView != null) {
                    List<MediaUser> channelList = activity.channelList;
                    List<MediaUser> allUsers = activity.allUsers;
                    List<MediaUser> usersList = activity.usersList;
                    ((ChannelUpdater) listView).updateLists(channelList, allUsers, usersList);
                }
                if (hasUnread == 0) {
                    MyVideoActivity activity1 = MyVideoActivity.this;
                    activity1.confUnread = 0;
                    activity1.updateBadges();
                }
            }

            @Override
            public void onIdle() {}

            @Override
            public void onFileTransferRequest(int requestType, String requestTitle, String requestUrl, String requestMessage, boolean requestFlag, String requestExtra, int requestSize) {
                MyVideoActivity activity = MyVideoActivity.this;
                activity.requestType = requestType;
                activity.requestTitle = requestTitle;
                activity.requestUrl = requestUrl;
                activity.requestMessage = requestMessage;
                activity.requestFlag = requestFlag;
                activity.requestExtra = requestExtra;
                activity.requestSize = requestSize;
                activity.requestPermissionsIfNeeded(activity.storageRequestCode, "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE");
            }

            @Override
            public void onSpeakerState(boolean speakerOn) {
                MyVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContentListener listView = MyVideoActivity.this.channelListView;
                        if (listView != null) {
                            boolean enabled = speakerOn;
                            ChannelUpdater updater = (ChannelUpdater) listView;
                            updater.speakerOn = enabled;
                            updater.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onTxStatus(TxStatus txStatus) {
                List<Object> currentListeners = MyVideoActivity.this.listeners;
                if (currentListeners != null && !currentListeners.isEmpty()) {
                    for (Object listener : MyVideoActivity.this.listeners) {
                        if (listener != null) {
                            ((ChatListener) listener).onMessageReceived(txStatus);
                        }
                    }
                }
            }

            @Override
            public void onSessionExpired() {
                MyVideoActivity.this.handleSessionExpired();
            }

            @Override
            public void onBluetoothStateChanged() {
                MyVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageButton button;
                        int visibility;
                        if (MyVideoActivity.this.appController.isAudioRouteAvailable() && MyVideoActivity.this.appController.bluetooth.isAvailable()) {
                            button = MyVideoActivity.this.bluetoothButton;
                            visibility = 0;
                        } else {
                            button = MyVideoActivity.this.bluetoothButton;
                            visibility = 8;
                        }
                        button.setVisibility(visibility);
                        MyVideoActivity activity;
                        ImageButton iconButton;
                        int drawableId;
                        if (MyVideoActivity.this.appController.bluetooth.isConnected()) {
                            activity = MyVideoActivity.this;
                            iconButton = activity.bluetoothButton;
                            drawableId = tv.ip.mano.R.drawable.ic_bluetooth_audio_24dp;
                        } else {
                            activity = MyVideoActivity.this;
                            iconButton = activity.bluetoothButton;
                            drawableId = tv.ip.mano.R.drawable.ic_bluetooth_disabled_24dp;
                        }
                        iconButton.setImageDrawable(ContextCompat.getDrawable(activity, drawableId));
                        MyVideoActivity.this.bluetoothButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onConnectionError() {
                if (MyVideoActivity.this.isStopped()) {
                    return;
                }
                MyVideoActivity.this.showConnectionErrorDialog();
            }

            @Override
            public void onReady() {}

            @Override
            public void onError(int code) {
                MyVideoActivity.this.handleError(code);
            }

            @Override
            public void onLogout() {
                MyVideoActivity.this.logout();
            }

            @Override
            public void onProfileChanged() {
                MyVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppController controller = MyVideoActivity.this.appController;
                        ShareSource.Profile profile = controller.profiles.registry.find(controller.config.profileId);
                        MyVideoActivity.this.applyProfile(profile, false);
                        ActivityMarker tribune = MyVideoActivity.this.tribuneListener;
                        if (tribune != null) {
                            ((TribuneFragment) tribune).refresh();
                        }
                        Toast.makeText(MyVideoActivity.this, String.format(Locale.ENGLISH, "Perfil alterado: %s", profile.name),
                                1).show();
                    }
                });
            }
        };
    }
}
