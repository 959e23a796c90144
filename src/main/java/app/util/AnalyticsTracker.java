/*
 * Sends named analytics events to Firebase and measures one connection session. startSession
 * stamps the start time, clears the interval counters and logs IRM_CONNECT. While a session is
 * open, callers set mediaStart or backgroundStart and close each interval with the matching
 * accumulate method. endSession closes any open interval, logs IRM_SESSION with the total
 * duration, background time and media time, then resets the session fields. Every event goes
 * through logEvent, which catches any exception.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.call.audio.AppController;

public class AnalyticsTracker {
    public FirebaseAnalytics firebase = null;

    /**
     * Zero means no session is open, and endSession then skips reporting.
     */
    public long sessionStart = 0;
    /**
     * mediaStart and backgroundStart are start times of open intervals, zero when none is running;
     * the matching accumulate method adds the elapsed time and clears them.
     */
    public long mediaStart = 0;
    public long backgroundStart = 0;
    public long backgroundTime = 0;
    public long mediaRxTime = 0;

    public String server = "";
    public String networkState = "";

    public AnalyticsTracker(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    public void startSession(String datamiState, String networkState) {
        this.sessionStart = System.currentTimeMillis();
        this.networkState = networkState;
        this.mediaRxTime = 0;
        this.mediaStart = 0;
        this.backgroundStart = 0;
        this.backgroundTime = 0;

        Bundle bundle = new Bundle();
        bundle.putString("server", server);
        bundle.putString("network_state", networkState);
        bundle.putString("datami_state", datamiState);

        logEvent(AnalyticsEvent.IRM_CONNECT, bundle);
    }

    public void endSession(String datamiState) {
        if (this.sessionStart == 0) {
            return;
        }

        long duration = System.currentTimeMillis() - this.sessionStart;

        // Open intervals are closed before the bundle is built, so time still running at session
        // end is counted.
        this.accumulateMediaRxTime();
        this.accumulateBackgroundTime();

        Bundle bundle = new Bundle();
        bundle.putString("server", server);
        bundle.putString("network_state", networkState);
        bundle.putString("datami_state", datamiState);
        bundle.putLong("duration", duration);
        bundle.putLong("background_time", this.backgroundTime);
        bundle.putLong("media_rx_time", this.mediaRxTime);

        this.logEvent(AnalyticsEvent.IRM_SESSION, bundle);

        // startSession does not set server, so it must be assigned again before the next session
        // or that session reports an empty string.
        server = "";
        sessionStart = 0;
        networkState = "";
    }

    public void logEvent(AnalyticsEvent event, Bundle bundle) {
        try {
            if (firebase == null) {
                Log.e("Analytics", "FirebaseAnalytics not initialized");
                return;
            }

            if ( AppController.DEBUG ) {
                Log.d("Analytics", "logEvent: " + event.label + " " + bundle.toString());
            }

            firebase.logEvent(event.label, bundle);
        } catch (Exception err) {
            Logger2.d(err);
        }
    }

    public void logSmsConfirm(boolean regSucceeded) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", regSucceeded);
        logEvent(AnalyticsEvent.SMS_CONFIRM, bundle);
    }

    /**
     * Example: backgroundStart 10000 with the clock at 13500 adds 3500 ms to backgroundTime; the
     * start is then zeroed, so a second call adds nothing.
     */
    public void accumulateBackgroundTime() {
        long value = 0;

        if (this.backgroundStart > 0) {
            value = System.currentTimeMillis() - this.backgroundStart;
        }

        this.backgroundTime += value;
        this.backgroundStart = 0;
    }

    public void accumulateMediaRxTime() {
        long value = 0;

        if (this.mediaStart > 0) {
            value = System.currentTimeMillis() - this.mediaStart;
        }

        this.mediaRxTime += value;
        this.mediaStart = 0;
    }


    /**
     * Each label is the event name passed to FirebaseAnalytics.logEvent.
     */
    public enum AnalyticsEvent {
        SIGN_UP("SignUp"),
        SMS_REQUEST("SmsRequest"),
        SMS_CONFIRM("SmsConfirm"),

        CALL_SESSION("CallSession"),
        CHANNEL_SESSION("ChannelSession"),
        CHANNEL_JOIN("ChannelJoin"),
        ROOM_JOIN("RoomJoin"),
        ROOM_SESSION("RoomSession"),
        ON_DATAMI_CHANGE("OnDatamiChangeState"),
        ON_NETWORK_CHANGE("OnNetworkChangeState"),
        IRM_CONNECT("IrmConnect"),
        IRM_SESSION("IrmSession");


        AnalyticsEvent(String label) {
            this.label = label;
        }

        public final String label;
    }


    public enum LoginType {
        PHONE("Phone"),
        LOGIN("Login");

        LoginType(String label) {
            this.label = label;
        }

        public final String label;
    }

}
