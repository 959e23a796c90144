// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, not served here),
// with the members PushTokenSyncTask uses. As in firebase-messaging 20.3-21.x, the token and the
// auto-init flag come from firebase-iid's FirebaseInstanceId (served); nothing else is sent.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessaging {

    public static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        FirebaseInstanceId.getInstance().setFcmAutoInitEnabled(enable);
    }

    public Task<String> getToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().continueWith(task -> task.getResult().getToken());
    }
}
