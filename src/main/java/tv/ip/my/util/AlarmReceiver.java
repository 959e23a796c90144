/*
 * Handles any broadcast it is registered for by logging it under the FIREBASELOG tag and starting
 * DeleteFCMTokenIntentService; nothing from the incoming intent is passed on.
 */
package tv.ip.my.util;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.util.Logger2;

import tv.ip.my.gcm.DeleteFCMTokenIntentService;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.log("FIREBASELOG", "AlarmReceiver");
        Intent i = new Intent(context, DeleteFCMTokenIntentService.class);
        context.startService(i);
    }
}
