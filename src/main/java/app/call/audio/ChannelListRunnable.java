/*
 * Delivers a channel-list body on the main thread. It logs the body, drops the request from the
 * manager's pending collection by requestId, then passes the body as a JSON string to the
 * request's callback.
 */
package app.call.audio;

import app.channel.list.ChannelListManager;
import app.channel.list.ChannelRequest;
import app.util.Logger2;

import org.json.JSONObject;

public class ChannelListRunnable implements Runnable {
    public final ChannelListCallback owner;
    public final JSONObject body;

    public ChannelListRunnable(ChannelListCallback owner, JSONObject body) {
        this.owner = owner;
        this.body = body;
    }

    @Override
    public void run() {
        ChannelListManager manager = owner.controller.channelListManager;
        ChannelRequest request = owner.request;
        String json = this.body.toString();
        Logger2.log("CHANNELLISTLOG", "handleResponseHttp: " + json);
        // Removal comes before the callback, so the callback already sees the request as no longer
        // pending.
        manager.pending.remove(request.requestId);
        request.callback.onResponse(request, json);
    }
}
