/*
 * Routes each request either to sponsored hosts or to the default hosts, based on the current
 * mobile network and a settings response fetched for its MCC/MNC. The constructor wires a response
 * listener and a retry runnable; init() must run before start() or any routing method, because
 * currentConnection stays null until then. A successful response replaces the enabled channel set,
 * the feature flags, the operator name and the sponsored hosts, then posts updateConnection to the
 * main thread; a failed one schedules a new fetch after 5 seconds. onNetworkChanged refetches
 * settings when the MCC or MNC changes and tells the delegate about any connection change.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.model.ServerHosts;
import tv.ip.platform.NotificationParams;

/**
 * Registered with MobileNetworkManager as its event sink, so network changes arrive through
 * onNetworkChanged.
 */
public class SponsorController implements MobileNetworkManager.MobileNetworkEvents {
    private static final String TAG = "SponsorController";

    private Context mContext;

    private MobileNetworkManager mobileNetworkManager;

    private ServerHosts defaultServerHosts;
    /**
     * Null means no sponsorship is possible: it is set only when a response carries all three
     * hosts, and it is cleared as soon as the MCC or MNC changes.
     */
    private ServerHosts sponsoredServerHosts;
    /**
     * Starts as a ServerHosts built from the defaults and is changed only by the setCurrent*
     * methods; none of the routing methods below read it.
     */
    private ServerHosts currentServerHosts;

    /**
     * Names of channels sponsored on the current operator; the whole set is replaced on every
     * successful settings response.
     */
    private Set<String> channelsEnabled;
    private boolean isCallEnabled = false;
    private boolean isVideocallEnabled = false;
    /**
     * Forced back to true on every successful response, so channel attachments follow only the
     * channel check.
     */
    private boolean isChannelAttachmentEnabled = true;
    private boolean isChatAndControlEnabled = false;

    private boolean isAttachmentEnabled = false;
    private String operatorName = "";

    /**
     * Null until init() runs; afterwards it holds the copy taken on the last real network change.
     */
    private MobileNetworkManager.MobileNetworkInfo currentConnection;

    private ResponseListener responseListener;

    private SponsorEvents mDelegate;

    /**
     * Bound to the main looper, so retries and the runnable's request start from the main thread.
     */
    private Handler getSponsorSettingsHandler;
    private Runnable getSponsorSettingsRunnable;

    public SponsorController(final Context context, final SponsorEvents delegate) {
        Log.d(TAG, "SponsorController constructor");

        mContext = context;
        mDelegate = delegate;

        mobileNetworkManager = new MobileNetworkManager(mContext, this);

        channelsEnabled = new HashSet<>();

        defaultServerHosts = mDelegate.getDefaultServerHosts();
        // Both constructor and init() build the current hosts from the delegate's defaults; init()
        // repeats it with whatever the delegate returns at that time.
        currentServerHosts = new ServerHosts(defaultServerHosts);


        responseListener = new ResponseListener() {
            @Override
            public void onSuccess(Object data, NotificationParams.NotificationType notificationType) throws JSONException {
                // getJSONObject throws when "body" is missing, and onSuccess declares
                // JSONException, so a response without a body changes none of the fields below.
                final JSONObject body = ((JSONObject) data).getJSONObject("body");

                if (AppController.DEBUG) {
                    Log.d(TAG, "getSponsorSettings: onSuccess: " + body.toString());
                }

                JSONArray channels = body.optJSONArray("channels");
                // Cleared before refilling, so channels missing from the new response lose
                // sponsorship; a missing or non-array "channels" leaves the set empty.
                channelsEnabled.clear();
                if (channels != null) {
                    for (int i = 0; i < channels.length(); i++) {
                        String channelName = channels.optString(i);
                        // optString returns "" for null or missing entries, and those are skipped
                        // rather than stored as a channel name.
                        if (!channelName.isEmpty()) {
                            channelsEnabled.add(channelName);
                        }
                    }
                }

                // optBoolean returns false for missing keys, so a response that omits a flag turns
                // that feature off.
                isCallEnabled = body.optBoolean("audio");
                isVideocallEnabled = body.optBoolean("video");
                isAttachmentEnabled = body.optBoolean("attach");
                isChannelAttachmentEnabled = true;
                isChatAndControlEnabled = body.optBoolean("other");

                operatorName = body.optString("provider", "");

                // A null fallback makes a missing key detectable; all three hosts must be present,
                // or sponsored routing is switched off.
                String irmServer = body.optString("irm_server", null);
                String masServer = body.optString("mas_server", null);
                String staticContent = body.optString("static_content", null);

                if (irmServer != null && masServer != null && staticContent != null ) {
                    sponsoredServerHosts = new ServerHosts(irmServer, masServer, staticContent);
                } else {
                    sponsoredServerHosts = null;
                }

                // Posting through a main-looper handler makes updateConnection run on the main
                // thread, whichever thread delivers the response.
                Handler mainHandler = new Handler(mContext.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mDelegate.updateConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onError(@Nullable ResponseError responseErrors, @Nullable Object data, NotificationParams.NotificationType notificationType) {
                if (AppController.DEBUG) {
                    Log.d(TAG, "getSponsorSettings: onError");
                }
                // Removing first keeps at most one retry pending, however many errors arrive; each
                // retry fires 5000 ms later.
                getSponsorSettingsHandler.removeCallbacks(getSponsorSettingsRunnable);
                getSponsorSettingsHandler.postDelayed(getSponsorSettingsRunnable, 5000);
                if (AppController.DEBUG) {
                    try {
                        Log.d(TAG, "getSponsorSettings: onSuccess: " + ((JSONObject)data).toString());
                    } catch (Exception e) {}
                }
            }
        };

        getSponsorSettingsHandler = new Handler(mContext.getMainLooper());
        getSponsorSettingsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Drops any other queued copy of itself before issuing the request, so an
                    // error path and a manual post do not stack up.
                    getSponsorSettingsHandler.removeCallbacks(getSponsorSettingsRunnable);

                    // Reads MCC/MNC from currentConnection, so the retry uses the latest network
                    // and not the one that failed.
                    AppController.getInstance().getMyServicesController().getSponsorSettings(currentConnection.getMcc(), currentConnection.getMnc(), responseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void init() {
        Log.d(TAG, "SponsorController init");

        defaultServerHosts = mDelegate.getDefaultServerHosts();
        currentServerHosts = new ServerHosts(defaultServerHosts);

        // The manager's init supplies the first connection; later changes arrive only through
        // onNetworkChanged.
        currentConnection = mobileNetworkManager.init();
    }

    /**
     * Requires init() first; a failed request enters the 5-second retry loop through onError.
     */
    public void start() {
        Log.d(TAG, "SponsorController start");

        AppController.getInstance().getMyServicesController().getSponsorSettings(currentConnection.getMcc(), currentConnection.getMnc(), responseListener);
    }


    public void uninit() {
        Log.d(TAG, "SponsorController uninit");

        mobileNetworkManager.uninit();
    }

    /**
     * For calls the channel name is ignored and the global "audio" flag decides alone.
     */
    public boolean isChannelEnabled(String channelName, boolean iscall) {
        if (iscall) {
            return isCallEnabled;
        } else {
            return isChannelEnabled(channelName);
        }
    }

    public boolean isChannelEnabled(String channelName) {
        if (channelsEnabled.contains(channelName)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the sponsored MAS host only when httpServerSponsorEnabled approves the request;
     * otherwise it returns the default MAS host.
     */
    public String getMasServer(boolean isChat, boolean isFile, String channelName, boolean isCall) {


        if (httpServerSponsorEnabled(isChat, isFile, channelName, isCall)) {
            return sponsoredServerHosts.getMasHost();
        } else {
            return defaultServerHosts.getMasHost();
        }
    }

    /**
     * Sponsored only on a mobile connection with sponsored hosts. For a channel, the channel check
     * applies, and a video call also needs the video flag: with audio true and video false, a
     * video call returns the default host. With no channel, the "other" flag decides. The result
     * is also written into the caller's AtomicBoolean.
     */
    public String getIrmServer(String channelName, boolean isCall, boolean isVideo, AtomicBoolean sponsored) {
        boolean isSponsored = false;

        if (currentConnection.isMobile() && sponsoredServerHosts != null) {

            if (channelName != null) {
                boolean channelEnabled = isChannelEnabled(channelName, isCall);

                if (isCall && isVideo) {
                    channelEnabled &= isVideocallEnabled;
                }
                isSponsored = channelEnabled;
            } else {
                isSponsored = isChatAndControlEnabled;
            }
        }

        sponsored.set(isSponsored);

        if (isSponsored) {
            return sponsoredServerHosts.getIrmHost();
        } else {
            return defaultServerHosts.getIrmHost();
        }
    }

    /**
     * Swaps every occurrence of the default content host for the sponsored one; a URL that does
     * not contain the default host comes back unchanged.
     */
    public String replaceStorageServerUrl(String url, boolean isChat, boolean isFile, String channelName, boolean isCall) {
        if (httpServerSponsorEnabled(isChat, isFile, channelName, isCall)) {
            return url.replace(defaultServerHosts.getContentHost(), sponsoredServerHosts.getContentHost());
        }

        return url;
    }

    public String getStorageServer(boolean isChat, boolean isFile, String channelName, boolean isCall) {
        if (httpServerSponsorEnabled(isChat, isFile, channelName, isCall)) {
            return sponsoredServerHosts.getContentHost();
        } else {
            return defaultServerHosts.getContentHost();
        }
    }

    /**
     * A named channel that is not enabled vetoes everything, even when the chat or attachment
     * flags are on. Otherwise chat passes if "other" is on or the channel is enabled, and a file
     * passes if "attach" is on or the channel is enabled. Example: channel "news" enabled,
     * "attach" false, isFile true → true through the channel branch. With no channel, isChat true
     * and "other" false → false.
     */
    private boolean httpServerSponsorEnabled(boolean isChat, boolean isFile, String channelName, boolean isCall) {
        boolean mobileNetwork = currentConnection.isMobile();

        if (mobileNetwork && sponsoredServerHosts != null) {
            boolean hasChannel = channelName != null;
            boolean channelEnabled = false;
            if (hasChannel) {
                channelEnabled = isChannelEnabled(channelName, isCall);

                if (!channelEnabled) {
                    return false;
                }
            }

            if (isChat) {
                if (isChatAndControlEnabled) {
                    return true;
                } else if (hasChannel && channelEnabled) {
                    return true;
                }
            }

            if (isFile) {
                if (isAttachmentEnabled) {
                    return true;
                } else if (hasChannel && channelEnabled && isChannelAttachmentEnabled) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These setters touch only currentServerHosts, which routing never consults.
     */
    public void setCurrentIrmServer(String host) {
        currentServerHosts.setIrmHost(host);
    }

    public void setCurrentContentServer(String host) {
        currentServerHosts.setContentHost(host);
    }

    /**
     * Default setters change the fallback used by every routing method, and the search string used
     * by replaceStorageServerUrl.
     */
    public void setDefaultIrmServer(String host) {
        defaultServerHosts.setIrmHost(host);
    }

    public void setDefaultMasServer(String host) {
        defaultServerHosts.setMasHost(host);
    }

    public void setDefaultContentServer(String host) {
        defaultServerHosts.setContentHost(host);
    }

    public String getDefaultIrmServer() {
        return defaultServerHosts.getIrmHost();
    }

    public String getDefaultMasServer() {
        return defaultServerHosts.getMasHost();
    }


    public String getDefaultContentServer() {
        return defaultServerHosts.getContentHost();
    }

    public String getCurrentIrmServer() {
        return currentServerHosts.getIrmHost();
    }

    public String getCurrentContentServer() {
        return currentServerHosts.getContentHost();
    }

    public String getCurrentOperatorName() {
        return operatorName;
    }

    /**
     * Returns false before init(), when no connection is known yet.
     */
    public boolean isTrustable() {
        boolean trustable = false;

        if (currentConnection != null) {
            trustable = currentConnection.isTrustable();
        }

        return trustable;
    }

    @Override
    public void onNetworkChanged(MobileNetworkManager.MobileNetworkInfo newConnection) {
        boolean notifyMobileNetworkChange = false;

        if (AppController.DEBUG) {
            Log.d(TAG, "onNetworkChanged");
        }

        if (AppController.DEBUG) {
            Log.d(TAG, String.format("currentConnection: mobile: %b - trustable: %b - mcc: %d - mnc: %d", currentConnection.isMobile(), currentConnection.isTrustable(), currentConnection.getMcc(), currentConnection.getMnc()));
        }

        if (AppController.DEBUG) {
            Log.d(TAG, String.format("newConnection:     mobile: %b - trustable: %b - mcc: %d - mnc: %d", newConnection.isMobile(), newConnection.isTrustable(), newConnection.getMcc(), newConnection.getMnc()));
        }

        // A throwing equals counts as a change, so the delegate is still notified.
        boolean equals = false;
        try {
            equals = currentConnection.equals(newConnection);
        } catch (Exception e) {}

        notifyMobileNetworkChange = !equals;

        if (AppController.DEBUG) {
            Log.d(TAG, "onNetworkChanged: equals="+equals);
        }

        if (!equals) {
            // Only an MCC or MNC change refetches settings; switching, for example, from Wi-Fi to
            // mobile on the same codes just stores the new connection and notifies the delegate.
            if (currentConnection.getMcc() != newConnection.getMcc() || currentConnection.getMnc() != newConnection.getMnc()) {
                if (AppController.DEBUG) {
                    Log.d(TAG, "onNetworkChanged: new mcc||mnc are different");
                }

                // Cleared before the request, so routing uses the default hosts until the new
                // operator's settings arrive.
                sponsoredServerHosts = null;

                AppController.getInstance().getMyServicesController().getSponsorSettings(newConnection.getMcc(), newConnection.getMnc(), responseListener);
            }

            // Stores the result of getCopy rather than the object handed in by the manager.
            currentConnection = newConnection.getCopy();
        }

        if (notifyMobileNetworkChange && null != mDelegate ) {
            mDelegate.onNetworkChange();
        }
    }

    /**
     * In this class only updateConnection, onNetworkChange and getDefaultServerHosts are called.
     */
    public interface SponsorEvents {
        void updateConnection();

        void changeToSponsoredServers(String server, String mAccessToken, String mEffectiveAuthorizedUserId);
        void changeToDefaultServers();
        void onNetworkChange();
        ServerHosts getDefaultServerHosts();
    }
}
