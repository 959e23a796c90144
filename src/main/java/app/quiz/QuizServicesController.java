/*
 * Holds the per-session HTTP setup for quiz calls: an OkHttp client with 15-second timeouts and a
 * retrying interceptor, a JSON content-type header set, and the base URL that callers prefix to
 * their paths. It also derives a cache key from a SHA-1 digest of the key. The finished flag gates
 * the work: once cancel sets it, useLife and the result request in QuizResultFragment send
 * nothing, and calls already queued or running on the client are cancelled.
 */
package app.quiz;

import android.util.Log;

import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class QuizServicesController {

    public Headers headers;
    public OkHttpClient httpClient;

    public String baseUrl;
    public boolean finished;
    public String cacheKey;

    public QuizServicesController(
            final String purpose, final String key, String baseURL)
            throws NoSuchAlgorithmException {

        // Each digest byte becomes two lowercase hex digits (0x0a gives "0a"), and the string is
        // uppercased. With purpose "quiz", the key is "sha1:quiz:" followed by 40 uppercase hex
        // characters. getBytes uses the platform default charset.
        final byte[] bytes = MessageDigest.getInstance("SHA-1").digest(key.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(String.format("%02x", aByte));
        }
        this.cacheKey = String.format("sha1:%s:%s", purpose, sb.toString().toUpperCase());
        this.finished = false;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        // Added as an application interceptor, so every call on this client goes through the retry
        // loop.
        builder.addInterceptor(new RetryInterceptor());

        this.httpClient = builder.build();
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("content-type", "application/json");
        this.headers = headersBuilder.build();

        this.baseUrl = baseURL;
    }

    public void cancel() {
        // Cancelling a second time does nothing; the flag also stops later calls from being sent.
        if (this.finished) return;
        this.finished = true;

        final ExecutorService executorService2 = Executors.newSingleThreadExecutor();
        executorService2.execute(new Runnable() {
            @Override
            public void run() {
                if (AppController.DEBUG) {
                    Log.d("OKHTTP-QUIZLOG", "QuizServicesController->finish()");
                }
                // Cancels every queued and running call on this client; this runs on a separate
                // single-thread executor, so cancel returns at once.
                QuizServicesController.this.httpClient.dispatcher().cancelAll();
            }
        });
    }

    public static MediaType jsonMediaType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    // spends one of the player's lives to stay in the quiz: POST /quiz/life
    public void useLife(String skey, JsonResponseCallback callback) {
        // After cancel the request is not sent and the callback is never invoked.
        if (finished) return;

        String path = "/quiz/life?skey=" + skey;
        JSONObject body = new JSONObject();
        try {
            // The current time in milliseconds is used as the request id.
            body.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + path);
        builder.headers(headers);
        builder.method("POST", RequestBody.create(jsonMediaType(), body.toString()));
        builder.tag(ChatNotification.NotificationType.NOTIFICATION_QUIZ);
        Request request = builder.build();
        Log.d("QUIZLOG", "POST /quiz/life - body: " + body.toString());
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Retries each call up to five times in total, treating any response code below 500 as
     * success. Between failed attempts it sleeps 300, 500 and 600 ms, then 1000 ms. For example,
     * 503, 503 then 200 sleeps 300 and 500 ms and returns the 200.
     */
    public class RetryInterceptor implements Interceptor {
        public RetryInterceptor() {
            super();
        }

        @Override
        public Response intercept(Chain chain) throws IOException {

            int tryCount = 0;
            boolean successful = false;
            Request request = chain.request();
            Response response = null;

            if (AppController.DEBUG) {
                Log.d("OKHTTPLOG-QUIZLOG",
                        String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s",
                                request.method(),
                                request.header("X-Sequence-Number"),
                                request.url()
                        ));
            }

            int[] sleepTimes = new int[]{300, 500, 600};

            int count = 5;
            // A 4xx code counts as success and ends the loop after one attempt.
            while (!successful && tryCount < count) {
                try {
                    if (response != null) {
                        // The previous failed response is closed before retrying, so its
                        // connection can be reused.
                        response.close();
                        response = null;
                    }
                    response = chain.proceed(request);
                    successful = response.code() < 500;
                    if (AppController.DEBUG) {
                        Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: response: " + response.body());
                    }
                } catch (Exception e) {
                    if (AppController.DEBUG) {
                        Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: exception: " + e.getMessage());
                    }
                    // Exceptions on tries one to four are swallowed and retried; on the fifth try,
                    // with no response held, the exception propagates to the caller.
                    if (tryCount >= (count - 1) && response == null) {
                        throw e;
                    }
                } finally {
                    if (!successful) {
                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: Request is not successful - " + tryCount);
                        }
                        int sleepTime = 1000;
                        try {
                            // Index 3 and beyond are outside the three-entry table, so the caught
                            // exception leaves the 1000 ms default.
                            sleepTime = sleepTimes[tryCount];
                        } catch (Exception ignore) {
                        }
                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: sleep: " + sleepTime);
                        }

                        try {
                            // The finally block runs after every failed attempt, including the
                            // last, so five failures wait 300+500+600+1000+1000 ms in total.
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ignore) {
                        }
                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG-QUIZLOG", "Request proceed: " + tryCount);
                        }
                    }
                    tryCount++;
                }
            }

            // After five 5xx replies, the last response is returned to the caller as it is.
            return response;
        }
    }

}
