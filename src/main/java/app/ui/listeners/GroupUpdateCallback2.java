package app.ui.listeners;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Handles the reply to a group update. Errors close the auth dialog. Success does not close it.
 */
public class GroupUpdateCallback2 extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;
    public GroupUpdateCallback2(MyGroupProfileActivity groupProfileActivity) {
        this.activity = groupProfileActivity;
    }

    /**
     * Called when an error occurs.
     *  @param error        the exception occurred.
     * @param responseObj  the response object.
     */
    @Override
    public void onError(ApiException error, Object responseObj, ChatNotification.NotificationType type) {
        activity.handleGroupError(responseObj);
        activity.dismissAuthDialog();
    }

    /**
     * Called on successful execution.
     *
     * @param responseObj the response object.
     * @param notificationType the notification type.
     */
    @Override
    public void onSuccess(Object responseObj, ChatNotification.NotificationType notificationType) {
        Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + responseObj.toString());

        // Only a member-property change triggers a refresh. Other notification types leave the
        // view as it is.
        if (notificationType == ChatNotification.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
            MyGroupProfileActivity.refreshGroup(activity);
        }
    }
}
