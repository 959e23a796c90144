/*
 * Callback for the request that registers a push token. On success it saves the token with
 * setPushToken and logs the response. On failure it logs the token and passes the error to
 * AppController.handleError.
 */
package app.push.token;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;
import tv.ip.my.gcm.MyFcmListenerService;

public class MasTokenCallback extends JsonResponseCallback {
    public final String token;

    public MasTokenCallback(MyFcmListenerService myFcmListenerService, String str) {
        this.token = str;
    }

    @Override
    public void onError(ApiException apiException, Object obj, ChatNotification.NotificationType notificationType) {
        Logger2.log("FIREBASELOG", "ERROR on set MAS Token: " + this.token);
        AppController.instance.handleError(apiException, notificationType, null);
    }

    @Override
    public void onSuccess(Object obj, ChatNotification.NotificationType notificationType) {
        // The token is saved only after the request has succeeded.
        AppController.instance.settings.setPushToken(this.token);
        Logger2.log("FIREBASELOG", "MAS Token updated: " + obj.toString());
    }
}
