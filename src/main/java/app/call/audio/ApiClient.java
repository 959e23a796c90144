/*
 * Sends JSON POST requests through one shared OkHttp client and turns their JSON replies into
 * ChatNotification objects for a single listener. The constructor updates the security provider,
 * builds the client with timing and retry interceptors and a disk cache, sets the default headers
 * and creates the fallback callback. sendRequest stamps each request with a sequence number and
 * the current auth token, tags it with its notification type and enqueues it asynchronously. When
 * no callback is given, defaultCallback parses the reply and posts the notification to the main
 * thread. listener must be set before any reply arrives, because both callback paths call it
 * directly.
 */
package app.call.audio;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.util.ChatNotification;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused", "deprecation"})

public class ApiClient {

    // Built once in the constructor and shared by every request, so all calls use the same
    // interceptors, timeouts and cache.
    public OkHttpClient httpClient;
    // Used by sendRequest whenever the caller passes a null callback.
    public JsonResponseCallback defaultCallback;
    // Applied first to every request; the per-request headers are then set on top of these.
    public Headers defaultHeaders;
    // Sent as the X-Authorization header on each request.
    public String authToken;
    // Prefix joined to each request path by baseUrlFor. It is not assigned in this class, so it
    // must be set before the first request.
    public String baseUrl;
    // Counter incremented by nextSequenceNumber before each generated sequence number is
    // formatted.
    public long sequence = 0;
    public String deviceId;
    public String userAgent;
    // Receives every notification built by defaultCallback, always on the main thread.
    public ApiListener listener;

    public ApiClient(final Context context){
        // Asks Google Play services to update the security provider before the client is built. If
        // Play services is missing or needs repair, the error is only printed and the client is
        // still created.
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // Each phase of a call may take up to 60 seconds, rather than OkHttp's default of 10
        // seconds.
        clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);

        // Application interceptors run in the order they are added. TimingInterceptor therefore
        // wraps RetryInterceptor, and its measured time includes every retry wait and repeated
        // attempt.
        clientBuilder.addInterceptor(new TimingInterceptor());
        clientBuilder.addInterceptor(new RetryInterceptor());
        // Response cache in the app's cache directory, capped at 10 * 1024 * 1024 = 10,485,760
        // bytes.
        clientBuilder.cache(new Cache(context.getCacheDir(), 10 * 1024 * 1024));

        httpClient = clientBuilder.build();

        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.add("Accept", "application/json");
        headerBuilder.add("Content-Type", "application/json");

        defaultHeaders = headerBuilder.build();
        
        setAuthToken("");

        // Fallback handler that turns the outcome into a ChatNotification. It hands the
        // notification to listener through the main looper, because OkHttp runs enqueue callbacks
        // on its own worker threads.
        defaultCallback = new JsonResponseCallback() {
            @Override
            public void onError(ApiException ex, Object metadata, final ChatNotification.NotificationType notificationType) {

                Log.d("http", "onHttpError");

                final ChatNotification notification = new ChatNotification();
                notification.notificationType = ChatNotification.toNotificationType(notificationType.ordinal());
                notification.error = ex;

                // A new main-looper Handler is created for each reply, so listener.onResponse runs
                // on the UI thread.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(notification);
                    }
                });

            }

            @Override
            public void onSuccess(Object response, final ChatNotification.NotificationType notificationType) throws JSONException {
                Log.d("http", "onSuccess");

                JSONObject jObject = new JSONObject();
                // The comparison is an exact class check, so only a plain JSONObject response is
                // handled. Any other response type produces no notification and never reaches the
                // listener.
                if(response.getClass() == JSONObject.class){
                    jObject = (JSONObject)response;

                    if(jObject.has("header")){
                        jObject.getJSONObject("header");
                    }

                    final ChatNotification notification = new ChatNotification();
                    notification.notificationType = ChatNotification.toNotificationType(notificationType.ordinal());

                    // The whole body becomes the payload, whether it is an object, an array or a
                    // primitive.
                    if(jObject.has("body")){
                        notification.payload = jObject.get("body");
                    }

                    // Field extraction runs only when the body is a JSON object. An array or
                    // primitive body reaches the listener only as payload.
                    if(jObject.get("body").getClass() == JSONObject.class){
                        JSONObject jBody = jObject.getJSONObject("body");
                        // Each key is copied only if present, so a missing key leaves that
                        // notification field at its default.
                        if(jBody.has("id")){
                            // The body's id is stored in messageText.
                            notification.messageText = jBody.getString("id");
                        }
                        if(jBody.has("device_id")){
                            notification.deviceId = jBody.getString("device_id");
                        }
                        if(jBody.has("nick")){
                            notification.nick = jBody.getString("nick");
                        }
                        if(jBody.has("password")){
                            notification.password = jBody.getString("password");
                        }
                        if(jBody.has("name")){
                            notification.userName = jBody.getString("name");
                        }
                        if(jBody.has("avatar_id")){
                            notification.avatarId = jBody.getString("avatar_id");
                        }
                        if(jBody.has("email")){
                            notification.email = jBody.getString("email");
                        }
                        if(jBody.has("phone")){
                            notification.phone = jBody.getString("phone");
                        }
                        if(jBody.has("terms_revision")){
                            notification.termsRevision = jBody.getString("terms_revision");
                        }
                        // new_terms is read with getJSONObject, which throws JSONException if the
                        // value is not an object. Its revision and url are copied independently.
                        if(jBody.has("new_terms")){
                            JSONObject terms = jBody.getJSONObject("new_terms");
                            if(terms.has("revision")){
                                notification.newTermsRevision = terms.getString("revision");
                            }
                            if(terms.has("url")){
                                notification.newTermsUrl = terms.getString("url");
                            }
                        }

                        if(jBody.has("no_account_password")){
                            notification.noAccountPassword = jBody.getBoolean("no_account_password");
                        }
                        if(jBody.has("guest")){
                            // The guest flag is stored in fromSelf.
                            notification.fromSelf = jBody.getBoolean("guest");
                        }
                    }

                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(notification);
                        }
                    });
                }
            }
        };
    }

    // Parses a new MediaType on every call: JSON with a UTF-8 charset.
    public static MediaType jsonMediaType(){
        return MediaType.parse("application/json; charset=utf-8");
    }

    public void setAuthToken(String token) {
        this.authToken = token;
    }

    // Every notification type maps to the same baseUrl. sendRequest reads the URL only through
    // this method.
    public String baseUrlFor(ChatNotification.NotificationType type){
        return this.baseUrl;
    }

    // Increments the counter, then joins it to the current epoch milliseconds with no separator.
    // For example, sequence 7 at time 1000000000000 gives 71000000000000. Locale.ENGLISH keeps the
    // digits ASCII whatever the device locale.
    public String nextSequenceNumber(){
        this.sequence++;

        return String.format(Locale.ENGLISH, "%d%d", this.sequence, System.currentTimeMillis());
    }

    // POST shortcut that always gets a freshly generated sequence number.
    public void post2(String path, RequestBody requestBody, ChatNotification.NotificationType type, JsonResponseCallback callback) {
        sendRequest(null, path, requestBody, type, callback);
    }

    // Builds and enqueues one asynchronous POST and returns immediately. The result arrives later
    // on the callback, on an OkHttp thread.
    public void sendRequest(String sequenceNumber,
                            String path,
                            RequestBody requestBody,
                            ChatNotification.NotificationType notificationType,
                            JsonResponseCallback callback)
    {

        // A caller-supplied sequence number is used as is; null means a new one is generated.
        if (sequenceNumber == null) sequenceNumber = nextSequenceNumber();

        Request.Builder requestBuilder = new Request.Builder();

        String xsequenceNumber = sequenceNumber;
        String url = baseUrlFor(notificationType) + path;

        requestBuilder.url(url);
        // The notification type travels on the request as its tag.
        requestBuilder.tag(notificationType);
        // headers() replaces every header with the defaults. It must therefore come before the
        // header() calls, or X-Sequence-Number and X-Authorization would be wiped.
        requestBuilder.headers(this.defaultHeaders);
        requestBuilder.header("X-Sequence-Number", xsequenceNumber);
        requestBuilder.header("X-Authorization", authToken);
        // OkHttp rejects a null body for POST, so requestBody must not be null.
        requestBuilder.method("POST", requestBody);

        Request request = requestBuilder.build();

        Call call = httpClient.newCall(request);
        // A null callback falls back to defaultCallback, which routes the result to listener.
        if (callback == null) {
            callback = defaultCallback;
        }
        call.enqueue(callback);

    }

    // Logs each request, and how long the rest of the chain took to answer it, when
    // AppController.DEBUG is on. The request and response pass through unchanged.
    private class TimingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Interceptor.Chain realChain = chain;
            Request request = realChain.request();

            final long t1 = System.nanoTime();
            if(AppController.DEBUG) Log.d("OKHTTPLOG", String.format("Sending %s request X-Sequence-Number: %s - url: %s",
                    request.method(), request.headers().get("X-Sequence-Number"), request.url()));

            Response response = realChain.proceed(request);

            final long t2 = System.nanoTime();
            // Dividing by 1e6 turns nanoseconds into milliseconds; for example, 250,000,000 ns
            // prints as 250.0ms.
            if(AppController.DEBUG) Log.d("OKHTTPLOG", String.format("Received response for %s X-Sequence-Number: %s url: %s " +
                            "in %.1fms",
                    request.method(), request.headers().get("X-Sequence-Number"), response.request().url(), (t2 - t1) / 1e6d));

            return response;
        }

    }

    // Repeats a request that got HTTP 409, up to three more times, sleeping a jittered delay
    // before each repeat. Any other status, success or failure, is returned at once.
    private class RetryInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Random rn = new Random();
            double jitter;
            int retryLimit = 3;
            // Base delays in milliseconds for retries one to three, indexed by tryCount. Its
            // length must be at least retryLimit.
            double[] waitTimes = new double[]{1000, 1000, 3000};
            Interceptor.Chain realChain = chain;
            Request request = realChain.request();
            Response response = realChain.proceed(request);
            int tryCount = 0;



            // A 409 is never successful, so the status check decides the loop. After three retries
            // the last response is returned, even if it is still a 409.
            while (!response.isSuccessful() && response.code() == 409 && tryCount < retryLimit) {
                try {
                    if (AppController.DEBUG) Log.e("OKHTTPLOG", String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s",
                            request.method(), request.headers().get("X-Sequence-Number"), request.url()));

                    if (AppController.DEBUG) Log.e("OKHTTPLOG", "Request is not successful - " + tryCount);

                    // Gaussian noise with a standard deviation of 200 ms around the base delay,
                    // made positive by abs. For example, a draw of 0.5 on the first retry gives
                    // 1000 + 100 = 1100.
                    jitter = Math.abs(rn.nextGaussian()*200 + waitTimes[tryCount]) ;
                    // The delay is clamped to 300..3000 ms. 1100 stays 1100, a value of 3400
                    // becomes 3000, and 150 becomes 300.
                    int millis = (int) Math.max(Math.min(jitter, 3000), 300);

                    if (AppController.DEBUG) Log.e("OKHTTPLOG", "Request sleep: " + millis);

                    // Blocks this OkHttp worker thread for the whole delay.
                    Thread.sleep(millis);

                    if (AppController.DEBUG) Log.e("OKHTTPLOG", "Request proceed: " + tryCount);

                    // The 409 response is closed before the next attempt so that its body and
                    // connection are released.
                    response.close();
                    response = realChain.proceed(request);

                    tryCount++;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

    }



    // onResponse receives each notification built by defaultCallback, on the main thread.
    public interface ApiListener{
        void onAuthRequired();
        void onResponse(ChatNotification notification);
    }

}
