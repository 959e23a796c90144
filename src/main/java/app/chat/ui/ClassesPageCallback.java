/*
 * Receives one classes page from the notification controller and hands it to the main thread. A
 * success posts LoadSuccessRunnable with the response body, while an error logs and posts
 * LoadErrorRunnable. Those runnables read the stored fragment and page number.
 */
package app.chat.ui;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;

public class ClassesPageCallback extends JsonResponseCallback {

    public final ClassesListFragment fragment;
    public final int page;

    public ClassesPageCallback(ClassesListFragment fragment, int page) {
        this.fragment = fragment;
        this.page = page;
    }

    @Override
    public void onSuccess(Object data, ChatNotification.NotificationType type)
            throws JSONException {
        JSONObject objData = (JSONObject) data;
        // A response without a body object throws JSONException out of onSuccess, and then nothing
        // is posted.
        final JSONObject body = objData.getJSONObject("body");
        new Handler(Looper.getMainLooper()).post(new LoadSuccessRunnable(this, body));
    }

    @Override
    public void onError(ApiException exception, Object data,
            ChatNotification.NotificationType type) {
        Logger2.warn(ClassesListFragment.TAG, "getClassesList: onError: " + data);
        new Handler(Looper.getMainLooper()).post(new LoadErrorRunnable(this));
    }
}
