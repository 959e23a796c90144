package tv.ip.my.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import c.l.b.c0;
import c.l.b.l0;
import c.l.b.m;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import sdk.media.client.activities.BaseActivity;
import sdk.media.client.activities.ChannelHost;
import sdk.media.client.call.CallController;
import sdk.media.client.call.CallSession;
import sdk.media.client.chat.ChatManager;
import sdk.media.client.core.AppController;
import sdk.media.client.core.ChannelInfo;
import sdk.media.client.core.ServerConfig;
import sdk.media.client.fragments.BanListFragment;
import sdk.media.client.fragments.ChatFragment;
import sdk.media.client.fragments.ConferenceFragment;
import sdk.media.client.fragments.PhoneStateFragment;
import sdk.media.client.fragments.PlayerFragment;
import sdk.media.client.fragments.PrivateMessageFragment;
import sdk.media.client.fragments.TxControlsFragment;
import sdk.media.client.fragments.UserListFragment;
import sdk.media.client.session.MediaCallManager;
import sdk.media.client.session.SessionManager;
import sdk.media.client.views.ChatPanel;
import sdk.media.client.views.ConferencePanel;
import sdk.media.client.views.MediaUser;
import sdk.media.common.ShareSource;
import sdk.media.common.TxStatus;
import tv.ip.mano.R;
import tv.ip.my.util.ChannelViewPager;

public class MyVideoActivity extends BaseActivity implements CallController.CallControllerListener, ChannelHost,
        MediaCallManager.MediaCallListener, SessionManager.SessionListener, PhoneStateFragment.ChannelListener {
    public ViewGroup topContainer;
    public List<MediaUser> privateUsers;
    public ViewGroup bottomContainer;
    public ImageButton clsStartButton;
    public ImageButton clsPauseButton;
    public ImageButton clsStopButton;
    public ChannelInfo channelInfo;
    public ImageButton clsPrevButton;
    public String channelName;
    public ImageButton clsNextButton;
    public TextView titleText;
    public ImageButton clsResetButton;
    public View titleBar;
    public TextView statusText;
    public TextView subtitleText;
    public TextView clsCounterText;
    public ImageButton fullscreenButton;
    public TextView elapsedText;
    public ImageButton muteButton;
    public ImageButton alertButton;
    public View dimView;
    public View loadingView;
    public ImageButton shareButton;
    public ImageButton settingsButton;
    public boolean bottomHidden;
    public boolean overlayShown;
    public boolean retryAllowed;
    public ImageButton castButton;
    public boolean closing;
    public ImageButton cameraButton;
    public FloatingActionButton fabButton;
    public String privateChatNick;
    public ImageButton audioSelectButton;
    public FloatingActionMenu fabMenu;
    public View chatInputView;
    public TextView privateChatNameText;
    public int selectedTab;
    public SimpleDraweeView privateChatAvatar;
    public ImageView chatBadge;
    public ImageView conferenceBadge;
    public ViewGroup videoContainer;
    public ViewGroup bottomPanel;
    public ViewGroup overlayContainer;
    public CallController callController;
    public Runnable hideOverlayRunnable;
    public ViewGroup privateMessageContainer;
    public View topBar;
    public Runnable hideControlsRunnable;
    public View headerView;
    public TextView viewerCountText;
    public ChannelViewPager channelPager;
    public TabLayout tabLayout;
    public ImageButton txToggleButton;
    public ChatPanel chatPanel;
    public View controlsBar;
    public ConferencePanel conferencePanel;
    public UsersListener chatUsersListener;
    public UsersListener conferenceUsersListener;
    public UserListView userListView;
    public ImageButton likeButton;
    public TxControlsView txControlsView;
    public ImageButton subtitleButton;
    public PrivateMessageFragment privateMessageFragment;
    public ImageButton audioButton;
    public List<MediaUser> allUsers;
    public List<MediaUser> onlineUsers;
    public boolean txRequested = false;
    public int unreadChatCount = 0;
    public int pendingConferenceCount = 0;
    public int unreadConferenceCount = 0;
    public Handler overlayHandler = new Handler();
    public Handler controlsHandler = new Handler();
    public Handler uiHandler = new Handler();
    public int reconnectAttempts = 0;
    public String searchQuery = "";
    public boolean usersLoaded = false;
    public boolean fullscreen = false;
    public boolean chatInputEnabled = false;
    public boolean landscapeLocked = false;
    public boolean restrictedMode = false;
    public boolean paused = false;
    public Handler txHandler = new Handler();
    public CallSession callSession = null;
    public MediaCallManager mediaCallManager = null;
    public boolean quizDialogShown = false;
    public SessionManager sessionManager = null;
    public boolean txPaused = false;
    public ShareMode txMode = ShareMode.NONE;
    public long txSequence = 1L;
    public AlertDialog pollDialog = null;
    public boolean clsControlsLocked = false;

    public interface PlayerListener {
        void onPlayerClosed();

        void onVolumeChanged(int volume);

        void onVideoSizeChanged(Long id, int width, int height);

        void onShareSourceChanged(ShareSource.Entry entry);

        void onReconnect();

        void onTxStatusChanged(TxStatus status);

        void onUsersChanged(List<MediaUser> users);

        void onConnected();

        void onDisconnected();

        void onOrientationChanged(int orientation);

        void onPlayerEvent(PlayerFragment.PlayerEvent event, Long id);

        void onVideoPositionChanged(Long id, int x, int y);

        void onStreamStateChanged(Long id, String name, boolean audio, boolean video);

        void onVideoTouched(Long id, MotionEvent event);

        void onTxStopped();
    }

    public interface UserListView {}

    public interface UsersListener {
        void onUsersUpdated(List<MediaUser> users);
    }

    public interface TxControlsView {}

    public enum PanelTab {
        UNKNOWN,
        CHAT,
        CONFERENCE,
        SETTINGS,
        EXTRA,
        ROOM;

        public static PanelTab fromObject(Object tag) {
            if (tag == null) {
                return UNKNOWN;
            }
            return (PanelTab) tag;
        }
    }

    public enum ShareMode {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA
    }

    @Override
    public void openPrivateChat(String nick, boolean isGroup) {
        if (appController.getNick().equalsIgnoreCase(nick)) {
            return;
        }
        MediaUser user = findUser(nick, this.allUsers);
        ServerConfig config = appController.config;
        if (!config.openChatInActivity && user != null) {
            String lowerNick = nick.toLowerCase();
            PrivateMessageFragment fragment = new PrivateMessageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("nick", lowerNick);
            fragment.x1(bundle);
            this.privateMessageFragment = fragment;
            String name = user.displayName;
            String displayName = name != null && !name.isEmpty() ? user.displayName : user.nick;
            this.privateMessageFragment.embedded = true;
            c0 supportFragmentManager = getSupportFragmentManager();
            l0 transaction = new c.l.b.a(supportFragmentManager);
            transaction.b(R.id.private_message_fragment, this.privateMessageFragment);
            transaction.e();
            privateMessageContainer.setVisibility(View.VISIBLE);
            user.unreadCount = 0;
            refreshUserBadges();
            UserListView listView = this.userListView;
            if (listView != null) {
                ((UserListFragment) listView).updateUsers(onlineUsers, privateUsers, allUsers);
            }
            privateChatNameText.setText(displayName);
            privateChatNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyVideoActivity.this.showUserProfile(nick, true, false);
                }
            });
            privateChatAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyVideoActivity.this.showUserProfile(nick, true, false);
                }
            });
            privateChatAvatar.setImageURI(Uri.parse(AppController.instance.config.getAvatarUrl(user.nick.toLowerCase())));
            privateChatNick = nick;
            appController.privateChatTarget = nick;
            hideFabMenu();
        } else if (config.isPrivateChatEnabled()) {
            if (appController.isInChannel()) {
                // Opening the private chat screen requires leaving the current channel
                dismissCurrentDialog();
                currentDialog = new AlertDialog.Builder(this).setTitle("Sair do canal")
                        .setMessage("Para iniciar uma conversa com " + nick
                        + " ser\u00e1 necess\u00e1rio sair deste canal. Deseja continuar?")
                        .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        MyVideoActivity.this.leaveChannel(false);
                        Intent intent = new Intent(Objects.requireNonNull(MyVideoActivity.this),
                                MyPrivateMessageActivity.class);
                        intent.putExtra("EXTRA_TARGET_USER", nick);
                        intent.putExtra("EXTRA_IS_GROUP", isGroup);
                        MyVideoActivity.this.startActivity(intent);
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).create();
                if (!isFinishing()) {
                    currentDialog.show();
                }
            } else {
                ChatManager.instance.prepareConversation(nick, false);
                Intent intent = new Intent(this, MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", nick);
                intent.putExtra("EXTRA_IS_GROUP", isGroup);
                startActivity(intent);
            }
        }
    }

    @Override
    public void closeQuizFragment(String tag) {
        try {
            m fragment = getSupportFragmentManager().I(tag);
            c0 supportFragmentManager = getSupportFragmentManager();
            c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
            transaction.k(R.anim.slide_top_in, R.anim.slide_bottom_out);
            transaction.i(fragment);
            transaction.f();
            quizDialogShown = false;
            sessionManager.quizVisible = false;
        } catch (Exception ignored) {}
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void kickUser(String nick, String reason) {
        if (appController.client.session.connection.requestKick(nick, reason)) {
            removeUser(nick, this.allUsers);
            refreshUserBadges();
            UserListView listView = this.userListView;
            if (listView != null) {
                ((UserListFragment) listView).updateUsers(onlineUsers, privateUsers, allUsers);
            }
        }
    }

    @Override
    public void showControls() {
        topBar.setVisibility(View.VISIBLE);
        controlsBar.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        if (!restrictedMode && chatInputEnabled && chatInputView != null && isTabSelected(PanelTab.CHAT)) {
            chatInputView.setVisibility(View.VISIBLE);
        }
        if (!restrictedMode) {
            channelPager.setPagingEnabled(true);
        }
        ConferencePanel panel = conferencePanel;
        if (panel != null) {
            ConferenceFragment conference = (ConferenceFragment) panel;
            int size = conference.participants.size();
            conference.pageIndicator.setVisibility(size <= 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void showBanList() {
        if (isBusy()) {
            return;
        }
        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }
        c0 supportFragmentManager = getSupportFragmentManager();
        c.l.b.a transaction = new c.l.b.a(supportFragmentManager);
        transaction.b(R.id.root, new BanListFragment());
        transaction.d("channel_ban_list_fragment");
        transaction.f();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public boolean isTxPaused() {
        return txPaused;
    }

    @Override
    public boolean isOverlayVisible() {
        return overlayContainer.getVisibility() == View.VISIBLE;
    }

    public void updateControls() {}

    public void showPollMatchesDialog(String skey, long date, boolean hasMatches) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MyVideoActivity.this.isFinishing()) {
                    return;
                }
                AlertDialog dialog = MyVideoActivity.this.pollDialog;
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {}
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this,
                        R.style.DialogTransparent);
                View view = MyVideoActivity.this.getLayoutInflater()
                        .inflate(R.layout.fragment_poll_open_matches, null);
                Button closeButton = (Button) view.findViewById(R.id.btn_close);
                Button openMatchesButton = (Button) view.findViewById(R.id.btn_open_matches);
                TextView messageText = (TextView) view.findViewById(R.id.message);
                if (!hasMatches) {
                    messageText.setText(MyVideoActivity.this.getString(R.string.poll_open_empty_matches_dialog_message));
                    openMatchesButton.setVisibility(View.GONE);
                } else if (date != 0L) {
                    String datePart = DateFormat.getDateInstance(2, Locale.getDefault()).format(Long.valueOf(date));
                    String timePattern = android.text.format.DateFormat.is24HourFormat(MyVideoActivity.this)
                            ? Build.VERSION.SDK_INT <= 17 ? "kk:mm" : "HH:mm" : "hh:mm a";
                    String dateTime = datePart.concat(" ").concat(android.text.format.DateFormat.format(timePattern, date).toString());
                    messageText.setText(String.format(MyVideoActivity.this.getString(R.string.poll_open_matches_dialog_message_with_date),
                            dateTime));
                }
                builder.setView(view);
                builder.setCancelable(false);
                try {
                    MyVideoActivity.this.pollDialog = builder.show();
                    MyVideoActivity.this.quizDialogShown = true;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyVideoActivity activity = MyVideoActivity.this;
                            activity.quizDialogShown = false;
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            MyVideoActivity.this.pollDialog.dismiss();
                        }
                    });
                    openMatchesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            MyVideoActivity activity = MyVideoActivity.this;
                            activity.quizDialogShown = false;
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            MyVideoActivity.this.pollDialog.dismiss();
                            Intent intent = new Intent(MyVideoActivity.this, MatchesActivity.class);
                            intent.putExtra("EXTRA_SKEY", skey);
                            MyVideoActivity.this.startActivity(intent);
                        }
                    });
                } catch (Exception ignored) {}
                MyVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ChatPanel panel = MyVideoActivity.this.chatPanel;
                if (panel != null) {
                    ((ChatFragment) panel).closeInput();
                }
                ChatFragment privateChat = MyVideoActivity.this.privateMessageFragment;
                if (privateChat != null) {
                    privateChat.closeInput();
                }
            }
        });
    }

    @Override
    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    @Override
    public void disablePaging() {
        channelPager.setPagingEnabled(false);
    }

    public void hideBottomView(boolean force) {
        if (AppController.DEBUG) {
            Log.d("RESIZELOG", "hideBottomView");
        }
        if (bottomHidden && !force) {
            return;
        }
        ChatPanel panel = this.chatPanel;
        if (panel != null) {
            ((ChatFragment) panel).closeInput();
        }
        bottomHidden = true;
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_18dp);
        try {
            ViewGroup container;
            LinearLayout.LayoutParams params;
            if (getResources().getConfiguration().orientation == 1) {
                container = bottomPanel;
                params = new LinearLayout.LayoutParams(-1, 0, 0.0F);
            } else {
                container = bottomPanel;
                params = new LinearLayout.LayoutParams(0, -1, 0.0F);
            }
            container.setLayoutParams(params);
            fadeInTopControls(1500L);
            fadeInBottomControls(3000L);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        scheduleHideControls();
    }

    public final void hideFabMenu() {
        fabMenu.a(false);
        fabButton.setVisibility(View.GONE);
        fabMenu.setVisibility(View.GONE);
    }

    @Override
    public MediaCallManager getMediaCallManager() {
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
        overlayContainer.animate().alpha(0.0F).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (AppController.DEBUG) {
                    Log.d("ADLOG", "hideOverlay: onAnimationEnd");
                }
                MyVideoActivity.this.overlayContainer.setVisibility(View.GONE);
                MyVideoActivity.this.overlayShown = false;
            }
        });
        overlayHandler.removeCallbacks(hideOverlayRunnable);
    }

    @Override
    public void setChatUsersListener(UsersListener listener) {
        this.chatUsersListener = listener;
    }

    public final void initTx() {
        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "initTx()");
        }
        appController.startTx();
        txRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyVideoActivity.this.showTxControls();
                TxControlsView controls = MyVideoActivity.this.txControlsView;
                if (controls != null) {
                    ((TxControlsFragment) controls).refreshTxState();
                }
                if (MyVideoActivity.this.getTxMode() == ShareMode.SCREEN || MyVideoActivity.this.getTxMode() == ShareMode.SCREEN_CAMERA) {
                    AppController controller = MyVideoActivity.this.appController;
                    controller.setVideoSize(controller.findVideoSize(512));
                }
                MyVideoActivity activity = MyVideoActivity.this;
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
    public void onCallStateChanged(CallController.CallState state) {
        updateCallState();
    }

    public void lockClsControls(boolean remember) {
        if (AppController.DEBUG) {
            Log.d("CLSLOG", "lockClsControls");
        }
        if (remember) {
            clsControlsLocked = true;
        }
        clsPrevButton.setEnabled(false);
        clsNextButton.setEnabled(false);
        clsResetButton.setEnabled(false);
        clsStartButton.setEnabled(false);
        clsPauseButton.setEnabled(false);
        clsStopButton.setEnabled(false);
        clsPrevButton.setAlpha(0.5F);
        clsNextButton.setAlpha(0.5F);
        clsResetButton.setAlpha(0.5F);
        clsStartButton.setAlpha(0.5F);
        clsPauseButton.setAlpha(0.5F);
        clsStopButton.setAlpha(0.5F);
    }

    @Override
    public void refreshTxControls() {
        TxControlsView controls = this.txControlsView;
        if (controls != null) {
            ((TxControlsFragment) controls).refreshTxState();
        }
    }

    @Override
    public void showQuizSlowConnectionDialog() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MyVideoActivity.this.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this);
                View view = MyVideoActivity.this.getLayoutInflater()
                        .inflate(R.layout.fragment_quiz_slow_connection, null);
                Button closeButton = (Button) view.findViewById(R.id.btn_close);
                builder.setView(view);
                builder.setCancelable(false);
                try {
                    AlertDialog dialog = builder.show();
                    MyVideoActivity.this.quizDialogShown = true;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            MyVideoActivity activity = MyVideoActivity.this;
                            activity.quizDialogShown = false;
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            dialog.dismiss();
                        }
                    });
                } catch (Exception ignored) {}
                MyVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ChatPanel panel = MyVideoActivity.this.chatPanel;
                if (panel != null) {
                    ((ChatFragment) panel).closeInput();
                }
                ChatFragment privateChat = MyVideoActivity.this.privateMessageFragment;
                if (privateChat != null) {
                    privateChat.closeInput();
                }
            }
        });
    }

    public final void updateTabBadges() {
        if (!isTabSelected(PanelTab.CHAT) && unreadChatCount > 0) {
            chatBadge.setVisibility(View.VISIBLE);
        } else {
            chatBadge.setVisibility(View.INVISIBLE);
            unreadChatCount = 0;
        }
        if (!isTabSelected(PanelTab.CONFERENCE) && (unreadConferenceCount > 0 || pendingConferenceCount > 0)) {
            conferenceBadge.setVisibility(View.VISIBLE);
        } else {
            conferenceBadge.setVisibility(View.INVISIBLE);
            unreadConferenceCount = 0;
        }
    }

    @Override
    public void setConferenceUsersListener(UsersListener listener) {
        this.conferenceUsersListener = listener;
    }

    public final void setButtonHighlighted(View view, boolean highlighted) {
        ((ImageButton) view)
                .setColorFilter(ContextCompat.getColor(this, highlighted ? R.color.accentColor : R.color.white));
    }

    @Override
    public ShareMode getTxMode() {
        if (AppController.DEBUG) {
            Log.v("MyVideoActivity", new StringBuilder("getTxMode() - currentTxMode: ").append(txMode.name()).toString());
        }
        return txMode;
    }

    public void setTxMode(ShareMode txMode) {
        if (AppController.DEBUG) {
            Log.v("MyVideoActivity",
                    new StringBuilder("setTxMode() - currentTxMode: ").append(this.txMode.name()).append(" - new txMode: ")
                    .append(txMode.name()).toString());
        }
        this.txMode = txMode;
    }
}
