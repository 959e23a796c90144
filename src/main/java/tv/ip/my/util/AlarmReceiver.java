package tv.ip.my.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import tv.ip.my.gcm.DeleteFCMTokenIntentService;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("FIREBASELOG", "AlarmReceiver");
        Intent i = new Intent(context, DeleteFCMTokenIntentService.class);
        context.startService(i);
    }
}
