package tv.ip.my.activities;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.List;
import core.app.base.activities.BaseActivity;
import core.app.base.activities.CancelDialogListener2;
import core.app.base.activities.ChannelHost;
import core.app.base.activities.FadeOutListener;
import core.app.base.activities.SendMessageListener2;
import core.app.base.activities.TabSelectionListener;
import core.app.base.calls.CallController;
import core.app.base.calls.CallSession;
import core.app.base.controller.AppController;
import core.app.base.controller.Constants;
import core.app.base.controller.MediaRequest;
import core.app.base.storage.ChannelDatabase;
import core.app.base.fragments.ChannelChatFragment;
import core.app.base.fragments.ChannelUpdater;
import core.app.base.fragments.ChannelViewImpl;
import core.app.base.fragments.ConferenceFragment;
import core.app.base.fragments.MediaPreviewFragment;
import core.app.base.fragments.PhoneStateFragment;
import core.app.base.fragments.RoomFragment;
import core.app.base.model.ChannelProfile;
import core.app.base.model.MediaUser;
import core.app.base.media.MediaCallManager;
import core.app.base.media.SessionManager;
import core.app.base.network.ServerNotification.NotificationType;
import generated.outline.shared.helpers.Outline;
import org.json.JSONException;
import org.json.JSONObject;
import tv.ip.mano.R;
import tv.ip.my.util.ChannelViewPager;

public class MyVideoActivity
        extends BaseActivity
        implements
        CallController.CallControllerListener,
        ChannelHost,
        MediaCallManager.MediaCallListener,
        SessionManager.SessionListener,
        PhoneStateFragment.ChannelListener {

    public ImageButton fullscreenButton;
    public TextView clsCounterNumberText;

    public CountDownTimer countDownTimer = null;
    public MediaRequest activeFragment;

    public TextView countdownText;

    public Handler hideControlsHandler = new Handler();
    public Handler bottomHideHandler = new Handler();
    public Handler hideBottomHandler = new Handler();
    public Handler uiHandler2 = new Handler();

    public View channelNameView;
    public ImageButton chatToggleButton;
    public ImageButton audioButton;
    public ImageButton cameraToggleButton;

    public TextView channelNameText;
    public TextView channelInfoText;
    public ImageButton chatButton;
    public ImageButton chatButton2;
    public ImageButton shareButton;
    public ImageButton micButton;
    public ImageButton cameraButton;
    public Runnable pendingAction;
    public Runnable keepAliveRunnable;
    public Runnable hideBottomRunnable;
    public static final int CLASS_MARKER = 0;
    public List<MediaUser> usersList;
    public List<MediaUser> channelList;
    public List<MediaUser> allUsers;
    public boolean startTransmission = false;
    public long recordingSeconds;
    public String channelTitle = "";
    public TextView titleText;
    public TextView titleText2;
    public String pendingChannelName = null;
    public View overlayView;
    public ViewGroup bottomContainer;
    public ViewGroup bottomContainer2;
    public TextView counterText2;
    public ImageButton btnFullscreen;
    public ImageButton btnCast;
    public boolean autoJoin = false;
    public ImageButton soundButton;
    public boolean dialogShown = false;
    public LinearLayout infoLayout;

    public Handler uiHandler = new Handler();

    public TextView chatLabel;
    public TextView elapsedText;
    public TextView countLabel;
    public ImageButton cameraSwitchButton;

    public CallSession activeTask = null;
    public MediaCallManager activeDialog2 = null;
    public SessionManager callController = null;
    public int retryCount = 0;
    public CallController adapterHolder;
    public String lastTopic;
    public boolean overlayShown;
    public int tabPosition;
    public MediaListener mediaListener;

    public interface ActivityMarker {
    }

    public interface UsersListener {
        void onUsersChanged(List<MediaUser> users);
    }

    public interface MediaListener {
    }

    public ImageButton bannerCloseButton;
    public ViewGroup leftContainer;
    public ViewGroup rightPanel;
    public FloatingActionButton fabMain;
    public FloatingActionMenu fabMenu;
    public FloatingActionButton fabBottom;
    public FloatingActionButton fabShare;
    public ViewGroup overlayContainer;
    public ViewGroup bottomControls;
    public ImageButton closeButton;

    public Runnable hideBottomControlsTask;
    public ImageView chatBadge;
    public ImageView confBadge;
    public ChannelViewPager channelPager;
    public TabLayout tabLayout;
    public View blankOverlay;
    public ActivityMarker channelListView;
    public SimpleDraweeView avatarView2;
    public TextView chatTitle2;
    public TextView followers2;
    public TextView privateMessageNameText;
    public SimpleDraweeView avatarView;

    public TextView counterText;
    public ViewGroup centerPanel;
    public View dimView;
    public View cameraPreview;
    public View confPanel;
    public View countPanel;
    public View fileTransferView;
    public ImageButton backButton;
    public ImageButton btnPrevChannel;
    public ImageButton alertButton;
    public ImageButton  muteButton2;
    public ImageButton btnSubtitle;
    public ImageButton btnShare;

    public TextView statusText;
    public ImageButton muteButton;
    public ImageButton btnSettings;
    public ImageButton btnAudio;
    public ImageButton btnPlayPause;

    public View toolBar;

    public class ChannelSlot {
        public int index;
        public TabType section;

        public ChannelSlot(int drawable, TabType id) {
            index = drawable;
            section = id;
        }
    }

    public enum ShareMode {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA,
    }

    public ImageButton bluetoothButton;

    public enum TabType {
        UNKNOWN,
        CHAT,
        CONFERENCE,
        SETTINGS,
        EXTRA,
        ROOM,
        ;

        public static TabType fromObject(Object aObject) {
            if (aObject == null) return TabType.UNKNOWN; else return (TabType) aObject;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (AppController.debugLogging)
            Outline.appendAndLog(Outline.startBuilder("onCreate: "), bundle != null ? bundle.toString() : "", "MyVideoActivity");
        videoMode = true;
        super.onCreate(null);
        idleTimeoutMs = 300000L;

        adapterHolder = app.callController;
        setContentView(R.layout.activity_video);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(0xFF000000);
        }

        channelPager = findViewById(R.id.pager);
        channelPager.setOffscreenPageLimit(5);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        channelPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(channelPager);

        fabMain = (FloatingActionButton) findViewById(R.id.btn_invite_people);
        fabMenu = (FloatingActionMenu) findViewById(R.id.btn_floating_action_menu);
        fabBottom = (FloatingActionButton) findViewById(R.id.btn_invite_people2);
        fabShare = (FloatingActionButton) findViewById(R.id.btn_invite_followers);

        List<ChannelSlot> tabItems = new ArrayList<>();
        tabItems.add(new ChannelSlot(R.drawable.ic_chat_public_white_24px, TabType.CHAT));
        tabItems.add(new ChannelSlot(R.drawable.ic_person_cam_white_24dp, TabType.CONFERENCE));
        tabItems.add(new ChannelSlot(R.drawable.ic_baseline_more_horiz_24, TabType.SETTINGS));

        hideFabMenu();

        //Assigning the Icons To The Tabs
        for (int i = 0; i < tabItems.size(); i++) {
            ChannelSlot slot = tabItems.get(i);
            FrameLayout tabView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.video_tab_view, null);
            final ImageView tabImageView = tabView.findViewById(R.id.tabIcon);
            tabImageView.setImageDrawable(ContextCompat.getDrawable(this, slot.index));
            tabImageView.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));

            //Setting the Icon To The Tab
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setTag(slot.section);
                tab.setCustomView(tabView);
                if (tab.isSelected()) {
                    tabImageView.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
                }
                switch (slot.section) {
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

        leftContainer = findViewById(R.id.video_root_frame);
        rightPanel = findViewById(R.id.chat_root_frame);
        overlayContainer = findViewById(R.id.overlay);
        bottomControls = findViewById(R.id.overlay_full);
        infoLayout = findViewById(R.id.root_view);
        centerPanel = findViewById(R.id.private_message_root);
        dimView = findViewById(R.id.private_message_toolbar);
        centerPanel.setVisibility(View.GONE);

        confPanel = findViewById(R.id.connecting_info);
        channelInfoText = findViewById(R.id.connecting_info_txt);

        channelNameView = findViewById(R.id.live_info_view);
        TextView textView = findViewById(R.id.live_info_txt);
        channelNameText = findViewById(R.id.channel_name);
        View channelView = findViewById(R.id.channel_name_view);

        fileTransferView = findViewById(R.id.file_transfer_view);
        elapsedText = findViewById(R.id.file_transfer_txt);
        countLabel = findViewById(R.id.file_transfer_progress_txt);
        ProgressBar progressBar = findViewById(R.id.file_transfer_progress);
        backButton = findViewById(R.id.btn_edit_topic);
        cameraSwitchButton = findViewById(R.id.btn_expand_chat);
        closeButton = findViewById(R.id.btn_retract_chat);

        toolBar = findViewById(R.id.tool_bar);
        blankOverlay = findViewById(R.id.toolbar_chat_full);
        avatarView2 = findViewById(R.id.img_avatar_full_chat);
        chatTitle2 = findViewById(R.id.txt_title_full_chat);
        followers2 = findViewById(R.id.txt_subtitle_full_chat);
        soundButton = findViewById(R.id.btn_share_2);

        titleText2 = findViewById(R.id.user_name);
        titleText2.setText("");
        cameraPreview = findViewById(R.id.follow_view);
        cameraPreview.setVisibility(View.GONE);

        countPanel = findViewById(R.id.joined_users_view);
        counterText = findViewById(R.id.txt_followers);
        counterText2 = findViewById(R.id.txt_joined_users);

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
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean isOpen) {
                if (isOpen) {
                    fabMenu.setClickable(true);
                    fabMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fabMenu.a(true);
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
                fabMenu.a(false);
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
                AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this);
                builder.setTitle(getString(R.string.invite_followers));

                LinearLayout layout = new LinearLayout(MyVideoActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText input = new EditText(MyVideoActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                float scale = getResources().getDisplayMetrics().density;
                int dpAsPixelsWidth = (int) (24 * scale);
                int dpAsPixelsHeight = (int) (6 * scale);
                params2.setMargins(dpAsPixelsWidth, dpAsPixelsHeight, dpAsPixelsWidth, dpAsPixelsHeight);

                input.setLayoutParams(params2);
                input.setText(channelTitle);

                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                dpAsPixelsWidth = (int) (24 * scale);
                dpAsPixelsHeight = (int) (16 * scale);
                params3.setMargins(dpAsPixelsWidth, dpAsPixelsHeight, dpAsPixelsWidth, (int) (-6 * scale));

                TextView mTextExistingImage = new TextView(MyVideoActivity.this);
                mTextExistingImage.setText(String.format("%s :", getString(R.string.message)));
                layout.addView(mTextExistingImage, params3);

                layout.addView(input, params2);
                final TextView helpText = new TextView(MyVideoActivity.this);

                builder.setView(layout);

                builder.setPositiveButton(getString(R.string.send), new SendMessageListener2(MyVideoActivity.this, input));
                builder.setNegativeButton(MyVideoActivity.this.getString(R.string.cancel), new CancelDialogListener2(MyVideoActivity.this));
                builder.show();
                fabMenu.a(false);
            }
        });

        ImageButton closePrivateMessageButton = findViewById(R.id.btn_close_private_message);
        closePrivateMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        chatToggleButton = findViewById(R.id.btn_topic_subscribed);
        audioButton = findViewById(R.id.btn_follow);
        alertButton = findViewById(R.id.btn_conversation);
        muteButton2 = findViewById(R.id.btn_classes);
        btnPrevChannel = findViewById(R.id.btn_conversation_2);
        cameraToggleButton = findViewById(R.id.btn_switch_camera);
        chatButton = findViewById(R.id.btn_toggle_mic);
        chatButton2 = findViewById(R.id.btn_ask_collaboration);
        shareButton = findViewById(R.id.btn_share);
        micButton = findViewById(R.id.btn_mute);
        cameraButton = findViewById(R.id.btn_unmute);

        usersList = Outline.newList();
        channelList = Outline.newList();
        allUsers = Outline.newList();

        hideBottomRunnable = new Runnable() {
            @Override
            public void run() {
                hideOverlay();
                hideControlsHandler.removeCallbacks(hideBottomRunnable);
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
                bottomControls.animate().alpha(0.0F).setDuration(500L).setListener(new FadeOutListener(MyVideoActivity.this));
                bottomHideHandler.removeCallbacks(hideBottomControlsTask);
                bottomHideHandler.removeCallbacks(hideBottomControlsTask);
            }
        };


        pendingAction = new Runnable() {
            @Override
            public void run() {
                app.setActive(false);
                hideBottomHandler.removeCallbacks(pendingAction);
            }
        };

        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                String channel = app.currentChannel;
                if (channel != null) {
                    app.sendKeepAlive(channel);
                }
                uiHandler2.removeCallbacks(keepAliveRunnable);
                uiHandler2.postDelayed(keepAliveRunnable, 30000L);
            }
        };

        bannerCloseButton = findViewById(R.id.btn_banner_close);
        titleText = findViewById(R.id.banner_txt);
        overlayView = findViewById(R.id.banner_view);

        bottomContainer = findViewById(R.id.cls_controls);
        bottomContainer2 = findViewById(R.id.cls_counter_view);
        btnFullscreen = findViewById(R.id.btn_cls_record);
        btnCast = findViewById(R.id.btn_cls_record_pause);
        btnSettings = findViewById(R.id.btn_cls_record_stop);
        btnAudio = findViewById(R.id.btn_cls_play);
        btnSubtitle = findViewById(R.id.btn_cls_pause);
        btnShare = findViewById(R.id.btn_cls_stop);
        btnPlayPause = findViewById(R.id.btn_cls_playlist);
        muteButton = findViewById(R.id.btn_cls_counter_cancel);
        chatLabel = findViewById(R.id.txt_cls_duration);
        statusText = findViewById(R.id.txt_cls_counter_title);
        clsCounterNumberText = findViewById(R.id.txt_cls_counter_number);

        activeFragment = new MediaRequest() {
            @Override
            public void onResponse(final Object response, final NotificationType type) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (type == NotificationType.NOTIFICATION_SET_FOLLOW || type == NotificationType.NOTIFICATION_SET_UNFOLLOW) {
                                JSONObject jsonData = ((JSONObject) response).getJSONObject("body");
                                if (jsonData.has("nick") && app.getChannelNick() != null) {
                                    // check the expected nick is in the notification
                                    if (jsonData.getString("nick").equalsIgnoreCase(app.getChannelNick())) {
                                        if (jsonData.has("following")) {
                                            boolean following = jsonData.getBoolean("following");

                                            // update saved profile
                                            ChannelDatabase.instance.setFollowing(jsonData.getString("nick"), following);
                                            // and the channel one, through extra request
                                            if (following) {
                                                audioButton.setColorFilter(AppController.resolveColor(MyVideoActivity.this, R.color.accentColor));
                                                app.service.requestSubscription(app.currentChannel, -1L, new MediaRequest() {
                                                    @Override
                                                    public void onResponse(Object response, NotificationType type) {
                                                        if (app.currentChannel != null && !app.currentChannel.isEmpty()) {
                                                            app.channelState.subscriptionLoaded = true;
                                                            app.channelState.subscriptionLevel = -1;
                                                        }
                                                    }
                                                });

                                            } else {
                                                audioButton.setColorFilter(AppController.resolveColor(MyVideoActivity.this, R.color.white));
                                                app.service.requestSubscription(app.currentChannel, -1L, new MediaRequest() {
                                                    @Override
                                                    public void onResponse(Object response, NotificationType type) {
                                                        if (app.currentChannel != null && !app.currentChannel.isEmpty()) {
                                                            app.channelState.subscriptionLoaded = true;
                                                            app.channelState.subscriptionLevel = -1;
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } else if (type == NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE) {
                                JSONObject jsonData = ((JSONObject) response).getJSONObject("body");
                                if (jsonData.has("subscribe")) {
                                    app.channelState.subscriptionLoaded = true;
                                    app.channelState.subscriptionLevel = jsonData.getInt("subscribe");
                                } else if (app.isRegistered()) {
                                    app.service.requestSubscription(app.currentChannel, -1L, new MediaRequest() {
                                        @Override
                                        public void onResponse(final Object response, final NotificationType type) {
                                            if (app.currentChannel != null && !app.currentChannel.isEmpty()) {
                                                app.channelState.subscriptionLoaded = true;
                                                app.channelState.subscriptionLevel = -1;
                                            }
                                        }
                                    });
                                } else {
                                    ChannelProfile channelProfile = ChannelDatabase.instance.getProfile(app.getChannelNick());
                                    if (channelProfile != null && channelProfile.subscribed) {
                                        app.service.requestSubscription(app.currentChannel, -1L, new MediaRequest() {
                                            @Override
                                            public void onResponse(final Object response, final NotificationType type) {
                                                if (app.currentChannel != null && !app.currentChannel.isEmpty()) {
                                                    app.channelState.subscriptionLoaded = true;
                                                    app.channelState.subscriptionLevel = -1;
                                                }
                                            }
                                        });
                                    } else {
                                        app.channelState.subscriptionLoaded = false;
                                        app.channelState.subscriptionLevel = -1;
                                    }
                                }
                                autoJoin = true;
                                if (activeDialog2 != null) {
                                    try {
                                        if (app.channelState != null && !app.channelState.subscriptionLoaded) {
                                            ChannelProfile profile = ChannelDatabase.instance.getProfile(app.getChannelNick());
                                            if (profile == null || !profile.subscribed)
                                                app.service.joinChannel(app.getChannelNick(), true, false, activeFragment);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                if (mediaListener != null) ((ChannelUpdater) mediaListener).refresh();
                            } else if (type == NotificationType.NOTIFICATION_CHANNEL_SETUP) {
                                if (app.currentChannel != null) {
                                    app.service.requestChannelProfile(app.currentChannel, activeFragment);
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
                app.flushAudio();
            }
        });

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            infoLayout.setOrientation(LinearLayout.HORIZONTAL);
            leftContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4f));
            int layoutMode = Constants.layoutMode;
            rightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5f));
            hideBottomView(true);
            cameraSwitchButton.setRotation(270f);
            closeButton.setRotation(270f);
        } else {
            fadeInTopControls(3000L);
            fadeInBottomControls(3000L);
        }

        uiHandler.postDelayed(autoHideTask, 10000L);

        bluetoothButton = findViewById(R.id.btn_bluetooth);
        int pref = Constants.layoutMode;
        bluetoothButton.setVisibility(View.GONE);

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bluetoothButton.setEnabled(false);
                app.audioRouter.setBluetoothEnabled(true);
            }
        });

        recordingSeconds = System.currentTimeMillis();

        // prepare for start if desired
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("EXTRA_START_TX")) {
            startTransmission = extras.getBoolean("EXTRA_START_TX", false);
            boolean camera = extras.getBoolean("EXTRA_CAMERA", false);
            boolean screen = extras.getBoolean("EXTRA_SCREEN", false);
            setTxMode3(camera && screen ? ShareMode.SCREEN_CAMERA : camera ? ShareMode.CAMERA : screen ? ShareMode.SCREEN : ShareMode.NONE);
        }
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        public int pageCount = 3;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            TabType pageId = TabType.fromObject(tabLayout.getTabAt(position).getTag());
            switch (pageId) {
                case CHAT:
                    if (AppController.instance.config.chatMode >= 0) return new ChannelChatFragment(); else return new ChannelViewImpl();
                case CONFERENCE:
                    return new ConferenceFragment();
                case SETTINGS:
                    return new ChannelUpdater();
                case EXTRA:
                    return MediaPreviewFragment.newInstance(app.config.getPreviewSource(), true);
                case ROOM:
                    return new RoomFragment();
                case UNKNOWN:
                default:
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
