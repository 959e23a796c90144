package tv.ip.my.activities;

import android.app.NotificationManager;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import c.l.b.h0;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import kit.app.base.activities.BaseActivity;
import kit.app.base.activities.ChannelCreatedTask;
import kit.app.base.activities.ChannelHost;
import kit.app.base.calls.CallController;
import kit.app.base.calls.CallSession;
import kit.app.base.control.AppController;
import kit.app.base.control.Constants;
import kit.app.base.control.MediaRequest;
import kit.app.base.fragments.ChannelUpdater;
import kit.app.base.fragments.ChannelViewImpl;
import kit.app.base.fragments.ChatFragment;
import kit.app.base.fragments.ConferenceFragment;
import kit.app.base.fragments.InfoFragment;
import kit.app.base.fragments.MediaPreviewFragment;
import kit.app.base.fragments.PhoneStateFragment;
import kit.app.base.fragments.RoomFragment;
import kit.app.base.fragments.SendNotificationFragment;
import kit.app.base.fragments.StreamFragment;
import kit.app.base.fragments.VideoFragment;
import kit.app.base.fragments.VideoView;
import kit.app.base.managers.MediaCallManager;
import kit.app.base.managers.SessionManager;
import kit.app.base.model.ChannelEntry;
import kit.app.base.model.ChannelProfile;
import kit.app.base.model.InfoPanel;
import kit.app.base.model.MediaUser;
import kit.app.base.model.ViewController;
import kit.app.base.storage.ChannelDatabase;
import kit.app.media.MediaEvent;
import kit.app.media.ShareSource;

import org.json.JSONArray;
import org.json.JSONException;
import tv.ip.my.screenRecorder.RecorderService;
import tv.ip.my.util.ChannelViewPager;

public class MyVideoActivity extends BaseActivity implements CallController.CallControllerListener, ChannelHost, MediaCallManager.MediaCallListener, SessionManager.SessionListener, PhoneStateFragment.ChannelListener {
    public ViewGroup bottomContainer;
    public List<MediaUser> allUsers;
    public MediaRequest activeFragment;
    public String currentChannelId;
    public TextView countLabel;
    public View countBadge;
    public TextView channelNameText;
    public TextView elapsedText;
    public View headerView;
    public View footerView;
    public ImageButton uploadButton;
    public ImageButton shareButton;
    public boolean closing;
    public ImageButton recordButton;
    public String activeChannel;
    public FloatingActionMenu fabMenu;
    public View overlayView;
    public TextView statusText;
    public ViewGroup topContainer;
    public ViewGroup centerContainer;
    public ViewGroup sideContainer;
    public String channelName;
    public View topBar;
    public ImageButton micButton;
    public ImageButton lockButton;
    public Runnable tickRunnable;
    public Runnable keepAliveRunnable;
    public ImageButton writeButton;
    public ChannelViewPager viewPager;
    public TabLayout tabLayout;
    public ImageButton closeButton;
    public StreamFragment streamFragment;
    public ViewController chatFragment;
    public View bottomBar;
    public InfoPanel channelInfo;
    public SimpleDraweeView avatarView;
    public ChannelListListener userListListener;
    public UserListView channelListView;
    public ImageButton screenButton;
    public SettingsView mediaListener;
    public ImageButton videoButton;
    public VideoFragment channelState;
    public ImageButton switchButton;
    public AudioListener audioListener;
    public List<MediaUser> usersList;
    public List<MediaUser> channelList;
    public int confUnread = 0;
    public int activeIndex = 0;
    public Handler uiHandler = new Handler();
    public int pendingCount = 0;
    public final Map<String, Long> leavingUsers = Collections.synchronizedMap(new LinkedHashMap<>());
    public String channelTitle = "";
    public String pendingChannelName = null;
    public boolean recordingRequested = false;
    public boolean chatVisible = false;
    public boolean reconnectEnabled = false;
    public boolean closeOnBack = false;
    public Handler tickHandler = new Handler();
    public Handler hideHandler = new Handler();
    public CallSession activeTask = null;
    public MediaCallManager activeDialog2 = null;
    public boolean autoJoin = false;
    public SessionManager callController = null;
    public boolean cameraOverlay = false;
    public boolean launcherPending = false;
    public NotificationManager notificationManager = null;
    public long lastBackPressTime = 0L;
    public long backPressCount = 1L;
    public int retryCount = 0;

    public interface ChatListener {
        void onStreamStarted();

        void onViewerCountChanged(int count);

        void onVideoSizeChanged(Long streamId, int width, int height);

        void onChannelChanged(ShareSource.Profile profile);

        void onStreamStopped();

        void onMediaEvent(MediaEvent event);

        void onUsersChanged(List<MediaUser> users);

        void onConnected();

        void onDisconnected();

        void onStateChanged(int state);

        void onPlayerModeChanged(StreamFragment.Mode mode, Long streamId);

        void onVideoPositionChanged(Long streamId, int x, int y);

        void onUserStreamChanged(Long streamId, String userName, boolean enabled, boolean local);

        void onVideoTouched(Long streamId, MotionEvent event);

        void onReset();
    }

    public interface UserListView {}

    public interface ChannelListListener {
        void onChannelListUpdated(List<MediaUser> users);
    }

    public interface AudioListener {
        boolean isActive();

        void onExitRequested();

        void hideControls();
    }

    public interface SettingsView {}

    public class TabPagerAdapter extends h0 {
        public int pageCount = 3;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment e(int i) {
            switch (TabType.fromObject(tabLayout.g(i).a)) {
                case CHAT: {
                    if (AppController.instance.config.chatLayout >= 0) {
                        return new ChatFragment();
                    } else {
                        return new ChannelViewImpl();
                    }
                }
                case CONFERENCE:
                    return new ChannelUpdater();
                case SETTINGS:
                    return new ConferenceFragment();
                case EXTRA:
                    return MediaPreviewFragment.newInstance(appController.config.getExtraUrl(), true);
                case ROOM:
                    return new RoomFragment();
                case UNKNOWN:
                default:
                    return new Fragment();
            }
        }

        @Override
        public int c() {
            return pageCount;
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
            if (value == null) return UNKNOWN;
            return (TabType) value;
        }
    }

    public enum ShareMode {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA
    }

    public final void applyChannelState(boolean fromEvent, String event, String userName) {
        // These access controls need to be at the top, to work correctly from start.
        if (appController.isPresenter() || appController.isModerator()) {
            shareButton.setVisibility(View.VISIBLE);
            screenButton.setVisibility(View.VISIBLE);
        }

        if (appController.channel.audioConference) {
            if (AppController.debug)
                Log.d("MyVideoActivity", "onChannelMode: audio conference ");
            appController.audioEnabled = true;
            appController.videoEnabled = false;
        }

        if (appController.channel.sharingAllowed || appController.isModerator() || appController.isOwner()) {
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            uploadButton.setVisibility(View.GONE);
        }

        // Keep chat visible!
        if (chatFragment != null) {
            ((ChannelViewImpl) chatFragment).setChatVisible(true);
        }

        // Enable or disable the chat input depending on the channel's restrictions and the user's rights
        if (appController.channel.restrictedConference) {
            if (appController.isOperator() || appController.isOwner()) {
                if (chatFragment != null) chatFragment.setInputEnabled(true);
            }

            else {
                if (chatFragment != null) chatFragment.setInputEnabled(false);
            }
        }

        else if (appController.channel.isOpen() || appController.isOperator()) {
            if (chatFragment != null) chatFragment.setInputEnabled(true);
        }

        else {
            if (chatFragment != null) chatFragment.setInputEnabled(false);
        }

        if (fromEvent && event != null && userName != null && event.equalsIgnoreCase("v")) {
            userName.equalsIgnoreCase(appController.getUserName());
        }

        // User rights changed
        if (event != null &&
                (event.equalsIgnoreCase("o") ||
                        event.equalsIgnoreCase("w") ||
                        event.equalsIgnoreCase("g"))) {

            sortUserList();

            // Visual refresh of all lists
            if (channelListView != null)
                ((ChannelUpdater) channelListView).setUsers(channelList, allUsers, usersList);

            if (fromEvent && userName != null &&
                    userName.equalsIgnoreCase(appController.getUserName())) {
                setupOwnChannel();
            }

            if (appController.isModerator()) {
                if (isTabOfType(TabType.CONFERENCE) && !appController.restricted)
                    updateFabVisibility();
            } else if (!appController.isPresenter()) {
                hideFabMenu();
            }

            if (!appController.channel.isBroadcast())
                updateOpUsers();
        }

        if (appController.isModerator() || appController.canWrite()) {
            bottomContainer.setVisibility(View.VISIBLE);
            writeButton.setVisibility(View.VISIBLE);
        } else {
            bottomContainer.setVisibility(View.GONE);
            writeButton.setVisibility(View.GONE);
        }

        if (appController.channel.toolbarRestricted &&
                (!appController.isOperator()) &&
                (!appController.isPresenter())) {
            if (chatFragment != null)
                chatFragment.setToolbarVisible(false);
        } else {
            if (chatFragment != null)
                chatFragment.setToolbarVisible(true);
        }

        // Channel properties changed
        if (event == null || event.equalsIgnoreCase("U")) {
            if (appController.channel.isBroadcast())
                appController.refreshTransmission();
            else {
                usersList.clear();
                if (channelListView != null)
                    ((ChannelUpdater) channelListView).setUsers(channelList, allUsers, usersList);
                updateOpUsers();
            }
        }

        if (event != null && event.equalsIgnoreCase("H")) {
            onMediaIdReceived(0);
            appController.handleHideEvent();
        }

        if (mediaListener != null)
            ((ConferenceFragment) mediaListener).refresh();

        if (appController.restricted) {
            shareButton.setVisibility(View.GONE);
            screenButton.setVisibility(View.GONE);
            hideFabMenu();
        }

        if (appController.config.presentationActive) {
            shareButton.setVisibility(View.GONE);
            screenButton.setVisibility(View.GONE);
            hideFabMenu();
        }

        if (event != null && event.equalsIgnoreCase("C")) {
            runOnUiThread(new ChannelCreatedTask(this));
        }
    }

    @Override
    public void showNotificationFragment() {
        if (isOverlayVisible()) return;
        // Exit any other fragment that might be in the way
        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
        }

        // Get the Fragment Manager
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Get the Fragment Transaction
        c.l.b.a fragmentTransaction =
                new c.l.b.a(fragmentManager);

        fragmentTransaction.b(tv.ip.mano.R.id.root,
                new SendNotificationFragment());
        fragmentTransaction.d("send_notification_fragment");

        // Save the changes
        fragmentTransaction.f();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void reloadChannel() {
        try {
            if (reconnectEnabled && appController.channel != null &&
                    !appController.channel.closed) {

                ChannelProfile profile =
                        ChannelDatabase.instance.getChannel(appController.getChannelName());

                // Rejoin only when the channel is not locked
                if (profile == null || !profile.locked) {
                    appController.client.joinChannel(appController.getChannelName(), true, false, activeFragment);
                }
            }
        } catch (Exception ex) {

        }
    }

    public final void updateOpUsers() {
        Constants.OperatorMode op = Constants.OperatorMode.OPERATOR;
        Constants.OperatorMode even = Constants.OperatorMode.CHAT_MODERATOR;
        Constants.OperatorMode both = Constants.OperatorMode.CHAT_MODERATOR_AND_OPERATOR;

        if (AppController.debug)
            Log.d("MyVideoActivity", "updateOpUsers");

        if (!appController.config.isChatFilterEnabled()) return;

        Constants.OperatorMode none = Constants.OperatorMode.NONE;
        String[] modes = "g,o".split(",");
        Constants.OperatorMode mode;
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

        if (appController.channel.isBroadcast()) {
            return;
        }

        usersList.clear();

        ArrayList<String> opList = new ArrayList<>(appController.channel.operators);
        ArrayList<String> vipList = new ArrayList<>(appController.channel.moderators);

        // create an order Set with the opList and vipList depending on the selected filter mode
        TreeSet<String> modeUsers = new TreeSet<>();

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
        ArrayList<MediaUser> userList = new ArrayList<>();
        boolean containsOperator = false;

        for (String username : modeUsers) {
            MediaUser user = new MediaUser(username);
            user.status = ChannelDatabase.instance.getUserStatus(username);
            user.avatarUrl = ChannelDatabase.instance.getAvatarUrl(user.name);
            user.lastSeen = ChannelDatabase.instance.getLastSeen(user.name);
            updateUserInList(user);

            if (!containsOperator) {
                if (user.operatorLevel > 0) {
                    containsOperator = true;
                }
            }

            userList.add(user);
        }

        synchronized (leavingUsers) {
            leavingUsers.clear();
        }

        usersList.clear();
        usersList.addAll(userList);

        sortUserList();

        if (channelListView != null)
            ((ChannelUpdater) channelListView).setUsers(channelList, allUsers, usersList);

        if (!containsOperator) {
            confUnread = 0;
            updateBadges();
        }
    }

    @Override
    public void hideControls() {
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        viewPager.setPagingEnabled(false);

        if (chatVisible && overlayView != null && isTabOfType(TabType.CHAT)) {
            overlayView.setVisibility(View.GONE);
        }

        if (channelInfo != null) {
            ((InfoFragment) channelInfo).writeField.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProfileChanged(ShareSource.Profile newProfile, boolean saving) {
        // Clamp the profile to the maximum the channel allows
        AppController controller = AppController.instance;
        ShareSource.Profile maxAllowed = controller.getMaxProfile(controller.channel.maxProfile);
        if (newProfile.level > maxAllowed.level) {
            newProfile = maxAllowed;
        }

        if (saving) {
            AppController.instance.saveProfile(newProfile);
        }

        // Broadcast profile changes to the registered listeners
        if (listeners != null && !listeners.isEmpty()) {
            for (Object listener : listeners) {
                if (listener != null)
                    ((ChatListener) listener).onChannelChanged(newProfile);
            }
        }

        // Update recording service if needed
        if (appController.config.isRecordingEnabled()) {
            Intent startIntent = new Intent(MyVideoActivity.this, RecorderService.class);
            startIntent.setAction("iptv.intent.action.CHANGE_PROFILE");
            startService(startIntent);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null)
                    ((ConferenceFragment) mediaListener).refresh();
            }
        });
    }

    @Override
    public void refreshUserState() {
        ChannelEntry profile =
                ChannelDatabase.instance.getChannel(currentChannelId);

        // Update channel in all lists
        MediaUser myProfile = findChannelByName(profile.name, usersList);
        if (myProfile != null) {
            myProfile.avatarUrl = profile.avatarUrl;
            myProfile.displayName = profile.getDisplayName();

            if (channelListView != null)
                ((ChannelUpdater) channelListView).setUsers(channelList, allUsers, usersList);

        }

        MediaUser myProfile2 = findChannelByName(profile.name, channelList);
        if (myProfile2 != null) {
            myProfile2.avatarUrl = profile.avatarUrl;
            myProfile2.displayName = profile.getDisplayName();

            if (channelListView != null)
                ((ChannelUpdater) channelListView).setUsers(channelList, allUsers, usersList);
        }

        // Tint the lock button when the current channel is locked
        if (appController.getChannelName() != null && currentChannelId.equalsIgnoreCase(appController.getChannelName())) {
            ChannelProfile chProfile =
                    ChannelDatabase.instance.getChannel(appController.getChannelName());
            if (chProfile != null && chProfile.locked) {
                lockButton.setColorFilter(AppController.resolveColor(this, tv.ip.mano.R.color.accentColor));
            } else {
                lockButton.setColorFilter(AppController.resolveColor(this, tv.ip.mano.R.color.white));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123) {
            if (appController.config.isRecordingEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Settings.canDrawOverlays(getApplicationContext())) {
                            if (AppController.debug)
                                Log.v("VIDEOCAPTURELOG", "We already have permission for it.");

                            Intent startIntent = new Intent(Objects.requireNonNull(MyVideoActivity.this), RecorderService.class);
                            startIntent.setAction("iptv.intent.action.LAUNCHER");
                            startService(startIntent);
                            launcherPending = false;

                            Intent ris = new Intent(Objects.requireNonNull(MyVideoActivity.this), RecorderService.class);
                            ris.setAction("iptv.intent.action.START_RECORDING");
                            ris.putExtra("camera_overlay", cameraOverlay);
                            startService(ris);

                            initTransmission();

                        } else {
                            // Overlay permission missing: reset the share state
                            recordingRequested = false;
                            setShareMode(ShareMode.NONE);
                            stopTransmission();
                        }
                    }
                }, 1000);
            }
        }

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

                        appController.client.inviteUsers(userList, appController.channelTopic, appController.hasChannelKey ?
                                appController.getChannelKey() : null, channelTitle, AppController.instance.getDisplayName(), activeFragment);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override // Manage backpress to close fragments correctly
    public void onBackPressed() {

        if (activeDialog2 != null && activeDialog2.busy)
            return;

        if (callController != null && callController.active)
            return;

        if (fabMenu.l) {
            fabMenu.a(true);
            return;
        }

        if (getSupportFragmentManager().J() > 0) {
            getSupportFragmentManager().X();
            return;
        }

        if (channelState != null) {
            if (channelState.expanded) {
                channelState.collapse();
                return;
            }
            else {
                closeFragment();
                return;
            }
        }

        if (chatFragment != null) {
            if (((VideoView) chatFragment).expanded) {
                ((VideoView) chatFragment).collapse();
                return;
            }
        }

        if (isTabOfType(TabType.EXTRA)) {
            if (audioListener != null && audioListener.isActive()) {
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

            if (lastBackPressTime != 0 && currentTime > lastBackPressTime + 2000) {
                backPressCount = 0;
            }

            if (backPressCount == 0) {
                Toast.makeText(MyVideoActivity.this,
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

        closeActivity(false);
    }
}
