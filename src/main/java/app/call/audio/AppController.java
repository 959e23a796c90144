package app.call.audio;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.list.ChannelListManager;
import app.channel.list.ChannelListType;
import app.channel.list.ChannelResponseCallback;
import app.channel.list.ChannelRequest;
import app.chat.WebChatController;
import app.cloud.command.CloudStreamController;
import app.chat.attachment.AttachmentCategory;
import app.model.CallRequest;
import app.model.ChannelListItem;
import app.model.ChannelSettings;
import app.model.ChatMessage;
import app.model.StatisticsLog;
import app.quiz.PollServicesController;
import app.quiz.QuizServicesController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import app.stream.BitrateProfiles;
import app.util.AnalyticsTracker;
import app.util.ChatNotification;
import app.util.Logger2;
import app.video.playlist.YouTubePlayerController;
import app.wallet.WalletManager;
import tv.ip.mano.R;
import tv.ip.my.BuildConfig;
import tv.ip.my.activities.CallActivity;
import tv.ip.my.activities.MissingPlatform;
import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.my.activities.MyTutorial;
import tv.ip.my.activities.MyUriActivity;
import tv.ip.my.util.AppWebView;
import tv.ip.my.util.IrmDefs;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.MyHeartJni;
import tv.ip.myheart.core.MyEngine;

/**
 * The application's core: one instance per process (IptvAppController, created by MyApp).
 * It holds the settings, the API client, the current channel and call, the listeners of the
 * screens, and starts the services, the sign-in and the main screen.
 */
public class AppController implements LocationListener, ApiClient.ApiListener, SponsorController.SponsorCallback {

    public static AppController instance;

    public static boolean DEBUG = BuildConfig.DEBUG;
    public static final boolean cacheDisabled = false;
    public static final boolean removeAccountEnabled = true;

    public enum AppPhase { UNKNOW, MAIN, TRANSMISSION, EXIT_TRANSMISSION }
    public enum ServerType { AUTOMATIC, USER_DEFINED, SPONSORED }
    public enum QualityLevel { DOWNLOAD_QUALITY_ORIGINAL, DOWNLOAD_QUALITY_LOW }

    // lifecycle
    public Application context;
    public AppPhase phase = AppPhase.UNKNOW;
    public Activity currentActivity;
    public boolean running = false;
    public boolean inBackground = false;
    public boolean keepRunning = false;
    public boolean closing = false;
    public boolean active = false;
    public Timer backgroundTimer;
    public TimerTask backgroundTask;
    public Handler mainHandler;
    public Runnable stopChannelMediaRunnable;
    public Runnable networkChangedRunnable;
    public ExecutorService executor;
    public boolean serviceBound = false;
    public ServiceConnection serviceConnection;
    public NotificationManager notificationManager;

    // version check
    public boolean appDeprecated = false;
    public boolean updateAvailable = false;
    public boolean updateDismissed = false;
    public String updateUrl = "market://details?id=" + BuildConfig.APPLICATION_ID;

    // listeners
    public final List<SyncListener> listeners = Collections.synchronizedList(new ArrayList<SyncListener>());
    public final List<ForegroundListener> foregroundListeners = Collections.synchronizedList(new ArrayList<ForegroundListener>());

    // settings and services
    public AppSettings settings;
    public ChannelSettings channelSettings;
    public NotificationController notificationController;
    public SponsorController sponsorController;
    public AnalyticsTracker analytics;
    public RoomDataCache roomDataCache;
    public ChatRoomController chatRoomController;
    public ChannelListManager channelListManager;
    public WebChatController webChatController;
    public YouTubePlayerController youTubePlayerController;
    public QuizServicesController quizServices;
    public PollServicesController pollServices;
    public StatisticsLog statisticsLog;
    public WindowFocusLog windowFocusLog;
    public AudioController audioController;
    public AppWebView sharedWebView;
    public WebView webView;
    public MyHeartEngine engine;
    public CloudStreamController cloudStreamController;
    public BitrateProfiles bitrateProfiles;

    // session
    public boolean sessionActive = false;
    public boolean busy = false;
    public boolean appearOnline = true;
    public long sequenceOffset = 0;
    public long lastId = 0;
    public long serverTimeBase = 0;
    public long elapsedTimeBase = 0;

    // current channel
    public String channelName;
    public String pendingChannel;
    public String pendingDeepLink;
    public String pendingUrl;
    public String lastChannel;
    public String channelPassword;
    public boolean privateChannel = false;
    public boolean channelMinimized = false;
    public boolean isDisconnecting = false;
    public String enterErrorDetail = "";
    public int commandCounter = 0;
    public String currentChatNick;
    public final Set<String> collaborators = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> mutedUsers = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> txUsers = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> onlineUsers = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> typingUsers = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> recordingUsers = Collections.synchronizedSet(new HashSet<String>());
    public final Map<String, UserVolume> userVolumes = Collections.synchronizedMap(new HashMap<String, UserVolume>());
    public final Map<Long, ChannelRequest> pendingRequests = Collections.synchronizedMap(new HashMap<Long, ChannelRequest>());

    // channel list
    public String category = "";
    public String allCategory = "all_cats";
    public String defaultCategory = "all_cats";
    public String savedCategory = "";
    public String filterText = "";
    public String categoryFilter;
    public final List<AttachmentCategory> categories = new ArrayList<AttachmentCategory>();

    // media
    public boolean audioOnly = false;
    public boolean videoEnabled = true;
    public boolean micMuted = false;
    public boolean speakerMuted = false;
    public boolean speakerOn = false;
    public boolean cameraPaused = false;
    public int micVolume = 100;
    public boolean audioRxEnabled = true;
    public boolean videoRxEnabled = true;
    public boolean audioRxOffByUser = false;
    public boolean videoRxOffByUser = false;
    public boolean videoTxOffByUser = false;
    public boolean txBlocked = false;
    public boolean suppressMedia = false;
    public boolean canRequestTx = false;
    public boolean pendingTx = false;
    public boolean transmitting = false;
    public boolean recording = false;
    public QualityLevel rxQuality = QualityLevel.DOWNLOAD_QUALITY_ORIGINAL;
    public BitrateProfiles.BitrateProfile txProfile;
    public boolean roomLocked = false;
    public boolean showPip = true;

    // player
    public boolean playerPending = false;
    public boolean playerFullscreen = false;
    public boolean playerVideo = false;
    public String playerChannel;

    // calls
    public CallRequest pendingInvite;
    public String pendingUser;
    public final ArrayList<String> callUsers = new ArrayList<String>();
    public boolean transmissionLink = false;
    public boolean callLink = false;
    public boolean myCall = false;
    public okhttp3.Call linkCall;

    // location
    public boolean locationRequested = false;
    public boolean locationListening = false;

    // messages, downloads and uploads
    public final Set<Long> pendingDownloadIds = Collections.synchronizedSet(new HashSet<Long>());
    public final Set<String> pendingNames = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> pendingKeys = Collections.synchronizedSet(new HashSet<String>());
    public final List<ChatMessage> pendingQueue = Collections.synchronizedList(new ArrayList<ChatMessage>());
    public boolean flushNeeded = false;
    public boolean confirmPending = false;
    public boolean confirmInProgress = false;
    public int pendingUploads = 0;
    public PowerManager.WakeLock uploadWakeLock;

    public AppController(Application application, AppConfig config) {
        instance = this;
        this.context = application;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        this.settings = new AppSettings(application);
        this.channelSettings = new ChannelSettings();
        this.analytics = new AnalyticsTracker(application);
        this.roomDataCache = new RoomDataCache();
        this.channelListManager = new ChannelListManager();
        this.channelListManager.app = this;
        this.channelListManager.handler = mainHandler;
        this.channelListManager.refreshTask = new app.channel.list.ChannelListRefresher(channelListManager);
        this.webChatController = new WebChatController();
        this.youTubePlayerController = new YouTubePlayerController();
        this.statisticsLog = new StatisticsLog(application);
        this.audioController = new AudioController(application);
        this.windowFocusLog = new WindowFocusLog();
        this.cloudStreamController = new CloudStreamController(this);
        // the class rooms' chat, on its own engine: a room's chat screen (RoomChatFragment) enters its room through it
        this.chatRoomController = new ChatRoomController(application, roomDataCache);
        this.notificationController = new NotificationController(application, this, settings.appName, settings.appVersion, settings.mainApiUrl);
        this.sponsorController = new SponsorController(application, this);
        this.stopChannelMediaRunnable = new Runnable() {
            @Override
            public void run() {
                terminateEngine();
            }
        };
        this.networkChangedRunnable = new Runnable() {
            @Override
            public void run() {
                refreshSponsor();
            }
        };
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // back in the front: the engine that the background stopped (IptvAppController.onEnterBackground) starts again
        this.foregroundListeners.add(new ForegroundListener() {
            @Override
            public void onAppForeground() {
                if (engine != null && engine == stoppedEngine && isLoggedIn()) startEngine();
            }
        });
        this.serverTimeBase = getServerTime();
        this.elapsedTimeBase = SystemClock.elapsedRealtime();
        // the privacy screen's switch, saved there (MyPrivacySettingsActivity)
        Boolean appear = ChatDatabase.instance != null ? ChatDatabase.instance.getBooleanSetting("privacy_appear_online_key") : null;
        this.appearOnline = appear == null || appear;
    }

    public static AppController getInstance() {
        return instance;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Whether an account was set up on this device (the registration was gone through once). */
    public boolean isInitialized() {
        return UserConfDb.instance != null && !UserConfDb.instance.getAllUserConfs().isEmpty();
    }

    public void startServices() {
        Logger2.log("AppController", "startServices");
        running = true;
        initServices();
    }

    /** Gives the API client the saved account's credentials and starts the services that need them. */
    public void initServices() {
        UserAccount account = settings.serverInfo;
        if (account == null || !isLoggedIn() || (account.userId.equals(notificationController.deviceId2) && engine != null)) {
            return;
        }
        notificationController.deviceId2 = account.userId;
        notificationController.deviceKey = account.token;
        notificationController.deviceId = account.userId;
        notificationController.setAuthToken(account.token);
        try {
            webChatController.init(context);
            sponsorController.initialize();
        } catch (Exception e) {
            Logger2.logException(e);
        }
        if (settings.pushToken != null && !settings.pushToken.isEmpty()) {
            notificationController.setToken(settings.pushToken, null);
        }
        startEngine();
    }

    public void stopServices() {
        Logger2.log("AppController", "stopServices");
        running = false;
        sessionActive = false;
        stopBackgroundWork();
        try {
            sponsorController.terminate();
        } catch (Exception e) {
            Logger2.logException(e);
        }
        if (serviceBound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception ignored) {
            }
            serviceBound = false;
        }
    }

    /** Also stops the engine: logout calls it where the other version stops the engine (MyBaseActivity.java:583). */
    public void stopBackgroundWork() {
        terminateEngine();
        if (backgroundTask != null) backgroundTask.cancel();
        if (backgroundTimer != null) backgroundTimer.cancel();
        backgroundTask = null;
        backgroundTimer = null;
        mainHandler.removeCallbacks(stopChannelMediaRunnable);
    }

    /** Called by BackgroundTimerTask when no screen came back to the front. */
    public void onEnterBackground() {
        try {
            getLocationManager().removeUpdates(this);
            locationListening = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger2.log("AppController", "onEnterBackground");
    }

    public void setTaskRemoved(boolean removed) {
        if (removed && phase != AppPhase.TRANSMISSION) {
            terminateEngine();
        }
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    public boolean shouldCloseApp(CallActivity activity) {
        return activity.isTaskRoot() && !activity.isChangingConfigurations();
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public YouTubePlayerController getPlayerManager() {
        return youTubePlayerController;
    }

    public void removeActivity(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /** Opens the main screen for a signed-in user, the registration otherwise. */
    public void openMain(Activity activity) {
        if (closing) {
            closing = false;
            return;
        }
        // the engine's library did not load on this device (every BaseActivity would close): the screen that says so
        if (MyHeartJni.nativeLoadFailed == 1) {
            Intent missing = new Intent(activity, MissingPlatform.class);
            missing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(missing);
            return;
        }
        phase = AppPhase.MAIN;
        Intent intent = new Intent(activity, isLoggedIn() ? AppSettings.getMainClass() : MyRegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (pendingChannel != null) {
            intent.putExtra("SINGLE_AUTH_EXTRA", true);
            intent.putExtra("SIP_CHANNEL", pendingChannel);
        }
        activity.startActivity(intent);
        if (isLoggedIn()) {
            openTutorial(activity);
        }
    }

    /** Opens the tutorial over the main screen until the user has closed it once (MyTutorial saves tutorial_viewed). */
    public void openTutorial(Activity activity) {
        if (!context.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getBoolean("tutorial_viewed", false)) {
            Intent intent = new Intent(activity, MyTutorial.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /** Starts over at the registration, after the account was signed out or lost its credentials. */
    public void restartApp(Activity activity) {
        reset();
        sessionActive = false;
        phase = AppPhase.UNKNOW;
        Intent intent = new Intent(activity, MyRegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /** Brings the state up as on a normal start, when a screen was opened before the main one (an incoming call). */
    public void resetApp(Activity activity) {
        reset();
        phase = AppPhase.MAIN;
        if (!running) {
            startServices();
        }
    }

    /** Forgets the current channel and call. */
    public void reset() {
        channelName = null;
        channelPassword = null;
        privateChannel = false;
        channelMinimized = false;
        channelSettings.reset();
        collaborators.clear();
        mutedUsers.clear();
        txUsers.clear();
        callUsers.clear();
        pendingUser = null;
        myCall = false;
        audioOnly = false;
        videoEnabled = true;
        micMuted = false;
        speakerMuted = false;
        cameraPaused = false;
        transmitting = false;
        pendingTx = false;
    }

    // ---------------------------------------------------------------- listeners

    public void registerListener(SyncListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterListener(SyncListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** A registration code read from an SMS (MyiptvSMSReceiver): handed to the screens, as the registration's SMS step waits for it. */
    public void notifySMSCode(String code) {
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onTokenChanged(code);
            }
        }
    }

    // ---------------------------------------------------------------- API client callbacks

    @Override
    public void onAuthRequired() {
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onLoginRequired();
            }
        }
    }

    @Override
    public void onResponse(ChatNotification notification) {
        if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_GET_USER_INFO) {
            busy = false;
            sessionActive = notification.error == null;
            UserAccount account = settings.serverInfo;
            if (sessionActive && account != null) {
                if (notification.userName != null) account.setUserName(notification.userName, true);
                if (notification.email != null) account.setEmail(notification.email, true);
                if (notification.avatarId != null) account.setAvatarId(notification.avatarId, true);
                account.setGuest(notification.fromSelf, true);
                getWallet().refresh(null);
            }
        }
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l instanceof EmptyCallbackListener) ((EmptyCallbackListener) l).onProfileLoaded(notification);
            }
        }
    }

    public void handleError(ApiException error, ChatNotification.NotificationType type, Object data) {
        Logger2.error("AppController", "request " + type + " failed: " + (error != null ? error.getMessage() : ""));
        ChatNotification notification = new ChatNotification();
        notification.notificationType = type;
        notification.error = error;
        notification.payload = data;
        onResponse(notification);
    }

    // ---------------------------------------------------------------- session and identity

    public boolean isLoggedIn() {
        return settings.serverInfo != null && settings.serverInfo.isLoggedIn();
    }

    public boolean isSignedIn() {
        return sessionActive && isLoggedIn();
    }

    // an account was saved on this device (the registration got its credentials) and its session is to be continued
    public boolean needsLogin() {
        return isLoggedIn();
    }

    public boolean needsAccountCreation() {
        UserAccount account = settings.serverInfo;
        return account != null && (account.nick == null || account.nick.length() == 0);
    }

    public boolean hasSavedSession(Context context) {
        return UserConfDb.instance != null && UserConfDb.instance.hasActiveUser();
    }

    /** Takes up the account saved on this device and opens the main screen. */
    public void resumeSession(Activity activity) {
        settings.serverInfo = UserConfDb.instance.getActiveUser();
        initServices();
        refreshSession();
        openMain(activity);
    }

    /** Asks the server for the account's state; onResponse marks the session active. */
    public void refreshSession() {
        if (!isLoggedIn()) return;
        busy = true;
        int mcc = 0;
        int mnc = 0;
        try {
            mcc = sponsorController.sponsorStatus.mcc;
            mnc = sponsorController.sponsorStatus.mnc;
        } catch (Exception ignored) {
        }
        notificationController.getUserInfoByLocation(settings.serverInfo.userId, settings.serverInfo.token, mcc, mnc);
    }

    public void ensureRegistered() {
        if (isLoggedIn() && notificationController.deviceId2 == null) {
            initServices();
        }
    }

    public void stopRegistration() {
        sessionActive = false;
        busy = false;
        notificationController.deviceId2 = null;
        notificationController.deviceKey = null;
        notificationController.setAuthToken("");
        // logout keeps no engine (stopBackgroundWork stopped it): the next sign-in or new account starts its own
        engine = null;
    }

    public void clearPendingRegistration() {
        ChatDatabase.instance.deleteSetting("pending_registration_key");
    }

    public void clearTermsRequest() {
        ChatDatabase.instance.deleteSetting("terms_request_key");
    }

    public String getOwnNick() {
        UserAccount account = settings.serverInfo;
        return account != null && account.nick != null ? account.nick.toString() : "";
    }

    public String getLoginUser() {
        return settings.serverInfo != null ? settings.serverInfo.userId : null;
    }

    public String getLoginPassword() {
        return settings.serverInfo != null ? settings.serverInfo.token : null;
    }

    public boolean isGuest() {
        return settings.serverInfo != null && settings.serverInfo.guest;
    }

    /** The account's sync flag, which the profile's location switch shows (SyncToggleListener). */
    public boolean isSyncEnabled() {
        return isSharingLocation();
    }

    public boolean isValidNick(String nick) {
        return nick != null && nick.matches("[A-Za-z0-9_.-]{3,20}");
    }

    public boolean isValidName(String name) {
        return name != null && name.trim().length() >= 2;
    }

    public String getSuggestedNick() {
        UserAccount account = settings.serverInfo;
        String base = account != null && account.userName != null ? account.userName : "user";
        return base.replaceAll("[^A-Za-z0-9_]", "").toLowerCase(Locale.ENGLISH) + (new Random().nextInt(900) + 100);
    }

    public boolean canEnableLocation() {
        LocationManager manager = getLocationManager();
        return manager != null && (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /** Sets or clears the IRM user mode "appear offline" through the engine, when one runs. */
    public void publishAppearOnline(boolean online) {
        MyEngine core = core();
        if (core != null) core.requestSetUserMode((online ? "-" : "+") + IrmDefs.UserModeCode.APPEAROFFLINE);
    }

    public boolean isUserOnline(String nick) {
        return nick != null && onlineUsers.contains(nick.toLowerCase(Locale.ENGLISH));
    }

    public boolean isUserTyping(String nick) {
        return nick != null && typingUsers.contains(nick);
    }

    public boolean isUserRecording(String nick) {
        return nick != null && recordingUsers.contains(nick);
    }

    /** The name shown for a nick: the contact's name when known. */
    public String getDisplayName(String nick) {
        if (nick == null) return "";
        String stripped = AppSettings.stripDeviceSuffix(nick);
        String name = ChatDatabase.instance != null ? ChatDatabase.instance.getUserName(stripped) : null;
        return name != null && !name.isEmpty() ? name : stripped;
    }

    /** A user's avatar changed: the cached images go, so that the new one is loaded. */
    public static void onAvatarChanged(String nick) {
        if (instance == null || nick == null) return;
        try {
            com.facebook.imagepipeline.core.ImagePipeline pipeline = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline();
            pipeline.evictFromCache(android.net.Uri.parse(instance.settings.getUserAvatarUrl(nick)));
            pipeline.evictFromCache(android.net.Uri.parse(instance.settings.getUserAvatarThumbUrl(nick)));
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------- server clock and ids

    /** Now, by the server's clock. */
    public long getServerTime() {
        return System.currentTimeMillis() + settings.serverTimeDiff;
    }

    public long getServerTimeOffset() {
        return settings.serverTimeDiff;
    }

    /** Recomputes the offset after the device's clock was changed: the server's clock went on as the monotonic one. */
    public void updateServerTsDiff() {
        long serverNow = serverTimeBase + (SystemClock.elapsedRealtime() - elapsedTimeBase);
        settings.serverTimeDiff = serverNow - System.currentTimeMillis();
        ChatDatabase.instance.setLongSetting("server_ts_diff_key", settings.serverTimeDiff);
    }

    public static long toLocalTime(long serverTime) {
        return instance != null ? serverTime - instance.settings.serverTimeDiff : serverTime;
    }

    public long getSequenceOffset() {
        return sequenceOffset;
    }

    /** A new id for a local message: the server time, never twice the same. */
    public synchronized long nextId() {
        long id = getServerTime();
        if (id <= lastId) id = lastId + 1;
        lastId = id;
        return id;
    }


    public static long startOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String formatTime(long millis, boolean withHours) {
        long seconds = millis / 1000;
        if (withHours) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatCount(int count, boolean shortForm) {
        if (!shortForm || count < 1000) return String.valueOf(count);
        if (count < 1000000) return String.format(Locale.ENGLISH, "%.1fk", count / 1000f);
        return String.format(Locale.ENGLISH, "%.1fM", count / 1000000f);
    }

    // ---------------------------------------------------------------- colours

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** Called while the settings are built: the colour the screens' gradients start from. */
    public static void initColors(Application application, int colorRes) {
        gradientStartColor = ContextCompat.getColor(application, colorRes);
    }

    public static int gradientStartColor;

    public static Drawable getGradientBackground(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{gradientStartColor, getColor(context, R.color.mainColor)});
    }

    // ---------------------------------------------------------------- urls and files

    /** The API server, or the sponsor's while the sponsor covers this traffic (chat or files). */
    public String getBaseUrl(boolean chat, boolean file) {
        try {
            if (sponsorController.sponsorServer != null && sponsorController.isSponsored(chat, file, null, false)) {
                return sponsorController.sponsorServer.masServer;
            }
        } catch (Exception ignored) {
        }
        return notificationController.baseUrl;
    }

    /** A media url on the content server, moved to the sponsor's content server while sponsored. */
    public String getMediaUrl(String url) {
        try {
            if (url != null && sponsorController.sponsorServer != null && sponsorController.isSponsored(true, true, null, false)) {
                return url.replace(settings.staticBaseUrl, sponsorController.sponsorServer.contentServer);
            }
        } catch (Exception ignored) {
        }
        return url;
    }

    public String getDefaultSipServer() {
        return settings.sipServerDefault;
    }

    public int getDefaultSipPort() {
        return AppSettings.defaultSipPort;
    }

    public String getMasServerUrl() {
        return settings.mainApiUrl;
    }

    /** Where shared media is scaled before sending: outside the app's data folder, which sending refuses. */
    public String getTempPath() {
        File dir = new File(context.getExternalCacheDir(), "shared");
        dir.mkdirs();
        return dir.getPath();
    }

    /** The local file of a message's media, named after the message under the app's files. */
    public String buildFilePath(ChatMessage message, String fileName) {
        File dir = new File(context.getExternalFilesDir(null), message.isGroup ? "groups" : "chats");
        dir.mkdirs();
        return new File(dir, fileName).getPath();
    }

    public String resolveFilePath(ChatMessage message, String contentType) {
        String extension = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        return String.format(Locale.ENGLISH, "%s_%d.%s", message.sender, message.sequence, extension != null ? extension : "bin");
    }

    public void onFileDownloaded(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(android.net.Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    public boolean isDownloading(long sequence) {
        return pendingDownloadIds.contains(sequence);
    }

    /** Downloads a received message's media, once. */
    public void downloadMedia(ChatMessage message) {
        if (message == null || message.mediaUri == null || pendingDownloadIds.contains(message.sequence)) return;
        pendingDownloadIds.add(message.sequence);
        notificationController.downloadMedia(getMediaUrl(message.mediaUri), new UploadCallback(this, message));
    }

    public void updateNotificationFile(ChatNotification notification) {
        ChatDatabase.instance.setMediaUriDownloaded(notification.sentAt, notification.mediaUrl);
        notifyFileUpdated(new ChatMessage(notification));
    }

    /** A message's media was uploaded (UploadResponseCallback): stores it, tells the screens and sends the message. */
    public void updateMessage(ChatMessage message, boolean persist) {
        if (persist) {
            ChatDatabase.instance.setMediaUriDownloaded(message.sequence, message.mediaUri);
            ChatDatabase.instance.setMessageStatus(message.sequence, message.status);
        }
        notifyFileUpdated(message);
        sendMessage(message, true);
    }

    public void notifyFileUpdated(ChatMessage message) {
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onFileUpdated(message);
            }
        }
    }

    public static void onUploadFinished(AppController controller) {
        controller.pendingUploads--;
        if (controller.pendingUploads < 0) controller.pendingUploads = 0;
    }

    // ---------------------------------------------------------------- notifications

    public void postNotificationStatus(long sequence, ChatNotification.NotificationStatus status) {
        ChatDatabase.instance.setMessageStatus(sequence, status.ordinal());
        new NotifyListenersTask(this, sequence, status, true).run();
        notifyWebChatStatus(sequence, status);
    }

    /** A message's status changed: a running web-chat session is told. */
    public void notifyWebChatStatus(long sequence, ChatNotification.NotificationStatus status) {
        if (webChatController.restoreSession()) webChatController.onPrivateMessageStatusChange(sequence, status, false);
    }

    /** Stores an incoming message or notice and tells the screens. */
    public void addNotification(ChatNotification notification) {
        ChatMessage message = new ChatMessage(notification);
        ChatDatabase.instance.addPrivateMessage(message);
        notifyMessage(notification);
    }

    public void notifyMessage(ChatNotification notification) {
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onItemSaved(notification);
            }
        }
        refreshBadge();
        // a received private or group message whose chat is not the open one is notified
        String chat = notification.targetUser != null ? notification.targetUser : notification.sender;
        if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_CHAT && notification.channel == null
                && notification.direction == ChatNotification.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED && chat != null && !isCurrentChat(chat)) {
            showNotification(chat.hashCode(), "messages_notification_channel", context.getString(R.string.messages_notification_channel),
                    getDisplayName(notification.sender) + ": " + notification.message,
                    new Intent(context, MyUriActivity.class).setData(android.net.Uri.parse("myiptv://privmsg?target=" + chat)));
        }
    }

    public void refreshBadge() {
        int count = ChatDatabase.instance.countUnreadIncoming();
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onBadgeChanged(count);
            }
        }
    }

    /** The conversation of a group or user changed (renamed, left, a notice): tells the screens. */
    public void updateConversation(String target, ChatNotification notification) {
        if (notification != null) {
            addNotification(notification);
        }
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onFolderChanged(target);
            }
        }
    }

    public void notifyCallMissed(String source) {
        String text = getDisplayName(source) + ": " + context.getString(R.string.call_ended);
        showNotification(source.hashCode(), "messages_notification_channel", context.getString(R.string.messages_notification_channel), text,
                new Intent(context, MyUriActivity.class).setData(android.net.Uri.parse("myiptv://privmsg?target=" + source)));
    }

    public void showNotification(int id, String channelId, String channelTitle, String text, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(getColor(context, R.color.mainColor))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setWhen(getServerTime())
                .setContentIntent(pendingIntent);
        notificationManager.notify(id, builder.build());
    }

    /** The notification of an ongoing call or channel (id 3), that brings its screen back. */
    public static Notification createNotification(Context context) {
        AppController app = instance;
        String channelId = "inside_channel_notification_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.inside_channel_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, context.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(getColor(context, R.color.mainColor))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(app.channelName != null ? app.getChannelTitle(app.channelName) : context.getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    // ---------------------------------------------------------------- sponsor

    /** The sponsor's settings changed: requests go to the sponsored or the default server from now on. */
    public void refreshSponsor() {
        try {
            boolean sponsored = sponsorController.sponsorServer != null && sponsorController.isSponsored(true, false, null, false);
            if (sponsored) {
                sponsorController.setCurrentServer(sponsorController.sponsorServer.host, sponsorController.sponsorServer.port);
            } else {
                sponsorController.setCurrentServer(sponsorController.defaultServer.host, sponsorController.defaultServer.port);
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onAvailabilityChanged(sponsorController.sponsorServer != null);
            }
        }
    }

    // ---------------------------------------------------------------- location

    public boolean isSharingLocation() {
        return settings.serverInfo != null && settings.serverInfo.sharingLocation;
    }

    /** Sends the device's location to the server (an empty one for 0,0: not shared). */
    public void updateLocation(double latitude, double longitude) {
        settings.setLastLocation(latitude, longitude);
        if (!isLoggedIn()) return;
        JSONObject payload = new JSONObject();
        try {
            JSONArray location = new JSONArray();
            if (longitude != 0 && latitude != 0) {
                location.put(latitude);
                location.put(longitude);
            }
            payload.put("location", location);
            notificationController.post2(String.format("/device/%s/set", notificationController.deviceId2),
                    okhttp3.RequestBody.create(NotificationController.jsonMediaType(), payload.toString()),
                    ChatNotification.NotificationType.NOTIFICATION_SET_LOCATION, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        locationRequested = false;
        try {
            getLocationManager().removeUpdates(this);
        } catch (Exception ignored) {
        }
        updateLocation(location.getLatitude(), location.getLongitude());
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onLocationChanged(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // ---------------------------------------------------------------- service notification

    public static Notification buildServiceNotification(Context context) {
        String channelId = "main_service_notification_channel";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    // ---------------------------------------------------------------- engine

    /**
     * Starts the engine of the signed-in account on the IRM server of the settings. Its events go to the
     * screens through EngineDispatcher; the channel screen's transmission profiles are the engine's.
     */
    public void startEngine() {
        // without the engine's library the launcher shows MissingPlatform (openMain)
        if (MyHeartJni.nativeLoadFailed == 1) return;
        engine = new MyHeartEngine(context, new EngineDispatcher(this), true);
        bitrateProfiles = new BitrateProfiles(engine.engine);
        engine.engine.start2(settings.sipServerHost, settings.sipPort, getOwnNick(), getLoginUser(), getLoginPassword(),
                0, 0, 4, false, false, engineVersion(), false, false);
    }

    /** The client version the engine gives the server. */
    public String engineVersion() {
        return String.format(Locale.ENGLISH, "android.%s.%d %s %d %s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
                settings.appName, Build.VERSION.SDK_INT, Build.MODEL != null ? Build.MODEL.replaceAll("[^a-zA-Z0-9]", "") : "");
    }

    /** The engine of the current channel: a class room's own (chatRoomController's, which entered it), else the app's. */
    public MyHeartEngine channelEngine() {
        return isRoomMode() ? chatRoomController.chatManager.engine : engine;
    }

    /** The native engine of the current channel, when one runs. */
    public MyEngine channelCore() {
        MyHeartEngine current = channelEngine();
        if (current == null || current.client == null) return null;
        return current.client.engine;
    }

    /** The native engine of the app, when one runs. */
    public MyEngine core() {
        if (engine == null || engine.client == null) return null;
        return engine.client.engine;
    }

    /** The engine last stopped by terminateEngine, until a new one starts. */
    public MyHeartEngine stoppedEngine;

    public void terminateEngine() {
        stoppedEngine = engine;
        MyEngine core = core();
        if (core != null) {
            core.requestLeaveChannel();
            core.nativeStop();
        }
        transmitting = false;
        if (phase == AppPhase.TRANSMISSION) {
            phase = AppPhase.EXIT_TRANSMISSION;
        }
    }

    /** Sends a command (CTCP style when asked) to a user or a service nick through the engine. */
    public void sendCommand(String text, String target, boolean ctcp) {
        MyEngine core = core();
        if (core == null || text == null || target == null) return;
        String payload = ctcp ? '\u0001' + text.trim() + '\u0001' : text;
        try {
            core.sendPrivateMessage(payload.getBytes("UTF-8"), target, !ctcp);
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a control word (TYPING/RECORDING START|STOP, USERBUSY) to a user as CTCP in a private message, as the
     * chats and call screens read it. Every first-commit caller passes false last; the tree does not say what that
     * flag means, so it is not read.
     */
    public void sendControlMessage(String text, String target, boolean flag) {
        sendCommand(text, target, true);
    }

    /** Sends a channel mode (+o, -b, +k …) for the current channel through the engine. */
    public void setChannelMode(String channel, String mode, String param) {
        MyHeartEngine current = channelEngine();
        if (current != null && current.client != null) {
            current.client.setChannelMode(channel, mode, param);
        }
    }

    // ---------------------------------------------------------------- current channel

    public void setChannel(String channel) {
        channelName = channel;
        pendingChannel = channel;
    }

    public void setLastChannel(String channel) {
        lastChannel = channel;
    }

    public void joinChannel(String channel, String password) {
        channelName = channel;
        channelPassword = password;
        pendingChannel = null;
        channelMinimized = false;
        isDisconnecting = false;
        phase = AppPhase.TRANSMISSION;
        cloudStreamController.channel = channel;
        if (isRoomId(channel)) {
            chatRoomController.channel = channel;
            chatRoomController.channelInfo = roomDataCache.getRoom(channel);
            // the room engine runs on the room's server (as RoomChatFragment starts it); started, it enters the room.
            // It stays with chatRoomController: engine remains the app's (the channel service's requests go on it)
            MyHeartEngine room = chatRoomController.chatManager.engine;
            String[] server = roomDataCache.getServer(channel).split(":");
            if (server.length == 2) {
                room.engine.start2(server[0], Integer.parseInt(server[1]), getOwnNick(), getLoginUser(), getLoginPassword(),
                        0, 0, 4, false, false, engineVersion(), false, false);
                return;
            }
        }
        MyEngine core = core();
        if (core != null) {
            core.requestEnterChannel(channel, "", password != null ? password : "", true, !audioOnly);
        } else {
            enterErrorDetail = channel;
        }
    }

    public void requestJoin(String channel) {
        joinChannel(channel, "");
    }

    public void enterRoom(String room) {
        joinChannel(room, "");
    }

    public boolean canEnterRoom(String room) {
        return roomDataCache.getRoom(room) != null && (!roomLocked || canModerate());
    }

    /** Leaves the channel; its data stays when the screen goes on with the same channel (a replaced call). */
    public void leaveChannel(boolean retainData, boolean inside) {
        isDisconnecting = true;
        MyEngine core = channelCore();
        if (core != null) {
            core.requestLeaveChannel();
        }
        transmitting = false;
        phase = AppPhase.EXIT_TRANSMISSION;
        if (!retainData) {
            reset();
        }
        phase = AppPhase.MAIN;
    }

    public void closeChannel() {
        MyEngine core = channelCore();
        if (core != null && channelName != null) {
            core.requestCloseChannel(channelName, "");
        }
        leaveChannel(false, false);
    }

    public void reloadChannel(String channel, boolean keepData, boolean force) {
        String password = channelPassword;
        leaveChannel(keepData, false);
        joinChannel(channel, password);
    }

    public void setRoomStatus(String room, long timestamp, String type) {
        ChatDatabase.instance.setChannelLastTs(room, timestamp);
        ChatDatabase.instance.resetSentMessagesCount(room);
    }

    public void saveChannelLink(String link) {
        // asks the server about the channel; its answer (srv_channel_list) reaches the chats' ChannelNameHandler.onChunkReady
        MyEngine core = core();
        if (core != null && link != null) core.requestChannelInfo(link);
    }

    public boolean matchesChannel(Object response, String channel) {
        return channel != null && channel.equalsIgnoreCase(channelName);
    }

    public String getChannelPassword() {
        return channelPassword;
    }

    public void savePassword(String password) {
        channelPassword = password;
    }

    public void clearPassword() {
        channelPassword = null;
        context.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).edit().remove("last_password").apply();
    }

    /** Makes the channel private with a new password (+k), or public again (-k). */
    public void setPrivateChannel(boolean isPrivate) {
        privateChannel = isPrivate;
        if (isPrivate) {
            channelPassword = Integer.toHexString(new Random().nextInt(0xFFFFFF) | 0x100000);
            setChannelMode(channelName, "+k", channelPassword);
        } else {
            setChannelMode(channelName, "-k", channelPassword);
            channelPassword = null;
        }
    }

    public String getEnterErrorDetail() {
        return enterErrorDetail;
    }

    /** A channel's name for display: without '#' and the kind suffix (-p, -c, -g). */
    public String getChannelTitle(String channel) {
        if (channel == null) return "";
        String name = channel.startsWith("#") ? channel.substring(1) : channel;
        if (name.endsWith("-p") || name.endsWith("-c") || name.endsWith("-g")) {
            name = name.substring(0, name.length() - 2);
        }
        return name;
    }

    public String getChannelSubtitle(String title) {
        return "#" + title;
    }

    public static void invalidateChannel(String channel) {
        if (instance == null || channel == null) return;
        try {
            com.facebook.imagepipeline.core.ImagePipeline pipeline = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline();
            pipeline.evictFromCache(android.net.Uri.parse(instance.settings.getChannelAvatarThumbUrl(channel)));
            pipeline.evictFromCache(android.net.Uri.parse(instance.settings.getChannelFeaturedUrl(channel)));
        } catch (Exception ignored) {
        }
    }

    public boolean isRoomId(String id) {
        return id != null && roomDataCache.roomsById.containsKey(id);
    }

    public boolean isRoomMode() {
        return isRoomId(channelName);
    }

    public boolean isInRoom() {
        return phase == AppPhase.TRANSMISSION && isRoomMode();
    }

    public boolean isChannelMode() {
        return channelName != null && !isInCall() && !isRoomMode();
    }

    public boolean isCollabMode() {
        return channelSettings.multiVoiceEnabled;
    }

    public boolean isInCall() {
        return channelName != null && (channelName.endsWith("-c") || channelName.endsWith("-g"));
    }

    public final List<ChannelListItem> channelItems = Collections.synchronizedList(new ArrayList<ChannelListItem>());

    public ChannelListItem getChannelItem(String nick) {
        if (nick == null) return null;
        synchronized (channelItems) {
            for (ChannelListItem item : channelItems) {
                if (nick.equalsIgnoreCase(item.key)) return item;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- roles and moderation

    public boolean isOwner() {
        return isOwnerName(getOwnNick());
    }

    public boolean isOwnerName(String nick) {
        return nick != null && nick.equalsIgnoreCase(channelSettings.owner);
    }

    public boolean isOperator() {
        return isAdminName(getOwnNick());
    }

    public boolean isAdminName(String nick) {
        return channelSettings.opUsers != null && channelSettings.isOpUser(nick);
    }

    public boolean isChatOperator() {
        return isChatAdminName(getOwnNick());
    }

    public boolean isChatAdminName(String nick) {
        return channelSettings.chatOpUsers != null && channelSettings.isChatOp(nick);
    }

    public boolean canModerate() {
        return isOwner() || isOperator() || isChatOperator();
    }

    public boolean isRestricted() {
        return settings.isRestricted();
    }

    public boolean isMediaVoiceUser(String nick) {
        return channelSettings.voiceUsers != null && channelSettings.voiceUsers.contains(nick);
    }

    public boolean canTransmit() {
        return isMediaVoiceUser(getOwnNick()) || !channelSettings.moderatedEnabled || canModerate();
    }

    public boolean isCollaborator(String nick) {
        return nick != null && collaborators.contains(nick.toLowerCase(Locale.ENGLISH));
    }

    public boolean collabNoticeSent = false;

    public boolean hasCollabNotice() {
        return collabNoticeSent;
    }

    /** Lets a member transmit with the owner (+v) or takes it back. */
    public void setCollaborator(String nick, boolean collaborate, boolean notify) {
        if (nick == null) return;
        if (collaborate) collaborators.add(nick.toLowerCase(Locale.ENGLISH));
        else collaborators.remove(nick.toLowerCase(Locale.ENGLISH));
        setChannelMode(channelName, collaborate ? "+v" : "-v", nick);
        if (notify) collabNoticeSent = true;
    }

    public void setUserBanned(String channel, String nick, boolean banned) {
        String mask = AppSettings.stripDeviceSuffix(nick) + "!*@*";
        setChannelMode(channel, banned ? "+b" : "-b", mask);
    }

    public void banUser(String nick) {
        setUserBanned(channelName, nick, true);
    }

    public void loadBanList(String channel) {
        MyEngine core = channelCore();
        if (core != null && channel != null) core.requestChannelBanList(channel);
    }

    public boolean isMuted(String nick) {
        return nick != null && mutedUsers.contains(nick);
    }

    public void setChannelUserMuted(String channel, String nick, boolean muted) {
        if (muted) mutedUsers.add(nick);
        else mutedUsers.remove(nick);
        MyEngine core = channelCore();
        if (core != null) core.requestChannelSetChatMuteUsers(channel, nick, muted);
    }

    public void disableTimeLimit() {
        sendCommand(String.format(Locale.ENGLISH, "TRIBUNE_DISABLE %d #%s", ++commandCounter, channelName), settings.cssService, false);
    }

    // ---------------------------------------------------------------- channel list and categories

    public List<AttachmentCategory> getCategories() {
        if (categories.isEmpty()) loadCategories();
        return categories;
    }

    /**
     * The channel categories, as the server sent them last (saved as JSON under channels_category_key, which
     * ChannelBackupCache reads), "all" first and "more" (the filter screen) last, each shown in the bar in this order.
     */
    public void loadCategories() {
        categories.clear();
        categories.add(new AttachmentCategory(allCategory, context.getString(R.string.all_categories)));
        String saved = ChatDatabase.instance.getStringSetting("channels_category_key");
        try {
            JSONArray array = new JSONArray(saved != null ? saved : "[]");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                categories.add(new AttachmentCategory(item.getString("id"), item.optString("name", item.getString("id"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        categories.add(new AttachmentCategory("more", "more"));
        // ChannelCategoryAdapter collapses the invisible ones and those without a sort order (highest first)
        for (int i = 0; i < categories.size(); i++) {
            categories.get(i).visible = true;
            categories.get(i).sortOrder = categories.size() - i;
        }
    }

    public AttachmentCategory getAttachmentCategory(String key) {
        for (AttachmentCategory item : getCategories()) {
            if (item.key.equalsIgnoreCase(key)) return item;
        }
        return null;
    }

    public AttachmentCategory getCurrentCategory() {
        AttachmentCategory current = getAttachmentCategory(category);
        return current != null ? current : getAttachmentCategory(allCategory);
    }

    public int getScrollPosition() {
        List<AttachmentCategory> list = getCategories();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).key.equalsIgnoreCase(category)) return i;
        }
        return 0;
    }

    public void setCategory(String key) {
        if (!"search".equalsIgnoreCase(category)) savedCategory = category;
        category = key;
        if (!"search".equalsIgnoreCase(key)) {
            settings.lastCategory = key;
            ChatDatabase.instance.setStringSetting("last_category_key", key);
        }
    }

    public void setCategoryFilter(String key) {
        categoryFilter = key;
        setCategory(key);
        requestChannelList("", key);
    }

    public String getHighlightQuery() {
        return "search".equalsIgnoreCase(category) ? filterText : null;
    }

    /** Asks the channel service for the first page of a category (or a search). */
    public boolean requestChannelList(String query, String key) {
        channelListManager.clearList(key);
        return requestChannelPage(query, key, 0);
    }

    /** Asks for the page after the last rank listed (as the other version's ChannelListModel.nextOffset), a saved list's too. */
    public boolean loadMore(String query, String key) {
        app.channel.list.ChannelList list = channelListManager.getList(key);
        return requestChannelPage(query, key, list.channels.isEmpty() ? 0 : list.lastRank + 1);
    }

    public boolean requestChannelPage(String query, String key, int offset) {
        filterText = query != null ? query : "";
        channelListManager.getList(key).offset = offset; // the page asked: ChannelListManager.applyResponse adds a later one
        ChannelRequest request = new ChannelRequest();
        // the 30 s in which ChannelListManager.sendRequest serves a saved copy count from the category's last load
        // (as the other version's request carries its list's timestamp); trackRequest stamps a sent one with its time
        request.timestamp = channelListManager.getList(key).lastUpdateTime;
        request.requestId = nextId();
        request.category = key;
        request.listType = ChannelListType.REALM_CHANNELS;
        request.subKey = settings.appName;
        request.offset = offset;
        request.limit = 30;
        request.query = query;
        request.callback = new ChannelResponseCallback(channelListManager, new app.cloud.command.ResponseCallback<Object>() {
            @Override
            public void onSuccess(Object object) {
                synchronized (listeners) {
                    for (SyncListener l : listeners) {
                        if (l != null) l.onRefreshDone();
                    }
                }
            }

            @Override
            public void onFailure(app.cloud.command.CommandResponse response) {
                synchronized (listeners) {
                    for (SyncListener l : listeners) {
                        if (l != null) l.onErrorCode("channel_list");
                    }
                }
            }
        });
        boolean sent = channelListManager.sendRequest(request);
        // the saved copy was shown in its place, or is shown while it is pending: the screens are told, as for an answer
        if (!sent || offset == 0 && app.channel.list.ChannelBackupCache.channelBackups.containsKey(key))
            ((ChannelResponseCallback) request.callback).responder.onSuccess(null);
        return sent;
    }

    /** Sends a channel list request to the channel service, and keeps it until its answer. */
    public void trackRequest(ChannelRequest request) {
        request.timestamp = getServerTime(); // sent now: ChannelListRefresher times it out 6 s after
        pendingRequests.put(request.requestId, request);
        // the command ChannelListManager.sendRequest logs: "all" for every category, searches included
        boolean all = request.listType != ChannelListType.REALM_CHANNELS || request.category.equalsIgnoreCase("search")
                || request.category.equalsIgnoreCase(allCategory);
        String text = String.format(Locale.ENGLISH, "%s %s %d %d %s %d %d :%s", request.listType.value, request.subKey,
                request.requestId, request.timestamp, all ? "all" : request.category, request.offset, request.limit,
                request.query != null ? request.query : "");
        sendCommand(text, settings.cssService, false);
    }

    public void handleRequestId(long requestId) {
        pendingRequests.remove(requestId);
    }

    /**
     * The channel service's reply to a tracked request, "<command> <request id> <json>": its JSON goes to the
     * request as the body of an answer, through ChannelListCallback; the categories of its channels are kept.
     */
    public void handleChannelListResponse(String text) {
        String[] parts = text.split(" ", 3);
        long requestId;
        try {
            requestId = parts.length == 3 ? Long.parseLong(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return;
        }
        ChannelRequest request = pendingRequests.get(requestId);
        if (request == null) return;
        handleRequestId(requestId);
        ChannelListCallback callback = new ChannelListCallback(this, request);
        try {
            JSONObject body = new JSONObject(parts[2]);
            saveCategories(body.getJSONArray("channels"));
            JSONObject answer = new JSONObject();
            answer.put("body", body);
            callback.onSuccess(answer, null);
        } catch (JSONException e) {
            callback.onError(new ApiException(e), null, null);
        }
    }

    /** Adds the categories that the listed channels name to the saved ones (channels_category_key, read by loadCategories). */
    public void saveCategories(JSONArray channels) throws JSONException {
        String saved = ChatDatabase.instance.getStringSetting("channels_category_key");
        JSONArray known = saved != null ? new JSONArray(saved) : new JSONArray();
        Set<String> keys = new HashSet<String>();
        for (int i = 0; i < known.length(); i++) keys.add(known.getJSONObject(i).getString("id"));
        boolean added = false;
        for (int i = 0; i < channels.length(); i++) {
            String key = channels.getJSONObject(i).optString("category");
            if (key.isEmpty() || !keys.add(key)) continue;
            known.put(new JSONObject().put("id", key).put("name", key));
            added = true;
        }
        if (added) {
            ChatDatabase.instance.setStringSetting("channels_category_key", known.toString());
            loadCategories();
        }
    }

    // ---------------------------------------------------------------- media

    public boolean isTransmitting() {
        return transmitting;
    }

    public boolean isTransmittingOn(String channel) {
        return transmitting && channel != null && channel.equalsIgnoreCase(channelName);
    }

    public boolean isMediaActive(String nick) {
        return nick != null && txUsers.contains(nick);
    }

    public boolean isPendingTx() {
        return pendingTx;
    }

    public void setTxActive(String nick, boolean txActive, boolean voice) {
        if (nick == null) return;
        if (txActive) txUsers.add(nick);
        else txUsers.remove(nick);
        if (nick.equalsIgnoreCase(getOwnNick())) {
            pendingTx = false;
            if (txActive) initTransmission();
            else stopTransmission();
        }
    }

    /** Asks a participant to start or stop transmitting (operators). */
    public void setParticipantState(String nick, boolean start, boolean force) {
        MyEngine core = channelCore();
        if (core != null) core.requestTransmissionWithTarget(nick, force, !start);
    }

    public final List<String> mediaRequests = Collections.synchronizedList(new ArrayList<String>());

    public boolean hasMediaRequest() {
        return !mediaRequests.isEmpty();
    }

    public boolean isMediaRequestEnabled() {
        return channelSettings.interactiveEnabled;
    }

    public void initTransmission() {
        MyEngine core = channelCore();
        if (core != null) core.startTx();
        transmitting = true;
    }

    public void stopTransmission() {
        MyEngine core = channelCore();
        if (core != null) core.stopTx();
        transmitting = false;
    }

    public void requestMediaState() {
        MyEngine core = channelCore();
        if (core != null) core.requestMediaState();
    }

    public void muteMic() {
        micMuted = true;
        MyEngine core = channelCore();
        if (core != null) core.setMicGain(0);
    }

    public void unmuteMic() {
        micMuted = false;
        MyEngine core = channelCore();
        if (core != null) core.setMicGain(micVolume / 100.0);
    }

    public void setMicVolume(int volume) {
        micVolume = volume;
        if (!micMuted) unmuteMic();
    }

    public void setVolume(String nick, int volume, int order) {
        UserVolume entry = new UserVolume();
        entry.volume = volume;
        entry.order = order;
        userVolumes.put(nick, entry);
    }

    public void setSpeakerOn(boolean on) {
        speakerOn = on;
        android.media.AudioManager manager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.setSpeakerphoneOn(on);
    }

    public void setAudioRxEnabled(boolean enabled) {
        audioRxEnabled = enabled;
        MyEngine core = channelCore();
        if (core != null) core.requestSetAudioRx(enabled);
    }

    public void setVideoRxEnabled(boolean enabled) {
        videoRxEnabled = enabled;
        MyEngine core = channelCore();
        if (core != null) core.requestSetVideoRx(enabled);
    }

    public void disableSelfVoice() {
        setChannelMode(channelName, "-f", "");
    }

    public BitrateProfiles.BitrateProfile getCurrentTxProfile() {
        return txProfile;
    }

    public void setTxProfile(BitrateProfiles.BitrateProfile profile) {
        txProfile = profile;
        MyEngine core = channelCore();
        if (core != null && profile != null) core.selectProfile(profile.index);
    }

    public void decreaseProfile() {
        MyEngine core = channelCore();
        if (core == null) return;
        int current = core.currentProfile();
        if (current > 0) core.selectProfile(current - 1);
    }

    /** The hardware encoder failed: the next transmissions use the software one. */
    public void useFallbackEncoder() {
        settings.setHwEncoderV4(false);
    }

    public void onEncoderUnsupported() {
        useFallbackEncoder();
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onErrorCode("encoder_unsupported");
            }
        }
    }

    public void setH264Enabled(boolean enabled) {
        MyEngine core = channelCore();
        if (core != null) core.setExternalDecoderH264(enabled);
    }

    public void setH265Enabled(boolean enabled) {
        MyEngine core = channelCore();
        if (core != null) core.setExternalDecoderH265(enabled);
    }

    public boolean isFullScreenMode() {
        return playerFullscreen;
    }

    public boolean isSelfPinned(String nick) {
        return windowFocusLog != null && windowFocusLog.windowNames.contains(nick);
    }

    public boolean isCameraInUse() {
        return recording;
    }

    public void beginRecordingSession() {
        recording = true;
        MyEngine core = channelCore();
        if (core != null) core.pauseAudioEngine();
    }

    public void endRecordingSession() {
        recording = false;
        MyEngine core = channelCore();
        if (core != null) core.resumeAudioEngine();
    }

    /** Quiets what plays (the YouTube player) before an audio message plays. */
    public void prepareAudioPlayback() {
        stopOtherPlayback();
    }

    public void stopOtherPlayback() {
        try {
            youTubePlayerController.pauseVideo();
        } catch (Exception ignored) {
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        if (youTubePlayerController.playlist != null) {
            youTubePlayerController.playlist.autoplay = autoPlay;
        }
    }

    public void releaseAudio() {
        android.media.AudioManager manager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.setMode(android.media.AudioManager.MODE_NORMAL);
        manager.setSpeakerphoneOn(false);
        speakerOn = false;
    }

    // ---------------------------------------------------------------- player

    public void updatePlayerState(boolean playing, boolean fullscreen) {
        playerVideo = playing;
        playerFullscreen = fullscreen;
    }

    public void onVideoPlaying() {
        playerPending = false;
        updatePlayerState(true, playerFullscreen);
    }

    public void onVideoStopped() {
        updatePlayerState(false, false);
        refreshControls();
    }

    public void refreshControls() {
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onStateChanged(youTubePlayerController.state.code);
            }
        }
    }

    public PollServicesController getPollServices() {
        // a finished poll (PollController.finish) ends its client: the next poll or the matches get a new one
        if ((pollServices == null || pollServices.finished) && isLoggedIn()) {
            try {
                pollServices = new PollServicesController(settings.serverInfo.userId, settings.serverInfo.token, settings.quizServerUrl);
            } catch (java.security.NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return pollServices;
    }

    /**
     * The wallet of the signed-in account, set up like the poll client (again when another account signs in): its
     * ledger client signs with the account's userId and token (sha1:key:SHA1(secret)) on the API host. For the ledger
     * account id this takes the account's userId, the id that the wallet's orders name as their target (getLoginUser()).
     */
    public WalletManager getWallet() {
        WalletManager wallet = WalletManager.getInstance();
        UserAccount account = settings.serverInfo;
        if (isLoggedIn() && !(account.userId.equals(wallet.userId) && account.token.equals(wallet.accountKey))) {
            try {
                wallet.api = new app.wallet.ApiClient(account.userId, account.token, settings.mainApiUrl);
                wallet.accountId = account.userId;
                wallet.userId = account.userId;
                wallet.accountKey = account.token;
                wallet.context = new WeakReference<>(context);
            } catch (java.security.NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return wallet;
    }

    // ---------------------------------------------------------------- calls

    public boolean isMyCall() {
        return myCall;
    }

    public int getCallerCount() {
        return callUsers.size();
    }

    public String getOtherUser() {
        return callUsers.isEmpty() ? pendingUser : callUsers.get(0);
    }

    public String getCallerName() {
        return getDisplayName(getOtherUser());
    }

    public String getGroupId() {
        if (callUsers.isEmpty()) return null;
        String first = callUsers.get(0);
        return ChatDatabase.instance.getGroup(first) != null ? first : null;
    }

    /** Starts a call with users or a group from a chat: a call channel of one's own, then the call screen. */
    public void startCall(Activity activity, ArrayList<String> targets) {
        callUsers.clear();
        callUsers.addAll(targets);
        myCall = true;
        boolean group = targets.size() == 1 && ChatDatabase.instance.getGroup(targets.get(0)) != null;
        String channel = getOwnNick() + "-" + Long.toHexString(nextId()) + (group ? "-g" : "-c");
        setChannel(channel);
        Intent intent = new Intent(activity, CallActivity.class);
        intent.putExtra("EXTRA_CHANNEL", channel);
        intent.putExtra("EXTRA_GROUP_CALL", group);
        intent.putExtra("EXTRA_MY_GROUP_CALL", group);
        activity.startActivity(intent);
    }

    /** Invites the users of one's own call. */
    public void startOutgoingCall(String nick, boolean notify, boolean ring) {
        if (callUsers.isEmpty()) return;
        boolean group = ChatDatabase.instance.getGroup(callUsers.get(0)) != null;
        notificationController.inviteToCall(new ArrayList<String>(callUsers), group, nextId(), channelName,
                privateChannel ? channelPassword : null, "", audioOnly, getServerTime(), null);
    }

    public void beginCall() {
        if (canTransmit()) initTransmission();
    }

    /** Ends the call: the own invites are cancelled, then the call's channel is left (a channel watched stays). */
    public void hangUp(boolean declined, boolean sendSignal) {
        if (myCall && sendSignal && !callUsers.isEmpty()) {
            notificationController.cancelInvite(new ArrayList<String>(callUsers), getGroupId() != null, null);
        }
        if (isInCall() && phase == AppPhase.TRANSMISSION) {
            leaveChannel(false, false);
        }
        myCall = false;
        callUsers.clear();
    }

    public void stopCallUi(Activity activity) {
        notificationManager.cancel(3);
        phase = AppPhase.MAIN;
    }

    public void stopRinging() {
        if (pendingInvite != null && pendingInvite.channel != null) {
            notificationManager.cancel(pendingInvite.channel.hashCode());
        }
    }

    public void clearCallChannel(String channel) {
        if (channel == null) return;
        notificationManager.cancel(channel.hashCode());
        for (CallRequest invite : ChatDatabase.instance.getInvitesByChannel(channel)) {
            if (pendingInvite == null || !invite.id.equals(pendingInvite.id)) ChatDatabase.instance.deleteInvite(invite.id);
        }
    }

    public void setCallState(boolean cancelled, boolean local) {
        if (cancelled) {
            Intent intent = new Intent("CALL_CANCEL");
            intent.putExtra("EXTRA_CANCEL", true);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            hangUp(true, local);
        }
    }

    public void shareChannel(Activity activity) {
        String link = activity.getString(audioOnly ? R.string.share_call_link : R.string.share_videocall_link) + channelName;
        if (privateChannel && channelPassword != null) {
            link = link + "/" + channelPassword;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }

    public void shareGroupInvite(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }

    /** Opens an invite link: posts the relation with the inviter's token, as the other version's setFriendWithToken. */
    public void openInvite(String code) {
        if (code == null || !isLoggedIn()) return;
        JSONObject body = new JSONObject();
        try {
            body.put("token", code);
            body.put("follower", true);
            body.put("following", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notificationController.post2(String.format("/device/%s/relation", notificationController.deviceId2),
                okhttp3.RequestBody.create(NotificationController.jsonMediaType(), body.toString()),
                ChatNotification.NotificationType.NOTIFICATION_SET_FRIEND, null);
    }

    public void prepareGroupJoin() {
        context.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).edit().remove("invalid_group_invite").apply();
    }

    /** A push about a call: "call" opens the incoming call screen, "cancel" closes it. */
    public void onCallPush(JSONObject json) {
        if ("cancel".equalsIgnoreCase(json.optString("type"))) {
            if (pendingInvite != null && pendingInvite.id.equals(json.optString("id"))) {
                setCallState(true, false);
                webChatController.cancelCall(pendingInvite);
                pendingInvite = null;
            }
            return;
        }
        CallRequest invite = new CallRequest();
        invite.id = json.optString("id", String.valueOf(nextId()));
        invite.source = json.optString("source");
        invite.groupId = json.optString("group", null);
        invite.isGroup = invite.groupId != null;
        invite.serverTime = json.optLong("ts") * 1000L;
        invite.password = json.optString("password", null);
        invite.channel = json.optString("channel");
        invite.mediaType = json.optBoolean("audio_only") ? 2 : 3;
        ChatDatabase.instance.insertInvite(invite);
        webChatController.onReceiveCall(invite);
        pendingInvite = invite;
        Intent intent = new Intent(context, tv.ip.my.activities.MyIncomingCallActivity.class);
        intent.putExtra("EXTRA_INVITE_ID", invite.id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- messages

    /** Sends a message: to a room through its chat, to the channel through the engine, to a user or group by the API. */
    public void sendMessage(ChatMessage message, boolean retrying) {
        if (chatRoomController != null && isRoomId(message.targetUser)) {
            chatRoomController.sendMessage(message, retrying);
            return;
        }
        if (message.targetUser != null && message.targetUser.equalsIgnoreCase(channelName) && !isInCall()) {
            MyEngine core = core();
            try {
                if (core != null) core.sendPublicMessage(message.message.getBytes("UTF-8"), message.notice);
            } catch (java.io.UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return;
        }
        if (message.isRenderable() && !retrying && message.fileId == null) {
            // media goes up first; UploadResponseCallback sends the message from the upload's answer
            if (pendingUploads <= 0) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                uploadWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppController.class.getName());
                uploadWakeLock.acquire(10 * 60 * 1000L);
            }
            pendingUploads++;
            notificationController.uploadFile(new File(message.mediaUri), message.optionalText5, message.mediaDuration,
                    message.mediaRecorded, message.targetOverridden, false, new UploadResponseCallback(this, message), null);
            return;
        }
        // a running web chat gets it as it goes out: media once uploaded (sent again then, as retrying)
        if (!retrying || message.isRenderable()) webChatController.sendMessage(message);
        try {
            JSONObject json = message.getRenderer() != null ? message.getRenderer().toJson() : message.toJson();
            notificationController.sendMessage(json, String.valueOf(message.sequence), new TransferEventHandler(this, message));
        } catch (JSONException e) {
            e.printStackTrace();
            postNotificationStatus(message.sequence, ChatNotification.NotificationStatus.NOTIFICATION_STATUS_SNDERROR);
        }
    }

    /**
     * Stores a private message (received, or sent elsewhere, as by the web chat), once: one that has its sequence is
     * stored already. A running web-chat session gets it (onNotification skips the web's own), and the screens when asked.
     */
    public void savePrivateMessage(ChatMessage message, boolean notify) {
        if (message.sequence <= 0) message.sequence = ChatDatabase.instance.addPrivateMessage(message);
        webChatController.onNotification(message.toNotification());
        if (notify) {
            notifyMessage(message.toNotification());
        }
    }

    public void resendPending(boolean force) {
        List<ChatMessage> queue;
        synchronized (pendingQueue) {
            queue = new ArrayList<ChatMessage>(pendingQueue);
            pendingQueue.clear();
        }
        for (ChatMessage message : queue) {
            sendMessage(message, true);
        }
        flushNeeded = false;
    }

    /** Asks the room service to delete the channel's messages, as RoomChatFragment does for a room. */
    public void deleteChatMessages(List<Long> ids) {
        String text = "";
        for (Long id : ids) if (id >= 0L) text = text.concat(String.valueOf(id)).concat(" ");
        if (!text.isEmpty() && channelEngine() != null) {
            channelEngine().client.sendMessage(String.format("%s #%s %s", "DELMESSAGES", channelName, text.trim()), settings.roomService,
                    app.stream.ChatMessageMode.CHAT_MSG_MODE_PRIVMSG);
        }
    }

    public void enterPrivateChat(String nick) {
        currentChatNick = nick;
        ChatDatabase.instance.setUserChatting(nick, true);
    }

    public void unregisterChatUser(String nick) {
        ChatDatabase.instance.setUserChatting(nick, false);
        if (isCurrentChat(nick)) currentChatNick = null;
    }

    public boolean isCurrentChat(String nick) {
        return nick != null && nick.equalsIgnoreCase(currentChatNick);
    }

    public boolean acceptsReadReceipts(String nick) {
        return ChatDatabase.instance.isIrmUser(nick);
    }

    public void updateMessagesStatus(ArrayList<ChatMessage> messages, boolean persist) {
        for (ChatMessage message : messages) {
            if (persist) ChatDatabase.instance.setMessageStatus(message.sequence, message.status);
            // a status change, through the screens' status hook (a file update would reload the open chat)
            ChatNotification.NotificationStatus status = ChatNotification.NotificationStatus.values()[message.status];
            new NotifyListenersTask(this, message.sequence, status, false).run();
            notifyWebChatStatus(message.sequence, status);
        }
    }

    /** Tells the server that a user's messages were read. */
    public void confirmMessages(String target, JsonResponseCallback callback) {
        List<JSONObject> confirmations = new ArrayList<JSONObject>();
        for (ChatMessage message : ChatDatabase.instance.getMessages(target, 50, 0)) {
            if (message.direction == 0) {
                JSONObject item = new JSONObject();
                try {
                    item.put("sequence", message.sequence + sequenceOffset);
                    item.put("status", "read");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                confirmations.add(item);
            }
        }
        if (confirmations.isEmpty()) return;
        confirmInProgress = true;
        notificationController.confirmMessages(confirmations, callback != null ? callback : new ConfirmMessagesCallback(this));
    }

    public void confirmGroupMessages(String group, JsonResponseCallback callback) {
        confirmInProgress = true;
        notificationController.confirmGroupMessages(group, callback != null ? callback : new ConfirmMessagesCallback(this));
    }

    public void identifyWebChat(String deviceKey) {
        webChatController.websocketKey = deviceKey;
    }

    /** Asks the server again for what may have been missed (messages, invites). */
    public void resyncAll(boolean force) {
        if (force || !sessionActive) refreshSession();
        synchronized (listeners) {
            for (SyncListener l : listeners) {
                if (l != null) l.onSyncBegin();
            }
        }
    }

    /** Turns the sync of the user list on or off, then asks the server again. */
    public void resync(String nick, boolean force, boolean enabled) {
        settings.serverInfo.setSharingLocation(enabled, true);
        resyncAll(force);
    }

    /** A push (call, cancel, activity) arrived: handled now; the JSON goes on to the screens. */
    public static JSONObject submitJson(AppController controller, JSONObject payload, boolean forceSync) throws JSONException {
        String type = payload.optString("type");
        if ("call".equalsIgnoreCase(type) || "cancel".equalsIgnoreCase(type)) {
            controller.onCallPush(payload);
        }
        if (forceSync) {
            controller.flushNeeded = !controller.pendingQueue.isEmpty();
        }
        return payload;
    }

    public static void dispatchJson(AppController controller, ArrayList<JSONObject> commands) throws JSONException {
        for (JSONObject json : commands) {
            if ("activity".equalsIgnoreCase(json.optString("type"))) {
                ChatMessage message = ChatMessage.fromJson(json);
                if (message != null) {
                    controller.savePrivateMessage(message, true);
                }
            }
        }
    }

    public static class UserVolume {
        public int volume;
        public long order;
    }

    // ---------------------------------------------------------------- more from the screens

    public void loadOlderMessages(String chat, long before, String source) {
        if (chatRoomController != null && isRoomId(chat)) {
            chatRoomController.loadMessages(before);
        }
    }

    public boolean hasChannelName(String channel) {
        return channel != null && !channel.isEmpty();
    }

    /** Fetches a user's avatar ahead, as lists of matches show it next. */
    public static void cacheNick(String nick) {
        if (instance == null || nick == null) return;
        try {
            com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().prefetchToDiskCache(
                    com.facebook.imagepipeline.request.ImageRequest.fromUri(instance.settings.getUserAvatarThumbUrl(nick)), null);
        } catch (Exception ignored) {
        }
    }

    public boolean hasCustomAvatar() {
        return settings.serverInfo != null && settings.serverInfo.avatarId != null && !settings.serverInfo.avatarId.isEmpty();
    }

    /** Restricted builds open only the known sites in the web views. */
    public boolean isWhitelistEnabled() {
        return settings.isRestricted();
    }

    /** The user refused the phone state permission: it is not asked again. */
    public void disablePhoneState() {
        sponsorController.phoneStatePermissionDenied = true;
        ChatDatabase.instance.setBooleanSetting("DISABLE_PHONE_STATE_PERMISSION", true);
    }

    /** The phone state permission was answered: the sponsor's network monitor starts again with what it may read now. */
    public void onPhoneStatePermissionResult() {
        sponsorController.phoneStatePermissionDenied = !tv.ip.permission.Permission.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE);
        sponsorController.terminate();
        sponsorController.initialize();
        refreshSponsor();
    }

    public String defaultNotificationTag = "quiz";

    public void sendAudio(app.stream.AudioEncoder encoder) {
        MyEngine core = channelCore();
        if (core != null && !micMuted && encoder.data != null) {
            core.onAudioCaptured(encoder.data, 0, encoder.length / 2, encoder.sampleRate, encoder.channels);
        }
    }

    /** The channel (and its password) that reconnect enters again once the new engine has started (EngineDispatcher). */
    public String reconnectChannel, reconnectPassword;

    /** After the servers changed: the channel is entered again on the new server. */
    public void reconnect() {
        reconnectChannel = channelName;
        reconnectPassword = channelPassword;
        terminateEngine();
        startEngine();
    }

    public app.model.CachedChannel findChannel(String name) {
        if (name == null) return null;
        for (app.channel.list.ChannelList list : channelListManager.lists.values()) {
            for (app.model.CachedChannel channel : list.channels) {
                if (name.equalsIgnoreCase(channel.channelName)) return channel;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the channel screen

    /** The user raised his hand in the channel (the operators see it as a media request). */
    public boolean handRaised = false;
    /** A media request of the user is pending in the channel. */
    public boolean mediaRequested = false;
    /** Nick of the user whose video the channel screen shows big. */
    public String mainVideo;
    /** The launcher was started again after a channel opened from outside the app was closed. */
    public boolean launcherRestarted = false;

    /** Asks the operators of a channel for the floor (MEDIAVOICEREQUEST) or withdraws the request (MEDIAVOICECANCEL); a request is sent once unless forced. */
    public void setMediaRequest(String channel, boolean request, boolean force) {
        if (channel == null || (request == mediaRequested && !force)) return;
        mediaRequested = request;
        sendCommand(request ? "MEDIAVOICEREQUEST" : "MEDIAVOICECANCEL", channel, true);
    }

    public void setHandRaised(boolean raised) {
        handRaised = raised;
        setMediaRequest(channelName, raised, true);
    }

    /** Whether the engine of the current channel runs. */
    public boolean isConnected() {
        return channelCore() != null;
    }

    /** The channel screen is in front (or was left for another screen, keeping the channel). */
    public void setInChannel(boolean inChannel) {
        channelMinimized = !inChannel;
    }

    public void setVisible(boolean visible) {
        inBackground = !visible;
    }

    /** Keeps the channel's data fresh while the screen is open (viewer count, topic). */
    public void sendKeepAlive(String channel) {
        MyEngine core = channelCore();
        if (core != null && channel != null) core.requestChannelInfo(channel);
    }

    /** Asks the engine again for the users and the media of the current channel. */
    public void refreshChannel() {
        MyEngine core = channelCore();
        if (core != null && channelName != null) {
            core.requestUserList(channelName);
            core.requestMediaState();
        }
    }

    /** The owner of the current channel: the channel mode's owner, else the nick the channel is named after. */
    public String getChannelOwner() {
        if (channelSettings.owner != null) return channelSettings.owner;
        return getChannelTitle(channelName);
    }

    /** A user other than oneself transmits in the channel. */
    public boolean isReceiving() {
        return getActiveSpeaker() != null;
    }

    /** The first user other than oneself who transmits in the channel. */
    public String getActiveSpeaker() {
        String own = getOwnNick();
        synchronized (txUsers) {
            for (String nick : txUsers) {
                if (!nick.equalsIgnoreCase(own)) return nick;
            }
        }
        return null;
    }

    /** Empties the audio buffers of the engine, which then plays what arrives now. */
    public void flushAudio() {
        MyEngine core = channelCore();
        if (core != null) {
            core.pauseAudioEngine();
            core.resumeAudioEngine();
        }
    }

    /** Sets the topic of the current channel (its owner or operators). */
    public void changeTopic(String topic) {
        MyEngine core = channelCore();
        if (core != null && topic != null) core.requestSetChannelTopic(channelPassword != null ? channelPassword : "", topic);
    }

    /** One's own channel was entered: its modes are asked for, to show its settings. */
    public void initMyChannel() {
        MyEngine core = channelCore();
        if (core != null) core.requestChannelModes();
    }

    /** Calls are not recorded in the cloud. */
    public boolean isRecordingBlocked(String channel) {
        return channel.endsWith("-c") || channel.endsWith("-g");
    }

    /** The media of the channel play as soon as it is entered (or wait until asked). */
    public void setAutoStart(boolean autoStart) {
        suppressMedia = !autoStart;
    }

    /** Shows the notification of the current channel again (its title or state changed). */
    public void updateNotification() {
        if (channelName != null && currentActivity != null) {
            notificationManager.notify(3, createNotification(currentActivity));
        }
    }

    /** Bluetooth is on, so that the audio may go to a headset. */
    public boolean isAudioRouteAvailable() {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The phone state permission was neither given nor refused: the channel screen asks for it. */
    public boolean shouldShowPhoneState() {
        return !sponsorController.phoneStatePermissionDenied
                && !tv.ip.permission.Permission.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE);
    }

    /** A channel opened from outside the app is its task's only screen: the launcher comes back when it closes. */
    public boolean shouldRestartLauncher(Activity activity) {
        return !launcherRestarted && activity.isTaskRoot();
    }

    public void setLauncherRestarted(boolean restarted) {
        launcherRestarted = restarted;
    }

    /** When a user was last seen, as stored with his profile. */
    public long getLastSeen(String nick) {
        app.model.User user = ChatDatabase.instance.getUser(nick);
        return user != null ? user.lastUpdate : 0;
    }

    /** The best transmission profile within a bitrate (0: no limit). */
    public BitrateProfiles.BitrateProfile getMaxProfile(int maxBitrate) {
        if (bitrateProfiles == null || bitrateProfiles.profiles == null) return txProfile;
        BitrateProfiles.BitrateProfile best = null;
        for (BitrateProfiles.BitrateProfile profile : bitrateProfiles.profiles) {
            if ((maxBitrate <= 0 || profile.bitrate <= maxBitrate) && (best == null || profile.bitrate > best.bitrate)) {
                best = profile;
            }
        }
        return best != null ? best : txProfile;
    }
}
