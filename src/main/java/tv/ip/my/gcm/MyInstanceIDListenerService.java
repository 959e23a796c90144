package tv.ip.my.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Forwards each token refresh to RegistrationIntentService, which reads the current token itself
 * and uploads it.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService
{
    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called when the InstanceID token is updated, including when it is initially generated.
     */
    @Override
    public void onTokenRefresh()
    {
        Log.d("FIREBASELOG", "onTokenRefresh");

        // Fetch the updated token and send it to the server.
        Intent intent = new Intent(this, RegistrationIntentService.class);

        startService(intent);
    }
}
