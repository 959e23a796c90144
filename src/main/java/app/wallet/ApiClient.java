/*
 * Builds the HTTP setup for the wallet API: the constructor turns a key and secret into a query
 * token, sets a JSON content-type header and creates an OkHttp client with a retrying interceptor.
 * Callers read client, headers, baseUrl and token directly to build their own requests.
 */
package app.wallet;

import android.util.Log;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.call.audio.AppController;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class ApiClient {
    public OkHttpClient client;
    public Headers headers;
    public String baseUrl;
    public String token;

    public ApiClient(String key, String secret, String apiUrl) throws NoSuchAlgorithmException {
        // The secret is hashed with SHA-1 using the platform default charset, giving a 20-byte
        // digest.
        byte[] signatureKey = MessageDigest.getInstance("SHA-1").digest(secret.getBytes());
        StringBuilder sb = new StringBuilder(signatureKey.length);
        // Each byte, negative ones included, becomes exactly two hex digits, so the digest turns
        // into 40 characters.
        for (byte b : signatureKey) sb.append(String.format("%02x", b));
        // Key "abc" yields "sha1:abc:" followed by those 40 digits in upper case.
        token = String.format("sha1:%s:%s", key, sb.toString().toUpperCase());

        // 15 second timeouts
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        clientBuilder.readTimeout(15, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(15, TimeUnit.SECONDS);

        clientBuilder.addInterceptor(new RetryInterceptor(null));

        client = clientBuilder.build();

        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("content-type", "application/json");
        headers = headersBuilder.build();

        baseUrl = apiUrl;
    }

    /**
     * Repeats a call while it throws or answers 500 or above; any lower status, 4xx included, is
     * returned at once.
     */
    public class RetryInterceptor implements Interceptor {

        public RetryInterceptor(PendingTask pendingTask) {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            if(AppController.DEBUG)Log.d("OKHTTPLOG-WALLETLOG", String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s", request.method(), request.headers().get("X-Sequence-Number"),request.url()));
            boolean responseOK = false;
            int tryCount = 0;
            Response response = null;
            // Pauses after failures one to three; later failures fall outside the array and wait
            // 1000 ms, giving 300, 500, 600, 1000, 1000.
            int[] sleepTries = {300, 500, 600};

            while (!responseOK && tryCount < 5) {
                try {
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    response = chain.proceed(request);
                    responseOK = response.code() < 500;
                    if(AppController.DEBUG)Log.e("OKHTTPLOG-WALLETLOG", "RetryInterceptor: response: " + response.body());
                } catch (Exception e) {
                    if(AppController.DEBUG)Log.e("OKHTTPLOG-WALLETLOG", "RetryInterceptor: exception: " + e.getMessage());
                    responseOK = false;
                    // Only the fifth failed attempt rethrows. Since response is cleared before
                    // each proceed, it is null whenever proceed throws.
                    if(tryCount >= 4 && response == null){
                        throw e;
                    }
                } finally {
                    // Also runs after the last attempt, so a call failing five times sleeps once
                    // more before it throws or returns.
                    if (!responseOK) {
                        if(AppController.DEBUG)Log.e("OKHTTPLOG-WALLETLOG", "RetryInterceptor: Request is not successful - " + tryCount);
                        int sleepTime;
                        try {
                            sleepTime = sleepTries[tryCount];
                        } catch (Exception e) {
                            sleepTime = 1000;
                        }
                        if(AppController.DEBUG)Log.e("OKHTTPLOG-WALLETLOG", "RetryInterceptor: sleep: " + sleepTime);
                        try {
                            Thread.sleep(sleepTime);
                        }catch(InterruptedException e){}
                        if(AppController.DEBUG)Log.e("OKHTTPLOG-WALLETLOG", "Request proceed: " + tryCount);
                        tryCount++;
                    }
                }
            }
            // After five 5xx answers the last one is returned for the caller to read.
            return response;
        }
    }
}
