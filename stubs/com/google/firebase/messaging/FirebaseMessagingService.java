// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, a cloud
// service not served here): a plain Service whose callbacks do nothing until overridden. Nothing
// connects to FCM, so no message or token is ever delivered by this stand-in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
