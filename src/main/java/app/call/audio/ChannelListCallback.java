/*
 * Handles the reply to one channel-list request and forwards the outcome to the main thread. An
 * error posts ChannelErrorRunnable. A JSON-object body either reports failure through
 * EmptyChannelRunnable, when the first page has no channels, or goes to ChannelListRunnable.
 */
package app.call.audio;

import android.os.Handler;

import app.channel.list.ChannelRequest;
import app.util.ChatNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListCallback extends JsonResponseCallback {
    public final AppController controller;
    public final ChannelRequest request;

    public ChannelListCallback(AppController controller, ChannelRequest request) {
        this.controller = controller;
        this.request = request;
    }

    @Override
    public void onError(ApiException e, Object metadata, ChatNotification.NotificationType notificationType) {
        new Handler(this.controller.context.getMainLooper()).post(new ChannelErrorRunnable(this));
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) throws JSONException {
        JSONObject json = (JSONObject) response;
        // A body that is not a JSON object posts nothing, so the request's callback is never
        // called.
        if (json.get("body").getClass() == JSONObject.class) {
            JSONObject body = json.getJSONObject("body");
            // Only the first page (offset 0) with an empty channels array counts as empty. For
            // example, an empty page at offset 20 is still passed on as a normal list.
            if (request.offset == 0 && body.getJSONArray("channels").length() == 0) {
                new Handler(this.controller.context.getMainLooper()).post(new EmptyChannelRunnable(this));
            } else {
                new Handler(this.controller.context.getMainLooper()).post(new ChannelListRunnable(this, body));
            }
        }
    }
}
