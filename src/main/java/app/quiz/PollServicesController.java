/*
 * Sends poll requests to the quiz server through one OkHttp client whose interceptor retries calls
 * that throw or answer 5xx, pausing between tries. The constructor builds the shared state once: a
 * SHA-1 based signature string, the client with 15 second timeouts, JSON and User-Agent headers,
 * and the base URL. pollForMatch issues asynchronous GETs with those headers. finish2 sets the
 * finished flag so later polls are skipped, and cancels every call on the client's dispatcher.
 */
package app.quiz;

import android.os.Build;
import android.util.Log;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PollServicesController {

    public boolean finished;

    public String signature;

    public Headers headers;

    public String baseUrl;

    public OkHttpClient client;

    /**
     * Runs each request up to five times and stops at the first answer below 500.
     */
    public class RetryInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = null;

            Request request = chain.request();

            if (AppController.DEBUG) {
                Log.d("OKHTTPLOG-POLLLOG", String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s", request.method(), request.header("X-Sequence-Number"), request.url()));
            }

            // The pause before the next try is picked by attempt index: 300, 500 and 600 ms for
            // attempts 0 to 2, then 1000 ms from the fallback below.
            int[] timeouts = new int[] {300, 500, 600};

            boolean flag = true;

            int i = 0;

            // Retry up to 5 times while the server answers with a 5xx code
            while (flag && i < 5) {
                try {
                    // A previous 5xx response is closed before retrying so its connection is
                    // released.
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    response = chain.proceed(request);
                    flag = response.code() >= 500;

                    if (AppController.DEBUG) {
                        Log.e("OKHTTPLOG-POLLLOG", "RetryInterceptor: response: " + response.body());
                    }
                } catch (Exception e) {
                    if (AppController.DEBUG) {
                        Log.e("OKHTTPLOG-POLLLOG", "RetryInterceptor: exception: " + e.getMessage());
                    }

                    // Response is cleared before proceed, so a thrown exception always leaves it
                    // null. Earlier attempts swallow the error and retry, and the fifth rethrows
                    // it after the finally block's pause.
                    if (i >= 4 && response == null) {
                        /*
                         * If we have last iteration and response is still null stop execution,
                         * throw exception
                         */
                        throw e;
                    }
                } finally {
                    if (flag) {
                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG-POLLLOG", "RetryInterceptor: Request is not successful - " + i);
                        }

                        int sleepTime;

                        try {
                            // Indexes 3 and 4 fall outside the array, so the catch supplies 1000
                            // ms.
                            sleepTime = timeouts[i];
                        } catch (Exception e) {
                            sleepTime = 1000;
                        }

                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG-POLLLOG", "RetryInterceptor: sleep: " + sleepTime);
                        }

                        // Sleep for some time, depending of 'i' value
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ignored) {}

                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG-POLLLOG", "Request proceed: " + i);
                        }
                    }
                }

                i++;
            }

            // After five 5xx answers the last such response is returned, so callers still see the
            // error code.
            return response;
        }
    }

    public PollServicesController(String userId, String userToken, String baseUrl) throws NoSuchAlgorithmException {
        String sha1Token;

        MessageDigest crypto = MessageDigest.getInstance("SHA-1");
        byte[] bytes = crypto.digest(userToken.getBytes());

        // Creating the signing hash
        StringBuilder sb = new StringBuilder();
        for(byte b: bytes) {
            sb.append (String.format("%02x", b));
        }
        // Each of the 20 digest bytes becomes two hex digits, giving 40 uppercased characters, so
        // the signature reads sha1:<userId>:<HEX>.
        sha1Token = sb.toString().toUpperCase();
        signature = "sha1:" + userId + ":" + sha1Token;
        finished = false;

        // 15 second timeouts
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        clientBuilder.readTimeout(15, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(15, TimeUnit.SECONDS);
        clientBuilder.addInterceptor(new RetryInterceptor());
        client = clientBuilder.build();

        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("content-type", "application/json");
        // Yields a value shaped like name/version (Android/33). Locale.ENGLISH keeps the digits
        // ASCII.
        headersBuilder.add("User-Agent", String.format(Locale.ENGLISH, "%s/%s (Android/%d)", AppController.instance.settings.appName, AppController.instance.settings.appVersion, Build.VERSION.SDK_INT));
        headers = headersBuilder.build();

        // We need to share base url between requests
        this.baseUrl = baseUrl;
    }

    public static MediaType jsonMediaType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * A second call returns at once because of the flag. The cancelling runs on a fresh
     * single-thread executor, not on the caller's thread.
     */
    public void finish2() {
        if (finished) return;

        finished = true;

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Runnable task = new Runnable() {
            public void run() {
                if (AppController.DEBUG) {
                    Log.d("OKHTTP-POLLLOG", "PollServicesController->finish()");
                }
                client.dispatcher().cancelAll();
            }
        };

        executor.execute(task);
    }

    public void pollForMatch(String currentMatch, JsonResponseCallback callback) {
        if (finished) { return ; }

        // Preparing request
        String url = "/poll/match?skey=" + currentMatch;
        Request.Builder builder = new Request.Builder();
        // currentMatch goes into the query string as is, and the path starts with a slash that is
        // appended directly to baseUrl.
        builder.url(baseUrl + url);
        builder.headers(headers);
        builder.get();
        // The tag marks the call as a poll notification request for code that reads request tags.
        builder.tag(ChatNotification.NotificationType.NOTIFICATION_POLL);
        Request request = builder.build();

        Log.d("POLLLOG", request.toString());

        // Runs asynchronously, and the callback gets the result on an OkHttp thread after the
        // interceptor's retries.
        client.newCall(request).enqueue(callback);
    }
}
