/*
 * Callback pair for a typed successful result or a CloudStreamError.
 */
package tv.ip.my.cloudStream;

public interface SimpleResponseListener<T> {
    void onSuccess(T res);
    void onError(CloudStreamError error);
}
