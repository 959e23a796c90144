// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics, a cloud service
// not served here), with the members AnalyticsTracker uses. It has no network: events are not sent anywhere;
// the last one of each name is kept (events), for a run to read.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseAnalytics {

    public static FirebaseAnalytics instance;

    public final Map<String, Bundle> events = new ConcurrentHashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Null params throw here; the library accepts them.
        events.put(name, params);
    }
}
