/*
 * Decides whether traffic counts as sponsored on the current cellular network.
 * MobileNetworkManager supplies the network state, and a settings poll, once posted, asks the
 * notification controller for sponsor settings for that state's mcc and mnc every five seconds
 * until one succeeds. applySettings turns the reply into flags, a sponsored channel set and an
 * optional sponsor server, then posts refreshSponsor to the main thread. The callback given to the
 * constructor must be an AppController, and initialize must run before isSponsored, since
 * sponsorStatus is null until then.
 */
package app.call.audio;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.HostAddress;
import app.model.NetworkState;
import app.util.Broadcaster;
import app.util.ChatNotification;
import tv.ip.permission.Permission;

@SuppressWarnings({"unused", "EmptyMethod"})
public class SponsorController implements MobileNetworkManager.NetworkChangeListener {
	public boolean audioSponsored = false;
	public boolean videoSponsored = false;
	public boolean sponsorEnabled = true;
	public boolean otherSponsored = false;
	public boolean attachSponsored = false;
	public String provider = "";
	public SponsorCallback callback;
	public Set<String> sponsoredChannels;
	public JsonResponseCallback settingsCallback;
	public Context appContext;
	public HostAddress sponsorServer;
	public NetworkState sponsorStatus;
	public MobileNetworkManager networkMonitor;
	public HostAddress defaultServer;
	public HostAddress currentServer;
	public boolean phoneStatePermissionDenied = false;
	public boolean initialized = false;
	public Handler handler;
	public Runnable settingsPollTask;


	public interface SponsorCallback {

	}


	public SponsorController(Context context, SponsorCallback sponsorCallback) {
		Log.d("SponsorController", "SponsorController constructor");
		// save context
		appContext = context;
		callback = sponsorCallback;

		// Set only on API 22 and above when READ_PHONE_STATE is missing; older versions leave it
		// false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			phoneStatePermissionDenied = true;
		}

		// start cellular network monitor
		networkMonitor = new MobileNetworkManager(appContext, this);
		// sync empty set
		sponsoredChannels = new HashSet<>();
		// refresh main server info
		defaultServer = new HostAddress(((AppController) callback).settings.sipServerHost, ((AppController) callback).settings.sipPort, ((AppController) callback).settings.mainApiUrl, ((AppController) callback).settings.staticBaseUrl);
		//refresh current server info
		currentServer = new HostAddress(defaultServer);

		// A success stops the poll; an error leaves it scheduled, so the next run retries.
		settingsCallback = new JsonResponseCallback() {
			@Override
			public void onSuccess(Object data, ChatNotification.NotificationType type) throws JSONException {
				JSONObject body = ((JSONObject) data).getJSONObject("body");
				applySettings(body);
				// stop polling
				handler.removeCallbacks(settingsPollTask);
			}

			@Override
			public void onError(ApiException error, Object data, ChatNotification.NotificationType type) {
				if (AppController.DEBUG) {
					Log.e("SPONSORLOG", "SponsorController::getSponsorSettings->onError");
				}
				if (AppController.DEBUG) {
					try {
						JSONObject me = (JSONObject) data;
						Log.e("SponsorController", "getSponsorSettings: onError: " + me.toString());
					} catch (Exception ignored) {
					}
				}
			}
		};

		handler = new Handler(appContext.getMainLooper());
		settingsPollTask = new Runnable() {
			@Override
			public void run() {
				try {
					// Removing before reposting leaves at most one pending run even if the task
					// was posted twice; the repost comes before the request, so a thrown request
					// still leaves a retry five seconds later.
					handler.removeCallbacks(settingsPollTask);
					if (AppController.DEBUG) {
						Log.d("SPONSORLOG", "SponsorController::SponsorSettingsRunnable.run");
					}
					handler.postDelayed(settingsPollTask, 5000);
					// sponsorStatus is null before initialize, so an early run throws here, is
					// printed, and retries on the next tick.
					AppController.instance.notificationController.getSponsorSettings(sponsorStatus.mcc, sponsorStatus.mnc, settingsCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}


	public void initialize() {
		// Repeat calls do nothing until terminate clears the flag.
		if (initialized) {
			if (AppController.DEBUG) {
				Log.d("SPONSORLOG", "SponsorController already initialized");
			}
			return;
		}
		if (AppController.DEBUG) {
			Log.d("SPONSORLOG", "SponsorController.initialize");
		}
		// refresh main server info
		defaultServer = new HostAddress(((AppController) callback).settings.sipServerHost, ((AppController) callback).settings.sipPort, ((AppController) callback).settings.mainApiUrl, ((AppController) callback).settings.staticBaseUrl);
		//refresh current server info
		currentServer = new HostAddress(defaultServer);

		// The default and current servers just above are rebuilt from settings, dropping any
		// earlier setCurrentServer change.
		this.sponsorStatus = networkMonitor.initialize();
		initialized = true;
	}


	public void terminate() {
		if (AppController.DEBUG) {
			Log.d("SPONSORLOG", "SponsorController.terminate");
		}

		// stop cellular network monitor
		MobileNetworkManager monitor = networkMonitor;
		if (AppController.DEBUG) {
			Log.d("SPONSORLOG", "MobileNetworkManager.terminate");
		}
		// Each unhook has its own try so one failure doesn't skip the rest; afterwards the monitor
		// is marked uninitialized.
		try {
			monitor.context.unregisterReceiver(monitor.connectivityReceiver);
		} catch (Exception ignored) {
		}
		try {
			Broadcaster.instance.deleteObserver(monitor);
		} catch (Exception ignored) {
		}
		try {
			monitor.telephonyManager.listen(monitor.phoneStateListener, 0);
		} catch (Exception ignored) {
		}
		monitor.phoneStateListener = null;
		monitor.telephonyManager = null;
		// The subscription listener is only removed on API 22 and above with READ_PHONE_STATE
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Permission.hasPermission(monitor.context, Manifest.permission.READ_PHONE_STATE)) {
			try {
				monitor.subscriptionManager.removeOnSubscriptionsChangedListener(monitor.subscriptionsChangedListener);
			} catch (Exception ignored) {
			}
		}
		monitor.initialized = false;

		initialized = false;
	}


	public boolean isChannelSponsored(String channel, boolean broadcast) {
		// Broadcasts use the global audio flag; other channels must be in the set from the last
		// settings reply.
		if (broadcast) {
			return audioSponsored;
		} else {
			return (sponsoredChannels.contains(channel));
		}
	}


	// Example: inbound traffic on a listed channel is sponsored, but a plain outbound message on
	// it is not, since only inbound or attachment traffic can return true. A null channel skips
	// the channel check, leaving otherSponsored for inbound and attachSponsored for attachments.
	public final boolean isSponsored(boolean isInbound, boolean attachment, String channel, boolean broadcast) {
		if (!sponsorStatus.isMobile) {
			return false;
		}

		if (sponsorServer == null) {
			return false;
		}

		boolean channelProvided = (channel != null);
		boolean channelSponsored = channelProvided && isChannelSponsored(channel, broadcast);
		if (channelProvided && !channelSponsored) {
			return false;
		}

		if (isInbound) {
			if (otherSponsored) {
				return true;
			} else if (channelProvided && channelSponsored) {
				return true;
			}
		}

		if (attachment) {
			if (attachSponsored) {
				return true;
			} else if (channelProvided && channelSponsored && sponsorEnabled) {
				return true;
			}
		}
		return false;
	}


	public void applySettings(JSONObject body) {
		if (body == null) {
			return;
		}
		if (AppController.DEBUG) {
			Log.d("SPONSORLOG", "SponsorController::getSponsorSettings->onSuccess " + body.toString());
		}
		// channels
		JSONArray channels = body.optJSONArray("channels");
		// The set is cleared even when the reply has no channels array, and empty names are
		// dropped.
		sponsoredChannels.clear();
		if (channels != null) {
			for (int i = 0; i < channels.length(); i++) {
				String channel = channels.optString(i);
				if (!channel.isEmpty()) {
					sponsoredChannels.add(channel);
				}
			}
		}

		// Missing flags read as false; sponsorEnabled is always set back to true.
		audioSponsored = body.optBoolean("audio");
		videoSponsored = body.optBoolean("video");
		attachSponsored = body.optBoolean("attach");
		sponsorEnabled = true;
		otherSponsored = body.optBoolean("other");
		provider = body.optString("provider", "");

		// sponsor server
		String sponsorHost = body.optString("irm_server", null);
		int sponsorPort = body.optInt("irm_port", 0);
		String sponsorMasUrl = body.optString("mas_server", null);
		String sponsorStaticUrl = body.optString("static_content", null);
		// The sponsor server exists only when host, mas_server and static_content are all
		// non-empty; a missing port becomes 0.
		sponsorServer = (sponsorHost == null || sponsorHost.isEmpty() || sponsorMasUrl == null || sponsorMasUrl.isEmpty() || sponsorStaticUrl == null || sponsorStaticUrl.isEmpty()) ? null : new HostAddress(sponsorHost, sponsorPort, sponsorMasUrl, sponsorStaticUrl);

		(new Handler(appContext.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				try {
					((AppController) callback).refreshSponsor();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	// Changes host and port in place, keeping the current server's other fields.
	public void setCurrentServer(String host, int port) {
		currentServer.host = host;
		currentServer.port = port;
	}
}
