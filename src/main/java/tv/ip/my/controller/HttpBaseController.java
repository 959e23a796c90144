/*
 * Base for controllers that call a JSON HTTP service through one shared OkHttp client. Each send
 * method builds a request on getHttpServer(event) plus the relative url, tags it with the event,
 * and applies the JSON headers, an X-Sequence-Number from AppController's millisecond clock and
 * the X-Authorization value. It then enqueues the request asynchronously, and the response goes to
 * the caller's callback or, when that is null, to a default listener that ignores it. Every call
 * passes through a logging interceptor and then a retry interceptor that repeats requests answered
 * with 409.
 */
package tv.ip.my.controller;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

import tv.ip.platform.NotificationParams;

public class HttpBaseController {
    public static final String TAG = "HttpBaseController";

    /**
     * Starts empty from the constructor and is sent as X-Authorization on every request.
     */
    protected String auth;
    protected String mHttpServer;
    protected String mUserAgent;
    protected ResponseListener mResponseListener;
    protected ServiceNotificationListener mNotificationListener;
    /**
     * Application interceptors run in the order added, so logging wraps retry: each call logs one
     * send and one receive, and the measured time includes every retry and sleep.
     */
    protected OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .addInterceptor(new LoggingInterceptor())
            .addInterceptor(new RetryInterceptor())
            .build();
    /**
     * Passed with headers(), which replaces all headers on the builder, so it must come before the
     * header() calls that add the sequence number and authorization.
     */
    protected Headers mHeaders = new Headers.Builder()
            .add("Accept", "application/json")
            .add("Content-Type", "application/json")
            .build();

    public HttpBaseController() {
        setAuthorizationHeader("");
        // ResponseListener is handed to enqueue, so it acts as an OkHttp Callback; this default
        // discards both success and error.
        mResponseListener = new ResponseListener() {
            public void onError(@Nullable ResponseError error, @Nullable Object data, NotificationParams.NotificationType event) { }
            public void onSuccess(Object data, NotificationParams.NotificationType event) throws JSONException { }
        };

    }

    /**
     * Returns the sequence number so the caller can match the response to this request. It has
     * millisecond resolution, so two requests started in the same millisecond share a value.
     */
    protected String sendGetRequest(String url, NotificationParams.NotificationType event, Callback callback) {
        String seq = String.format(Locale.ENGLISH, "%d", AppController.getInstance().getCurrentTimeMillis());
        Request request = new Request.Builder()
                .url(this.getHttpServer(event) + url)
                .tag(event)
                .headers(mHeaders)
                .header("X-Sequence-Number", seq)
                .header("X-Authorization", auth)
                .build();

        mHttpClient.newCall(request).enqueue(callback == null ? mResponseListener : callback);
        return seq;
    }

    /**
     * Unlike the GET variant, this does not return the sequence number to the caller.
     */
    protected void sendDeleteRequest(String url, NotificationParams.NotificationType event, final @Nullable Callback listener) {
        final Request request = new Request.Builder()
                .url(this.getHttpServer(event) + url)
                .tag(event)
                .headers(mHeaders)
                .header("X-Sequence-Number", String.format(Locale.ENGLISH, "%d", AppController.getInstance().getCurrentTimeMillis()))
                .header("X-Authorization", auth)
                .delete()
                .build();

        mHttpClient.newCall(request).enqueue(listener == null ? mResponseListener : listener);
    }

    protected void sendPutRequest(String url, RequestBody body, NotificationParams.NotificationType event, final @Nullable ResponseListener listener) {
        final Request request = new Request.Builder()
                .url(this.getHttpServer(event) + url)
                .tag(event)
                .headers(mHeaders)
                .header("X-Sequence-Number", String.format(Locale.ENGLISH, "%d", AppController.getInstance().getCurrentTimeMillis()))
                .header("X-Authorization", auth)
                .put(body)
                .build();

        mHttpClient.newCall(request).enqueue(listener == null ? mResponseListener : listener);
    }

    protected void sendPostRequest(String url, RequestBody body, NotificationParams.NotificationType event, final @Nullable ResponseListener listener) {
        this.sendPostRequest(null, url, body, event, listener);
    }

    /**
     * A caller-supplied seq is sent unchanged, so related requests can share a number; null falls
     * back to the current millisecond time.
     */
    protected void sendPostRequest(String seq, String url, RequestBody body, NotificationParams.NotificationType event, final @Nullable ResponseListener listener) {
        if(seq == null) {
            seq = String.format(Locale.ENGLISH, "%d", AppController.getInstance().getCurrentTimeMillis());
        }

        final Request request = new Request.Builder()
                .url(this.getHttpServer(event) + url)
                .tag(event)
                .headers(mHeaders)
                .header("X-Sequence-Number", seq)
                .header("X-Authorization", auth)
                .post(body)
                .build();

        mHttpClient.newCall(request).enqueue(listener == null ? mResponseListener : listener);
    }

    /**
     * Media type for JSON request bodies encoded as UTF-8.
     */
    protected static MediaType getBodyContentType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * The event is ignored here; subclasses can override this to send different events to
     * different servers.
     */
    protected String getHttpServer(NotificationParams.NotificationType event) {
        return mHttpServer;
    }

    protected void setAuthorizationHeader(String auth) {
        this.auth = auth;
    }

    protected String getAuthorizationHeader() {
        return this.auth;
    }

    /**
     * Retries only on HTTP 409, at most three more times, so a request is sent up to four times.
     * Each wait is drawn around 1000, 1000 and then 3000 ms with a spread of 200, made positive
     * and held within 300 to 3000 ms.
     */
    private class RetryInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            final Request originalRequest = chain.request();
            Response response = chain.proceed(originalRequest);

            Random r = new Random();

            final double[] sleepTime = new double[]{1000, 1000, 3000};

            int tryCount = 0;
            while (!response.isSuccessful() && response.code() == 409 && tryCount < sleepTime.length) {
                try {
                    if(AppController.DEBUG) Log.e("OKHTTPLOG", String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s", originalRequest.method(), originalRequest.header("X-Sequence-Number"), originalRequest.url()));
                    if(AppController.DEBUG) Log.e("OKHTTPLOG", "Request is not successful - " + tryCount);

                    // Calculate gaussian sleep time with min 300ms, sleepTime and max 3000ms
                    int interval = (int)Math.max(Math.min(Math.abs(r.nextGaussian() * 200 + sleepTime[tryCount]),3000), 300);

                    if(AppController.DEBUG) Log.e("OKHTTPLOG", "Request sleep: " + interval);
                    // Example: a draw of 0.5 on the first wait gives |100 + 1000| = 1100 ms; on
                    // the third wait the same draw gives 3100, which is capped to 3000.
                    Thread.sleep(interval);

                    if(AppController.DEBUG) Log.e("OKHTTPLOG", "Request proceed: " + tryCount);
                    // Closes the previous response before the next attempt so its body and
                    // connection are released.
                    response.close();
                    response = chain.proceed(originalRequest);
                    tryCount++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }
    }

    private class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // Elapsed time comes from nanoTime and prints in ms with one decimal, so 12,345,678 ns
            // logs 12.3ms; nothing is logged unless AppController.DEBUG is set.
            long t1 = System.nanoTime();
            if(AppController.DEBUG) Log.d("OKHTTPLOG", String.format("Sending %s request X-Sequence-Number: %s - url: %s",
                    request.method(), request.header("X-Sequence-Number"), request.url()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();

            if(AppController.DEBUG) Log.d("OKHTTPLOG", String.format("Received response for %s X-Sequence-Number: %s url: %s in %.1fms",
                    request.method(), request.header("X-Sequence-Number"), response.request().url(), (t2 - t1) / 1e6d));

            return response;
        }
    }

    public interface ServiceUserAgent {
        String getRealm();
        String getAppVersion();
        String getMasServer();
    }

    public interface ServiceNotificationListener {
        void onRequestStarted(NotificationParams params);
        void onRequestCompleted(NotificationParams params);
        void onMissingAuthentication();
    }
}
