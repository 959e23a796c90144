/*
 * Tracks the device's mobile data connection as a NetworkState with a mobile flag, a trustable
 * flag and operator codes (MCC and MNC), and passes changes on to the sponsor logic. Setup is
 * lazy: the first getNetworkInfo call runs initialize, which registers a connectivity receiver,
 * observes Broadcaster, and listens for data-connection and subscription changes. Each of those
 * events calls refreshNetwork. refreshNetwork copies a fresh reading into currentNetwork and
 * compares it with the listener's sponsorStatus. On a difference it replaces sponsorStatus,
 * fetches sponsor settings again if the operator codes changed, and schedules the controller's
 * delayed network-changed runnable.
 */
package app.call.audio;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.model.NetworkState;
import app.util.Broadcaster;
import tv.ip.my.controller.ConnectivityReceiver;
import tv.ip.permission.Permission;

public class MobileNetworkManager implements Observer {

    public ConnectivityReceiver connectivityReceiver;
    public ConnectivityManager connectivityManager;
    public TelephonyManager telephonyManager;
    public PhoneStateListener phoneStateListener;
    public SubscriptionManager.OnSubscriptionsChangedListener subscriptionsChangedListener;
    public SubscriptionManager subscriptionManager;
    public NetworkInfo activeNetworkInfo;
    /**
     * Updated in place by refreshNetwork; it stays null until initialize creates it.
     */
    public NetworkState currentNetwork;

    public NetworkChangeListener listener;
    public Context context;
    /**
     * While false, getNetworkInfo hands off to initialize, which calls getNetworkInfo again once
     * this flag is true.
     */
    public boolean initialized;

    public MobileNetworkManager(Context context, NetworkChangeListener listener) {
        if (AppController.DEBUG) Log.d("SPONSORLOG", "MobileNetworkManager");
        subscriptionManager = null;
        telephonyManager = null;
        activeNetworkInfo = null;
        connectivityManager = null;
        phoneStateListener = null;
        subscriptionsChangedListener = null;
        currentNetwork = null;
        initialized = false;
        this.context = context;
        this.listener = listener;
        this.connectivityReceiver = new ConnectivityReceiver();
    }

    public NetworkState getNetworkInfo() {
        if (AppController.DEBUG) Log.d("SPONSORLOG", "MobileNetworkManager.getNetworkInfo");
        if (!initialized) return initialize();
        // The starting state comes from the four-argument constructor; below, isMobile is set from
        // ConnectivityManager only when the active network's type is TYPE_MOBILE.
        NetworkState currentConnection = new NetworkState(false, true, 0, 0);
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.getType() ==  ConnectivityManager.TYPE_MOBILE) {
                currentConnection.isMobile = true;
            }
        }
        // On API 22+ without READ_PHONE_STATE, the result carries only the connectivity-based
        // mobile flag, and no operator codes are read.
        if (Build.VERSION.SDK_INT >= 22 && !Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return currentConnection;
        }
        if (Build.VERSION.SDK_INT >= 22 && Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            if (subscriptionManager == null) subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // API 24+ asks for the default data subscription; -1 means none is active, so the
            // connection is not treated as mobile.
            if (Build.VERSION.SDK_INT >= 24) {
                int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
                if (subscriptionId == -1) { // not active
                    currentConnection.isMobile = false;
                } else {
                    SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
                    if (info == null) {
                        currentConnection.isMobile = false;
                    } else {
                        // A single resolvable subscription gives operator codes that are marked
                        // trustable.
                        currentConnection.trustable = true;
                        currentConnection.mcc = info.getMcc();
                        currentConnection.mnc = info.getMnc();
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 22) {
                // API 22–23 has no default-data lookup, so the list of active subscriptions is
                // checked instead; an empty or null list means not mobile.
                List<SubscriptionInfo> subInfo = subscriptionManager.getActiveSubscriptionInfoList();
                if (subInfo == null || subInfo.isEmpty()) {
                    currentConnection.isMobile = false;
                } else if (subInfo.size() == 1) {
                    SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfo(subInfo.get(0).getSubscriptionId());
                    if (info == null) {
                        currentConnection.isMobile = false;
                    } else {
                        currentConnection.trustable = true;
                        currentConnection.mcc = info.getMcc();
                        currentConnection.mnc = info.getMnc();
                    }
                } else {
                    // With several SIMs, the codes come from the first entry in slot 0, or from
                    // index 0 if no entry is in slot 0. trustable is set only when every
                    // subscription shares the same MCC and MNC. For example, 724/05 and 724/05
                    // give true, while 724/05 and 724/11 leave it false.
                    currentConnection.trustable = false;
                    boolean equals = true;
                    int j = 0;
                    for (int i = 0; i < subInfo.size(); i++) {
                        int mcc = subInfo.get(i).getMcc();
                        int mnc = subInfo.get(i).getMnc();
                        int slotIndex = subInfo.get(i).getSimSlotIndex();
                        if (AppController.DEBUG)
                            Log.d("SPONSORLOG", String.format("getNetworkInfo: i: %d, mcc: %d, mnc: %d, slotIndex: %d", i, mcc, mnc, slotIndex));
                        if (slotIndex == 0) {
                            j = i;
                            break;
                        }
                    }
                    int lastMcc = subInfo.get(j).getMcc();
                    int lastMnc = subInfo.get(j).getMnc();
                    currentConnection.mcc = subInfo.get(j).getMcc();
                    currentConnection.mnc = subInfo.get(j).getMnc();
                    // Each entry is compared with the one before it, the first with the chosen
                    // entry, so any mismatch anywhere in the list clears equals.
                    for (SubscriptionInfo s : subInfo) {
                        if (lastMcc != s.getMcc() || lastMnc != s.getMnc()) {
                            equals = false;
                        }
                        lastMcc = s.getMcc();
                        lastMnc = s.getMnc();
                   }
                    if (equals) {
                        currentConnection.trustable = true;
                    }
                }
            }
        } else {
            // Reached only below API 22, because the case without permission already returned. The
            // operator string is split into a three-digit MCC and the remaining MNC: for example,
            // "310260" gives mcc 310 and mnc 260. This path never marks the result trustable.
            currentConnection.trustable = false;
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator == null || networkOperator.isEmpty() || networkOperator.equalsIgnoreCase("null")) {
                currentConnection.isMobile = false;
            } else {
                // A short or non-numeric operator string is only logged, and the codes keep their
                // constructor values.
                try {
                    int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    int mnc = Integer.parseInt(networkOperator.substring(3));
                    currentConnection.mcc = mcc;
                    currentConnection.mnc = mnc;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (AppController.DEBUG)
            Log.d("SPONSORLOG", "getNetworkInfo: isMobile: " + currentConnection.isMobile);
        return currentConnection;
    }

    /**
     * Gets the system services, registers for connectivity broadcasts and Broadcaster updates,
     * then returns the first real reading.
     */
    public NetworkState initialize() {
        if (AppController.DEBUG) Log.d("SPONSORLOG", "MobileNetworkManager.initialize");
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Broadcaster.instance.addObserver(this);
        telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 22 && Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        }
        // currentNetwork must exist before any callback fires, because refreshNetwork writes into
        // it.
        currentNetwork = new NetworkState(false, false, 0, 0);
        // Set before the final getNetworkInfo call, so that call does the real work instead of
        // entering initialize again.
        initialized = true;

        // Both data-connection and subscription changes lead to refreshNetwork(true); exceptions
        // from it are swallowed so they never leave the callback.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state) {
                try {
                    refreshNetwork(true);
                } catch (Exception e) {}
            }
        };

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        // The subscription listener is added only on API 22+ with READ_PHONE_STATE, matching the
        // condition under which subscriptionManager was obtained above.
        if (Build.VERSION.SDK_INT >= 22 && Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            subscriptionsChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    try {
                        refreshNetwork(true);
                    } catch (Exception e) {
                    }
                }
            };
            subscriptionManager.addOnSubscriptionsChangedListener(subscriptionsChangedListener);
        }

        return getNetworkInfo();
    }

    /**
     * Updates currentNetwork in place rather than replacing it, so everyone holding that reference
     * sees the new values.
     */
    public void refreshNetwork(boolean notify) {
        NetworkState currentNetworkInfo = this.currentNetwork;
        NetworkState newNetworkInfo = getNetworkInfo();
        currentNetworkInfo.isMobile = newNetworkInfo.isMobile;
        currentNetworkInfo.trustable = newNetworkInfo.trustable;
        currentNetworkInfo.mcc = newNetworkInfo.mcc;
        currentNetworkInfo.mnc = newNetworkInfo.mnc;

        if (notify && listener != null) {
            NetworkState newNetwork = currentNetwork;
            // The listener is the sponsor controller; its network change handling runs here
            SponsorController sponsor = (SponsorController) listener;
            if (AppController.DEBUG)
                Log.d("SPONSORLOG", "onNetworkChanged: isMobile: " + newNetwork.isMobile);
            if (AppController.DEBUG) Log.d("SponsorController", "onNetworkChanged");
            boolean equals = false;
            if (AppController.DEBUG)
                Log.d("SponsorController", String.format("currentConnection: mobile: %b - trustable: %b - mcc: %d - mnc: %d",
                        sponsor.sponsorStatus.isMobile, sponsor.sponsorStatus.trustable,
                        sponsor.sponsorStatus.mcc, sponsor.sponsorStatus.mnc));
            if (AppController.DEBUG)
                Log.d("SponsorController", String.format("newConnection:     mobile: %b - trustable: %b - mcc: %d - mnc: %d",
                        newNetwork.isMobile, newNetwork.trustable, newNetwork.mcc, newNetwork.mnc));
            try {
                NetworkState current = sponsor.sponsorStatus;
                // The states count as equal only when all four fields match.
                if (current.isMobile == newNetwork.isMobile && current.trustable == newNetwork.trustable
                        && current.mcc == newNetwork.mcc && current.mnc == newNetwork.mnc) {
                    equals = true;
                }
            } catch (Exception e) {}
            boolean changed = !equals;
            if (AppController.DEBUG) Log.d("SponsorController", "onNetworkChanged: equals=" + equals);
            if (!equals) {
                NetworkState current = sponsor.sponsorStatus;
                // A change in the operator codes clears sponsorServer, schedules settingsPollTask
                // after 5 seconds and requests sponsor settings for the new codes. A change in
                // only isMobile or trustable skips this: 724/05 to 724/11 fetches settings again,
                // but losing the mobile flag on the same codes does not.
                if (current.mcc != newNetwork.mcc || current.mnc != newNetwork.mnc) {
                    if (AppController.DEBUG) Log.d("SponsorController", "onNetworkChanged: new mcc||mnc are different");
                    sponsor.sponsorServer = null;
                    sponsor.handler.postDelayed(sponsor.settingsPollTask, 5000L);
                    AppController.instance.notificationController.getSponsorSettings(newNetwork.mcc, newNetwork.mnc, sponsor.settingsCallback);
                }
                // A copy is stored so sponsorStatus does not share an object with currentNetwork,
                // which later refreshes change in place; otherwise the next comparison would
                // always find them equal.
                NetworkState copy = new NetworkState();
                copy.isMobile = newNetwork.isMobile;
                copy.trustable = newNetwork.trustable;
                copy.mcc = newNetwork.mcc;
                copy.mnc = newNetwork.mnc;
                sponsor.sponsorStatus = copy;
            }
            if (changed && sponsor.callback != null) {
                if (AppController.DEBUG)
                    Log.d("SPONSORLOG", "notify: onNetworkChanged: isMobile: " + newNetwork.isMobile);
                // sponsor.callback must be an AppController for this cast to succeed.
                AppController appController = (AppController) sponsor.callback;
                // Removing and then reposting with a 1-second delay merges a burst of changes into
                // one networkChangedRunnable run.
                appController.mainHandler.removeCallbacks(appController.networkChangedRunnable);
                appController.mainHandler.postDelayed(appController.networkChangedRunnable, 1000L);
            }
        }
    }

    /**
     * Broadcaster notifications also trigger a refresh that notifies the listener; failures are
     * ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        try {
            refreshNetwork(true);
        } catch (Exception e) { }
    }

    /**
     * Has no methods; refreshNetwork casts the stored listener to SponsorController.
     */
    public interface NetworkChangeListener {
    }
    
}
