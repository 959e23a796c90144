package tv.ip.my.activities;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import c.l.b.c0;
import c.l.b.h0;
import c.l.b.m;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import java.util.Set;
import lib.client.app.activities.BaseActivity;
import lib.client.app.activities.ChannelHost;
import lib.client.app.call.CallController;
import lib.client.app.call.CallSession;
import lib.client.app.core.Client;
import lib.client.app.core.Constants;
import lib.client.app.fragments.ChannelUpdater;
import lib.client.app.fragments.ChannelViewImpl;
import lib.client.app.fragments.ChatActionHandler;
import lib.client.app.fragments.ConferenceFragment;
import lib.client.app.fragments.MediaPreviewFragment;
import lib.client.app.fragments.PrivateChannelView;
import lib.client.app.fragments.QuizFragment;
import lib.client.app.fragments.RoomFragment;
import lib.client.app.fragments.VideoFragment;
import lib.client.app.fragments.VideoView;
import lib.client.app.model.MediaUser;
import lib.client.app.model.MessageHandler;
import lib.client.app.model.RoomListener;
import lib.client.app.services.MediaCallManager;
import lib.client.app.services.PollManager;
import lib.client.app.util.Logger;
import lib.client.app.util.ServerError;
import lib.client.media.ShareSource;
import lib.client.media.TxStatus;
import tv.ip.mano.R;

public class MyVideoActivity extends BaseActivity implements CallController.Listener, ChannelHost, MediaCallManager.Listener, PollManager.Listener, QuizFragment.Host {
    public String currentChannelId;
    public TextView counterText;
    public TextView statusText;
    public TextView countLabel;
    public ImageButton backButton;
    public View dimView;
    public LinearLayout infoLayout;
    public boolean bottomHidden;
    public ImageButton chatToggleButton;
    public boolean closing;
    public View blankOverlay;
    public ViewGroup leftContainer;
    public ViewGroup rightPanel;
    public View overlayView;
    public ImageButton btnPrevChannel;
    public Runnable pendingAction;
    public TextView elapsedText;
    public ImageButton bluetoothButton;
    public ImageButton cameraSwitchButton;
    public TabLayout tabLayout;
    public ImageButton closeButton;
    public View confPanel;
    public MessageHandler chatFragment;
    public View toolBar;
    public RoomListener roomListener;
    public ChannelListListener listListener;
    public ChannelListListener userListListener;
    public ActivityMarker channelListView;
    public ImageButton chatButton;
    public ImageButton soundButton;
    public ChatActionHandler channelTx;
    public ImageButton micButton;
    public List<MediaUser> channelList;
    public CountDownTimer countDownTimer = null;
    public boolean audioMuted = false;
    public int activeIndex = 0;
    public String channelTitle = "";
    public boolean autoHideEnabled = false;
    public boolean closeOnBack = false;
    public boolean dialogShown = false;
    public Handler uiHandler = new Handler();
    public Handler backgroundHandler = new Handler();
    public CallSession activeTask = null;
    public MediaCallManager mediaCallManager = null;
    public boolean dialogShowing = false;
    public NotificationManager notificationManager = null;
    public AlertDialog alertDialog = null;

    @Override
    public void showEditTopicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_topic));
        LinearLayout ll = new LinearLayout(this);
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
                MyVideoActivity.this.client.changeTopic(topic);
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
    public void setTopicHolder(ActivityMarker holder) {
        this.channelListView = holder;
        try {
            applyChannelState(false, null, null);
        } catch (Exception e2) {
            Logger.e(e2);
        }
    }

    @Override
    public boolean isSessionActive() {
        return this.connected;
    }

    @Override
    public boolean isAudioMuted() {
        return this.audioMuted;
    }

    @Override
    public void onServerError(ServerError error, boolean closeActivity) {
        if (closeActivity) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showQuizTooLate() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                final AlertDialog alertDialog;
                if (MyVideoActivity.this.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog
                        .Builder(MyVideoActivity.this);
                View dialogView = MyVideoActivity.this.getLayoutInflater().inflate(R.layout.fragment_quiz_too_late, null);

                Button closeButton = (Button) dialogView.findViewById(R.id.btn_close);

                builder.setView(dialogView);
                builder.setCancelable(false);

                try {
                    alertDialog = builder.show();
                    MyVideoActivity.this.dialogShowing = true;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            MyVideoActivity.this.dialogShowing = false;
                            MyVideoActivity.this.setRequestedOrientation(2);
                            alertDialog.dismiss();
                        }
                    });
                } catch (Exception ignored) {
                }

                MyVideoActivity.this.setRequestedOrientation(1);
                if (MyVideoActivity.this.chatFragment != null) {
                    ((VideoView) MyVideoActivity.this.chatFragment).onModalDialogShown();
                }
                if (MyVideoActivity.this.channelTx != null) {
                    MyVideoActivity.this.channelTx.onModalDialogShown();
                }
            }
        });
    }

    @Override
    public int getCurrentTab() {
        return this.activeIndex;
    }

    @Override
    public void applyTopic(String topic, boolean save) {
        openPrivateChat(topic, save);
    }

    @Override
    public int getItemCount() {
        return this.channelList.size();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        int deg = 0;
        if (config.orientation == 2) {
            deg = 270;
        }
        this.cameraSwitchButton.setRotation((float) deg);
        this.closeButton.setRotation((float) deg);
        if (!this.closeOnBack) {
            if (config.orientation == 2) {
                this.infoLayout.setOrientation(0);
                this.leftContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4.0F));
                int i = Constants.layoutVariant;
                this.rightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5.0F));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.statusText.getLayoutParams();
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
    public void clearTopicListener() {
        userListListener = null;
    }

    @Override
    public void clearTabListener() {
        listListener = null;
    }

    @Override
    public boolean isSessionRunning() {
        return this.connected;
    }

    @Override
    public boolean isMicEnabled() {
        return this.bottomHidden;
    }

    @Override
    public void showMissingRequirements(Set<PollManager.Requirement> required, Set<PollManager.Requirement> missing) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (MyVideoActivity.this.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this, R.style.DialogTransparent);
                View dialogView = MyVideoActivity.this.getLayoutInflater().inflate(R.layout.fragment_poll_missing_requirements, null);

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

                if (required.contains(PollManager.Requirement.GENDER)) {
                    gender.setVisibility(View.VISIBLE);
                    if (missing.contains(PollManager.Requirement.GENDER)) {
                        genderMissing.setVisibility(View.VISIBLE);
                    } else {
                        genderOk.setVisibility(View.VISIBLE);
                    }
                }
                if (required.contains(PollManager.Requirement.AGE)) {
                    age.setVisibility(View.VISIBLE);
                    if (missing.contains(PollManager.Requirement.AGE)) {
                        ageMissing.setVisibility(View.VISIBLE);
                    } else {
                        ageOk.setVisibility(View.VISIBLE);
                    }
                }
                if (required.contains(PollManager.Requirement.LOCATION)) {
                    location.setVisibility(View.VISIBLE);
                    if (MyVideoActivity.this.client.requestingLocation) {
                        locationRequest.setVisibility(View.VISIBLE);
                    }
                    if (missing.contains(PollManager.Requirement.LOCATION)) {
                        locationMissing.setVisibility(View.VISIBLE);
                    } else {
                        locationOk.setVisibility(View.VISIBLE);
                    }
                }

                builder.setView(dialogView);
                builder.setCancelable(false);

                AlertDialog alertDialog = MyVideoActivity.this.alertDialog;
                if (alertDialog != null) {
                    try {
                        alertDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }

                try {
                    MyVideoActivity.this.alertDialog = builder.show();
                    MyVideoActivity.this.dialogShowing = true;
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            MyVideoActivity.this.dialogShowing = false;
                            MyVideoActivity.this.setRequestedOrientation(2);
                            AlertDialog alertDialog = MyVideoActivity.this.alertDialog;
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            MyVideoActivity.this.closeActivity(false);
                        }
                    });

                    goProfileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            MyVideoActivity.this.dialogShowing = false;
                            MyVideoActivity.this.setRequestedOrientation(2);
                            AlertDialog alertDialog = MyVideoActivity.this.alertDialog;
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            MyVideoActivity.this.closeActivity(false);

                            Intent intent = new Intent(MyVideoActivity.this, ProfileActivity.class);
                            intent.putExtra("EXTRA_EDIT_PROFILE", true);
                            MyVideoActivity.this.startActivity(intent);
                        }
                    });
                } catch (Exception ignored) {
                }

                MyVideoActivity.this.setRequestedOrientation(1);
                if (MyVideoActivity.this.chatFragment != null) {
                    ((VideoView) MyVideoActivity.this.chatFragment).onModalDialogShown();
                }
                if (MyVideoActivity.this.channelTx != null) {
                    MyVideoActivity.this.channelTx.onModalDialogShown();
                }
            }
        });
    }

    @Override
    public void setRoomListener(RoomListener listener) {
        roomListener = listener;
    }

    @Override
    public String getTopicTitle() {
        String title = channelTitle;
        if (title != null && !title.isEmpty()) {
            return channelTitle;
        }
        return client.getChannelName();
    }

    public interface ChatListener {
        void onStarted();

        void onCountChanged(int count);

        void onPositionChanged(Long id, int position, int duration);

        void onShareStateChanged(ShareSource.State state);

        void onRefresh();

        void onMessageReceived(TxStatus txStatus);

        void onUsersChanged(List<MediaUser> users);

        void onClose();

        void onChannelReady();

        void onVolumeChanged(int volume);

        void onMediaChanged(VideoFragment.Media media, Long id);

        void onMediaUpdated(Long id, int position, int duration);

        void onChatMessage(Long id, String text, boolean fromSelf, boolean isPrivate);

        void onTouch(Long id, MotionEvent event);

        void onStopped();
    }

    public interface ActivityMarker {
    }

    public interface ChannelListListener {
        void onChannelListChanged(List<MediaUser> users);
    }

    public interface AudioListener {
        boolean isAudioActive();

        void onExitRequested();

        void hideControls();
    }

    public interface ContentListener {
    }

    public class TabPagerAdapter extends h0 {
        public int pageCount = 3;

        public TabPagerAdapter(c0 fm) {
            super(fm);
        }

        // Picks the fragment for the tab at the given position from the tab's type
        @Override
        public m e(int pos) {
            TabType tabType = TabType.fromObject(MyVideoActivity.this.tabLayout.g(pos).a);
            switch (tabType.ordinal()) {
                case 1:
                    if (Client.instance.config.chatRoomId < 0) {
                        return new ChannelViewImpl();
                    } else {
                        return new PrivateChannelView();
                    }
                case 2:
                    return new ChannelUpdater();
                case 3:
                    return new ConferenceFragment();
                case 4:
                    return MediaPreviewFragment.newInstance(MyVideoActivity.this.client.config.getRoomId(), true);
                case 5:
                    return new RoomFragment();
                default:
                    return new m();
            }
        }

        @Override
        public int c() {
            return this.pageCount;
        }
    }

    public class ChannelSlot {
        public int index;
        public TabType tabType;

        public ChannelSlot(int index, TabType tabType) {
            this.index = index;
            this.tabType = tabType;
        }
    }

    public enum TabType {
        UNKNOWN,
        CHAT,
        CONFERENCE,
        SETTINGS,
        EXTRA,
        ROOM;

        TabType() {
        }

        public static TabType fromObject(Object obj) {
            if (obj == null) {
                return UNKNOWN;
            }
            return (TabType) obj;
        }
    }

    public enum ShareMode {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA;

        ShareMode() {
        }
    }
}
