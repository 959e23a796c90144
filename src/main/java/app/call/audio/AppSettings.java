/*
 * Holds the app's runtime settings in one object: server endpoints, SIP host and port, device
 * capability flags, auto-download tables, tokens, role and location. The constructor reads the app
 * name and version, then calls loadFromStore. That method first resets fields to built-in defaults
 * derived from the app name and then overlays values read from ChatDatabase settings. Setter
 * methods update a field and write the matching ChatDatabase key in the same call, so the next
 * loadFromStore reads the value back. Query helpers combine these fields with AppController to
 * build avatar, room and SIP addresses and to answer permission and feature checks.
 */
package app.call.audio;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import app.util.Logger2;
import app.util.TabType;
import app.util.ChatNotification.NotificationMediaType;
import tv.ip.mano.R;
import tv.ip.my.activities.ClassesActivity2;
import tv.ip.my.activities.MyMainActivity;
import app.ui.listeners.BaseVideoActivity;
import tv.ip.permission.Permission;

@SuppressWarnings({"ResultOfMethodCallIgnored", "SimplifiableIfStatement", "BooleanMethodIsAlwaysInverted"})
public class AppSettings {
	static {
		TimeUnit.SECONDS.toMillis(5);
		TimeUnit.SECONDS.toMillis(20);
		TimeUnit.SECONDS.toMillis(30);
	}

	public static final long WEEK_MILLIS           = TimeUnit.DAYS.toMillis(7);
	public static final long HOUR_MILLIS           = TimeUnit.MINUTES.toMillis(60);
	// Port used when a stored server entry or setting carries none. It is static and mutable, so a
	// change affects every instance and every later lookup.
	public static int defaultSipPort = 15000;
	public static int defaultRetries = 3;
	public static int defaultRetryIntervalSec = 15;
	public static final long TWO_MINUTES_MILLIS    = TimeUnit.MINUTES.toMillis(2);
	public static final long TEN_SECONDS_MILLIS    = TimeUnit.SECONDS.toMillis(10);
	public static final long TEN_MINUTES_MILLIS    = TimeUnit.MINUTES.toMillis(10);
	public static int messageIdSeparator = 5;
	public static int ctcpDelimiter = 1;
	// read by the registration screen when it starts a step (a value kept from the original build)
	public static int initFlag = 0;
	// a raised hand (media request) is dropped from the operators' list after this long
	public static final long MEDIA_REQUEST_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
	// a user who left stays in the channel's list this long, so that a quick rejoin does not flicker
	public static final long USER_REMOVE_DELAY = TimeUnit.SECONDS.toMillis(20);

	// which channel roles the channel screen lists when the channel hides its user list
	public enum OperatorMode { NONE, OPERATOR, CHAT_MODERATOR, CHAT_MODERATOR_AND_OPERATOR }

	public static boolean isKitKatOrNewer() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
	}

	public boolean isLollipopOrNewer() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

	// Exact, case-sensitive match against a fixed set of setting keys. A null key throws
	// NullPointerException, because a switch on a String dereferences it.
	public static boolean isKnownSettingKey(String key) {
		switch (key) {
			case "sip_server":
			case "irm_server_port_key":
			case "mas_server":
			case "GLOBAL_DB_IRM_SERVER_LIST_KEY":
			case "content_server_key":
			case "content_production_base_url_key":
			case "quiz_server":
			case "css_nick_key":
			case "ppcs_nick_key":
			case "GLOBAL_DB_ACS_NICK_KEY":
			case "sip_production_server_key":
			case "sip_production_server+_port_key":
			case "server_type_key":
			case "force_debug_key":
			case "optimize_for_sat_key":
			case "hw_decoder_avc_v3_key":
			case "hw_decoder_hevc_v3_key":
			case "hw_encoder_v4_key":
			case "camera_2_key":
			case "max_pkt_size_key":
			case "audio_input_type_key":
			case "hw_encoder_type_v2_key":
			case "start_on_boot_key":
				return true;
			default:
				return false;
		}
	}

	public String mainApiUrl;
	public String quizServerUrl;
	public String playlistService;
	public String cssService;
	public String ppcsService;
	public String roomService;

	public String acsNick;
	public String sipServerHost;
	public String sipServerDefault;
	public int sipPort;
	public String staticBaseUrl;
	// Active account taken from UserConfDb once, in the constructor. loadFromStore and isChinaUser
	// dereference it without a null check.
	public UserAccount serverInfo;

	// Set by loadFromStore when the account's device nick equals "@tvtuner", ignoring case. It
	// limits web chat, profile editing and the user avatar URLs.
	public boolean isTvTuner = false;
	public boolean seservice = false;
	public boolean loadInPlayer = false;

	public boolean disableLeaveGroup = false;
	public boolean disableEditProfile = false;
	// the account still has to complete its profile (setting need_complete_profile_key)
	public boolean needsCompleteProfile = false;

	public enum UserRole {
		USER,
		ADMIN,
		SUPPORT,
		ROOT
	}

	public String appName;
	public String appVersion;

	public UserRole role = UserRole.USER;
	public int priorityLevel = -1000;
	public boolean hasGlassPrivileges = false;
	public boolean optimizeForSat = false;
	public boolean boxEchoFix = false;
	public boolean hideCameraPreview = false;
	public boolean startOnBoot = false;
	public int micGain = 80;
	public int outGain = 80;
	public boolean hwDecoderAvc = false;
	public boolean hwDecoderHevc = false;
	public boolean hwEncoderV4 = false;
	public boolean forceEncoder = false;
	public boolean camera2 = false;
	public boolean webchatEnabled = false;

	// Each table has one slot per auto-downloadable media kind. Slot i matches the offset
	// canAutoDownload derives from the message's media type: ordinals 1, 2, 3 and 5 map to 0
	// through 3. Chat tables apply when the message's targetOverridden is false and channel tables
	// when it is true. loadFromStore overwrites these values.
	public boolean[] autoDownloadChatWifi = new boolean[] { false, false, false, false };
	public boolean[] autoDownloadChatMobile = new boolean[] { false, false, false, false };
	public boolean[] autoDownloadChannelWifi = new boolean[] { false, false, false, false };
	public boolean[] autoDownloadChannelMobile = new boolean[] { false, false, false, false };

	public AudioInputType audioInputType = AudioInputType.OPENSL;
	public VideoCodec encoderType = VideoCodec.H264;

	public long serverTimeDiff = 0;
	public int maxPktSize = 0;

	public ArrayList<String> audioInputOptions = new ArrayList<>();


	public enum AudioInputType {
		OPENSL,
		JAVA_AUDIO_INPUT
	}

	public enum VideoCodec {
		H264,
		H265
	}

	public enum AutoDownloadType {
		CHAT_WIFI,
		CHAT_MOBILE,
		CHANNEL_WIFI,
		CHANNEL_MOBILE
	}

	public enum ModerationRole {
		NONE,
		CHAT_MODERATOR,
		OPERATOR,
		CHAT_MODERATOR_AND_OPERATOR
	}

	// Candidate server entries, as "host" or "host:port" strings. The list is wrapped as
	// synchronized and is also locked explicitly in setIrmServerList, so the clear-and-refill and
	// the random pick each run as one step.
	public final List<String> irmServerList = Collections.synchronizedList(new ArrayList<String>());
	// Index of the entry last picked at random by setIrmServerList. The count below grows with
	// each pick, and nothing here resets it.
	public int irmServerIndex = 0;
	public int irmServerTries = 0;

	public int livesCount = 0;

	public double lastLatitude = 0;
	public double lastLongitude = 0;
	public long lastLocationTime = 0;

	public String pushToken = "";
	public String snsPushToken = "";

	public TabType lastTab = TabType.CHANNELS;
	public String lastCategory = null;

	public boolean checkPhoneCountry = false;

	public boolean disableSendChatAttachments = false;

	public String webToken = null;
	public String authToken = null;
	public String tmsUrl = null;
	public String webViewUrl = null;
	// Kept in step with the JSON array stored under sns_topics_key by setSnsTopics and
	// addSnsTopic. Being a set, repeated topics collapse into one.
	public Set<String> snsTopics = new HashSet<>();
	public int chatMaxLength = 256;
	public int maxChannels = 200;
	public int messagesPerDay = -1;
	// volume slider position (percent) of a participant whose volume was not changed: the engine plays at full volume
	public int defaultVolume = 100;
	// the build's revision, read when the settings database is opened
	public static int revision = tv.ip.my.BuildConfig.VERSION_CODE;
	// contacts are shown by nick (not by user name) and private chat is off
	public boolean showUserList = false;
	// video profiles offered for transmission include the HD ones
	public boolean useHdProfiles = false;
	// nick labels over the conference videos
	public boolean showNickLabel = true;
	// player buffer time in milliseconds, set from the channel options
	public int bufferTime = 0;
	// a private chat opens without the draft of the last dialog
	public boolean skipInitialMessage = false;
	// @nick mentions in chat messages are turned into links
	public boolean mentionsEnabled = true;
	// seconds a media request lasts before it is withdrawn (an hour or more: until withdrawn)
	public int mediaRequestDuration = 30;
	// private chats from the channel screen open in their own screen instead of over the channel
	public boolean openChatInActivity = false;

	// Created in the constructor with MULTIPLY mode. Multiplying by opaque white leaves a
	// drawable's colors as they are.
	public PorterDuffColorFilter ownColorFilter;
	public PorterDuffColorFilter otherColorFilter;

	// The order matters: loadFromStore formats every default server address from appName, so
	// appName must be read first. A failure inside the try is only printed and the load still
	// runs. In that case appName may be null, and String.format writes the defaults with "null" in
	// them.
	public AppSettings(Application application) {
		try {
			PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);

			// Example: versionName 2.1 and versionCode 40 give "2.1+40-irmmobile".
			appVersion = pInfo.versionName + '+' + pInfo.versionCode + "-irmmobile";
			serverInfo = UserConfDb.instance.getActiveUser();
			appName = application.getString(R.string.app_name_id);
			playlistService = "playlistsrv";
			cssService = "css";
			ppcsService = "ppcs";
			roomService = "room";

			String userAgent = String.format("media-mobile(%s/%s)-android/%s",
					appName, appVersion, android.os.Build.MODEL + '/' + Build.VERSION.RELEASE);
			maxChannels = 200;
			messagesPerDay = -1; // default

			// Two entries, so getSipServer and getSipPort treat serverId 1 (size minus one) as the
			// last option.
			audioInputOptions.add("Automático");
			audioInputOptions.add("Escolher manualmente");

			loadInPlayer = false;

			ownColorFilter = new PorterDuffColorFilter(0xFFD1DFE5, PorterDuff.Mode.MULTIPLY);
			otherColorFilter = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

			AppController.initColors(application, R.color.transparent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even if the try above failed, with serverInfo and appName either set or left null.
		loadFromStore();
	}

	public boolean isForceEncoder() {
		return forceEncoder;
	}

	public boolean isNotTvTuner() {
		return !isTvTuner;
	}

	public boolean isHwEncoderV4() {
		return hwEncoderV4;
	}

	// True when any of optimizeForSat, isTvTuner or disableSendChatAttachments is set.
	public boolean isRestricted() {
		return isOptimizedOrTvTuner() || disableSendChatAttachments || isTvTuner;
	}

	public boolean isOptimizedOrTvTuner() {
		return optimizeForSat || isTvTuner;
	}

	// Any codec other than H264 is stored as the HEVC flag. Each flag is saved under its own key,
	// so loadFromStore restores it.
	public void setHwDecoder(VideoCodec codec, boolean enabled) {
		if (codec == VideoCodec.H264) {
			hwDecoderAvc = enabled;
			ChatDatabase.instance.setBooleanSetting("hw_decoder_avc_v3_key", hwDecoderAvc);
		} else {
			hwDecoderHevc = enabled;
			ChatDatabase.instance.setBooleanSetting("hw_decoder_hevc_v3_key", hwDecoderHevc);
		}
	}

	// Turning the V4 encoder off also turns camera2 off and stores false for it, so this setter
	// never leaves camera2 on after disabling the encoder. Turning the encoder on leaves camera2
	// as it was.
	public void setHwEncoderV4(boolean enabled) {
		hwEncoderV4 = enabled;
		ChatDatabase.instance.setBooleanSetting("hw_encoder_v4_key", hwEncoderV4);
		if (!hwEncoderV4) {
			camera2 = false;
			ChatDatabase.instance.setBooleanSetting("camera_2_key", Boolean.FALSE);
		}
	}

	// The codec is stored by ordinal, and loadFromStore maps it back through VideoCodec.values().
	// Reordering or inserting constants therefore changes what stored numbers mean.
	public void setEncoderType(VideoCodec codec) {
		encoderType = codec;
		ChatDatabase.instance.setIntSetting("hw_encoder_type_v2_key", codec.ordinal());
	}

	public VideoCodec getEncoderType() {
		return encoderType;
	}

	// Replaces the server list with the array's trimmed, non-empty entries and optionally saves
	// the raw array. It then picks one entry at random and stores its host and port under the
	// production SIP keys that getSipServer, getSipPort and loadFromStore read. Example:
	// ["a:5060", " ", "b"] keeps two entries. Picking "b" stores host b with port defaultSipPort;
	// picking "a:5060" stores port 5060. With an empty list the stored host is the empty string.
	public void setIrmServerList(JSONArray ipArray, boolean saveInDb) {
		synchronized (irmServerList) {
			Log.d("IRMSERVERLISTLOG", "setIrmServerList: " + saveInDb + " - " + ipArray.toString());

			irmServerList.clear();
			for (int i = 0; i < ipArray.length(); i++) {
				String ipPort = ipArray.optString(i, "").trim();
				if (!ipPort.isEmpty()) {
					irmServerList.add(ipPort);
				}
			}
		}

		// The raw array is saved with blanks included. It is filtered again when loadFromStore
		// passes it back here with saveInDb false.
		if (saveInDb) {
			ChatDatabase.instance.setStringSetting("GLOBAL_DB_IRM_SERVER_LIST_KEY", ipArray.toString());
		}

		String ipPort = "";

		synchronized (irmServerList) {
			if (!irmServerList.isEmpty()) {
				Random random = new Random();
				irmServerIndex = random.nextInt(irmServerList.size());
				irmServerTries++;
				ipPort = irmServerList.get(irmServerIndex);
			}
		}

		String[] ipArr = ipPort.split(":");
		String ip = ipArr[0];
		int port = defaultSipPort;

		// Only the second part after splitting on colons is parsed, so "h:1:2" gives port 1. A
		// part that is not a number throws NumberFormatException, and by then the list has already
		// been replaced.
		if (ipArr.length > 1) port = Integer.parseInt(ipArr[1]);

		ChatDatabase.instance.setStringSetting("sip_production_server_key", ip);
		ChatDatabase.instance.setIntSetting("sip_production_server+_port_key", port);

		Log.d("IRMSERVERLISTLOG", new StringBuilder().append("setIrmServerList: rnd: ").append(ip).append(":").append(port).toString());

	}

	// Stamps the fix with the device clock, not adjusted by serverTimeDiff. All three values are
	// persisted for loadFromStore.
	public void setLastLocation(double latitude, double longittude) {
		lastLatitude = latitude;
		lastLongitude = longittude;
		lastLocationTime = System.currentTimeMillis();
		ChatDatabase.instance.setLongSetting("last_location_time_key", lastLocationTime);
		ChatDatabase.instance.setDoubleSetting("last_location_longitude_key", lastLongitude);
		ChatDatabase.instance.setDoubleSetting("last_location_latitude_key", lastLatitude);
	}

	public void setLivesCount(int count) {
		Log.d("LIVESLOG", "setLivesCount: " + count);
		livesCount = count;
		ChatDatabase.instance.setIntSetting("lives_key", count);
	}

	// Without an active account in UserConfDb the token is dropped: it is neither kept in memory
	// nor saved.
	public void setPushToken(String pushToken) {
		if (UserConfDb.instance.hasActiveUser()) {
			this.pushToken = pushToken;
			ChatDatabase.instance.setStringSetting("push_token_key", pushToken);
		}
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
		ChatDatabase.instance.setStringSetting("auth_token_key", authToken);
	}

	// As in setPushToken, the token is ignored when no account is active.
	public void setSnsPushToken(String snsPushToken) {
		if (UserConfDb.instance.hasActiveUser()) {
			this.snsPushToken = snsPushToken;
			ChatDatabase.instance.setStringSetting("sns_push_token_key", snsPushToken);
		}
	}

	// Replaces the in-memory topic set with the array's entries. The array itself is stored as
	// given, duplicates included.
	public void setSnsTopics(JSONArray ipArray) {
		snsTopics.clear();
		for (int i = 0; i < ipArray.length(); i++) {
			String tp = ipArray.optString(i);
			snsTopics.add(tp);
			Logger2.log("FIREBASELOG", "Topic: " + tp);
		}
		ChatDatabase.instance.setStringSetting("sns_topics_key", ipArray.toString());
	}

	// Null, empty and any unrecognized name all become USER. Matching ignores case because the
	// name is lowercased first. Example: "Admin" gives ADMIN, and "owner" gives USER. When saving,
	// the stored text is the chosen constant's lowercase name, so an unknown input is stored as
	// "user" and reads back the same way.
	public void setUserRole(String role, boolean saveInDb) {
		Logger2.log("ROLELOG", "setUserRole: " + role + ", persist: " + saveInDb);
		if (role == null || role.isEmpty()) {
			role = "user";
		}
		role = role.toLowerCase();
		switch (role) {
			case "admin":
				this.role = UserRole.ADMIN;
				break;
			case "root":
				this.role = UserRole.ROOT;
				break;
			case "support":
				this.role = UserRole.SUPPORT;
				break;
			default:
				this.role = UserRole.USER;
				break;
		}

		if (saveInDb) {
			Logger2.log("ROLELOG", new StringBuilder("setUserRole saving in DB: ").append(this.role.name().toLowerCase()).toString());
			ChatDatabase.instance.setStringSetting("user_role", this.role.name().toLowerCase());
		}
	}

	/**
	 * add sns topic both in memory and in db
	 *
	 * @param snsTopic String
	 */
	public void addSnsTopic(String snsTopic) {
		snsTopics.add(snsTopic);

		// The stored JSON is rebuilt from the whole set, in HashSet iteration order, rather than
		// appended to. A topic already present leaves the set unchanged, but the setting is still
		// rewritten.
		JSONArray snsTopicsJson = new JSONArray();
		for (String tp : snsTopics) {
			snsTopicsJson.put(tp);
		}
		ChatDatabase.instance.setStringSetting("sns_topics_key", snsTopicsJson.toString());
	}

	public boolean hasSnsTopic(String snsTopic) {
		return snsTopics.contains(snsTopic);
	}

	/**
	 * Whether the media of the message may be downloaded automatically,
	 * based on its media type and on the current network (wifi/ethernet or other).
	 */
	public boolean canAutoDownload(Context context, ChatMessage chatMessage) {
		// Storage permission is checked first. Without it nothing auto-downloads, not even the
		// cases that return true further down.
		if (!Permission.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return false;
		}

		boolean canDownload = false;
		boolean isConnectedWifi = false;
		boolean isConnectedEthernet = false;

		// A message with targetOverridden that this user sent is always downloaded, whatever its
		// media type or network.
		if (chatMessage.targetOverridden && chatMessage.isSent()) {
			return true;
		}

		NotificationMediaType mediaType = NotificationMediaType.fromOrdinal(chatMessage.mediaType);

		int mediaOffset = -1;

		// Maps the media type's ordinal to a slot of the auto-download tables: 1→0, 2→1, 3→2, 5→3.
		// Ordinal 13 is always downloaded. Every other ordinal leaves the offset at -1 and is
		// refused below.
		switch (mediaType.ordinal()) {
			case 1:
				mediaOffset = 0;
				break;
			case 2:
				mediaOffset = 1;
				break;
			case 3:
				mediaOffset = 2;
				break;
			case 5:
				mediaOffset = 3;
				break;
			case 13:
				return true;
		}

		if (mediaOffset < 0)
			return false;

		// With no active network, getType is called on null and throws. The catch leaves both
		// flags false, so the message is judged by the mobile tables.
		try {
			ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null &&
					activeNetwork.isConnectedOrConnecting();

			isConnectedWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			isConnectedEthernet = activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET;
		} catch (Exception ignored) {
		}

		// ethernet is treated like wifi
		boolean isUnmetered = isConnectedWifi || isConnectedEthernet;

		// Exactly one branch matches: the network picks the wifi or mobile tables, and
		// targetOverridden picks the channel or chat ones. Example: media ordinal 2 on wifi in a
		// chat reads autoDownloadChatWifi[1], which defaults to true when nothing was stored.
		try {
			if (!isUnmetered && chatMessage.targetOverridden) {
				canDownload = autoDownloadChannelMobile[mediaOffset];
			} else if (!isUnmetered && !chatMessage.targetOverridden) {
				canDownload = autoDownloadChatMobile[mediaOffset];
			} else if (isUnmetered && chatMessage.targetOverridden) {
				canDownload = autoDownloadChannelWifi[mediaOffset];
			} else if (isUnmetered && !chatMessage.targetOverridden) {
				canDownload = autoDownloadChatWifi[mediaOffset];
			}
		} catch (Exception ignored) {
		}
		return canDownload;
	}

	// Returns the live arrays, so a caller that writes into them changes what canAutoDownload
	// sees; nothing here saves them. The default branch returns a fresh all-false array that is
	// not kept.
	public boolean[] getAutoDownloadSettings(AutoDownloadType type) {
		switch (type) {
			case CHAT_WIFI:
				return autoDownloadChatWifi;
			case CHAT_MOBILE:
				return autoDownloadChatMobile;
			case CHANNEL_WIFI:
				return autoDownloadChannelWifi;
			case CHANNEL_MOBILE:
				return autoDownloadChannelMobile;
			default:
				return new boolean[] { false, false, false, false };
		}
	}

	// Constant false, so loadFromStore falls back to OPENSL whenever no valid audio input type is
	// stored.
	public boolean isJavaAudioInput() {
		return false;
	}

	public boolean isChinaUser() {
		// The phone number is read only when checkPhoneCountry is true, thanks to short-circuit
		// evaluation. The result is true only if it then starts with "55".
		return checkPhoneCountry && serverInfo.phoneNumber.startsWith("55");
	}

	// ADMIN, SUPPORT and ROOT pass. Compare isSupportOrHigher, which leaves ADMIN out.
	public boolean isAdminOrHigher() {
		switch (role) {
			case ADMIN:
			case SUPPORT:
			case ROOT:
				return true;
			default:
				return false;
		}
	}

	public boolean isMentionsEnabled() {
		return mentionsEnabled;
	}

	// private chat is closed for the account when it may send no messages a day
	public boolean isChatLocked() {
		return messagesPerDay == 0;
	}

	// screen capture (MediaProjection) needs Lollipop
	public boolean isScreenShareAllowed() {
		return isLollipopOrNewer();
	}

	// testers turn on the debug options with the setting force_debug_key
	public boolean isTester() {
		Boolean forceDebug = ChatDatabase.instance.getBooleanSetting("force_debug_key");
		// A missing setting counts as false.
		return forceDebug != null && forceDebug;
	}

	// Only SUPPORT and ROOT pass. ADMIN fails here even though it passes isAdminOrHigher.
	public boolean isSupportOrHigher() {
		switch (role) {
			case SUPPORT:
			case ROOT:
				return true;
			default:
				return false;
		}
	}

	// Every device except a TV tuner may use web chat. A TV tuner may use it only while the
	// current activity is ClassesActivity2 or BaseVideoActivity, compared by canonical class name,
	// so subclasses do not match. If reading the current activity throws, the exception is printed
	// and false is returned.
	public boolean isWebChatAllowed() {
		if (!isTvTuner) return true;

		try {
			if (AppController.instance.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(ClassesActivity2.class.getCanonicalName()))
				return true;

			if (AppController.instance.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(BaseVideoActivity.class.getCanonicalName()))
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	// Returns empty when profile editing is disabled or on a TV tuner. Otherwise the phone number
	// is used as given, with no lowercasing or suffix stripping, under the avatar/ path.
	public String getUserAvatarFullUrl(String phone_number) {
		if (isEditProfileDisabled()) return "";
		return String.format("%s/avatar/%s/full.jpeg", AppController.instance.getBaseUrl(true, false), phone_number);
	}

	// Names are lowercased, so mixed-case spellings share one path. A null name stays null, and
	// String.format writes it as "null".
	public String getChannelAvatarFullUrl(String channelName) {
		if (channelName != null)
			channelName = channelName.toLowerCase();

		return String.format("%s/avatars/channel/%s/full.jpeg",
				AppController.instance.getBaseUrl(true, false), channelName);
	}

	// Same lowercasing as getChannelAvatarFullUrl, pointing at thumb.jpeg.
	public String getChannelAvatarThumbUrl(String channelName) {
		if (channelName != null)
			channelName = channelName.toLowerCase();

		return String.format("%s/avatars/channel/%s/thumb.jpeg",
				AppController.instance.getBaseUrl(true, false), channelName);
	}

	public String getChannelFeaturedUrl(String channelName) {
		if (channelName != null)
			channelName = channelName.toLowerCase();

		return String.format("%s/featured/channel/%s/full.jpeg",
				AppController.instance.getBaseUrl(true, false), channelName);
	}

	// Group ids go into the path unchanged, without lowercasing.
	public String getGroupAvatarFullUrl(String groupid) {
		return String.format("%s/avatars/group/%s/full.jpeg",
				AppController.instance.getBaseUrl(true, false), groupid);
	}

	public String getGroupAvatarThumbUrl(String groupid) {
		return String.format("%s/avatars/group/%s/thumb.jpeg",
				AppController.instance.getBaseUrl(true, false), groupid);
	}

	// AppController's default port is used only when serverId equals the last index of
	// audioInputOptions (1 with two entries) and server_type_key holds 2. Otherwise the production
	// port written by setIrmServerList is used, or defaultSipPort when that is missing. Example:
	// serverId 0 with server type 2 still reads the stored port.
	public int getSipPort(int serverId) {
		Long serverType = ChatDatabase.instance.getLongSetting("server_type_key");
		if (serverId == (audioInputOptions.size() - 1)
				&& serverType != null
				&& serverType.intValue() == 2
		) {
			return AppController.instance.getDefaultSipPort();
		}

		Integer sipServerPort = ChatDatabase.instance.getIntSetting("sip_production_server+_port_key");
		if (sipServerPort != null) return sipServerPort;
		else return defaultSipPort;
	}

	// Same selection as getSipPort: the last option index with server type 2 gives AppController's
	// default server. Otherwise the stored production host is used, and when that is missing or
	// empty, sipServerDefault from loadFromStore.
	public String getSipServer(int serverId) {

		Long serverType = ChatDatabase.instance.getLongSetting("server_type_key");
		if (serverId == (audioInputOptions.size() - 1)
				&& serverType != null
				&& serverType.intValue() == 2
		) {
			return AppController.instance.getDefaultSipServer();
		}

		String sipServerHost = ChatDatabase.instance.getStringSetting("sip_production_server_key");
		if (sipServerHost != null && !sipServerHost.isEmpty()) return sipServerHost;
		else return sipServerDefault;
	}

	// Example: with appName "x", a topic that AppController recognizes as a room id gives
	// "room.x.<topic>" and any other topic gives "channel.x.<topic>". A null or empty topic gives
	// null.
	public String getRoomTopic(String topic) {
		if (topic == null || topic.isEmpty()) return null;
		String roomType = AppController.instance.isRoomId(topic) ? "room" : "channel";
		return roomType.concat(".").concat(appName).concat(".").concat(topic);
	}

	// Adds auth_token only when both tmsUrl and authToken exist, then adds room. Example: a tmsUrl
	// with no query, token k and topic r yields a URL ending in "?auth_token=k&room=r". Without
	// tmsUrl, or with a null topic, the result is null even if a token is set.
	public String getRoomUrl(String topic) {
		String url = tmsUrl;
		if (url != null && authToken != null) {
			url = Uri.parse(url).buildUpon().appendQueryParameter("auth_token", authToken).toString();
		}
		if (url != null && topic != null) {
			return Uri.parse(url).buildUpon().appendQueryParameter("room", topic).toString();
		}
		return null;
	}

	public String getUserAvatarUrl(String phone) {
		if (isEditProfileDisabled()) return "";
		// The phone is lowercased and its device suffix removed, so "abc-web" and "abc" yield the
		// same URL under avatars/user/.
		if (phone != null) phone = stripDeviceSuffix(phone.toLowerCase());
		return String.format("%s/avatars/user/%s/full.jpeg", AppController.instance.getBaseUrl(true, false), phone);
	}

	public String getUserAvatarThumbUrl(String phone) {
		if (isEditProfileDisabled()) return "";
		// Same normalization as getUserAvatarUrl, pointing at thumb.jpeg.
		if (phone != null) phone = stripDeviceSuffix(phone.toLowerCase());
		return String.format("%s/avatars/user/%s/thumb.jpeg",
				AppController.instance.getBaseUrl(true, false), phone);
	}

	// TV tuners count as profile-locked whatever disableEditProfile says. The user avatar URL
	// methods return "" in that case.
	public boolean isEditProfileDisabled() {
		return disableEditProfile || isTvTuner;
	}

	// Removes at most one suffix, checking "-web" first and then "-s" or "-b". Example: "abc-web"
	// gives "abc", "abc-s" gives "abc", and "abc-s-web" gives "abc-s". Null and empty strings come
	// back unchanged.
	public static String stripDeviceSuffix(String phone) {
		if (phone != null && !phone.isEmpty()) {
			if (phone.endsWith("-web")) {
				phone = phone.substring(0, phone.length() - 4);
			} else if (phone.endsWith("-s") || phone.endsWith("-b")) {
				phone = phone.substring(0, phone.length() - 2);
			}
		}
		return phone;
	}

	// Looks the class up by name at run time and keeps the class literal if that lookup fails, so
	// the result is never null.
	public static Class<?> getMainClass() {
		Class mainClass = MyMainActivity.class;
		try {
			mainClass = Class.forName("tv.ip.my.activities.MyMainActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Log.d("AppSettings", new StringBuilder("getMainClass: ").append(mainClass.getName()).toString());
		return mainClass;
	}

	// Resets the fields it owns to defaults built from appName, then overlays stored ChatDatabase
	// settings. Calling it again therefore discards in-memory changes that were never saved. Any
	// exception in the sequence is printed and skips the remaining steps.
	public final void loadFromStore() {
		try {
			mainApiUrl = String.format("https://%s-api.service.example", appName);

			String defaultMasServer = String.format("https://%s-api.service.example", appName);
			this.quizServerUrl = defaultMasServer;
			sipServerDefault = String.format("%s-server.service.example", appName);
			staticBaseUrl = String.format("https://%s-static.service.example", appName);
			acsNick = "acs";
			sipServerHost = sipServerDefault;
			sipPort = defaultSipPort;
			seservice = false;
			livesCount = 0;
			lastLatitude = 0;
			lastLongitude = 0;
			lastLocationTime = 0;
			pushToken = "";
			snsPushToken = "";
			lastTab = TabType.CHANNELS;
			lastCategory = null;

			playlistService = "playlistsrv";
			cssService = "css";
			ppcsService = "ppcs";
			roomService = "room";


			// This runs before the SIP keys are read below. setIrmServerList writes a randomly
			// picked entry to sip_production_server_key and its port key. So with server type 0, a
			// stored server list decides sipServerHost and sipPort afresh on each load.
			@SuppressWarnings("unused") String irmServerListSetting = ChatDatabase.getInstance().getStringSetting("GLOBAL_DB_IRM_SERVER_LIST_KEY");
			if (irmServerListSetting != null) {
				try {
					setIrmServerList(new JSONArray(irmServerListSetting), false);
				} catch (Exception ignored) {
				}
			}

			@SuppressWarnings("unused") String sipServerSetting = ChatDatabase.getInstance().getStringSetting("sip_server");
			@SuppressWarnings("unused") Integer irmServerPortSetting;
			irmServerPortSetting = ChatDatabase.getInstance().getIntSetting("irm_server_port_key");
			@SuppressWarnings("unused") String masServerSetting = ChatDatabase.getInstance().getStringSetting("mas_server");
			@SuppressWarnings("unused") String quizServerSetting = ChatDatabase.getInstance().getStringSetting("quiz_server");

			@SuppressWarnings("unused") String contentServerSetting = ChatDatabase.getInstance().getStringSetting("content_server_key");
			@SuppressWarnings("unused") String cssNickSetting = ChatDatabase.getInstance().getStringSetting("css_nick_key");
			@SuppressWarnings("unused") String ppcsNickSetting = ChatDatabase.getInstance().getStringSetting("ppcs_nick_key");
			@SuppressWarnings("unused") String roomNickSetting = ChatDatabase.getInstance().getStringSetting("GLOBAL_DB_ROOM_NICK_KEY_KEY");
			@SuppressWarnings("unused") String acsNickSetting = ChatDatabase.getInstance().getStringSetting("GLOBAL_DB_ACS_NICK_KEY");
			@SuppressWarnings("unused") Long serverTypeSetting = ChatDatabase.getInstance().getLongSetting("server_type_key");
			@SuppressWarnings("unused") String sipServerHostSetting = ChatDatabase.getInstance().getStringSetting("sip_production_server_key");
			@SuppressWarnings("unused") Integer sipServerPortSetting = ChatDatabase.getInstance().getIntSetting("sip_production_server+_port_key");

			// Server type null or 0 prefers the production host and port keys, falling back to the
			// sip_server and irm_server_port_key settings. Any other type uses only those two.
			// Each setting applies only when present (and, for hosts, non-empty); otherwise the
			// default set above stays.
			if (serverTypeSetting == null || serverTypeSetting.intValue() == 0) {
				if (sipServerHostSetting != null && !sipServerHostSetting.isEmpty()) {
					sipServerHost = sipServerHostSetting;
				} else if (sipServerSetting != null && !sipServerSetting.isEmpty()) {
					sipServerHost = sipServerSetting;
				}
				if (sipServerPortSetting != null) {
					sipPort = sipServerPortSetting;
				} else if (irmServerPortSetting != null) {
					sipPort = irmServerPortSetting;
				}
			} else {
				if (sipServerSetting != null && !sipServerSetting.isEmpty()) {
					sipServerHost = sipServerSetting;
				}

				if (irmServerPortSetting != null) {
					sipPort = irmServerPortSetting;
				}
			}

			// mas_server overrides the main API address only for a non-zero server type. All
			// spaces are removed first, so "a b" becomes "ab".
			if (serverTypeSetting != null && serverTypeSetting.intValue() != 0) {
				if (masServerSetting != null && !masServerSetting.isEmpty()) {
					mainApiUrl = masServerSetting.replace(" ", "");
				}
			}

			// The quiz server setting applies for every server type, also with spaces removed.
			if (quizServerSetting != null && !quizServerSetting.isEmpty()) {
				quizServerUrl = quizServerSetting.replace(" ", "");
			}

			// The static content base follows the same split: content_production_base_url_key for
			// type null or 0, content_server_key for any other type.
			if (serverTypeSetting == null || serverTypeSetting.intValue() == 0) {
				String contentProductionBaseUrl = ChatDatabase.getInstance().getStringSetting("content_production_base_url_key");
				if (contentProductionBaseUrl != null && !contentProductionBaseUrl.isEmpty()) {
					staticBaseUrl = contentProductionBaseUrl;
				}
			} else {
				if (contentServerSetting != null && !contentServerSetting.isEmpty()) {
					staticBaseUrl = contentServerSetting;
				}
			}
			// Service nicks keep their defaults unless a non-empty value is stored.
			if (cssNickSetting != null && !cssNickSetting.isEmpty()) cssService = cssNickSetting;
			if (ppcsNickSetting != null && !ppcsNickSetting.isEmpty()) ppcsService = ppcsNickSetting;
			if (roomNickSetting != null && !roomNickSetting.isEmpty()) roomService = roomNickSetting;
			if (acsNickSetting != null && !acsNickSetting.isEmpty()) acsNick = acsNickSetting;

			// These flags fall back to false when unset, so a setting removed from the database
			// also clears the field on the next load.
			Boolean optimizeForSatSetting = ChatDatabase.getInstance().getBooleanSetting("optimize_for_sat_key");
			if (optimizeForSatSetting != null) {
				optimizeForSat = optimizeForSatSetting;
			} else {
				optimizeForSat = false;
			}

			Boolean boxEchoFixSetting = ChatDatabase.getInstance().getBooleanSetting("box_echo_fix");
			if (boxEchoFixSetting != null) {
				boxEchoFix = boxEchoFixSetting;
			} else {
				boxEchoFix = false;
			}

			Boolean hideCameraPreviewSetting = ChatDatabase.getInstance().getBooleanSetting("hide_camera_preview_key");
			if (hideCameraPreviewSetting != null) {
				hideCameraPreview = hideCameraPreviewSetting;
			} else {
				hideCameraPreview = false;
			}

			@SuppressWarnings("unused") Integer defaultMicGainSetting = ChatDatabase.getInstance().getIntSetting("default_mic_gain_key");
			if (defaultMicGainSetting != null) {
				micGain = defaultMicGainSetting;
			} else {
				micGain = 80;
			}

			@SuppressWarnings("unused") Integer defaultOutGainSetting = ChatDatabase.getInstance().getIntSetting("default_out_gain_key");
			if (defaultOutGainSetting != null) {
				outGain = defaultOutGainSetting;
			} else {
				outGain = 80;
			}

			Boolean hasGlassPrivilegesSetting = ChatDatabase.getInstance().getBooleanSetting("has_glass_privileges_key");
			if (hasGlassPrivilegesSetting != null) {
				hasGlassPrivileges = hasGlassPrivilegesSetting;
			} else {
				hasGlassPrivileges = false;
			}
			Boolean startOnBootSetting = ChatDatabase.getInstance().getBooleanSetting("start_on_boot_key");
			if (startOnBootSetting != null) {
				startOnBoot = startOnBootSetting;
			} else {
				startOnBoot = false;
			}
			// Unlike the flags above, these four keep their current value when the setting is
			// missing. That value is false only on the first load.
			Boolean hwDecoderAvcSetting = ChatDatabase.getInstance().getBooleanSetting("hw_decoder_avc_v3_key");
			if (hwDecoderAvcSetting != null) {
				hwDecoderAvc = hwDecoderAvcSetting;
			}
			Boolean hwDecoderHevcSetting = ChatDatabase.getInstance().getBooleanSetting("hw_decoder_hevc_v3_key");
			if (hwDecoderHevcSetting != null) {
				hwDecoderHevc = hwDecoderHevcSetting;
			}
			Boolean hw_encoder_v4_setting = ChatDatabase.getInstance().getBooleanSetting("hw_encoder_v4_key");
			if (hw_encoder_v4_setting != null) {
				hwEncoderV4 = hw_encoder_v4_setting;
			}
			Boolean force_encoderSetting = ChatDatabase.getInstance().getBooleanSetting("force_encoder_key");
			if (force_encoderSetting != null) {
				forceEncoder = force_encoderSetting;
			}
			Boolean camera_2_setting = ChatDatabase.getInstance().getBooleanSetting("camera_2_key");
			if (camera_2_setting != null) {
				camera2 = camera_2_setting;
			} else {
				camera2 = false;
			}
			Long serverTimeDiffSetting = ChatDatabase.getInstance().getLongSetting("server_ts_diff_key");
			if (serverTimeDiffSetting != null) {
				serverTimeDiff = serverTimeDiffSetting;
			} else {
				serverTimeDiff = 0;
			}
			Integer max_pkt_sizeSetting = ChatDatabase.getInstance().getIntSetting("max_pkt_size_key");
			if (max_pkt_sizeSetting != null) {
				maxPktSize = max_pkt_sizeSetting;
			} else {
				maxPktSize = 0;
			}

			// The stored ordinal is used only when it is below the number of constants. Otherwise
			// the type comes from isJavaAudioInput, which yields OPENSL.
			Integer audio_input_setting = ChatDatabase.getInstance().getIntSetting("audio_input_type_key");
			if (audio_input_setting != null && audio_input_setting < AudioInputType.values().length) {
				audioInputType = AudioInputType.values()[audio_input_setting];
			} else {
				if (isJavaAudioInput()) {
					audioInputType = AudioInputType.JAVA_AUDIO_INPUT;
				} else {
					audioInputType = AudioInputType.OPENSL;
				}
			}

			// Reads back the ordinal written by setEncoderType, using H264 when it is absent or
			// too large.
			Integer encoder_setting = ChatDatabase.getInstance().getIntSetting("hw_encoder_type_v2_key");
			if (encoder_setting != null && encoder_setting < VideoCodec.values().length) {
				encoderType = VideoCodec.values()[encoder_setting];
			} else {
				encoderType = VideoCodec.H264;
			}

			// Web chat defaults to enabled when never stored, unlike most flags here.
			Boolean webchatEnabledSetting = ChatDatabase.getInstance().getBooleanSetting("webchat_enabled_v2_key");
			if (webchatEnabledSetting != null) {
				webchatEnabled = webchatEnabledSetting;
			} else {
				webchatEnabled = true;
			}


			// Stored as space-separated words, one per table slot, for example "true true false
			// false". The string must hold at most four words, since word i is written to slot i.
			// parseBoolean does not throw; any word other than true, in any case, gives false.
			// Fewer words leave the remaining slots as they were.
			String autoDownloadChannelWifiSetting = ChatDatabase.getInstance().getStringSetting("auto_download_channel_wifi_v3_key");
			if (autoDownloadChannelWifiSetting != null) {
				String[] v = autoDownloadChannelWifiSetting.split(" ");
				for (int i = 0; i < v.length; i++) {
					boolean entry;
					try {
						entry = Boolean.parseBoolean(v[i]);
					} catch (Exception x) {
						entry = false;
					}
					autoDownloadChannelWifi[i] = entry;
				}
			} else {
				// Defaults when nothing is stored: slots 0 and 1 on for channels on wifi.
				autoDownloadChannelWifi[0] = true;
				autoDownloadChannelWifi[1] = true;
				autoDownloadChannelWifi[2] = false;
				autoDownloadChannelWifi[3] = false;
			}


			// Same format as the channel wifi string. With nothing stored, every mobile channel
			// slot is off.
			String autoDownloadChannelMobileSetting = ChatDatabase.getInstance().getStringSetting("auto_download_channel_mobile_v2_key");
			if (autoDownloadChannelMobileSetting != null) {
				String[] v = autoDownloadChannelMobileSetting.split(" ");
				for (int i = 0; i < v.length; i++) {
					boolean entry;
					try {
						entry = Boolean.parseBoolean(v[i]);
					} catch (Exception x) {
						entry = false;
					}

					autoDownloadChannelMobile[i] = entry;
				}
			} else {
				autoDownloadChannelMobile[0] = false;
				autoDownloadChannelMobile[1] = false;
				autoDownloadChannelMobile[2] = false;
				autoDownloadChannelMobile[3] = false;
			}


			// Same format. By default only slot 1 is on for chats, both here on wifi and below on
			// mobile.
			String autoDownloadChatWifiSetting = ChatDatabase.getInstance().getStringSetting("auto_download_chat_wifi_key");
			if (autoDownloadChatWifiSetting != null) {
				String[] v = autoDownloadChatWifiSetting.split(" ");
				for (int i = 0; i < v.length; i++) {
					boolean entry;
					try {
						entry = Boolean.parseBoolean(v[i]);
					} catch (Exception x) {
						entry = false;
					}
					autoDownloadChatWifi[i] = entry;
				}
			} else {
				autoDownloadChatWifi[0] = false;
				autoDownloadChatWifi[1] = true;
				autoDownloadChatWifi[2] = false;
				autoDownloadChatWifi[3] = false;
			}

			String autoDownloadChatMobileSetting = ChatDatabase.getInstance().getStringSetting("auto_download_chat_mobile_key");
			if (autoDownloadChatMobileSetting != null) {
				String[] v = autoDownloadChatMobileSetting.split(" ");
				for (int i = 0; i < v.length; i++) {
					boolean entry;
					try {
						entry = Boolean.parseBoolean(v[i]);
					} catch (Exception x) {
						entry = false;
					}
					autoDownloadChatMobile[i] = entry;
				}
			} else {
				autoDownloadChatMobile[0] = false;
				autoDownloadChatMobile[1] = true;
				autoDownloadChatMobile[2] = false;
				autoDownloadChatMobile[3] = false;
			}

			Boolean sendSecureMessageOnlySetting = ChatDatabase.getInstance().getBooleanSetting("send_secure_message_only_key");
			if (sendSecureMessageOnlySetting != null) {
				boolean sendSecureMessageOnly = sendSecureMessageOnlySetting;
			}

			// Stored values restore the fields reset near the start of this method. A missing key
			// leaves the reset default.
			Integer livesSetting = ChatDatabase.getInstance().getIntSetting("lives_key");
			if (livesSetting != null) {
				Log.d("LIVESLOG", "GLOBAL_DB_LIVES_KEY: " + livesSetting);
				livesCount = livesSetting;
			}

			Long lastLocationTimeSetting = ChatDatabase.getInstance().getLongSetting("last_location_time_key");
			if (lastLocationTimeSetting != null) lastLocationTime = lastLocationTimeSetting;

			Double lastLocationLatitudeSetting = ChatDatabase.getInstance().getDoubleSetting("last_location_latitude_key");
			if (lastLocationLatitudeSetting != null) lastLatitude = lastLocationLatitudeSetting;

			Double lastLocationLongitudeSetting = ChatDatabase.getInstance().getDoubleSetting("last_location_longitude_key");
			if (lastLocationLongitudeSetting != null) lastLongitude = lastLocationLongitudeSetting;

			String pushTokenSetting = ChatDatabase.getInstance().getStringSetting("push_token_key");
			if (pushTokenSetting != null) pushToken = pushTokenSetting;

			String snsPushTokenSetting = ChatDatabase.getInstance().getStringSetting("sns_push_token_key");
			if (snsPushTokenSetting != null) snsPushToken = snsPushTokenSetting;

			// TabType.fromId maps the stored id back; a missing id means the channels tab.
			Integer lastTabSetting = ChatDatabase.getInstance().getIntSetting("last_tab_key");
			if (lastTabSetting != null) lastTab = TabType.fromId(lastTabSetting);
			else lastTab = TabType.CHANNELS;

			// Assigned without a null check, so a missing key leaves lastCategory null.
			lastCategory = ChatDatabase.getInstance().getStringSetting("last_category_key");

			Boolean disableSendChatAttachmentsSetting = ChatDatabase.getInstance().getBooleanSetting("GLOBAL_DB_DISABLE_SEND_CHAT_ATTACHMENTS_KEY");
			if (disableSendChatAttachmentsSetting != null)
				disableSendChatAttachments = disableSendChatAttachmentsSetting;
			else disableSendChatAttachments = false;

			Boolean disableLeaveGroupSetting = ChatDatabase.getInstance().getBooleanSetting("GLOBAL_DB_DISABLE_LEAVE_GROUP_KEY");
			if (disableLeaveGroupSetting != null) disableLeaveGroup = disableLeaveGroupSetting;
			else disableLeaveGroup = false;

			Boolean disableEditProfileSetting = ChatDatabase.getInstance().getBooleanSetting("GLOBAL_DB_DISABLE_EDIT_PROFILE_KEY");
			if (disableEditProfileSetting != null) disableEditProfile = disableEditProfileSetting;
			else disableEditProfile = false;

			// A missing setting counts as false.
			Boolean needCompleteProfileSetting = ChatDatabase.getInstance().getBooleanSetting("need_complete_profile_key");
			needsCompleteProfile = needCompleteProfileSetting != null && needCompleteProfileSetting;

			// Tokens and URLs are taken as stored, or null when missing. getRoomUrl and
			// getWebViewUrl handle the nulls.
			webToken = ChatDatabase.getInstance().getStringSetting("web_token_key");
			authToken = ChatDatabase.getInstance().getStringSetting("auth_token_key");
			tmsUrl = ChatDatabase.getInstance().getStringSetting("tms_url_key");
			webViewUrl = ChatDatabase.getInstance().getStringSetting("web_view_url_db_key");

			// Keeps the -1 default when absent; a stored 0 locks chat through isChatLocked.
			Integer messagesPerDaySetting = ChatDatabase.getInstance().getIntSetting("message_per_day_db_key");
			if (messagesPerDaySetting != null) messagesPerDay = messagesPerDaySetting;

			// Topics are added to the current set without clearing it, so topics already in memory
			// remain alongside the stored ones.
			String snsTopicsSetting = ChatDatabase.getInstance().getStringSetting("sns_topics_key");
			if (snsTopicsSetting != null) {
				try {
					JSONArray jsonArray = new JSONArray(snsTopicsSetting );
					for (int i = 0; i < jsonArray.length(); i++) {
						snsTopics.add(jsonArray.getString(i));
					}
				} catch (Exception ignored) {
				}
			}

			// Writes TRUE only when the key has never been set, so a value stored later is not
			// overwritten on following loads.
			if (ChatDatabase.getInstance().getBooleanSetting("contacts_permission_denied_key") == null
			) {
				ChatDatabase.getInstance().setBooleanSetting("contacts_permission_denied_key", Boolean.TRUE);
			}

			// Compared with "@tvtuner", ignoring case. This flag feeds isRestricted,
			// isEditProfileDisabled and isWebChatAllowed.
			isTvTuner = serverInfo.getDeviceNick().equalsIgnoreCase("@tvtuner");

			// Passes saveInDb false, so loading does not write the role back. A missing role
			// becomes USER.
			String role = ChatDatabase.getInstance().getStringSetting("user_role");
			setUserRole(role, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public int getLivesCount() {
		Log.d("LIVESLOG", "getLivesCount: " + livesCount);
		return livesCount;
	}

	// Never returns null: a missing web view URL becomes the empty string.
	public String getWebViewUrl() {
		if (webViewUrl != null) return webViewUrl;
		return "";
	}
}
