/*
 * Deletes the app's Firebase instance ID and requests a new token, at most once every eight hours.
 * The time of the last deletion is kept in private shared preferences and compared with the clock
 * each time an intent is handled. A missing entry reads as 0, so the first run always deletes. Any
 * exception is logged and leaves the stored time unchanged, so the next run tries again.
 */
package tv.ip.my.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.TimeUnit;

import app.util.Logger2;

public class DeleteFCMTokenIntentService extends IntentService
{
    private static final String TAG = "DeleteFCMToken";
    private static final String PREFS_NAME = "MyIPTVPrefsFile";

    public DeleteFCMTokenIntentService()
    {
        super(TAG);

        Logger2.log("FIREBASELOG", "DeleteFCMTokenIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            Logger2.log("FIREBASELOG", "DeleteFCMTokenIntentService -> onHandleIntent");

            SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            long lastTokenDeleteMs = pref.getLong("last_fcm_token_delete_ms", 0);

            Logger2.log("FIREBASELOG", "lastTokenDeleteMs: " + lastTokenDeleteMs);

            Logger2.log("FIREBASELOG", "lastTokenDeleteMs: " + System.currentTimeMillis());

            // Example: with the last deletion at 1,000,000 ms and 8 hours equal to 28,800,000 ms,
            // the next deletion runs only once the clock passes 29,800,000 ms.
            if((lastTokenDeleteMs + TimeUnit.HOURS.toMillis(8) < System.currentTimeMillis())) // 8 hours
            {
                Logger2.log("FIREBASELOG", "DeleteFCMTokenIntentService -> deleteInstanceId");

                FirebaseInstanceId.getInstance().deleteInstanceId();

                FirebaseInstanceId.getInstance().getToken();

                SharedPreferences.Editor editor = pref.edit();

                editor.putLong("last_fcm_token_delete_ms", System.currentTimeMillis());

                // The time is saved only after both Firebase calls return without throwing.
                editor.apply();
            }
            else
            {
                Logger2.log("FIREBASELOG", "DeleteFCMTokenIntentService -> wait next alarm");
            }
        }
        catch (Exception e)
        {
            Logger2.error("FIREBASELOG", "Failed to complete token refresh", e);
        }
    }
}
