/*
 * Callback for registering the SNS push token. Success saves the token with setSnsPushToken and
 * logs the response, while failure only logs the token and leaves the stored settings untouched.
 */
package app.push.token;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;
import tv.ip.my.gcm.MyFcmListenerService;

public class SnsTokenCallback extends JsonResponseCallback {
    public final String token;

    public SnsTokenCallback(MyFcmListenerService myFcmListenerService, String str) {
        this.token = str;
    }

    @Override
    public void onError(ApiException apiException, Object obj, ChatNotification.NotificationType notificationType) {
        // Unlike MasTokenCallback, this callback does not pass the error to
        // AppController.handleError.
        Logger2.log("FIREBASELOG", "ERROR on set SNS Token: " + this.token);
    }

    @Override
    public void onSuccess(Object obj, ChatNotification.NotificationType notificationType) {
        AppController.instance.settings.setSnsPushToken(this.token);
        Logger2.log("FIREBASELOG", "SNS Token updated: " + obj.toString());
    }
}
