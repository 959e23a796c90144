package app.ui.listeners;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import org.json.JSONException;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Loads group info into the activity. The auth dialog is closed on both the error path and the
 * normal success path.
 */
public class GroupInfoLoadCallback extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;

    public GroupInfoLoadCallback(MyGroupProfileActivity groupProfileActivity) {
        this.activity = groupProfileActivity;
    }

    /**
     * Called when an error occurs.
     *
     * @param error        the exception occurred.
     * @param responseObj  the response object.
     * @param notificationType the notification type.
     */
    @Override
    public void onError(ApiException error, Object responseObj, ChatNotification.NotificationType notificationType) {
        activity.handleGroupError(responseObj);
        activity.dismissAuthDialog();
    }

    /**
     * Called on successful execution.
     *  @param responseObj the response object.
     * @param notificationType the notification type.
     */
    @Override
    public void onSuccess(Object responseObj, ChatNotification.NotificationType notificationType) throws JSONException {
        // responseObj must be non-null, because toString runs before parsing.
        Log.d("MyGroupProfileActivity", "loadGroupInfo: " + responseObj.toString());
        // Parsing runs on the callback's thread. If it throws, the refresh and the dialog
        // dismissal below are skipped.
        MyGroupProfileActivity.parseGroupResponse(activity, responseObj);

        // The refresh is only posted, so dismissAuthDialog below may run before the list and views
        // update.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Use 'activity' to access outer class members
                activity.loadMembersList();
                activity.updateViewData();
            }
        });

        activity.dismissAuthDialog();
    }
}
