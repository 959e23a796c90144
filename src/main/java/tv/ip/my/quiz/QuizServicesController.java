/*
 * Builds and sends the quiz HTTP calls with OkHttp, all posting or fetching JSON against one base
 * URL. The constructor derives a token from the app key and secret and fixes the client and the
 * JSON content-type header. Session creation sends that token in the query, answer and life calls
 * send a caller-supplied session key, and the result call uses only the quiz id in its path. Each
 * call is enqueued asynchronously, and the given ResponseListener receives the result on an OkHttp
 * worker thread.
 */
package tv.ip.my.quiz;

import android.support.annotation.NonNull;
import android.util.Log;

import java.security.MessageDigest;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

public class QuizServicesController {

    private String baseUrl;

    private OkHttpClient mHttpClient;
    private Headers headers;

    /**
     * Built once in the constructor and used only by createSession.
     */
    private String masToken;
    private String channel;
    private String nick;

    /**
     * Only SHA-1 of the secret is kept in masToken; the raw secret is not stored in a field.
     */
    public QuizServicesController(@NonNull String appKey, @NonNull String appSecret, @NonNull String nick, @NonNull String channel, @NonNull String baseUrl) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getBytes() uses the platform default charset to encode the secret.
        byte[] digest = md.digest(appSecret.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        // The 20-byte digest becomes 40 hex characters, upper-cased, giving "sha1:" + appKey + ":"
        // + 40 hex characters.
        masToken = String.format("sha1:%s:%s", appKey, sb.toString().toUpperCase());

        this.channel = channel;
        this.nick = nick;

        // One client is shared by all calls, so they reuse its connection pool and dispatcher.
        mHttpClient = new OkHttpClient.Builder().build();

        // Every request sends this shared header set, including the GET in getResult.
        headers = new Headers.Builder()
                .add("content-type", "application/json")
                .build();

        this.baseUrl = baseUrl;
    }

    public void createSession(int quizId, ResponseListener listener) {
        final String requestPath = "/quiz/session?mas_token="+masToken;

        JSONObject jo = new JSONObject();
        try {
            jo.put("quiz_id", quizId);
            // req_id is the current time in milliseconds, so two requests in the same millisecond
            // carry the same value.
            jo.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(getBodyContentType(), jo.toString());

        Request request = new Request.Builder()
                .url(baseUrl + requestPath)
                .headers(headers)
                .post(body)
                .tag(NotificationParams.NotificationType.NOTIFICATION_QUIZ)
                .build();
        // the query carries the token, so only the path is logged
        Log.d("QUIZLOG", request.method() + " " + request.url().encodedPath() + " - body: " + jo.toString());
        // enqueue returns at once; ResponseListener is passed as the OkHttp callback for success
        // and failure.
        mHttpClient.newCall(request).enqueue(listener);
    }

    /**
     * The session key goes in the skey query parameter, and the chosen option number is sent as
     * "option".
     */
    public void sendAnswer(String key, int questionId, int answerNumber, ResponseListener listener) {
        final String requestPath = "/quiz/answer?skey="+key;

        JSONObject jo = new JSONObject();
        try {
            jo.put("question_id", questionId);
            jo.put("option", answerNumber);
            jo.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(getBodyContentType(), jo.toString());

        Request request = new Request.Builder()
                .url(baseUrl + requestPath)
                .headers(headers)
                .post(body)
                .tag(NotificationParams.NotificationType.NOTIFICATION_QUIZ)
                .build();
        Log.d("QUIZLOG", request.method() + " " + request.url().encodedPath() + " - body: " + jo.toString());
        mHttpClient.newCall(request).enqueue(listener);
    }

    public void useLive(String key, ResponseListener listener) {
        // The body carries only req_id; which session uses a life is given by the skey query
        // parameter.
        final String requestPath = "/quiz/life?skey="+key;

        JSONObject jo = new JSONObject();
        try {
            jo.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(getBodyContentType(), jo.toString());

        Request request = new Request.Builder()
                .url(baseUrl + requestPath)
                .headers(headers)
                .post(body)
                .tag(NotificationParams.NotificationType.NOTIFICATION_QUIZ)
                .build();
        Log.d("QUIZLOG", request.method() + " " + request.url().encodedPath() + " - body: " + jo.toString());
        mHttpClient.newCall(request).enqueue(listener);
    }

    /**
     * The quiz id is part of the path, and no token or session key is sent with this request.
     */
    public void getResult(int quizId, ResponseListener listener) {
        final String requestPath = "/quiz/"+quizId + "/result";

        Request request = new Request.Builder()
                .url(baseUrl + requestPath)
                .headers(headers)
                .get()
                .tag(NotificationParams.NotificationType.NOTIFICATION_QUIZ)
                .build();
        Log.d("QUIZLOG", request.toString());
        mHttpClient.newCall(request).enqueue(listener);
    }

    /**
     * Declares the JSON request bodies as UTF-8.
     */
    private static MediaType getBodyContentType() {
        return MediaType.parse("application/json; charset=utf-8");
    }
}
