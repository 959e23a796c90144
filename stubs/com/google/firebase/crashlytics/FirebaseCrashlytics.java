// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics, a cloud
// service not served here), with the members JsonResponseCallback uses. It has no network: reports are not sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    public static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
    }
}
