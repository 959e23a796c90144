// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, not served here):
// the FCM message bundle with the accessors MyFcmListenerService uses, read as the library reads them.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArrayMap;

import java.util.Map;

public class RemoteMessage {

    public Bundle bundle;
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        if (data == null) {
            ArrayMap<String, String> dataCopy = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from") || key.equals("message_type")
                    || key.equals("collapse_key")) {
                    continue;
                }
                dataCopy.put(key, (String) value);
            }
            data = dataCopy;
        }
        return data;
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        if (id == null) {
            id = bundle.getString("message_id");
        }
        return id;
    }

    public long getSentTime() {
        Object sent = bundle.get("google.sent_time");
        if (sent instanceof Long) {
            return ((Long) sent).longValue();
        }
        if (sent instanceof String) {
            try {
                return Long.parseLong((String) sent);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "Invalid sent time: " + sent);
            }
        }
        return 0L;
    }
}
