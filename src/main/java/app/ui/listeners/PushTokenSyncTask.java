/*
 * Runnable that fetches the current Firebase Messaging token and, for a logged-in user, registers
 * it with two services through notificationController. It uses setToken for the one the logs call
 * MAS and setSnsToken for SNS. Each upload happens only when the fetched token differs from the
 * copy kept in settings. That copy is updated only in the success callback, so a failed upload is
 * tried again on the next run. The two uploads are independent of each other.
 */
package app.ui.listeners;

import android.content.SharedPreferences;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification.NotificationType;
import app.util.Logger2;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushTokenSyncTask implements Runnable {

    public final BaseActivity owner;

    public PushTokenSyncTask(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger2.debug("FIREBASELOG", "checkPushToken");
        // Enables Firebase Messaging auto-init and persists the flag
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // getToken is asynchronous, and its result is handled in the listener below.
        com.google.android.gms.tasks.Task<String> task = FirebaseMessaging.getInstance().getToken();
        com.google.android.gms.tasks.OnCompleteListener<String> listener = new com.google.android.gms.tasks.OnCompleteListener<String>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<String> task1) {
                // On failure, the error is logged and reported, and nothing is sent.
                if(!task1.isSuccessful()) {
                    Logger2.error("FIREBASELOG", "Fetching FCM registration token failed", task1.getException());
                    Logger2.logException(task1.getException());
                    return;
                }
                final String pushToken = task1.getResult();
                Logger2.debug("FIREBASELOG", "getToken: token from FCM: " + pushToken);
                // When the user is not logged in, the token is fetched but neither sent nor
                // stored.
                if(AppController.instance.isLoggedIn()) {
                    Logger2.debug("FIREBASELOG", "getToken: MAS token in DB : " + owner.controller.settings.pushToken);
                    // The comparison ignores case, so a stored "abc" and a fetched "ABC" count as
                    // equal and nothing is sent. A null stored token always triggers an upload.
                    if(!pushToken.equalsIgnoreCase(owner.controller.settings.pushToken)) {
                        Logger2.debug("FIREBASELOG", "setToken to MAS: " + pushToken);
                        owner.controller.notificationController.setToken(pushToken, new JsonResponseCallback() {
                            @Override
                            public void onSuccess(Object response, NotificationType notificationType) {
                                // The stored copy changes only after the server accepts the token.
                                owner.controller.settings.setPushToken(pushToken);
                                Logger2.debug("FIREBASELOG", "MAS Token updated: " + response.toString());
                            }

                            @Override
                            public void onError(ApiException error, Object response, NotificationType notificationType) {
                                Logger2.error("FIREBASELOG", "ERROR on set MAS Token: " + pushToken);
                                // Errors from the MAS update go to the app-wide error handler with
                                // no target.
                                AppController.instance.handleError(error, notificationType, null);
                            }
                        });
                    }

                    Logger2.debug("FIREBASELOG", "getToken: SNS token in DB : " + owner.controller.settings.snsPushToken);
                    // The SNS check uses its own stored copy, so it runs whether or not the MAS
                    // update was needed.
                    if(!pushToken.equalsIgnoreCase(owner.controller.settings.snsPushToken)) {
                        Logger2.debug("FIREBASELOG", "setToken to SNS " + pushToken);
                        owner.controller.notificationController.setSnsToken(pushToken, new JsonResponseCallback() {
                            @Override
                            public void onSuccess(Object response, NotificationType notificationType) {
                                owner.controller.settings.setSnsPushToken(pushToken);
                                Logger2.debug("FIREBASELOG", "SNS Token updated: " + response.toString());
                            }

                            @Override
                            public void onError(ApiException error, Object response, NotificationType notificationType) {
                                // SNS errors are only logged and are not passed to the error
                                // handler.
                                Logger2.error("FIREBASELOG", "ERROR on set SNS Token: " + pushToken);
                            }
                        });
                    }
                }
            }
        };

        // Registering on the main-thread executor means the settings and controller are touched on
        // the UI thread.
        task.addOnCompleteListener(com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD, listener);
    }
}
