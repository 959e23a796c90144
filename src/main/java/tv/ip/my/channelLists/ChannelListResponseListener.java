/*
 * Base callbacks for a request's outcome; the controller's subclass overrides them and calls super
 * to keep the logging, which reports time elapsed since the request's ts.
 */
package tv.ip.my.channelLists;

import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.util.Logger;

public class ChannelListResponseListener {
    public void onResponse(ChannelListRequest request, String result) {
        long elapsed = System.currentTimeMillis() - request.getTs();
        Logger.log("CLOUDSTREAMLOG", "onResponse (" + request.getSeq() + ") (" + elapsed + "ms)" + result);
    }

    public void onResponseError(ChannelListRequest request, CloudStreamError error) {
        long elapsed = System.currentTimeMillis() - request.getTs();
        Logger.log("CLOUDSTREAMLOG", "onResponseError (" + request.getSeq() + ") (" + elapsed + "ms)" + error.getMessage());
    }

    /**
     * No-op by default; refreshPendingRequests calls it when a request exceeds its retries.
     */
    public void onTimeOut() {

    }
}
