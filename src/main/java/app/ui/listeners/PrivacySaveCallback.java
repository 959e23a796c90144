/*
 * Handles the response to the privacy block request. On success for
 * NOTIFICATION_SET_PRIVACY_SETTINGS, it reloads the privacy settings on the UI thread. On error,
 * it dismisses any auth dialog, reloads the settings and shows a message dialog unless the
 * activity is finishing.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification.NotificationType;
import tv.ip.my.activities.MyPrivacySettingsActivity;

public class PrivacySaveCallback extends JsonResponseCallback {

    public final MyPrivacySettingsActivity activity;

    @Override
    public void onSuccess(Object response, NotificationType notificationType) {
        // A success carrying any other notification type is ignored.
        if (notificationType == NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS) {
            // The reload touches views, so it is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadPrivacySettings();
                }
            });
        }
    }

    @Override
    public void onError(ApiException error, Object response, NotificationType notificationType) {
        // This dismissal runs on the calling thread, before the UI work below is posted.
        if (activity.authDialogHolder != null) {
            activity.authDialogHolder.dismiss();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reload runs before the message, so the screen shows what loadPrivacySettings
                // yields rather than the rejected choice.
                activity.loadPrivacySettings();
                // No dialog is built for an activity that is already finishing.
                if (!activity.isFinishing()) {
                    // The dialog is kept in deprecatedDialog so the activity holds a reference to
                    // it.
                    activity.deprecatedDialog = new AlertDialog.Builder(activity)
                            .setMessage("N\u00e3o foi poss\u00edvel aplicar as altera\u00e7\u00f5es. Tente novamente mais tarde.")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    public PrivacySaveCallback(MyPrivacySettingsActivity activity) {
        this.activity = activity;
    }
}
