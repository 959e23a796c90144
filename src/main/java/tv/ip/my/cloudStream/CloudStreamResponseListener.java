/*
 * Base callbacks for the outcome of a cloud-stream request. The defaults log the request's
 * sequence number and the milliseconds since its ts, so ts 1000 with now 1250 logs 250ms;
 * onTimeOut does nothing, and subclasses override what they need.
 */
package tv.ip.my.cloudStream;

import tv.ip.my.util.Logger;

abstract public class CloudStreamResponseListener<T> {
    public void onResponse(CloudStreamRequest request, String response) {
        final String LOG_TAG = "CLOUDSTREAMLOG";
        long time = System.currentTimeMillis()-request.getTs();
        Logger.log(LOG_TAG, "onResponse (" + request.getSeq() + ") (" + time + "ms)" + response);
    }

    public void onResponseError(CloudStreamRequest request, CloudStreamError error) {
        final String LOG_TAG = "CLOUDSTREAMLOG";
        long time = System.currentTimeMillis()-request.getTs();
        Logger.log(LOG_TAG, "onResponseError (" + request.getSeq() + ") (" + time + "ms)" + error.getMessage());
    }

    public void onTimeOut() {
    }
}
