package app.ui.listeners;

import android.content.SharedPreferences;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification.NotificationType;
import app.util.Logger2;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushTokenSyncTask implements Runnable {

    public final MyBaseActivity owner;

    public PushTokenSyncTask(MyBaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger2.debug("FIREBASELOG", "checkPushToken");
        // Enables Firebase Messaging auto-init and persists the flag
        FirebaseMessaging messaging = FirebaseMessaging.a();
        FirebaseMessaging.a autoInit = messaging.d;
        synchronized (autoInit) {
            autoInit.a();
            e.e.b.p.b_2 handler = autoInit.c;
            if (handler != null) {
                autoInit.a.c(e.e.b.a.class, handler);
                autoInit.c = null;
            }
            e.e.b.c_2 firebaseApp = messaging.b;
            firebaseApp.a();
            SharedPreferences.Editor editor = firebaseApp.a.getSharedPreferences("com.google.firebase.messaging", 0).edit();
            editor.putBoolean("auto_init", true);
            editor.apply();
            messaging.e_4.execute(new e.e.b.v.l(autoInit));
            autoInit.d = Boolean.TRUE;
        }
        e.e.a.b.m.i_2 task = FirebaseMessaging.a().c.f().e(
            e.e.b.v.j_2.a
        );
        e.e.a.b.m.d_2 listener = new e.e.a.b.m.d_2<String>() {
            @Override
            public void a(e.e.a.b.m.i_2<String> task1) {
                if(!task1.m()) {
                    Logger2.exception("FIREBASELOG", "Fetching FCM registration token failed", task1.h());
                    Logger2.report(task1.h());
                    return;
                }
                final String pushToken = task1.i();
                Logger2.debug("FIREBASELOG", "getToken: token from FCM: " + pushToken);
                if(AppController.instance.isLoggedIn()) {
                    Logger2.debug("FIREBASELOG", "getToken: MAS token in DB : " + owner.controller.settings.pushToken);
                    if(!pushToken.equalsIgnoreCase(owner.controller.settings.pushToken)) {
                        Logger2.debug("FIREBASELOG", "setToken to MAS: " + pushToken);
                        owner.controller.notifications.setToken(pushToken, new JsonResponseCallback() {
                            @Override
                            public void onSuccess(Object response, NotificationType notificationType) {
                                owner.controller.settings.setPushToken(pushToken);
                                Logger2.debug("FIREBASELOG", "MAS Token updated: " + response.toString());
                            }

                            @Override
                            public void onFailure(ApiException error, Object response, NotificationType notificationType) {
                                Logger2.error("FIREBASELOG", "ERROR on set MAS Token: " + pushToken);
                                AppController.instance.handleError(error, notificationType, null);
                            }
                        });
                    }

                    Logger2.debug("FIREBASELOG", "getToken: SNS token in DB : " + owner.controller.settings.snsPushToken);
                    if(!pushToken.equalsIgnoreCase(owner.controller.settings.snsPushToken)) {
                        Logger2.debug("FIREBASELOG", "setToken to SNS " + pushToken);
                        owner.controller.notifications.setSnsToken(pushToken, new JsonResponseCallback() {
                            @Override
                            public void onSuccess(Object response, NotificationType notificationType) {
                                owner.controller.settings.setSnsPushToken(pushToken);
                                Logger2.debug("FIREBASELOG", "SNS Token updated: " + response.toString());
                            }

                            @Override
                            public void onFailure(ApiException error, Object response, NotificationType notificationType) {
                                Logger2.error("FIREBASELOG", "ERROR on set SNS Token: " + pushToken);
                            }
                        });
                    }
                }
            }
        };

        task.b(e.e.a.b.m.k_2.a, listener);
    }
}
