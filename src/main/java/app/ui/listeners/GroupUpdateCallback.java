package app.ui.listeners;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupUpdateCallback extends JsonResponseCallback {

    final MyGroupProfileActivity activity;

    public GroupUpdateCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(ApiException apiException, Object response, ChatNotification.NotificationType notificationType) {
        this.activity.controller.handleError(apiException, notificationType, null);
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) {
        Log.d("MyGroupProfileActivity", new StringBuilder("updateGroup: onSuccess: ").append(response.toString()).toString());
        MyGroupProfileActivity.refreshGroup(this.activity);
    }
}
