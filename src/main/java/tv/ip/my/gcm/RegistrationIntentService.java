/*
 * Fetches the current Firebase token on the IntentService worker thread and, when AppController
 * reports a registered user, sends it through the services controller. The listener logs the
 * response on success and hands failures to AppController's error parser. The token is logged only
 * as "<redacted>" or "null", and a null token is still passed on. Exceptions thrown while fetching
 * or sending are caught and logged, so a failed attempt ends without any further step.
 */
package tv.ip.my.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;

public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService()
    {
        super(TAG);

        Logger.log("FIREBASELOG", "RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            String token = FirebaseInstanceId.getInstance().getToken();

            Logger.log("FIREBASELOG", "Refreshed token: " + (token != null ? "<redacted>" : "null"));

            sendRegistrationToServer(token);
        }
        catch (Exception e)
        {
            Logger.logError("FIREBASELOG", "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(String token)
    {
        Logger.log("FIREBASELOG", "sendRegistrationToServer");

        final ResponseListener listener = new ResponseListener()
        {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType command) throws JSONException
            {
                // The response is written to the log as text; nothing else happens on success.
                Logger.log("RegIntentService", "" + response.toString());
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType command)
            {
                AppController.getInstance().parseServicesErrorMessages(error, command, null);
            }
        };

        // Nothing is sent for an unregistered user. Otherwise credentials are set on AppController
        // first, and then the token request is made with the listener built above.
        if (AppController.getInstance().isRegistered())
        {
            AppController.getInstance().setCredentials();

            AppController.getInstance().getMyServicesController().setToken(token, listener);

            Logger.log("FIREBASELOG", "sendRegistrationToServer setToken()");
        }
    }
}
