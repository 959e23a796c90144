/*
 * Tracks one live quiz session for the app: the current question and its options, the session key,
 * lives, whether the user is still playing, and a `QuizState` value. `createSession` parses a
 * pushed JSON payload, stores its question and POSTs `/quiz/session`. `CreateSessionCallback` then
 * fills in `skey`, lives and `playing`, replays any answer given before the key existed, and posts
 * `ShowQuestionRunnable` and `ShowResultRunnable` to the main looper. Those runnables and
 * `slowInternetRunnable` share `pendingQuestionId`, `pendingResultId` and `questionShownAt` and
 * reset them once used. `sendAnswer` records a `PendingAnswer` and POSTs `/quiz/answer` only once
 * `skey` is set. Connection failures (code 0) and server errors (code >= 500) are retried on
 * `handler` after `RETRY_DELAY_MILLIS`.
 */
package app.quiz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import okhttp3.RequestBody;
import okhttp3.Request;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.activities.MyMainActivity;

public class QuizController {
    // quiz session data
    public Map<Integer, QuizQuestion> questions;
    /**
     * Stays empty until a session response arrives; `sendAnswer` makes no request while it is
     * empty and only keeps the answer as pending.
     */
    public String skey = "";
    /**
     * `createSession` ignores a payload whose `quiz_id` equals this value, so it starts at 0 and
     * `RetryCreateSession` sets it back to 0 to force a resend.
     */
    public int quizId = 0;
    public int currentQuestionId = 0;
    public int sequence = 0;
    public boolean sessionCreated = false;
    /**
     * -1 until the session response, which then sets it with a default of 0 when `lifes` is
     * absent.
     */
    public int lifes = -1;
    /**
     * `createSession` never sets this below 5000 ms.
     */
    public int lifesTimeout = 1000 * 5; // 5 seconds
    public int players = 0;
    /**
     * Cleared on a too-late error or by `slowInternetRunnable`; `SendAnswerCallback` only retries
     * an answer while this is true.
     */
    public boolean playing = true;
    public boolean usedLifes = false;

    public boolean finished = false;
    // a quiz screen is shown over the channel (the back key waits for it)
    public boolean fragmentShown = false;

    /**
     * Shared, app-wide service object taken from `AppController`; it stays null if the
     * constructor's lookup throws.
     */
    public QuizServicesController session;
    public QuizListener listener;

    /**
     * Its `hashCode` is used as the notification id, so each new notification with the same tag
     * replaces the previous one.
     */
    public final String notificationTag;

    /**
     * `CreateSessionCallback` acts only while this is `UNINITIALIZED`, so a response that arrives
     * after the state has moved on is dropped.
     */
    public QuizState state;
    public enum QuizState {
        UNINITIALIZED,
        INITIALIZED,
        IN_QUESTION,
        QUESTION_ANSWERED,
        IN_QUESTION_RESULT,
        IN_ELIMINATED_SCREEN,
        IN_QUIZ_RESULT,
        FINISHED
    }

    /**
     * Snapshot of an answer together with the `quizId` current when it was given, so the answer
     * can be resent once a session key arrives.
     */
    public class PendingAnswer {
        public int sessionId;
        public int questionId;
        public int answerId;
        public JsonResponseCallback callback;
        public PendingAnswer(int session_id, int question_id, int answer_id, JsonResponseCallback callback) {
            this.sessionId = session_id;
            this.questionId = question_id;
            this.answerId = answer_id;
            this.callback = callback;
        }
    }
    /**
     * Replaced by every `sendAnswer` call and cleared only on a successful answer response; a
     * failed answer stays here and can be replayed by the next successful session response for the
     * same quiz.
     */
    public PendingAnswer pendingAnswer = null;

    public interface QuizListener {
        void onSessionReady();
        void onNotPlaying();
        void onTooLate();
        QuizController getQuizController();
        void showMessage(String message);
        void showFragment(androidx.fragment.app.Fragment fragment, String tag, boolean stackable);
        boolean isQuizHidden();
        void removeFragment(String tag);
    }

    /**
     * Reuses the app-wide `QuizServicesController` or builds it from the login credentials and
     * quiz server URL. The no-argument `Handler` binds to the calling thread's looper, so
     * construction has to happen on a thread that has one.
     */
    public QuizController(QuizListener listener, String notificationTag) {
        Log.d("QUIZLOG", "QuizController constructor");
        this.listener = listener;
        this.questions = new androidx.collection.ArrayMap<>();

        try {
            AppController app = AppController.instance;
            if (app.quizServices == null) {
                app.quizServices = new QuizServicesController(app.getLoginUser(),
                        app.getLoginPassword(), app.settings.quizServerUrl);
            } else {
                // Clears `finished` on the reused services object so that `createSession` and
                // `sendAnswer`, which skip requests while it is set, send again.
                app.quizServices.finished = false;
            }
            session = app.quizServices;
        } catch (Exception e) {
            Logger2.logException(e);
        }

        state = QuizState.UNINITIALIZED;
        this.notificationTag = notificationTag;
        this.handler = new Handler();
    }

    /**
     * Fallback that gives up on the session: it marks the user as not playing and sets the state
     * to `INITIALIZED`. It then shows any pending question and any pending result straight away,
     * without the one-third-of-duration check that `ShowQuestionRunnable` applies. If both are
     * pending, the result fragment is shown second under the same `quiz_view` tag.
     */
    public Runnable slowInternetRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.log("QUIZLOG", "slowInternetRunnable: run");
            // Drops any other queued copies of this runnable so it cannot fire twice.
            handler.removeCallbacks(this);
            playing = false;
            state = QuizState.INITIALIZED;
            try {
                listener.onSessionReady();
            } catch (Exception e) {
                Logger2.logException(e);
            }
            if (pendingQuestionId > 0) {
                QuizQuestion q = getQuestion(pendingQuestionId);
                pendingQuestionId = 0;
                questionShownAt = 0;
                if (q != null) {
                    Logger2.log("QUIZLOG", "slowInternetRunnable: SHOW QUESTION SCREEN");
                    state = QuizState.IN_QUESTION;
                    listener.showFragment(QuizQuestionFragment2.newInstance(q.questionId), "quiz_view", true);
                    q.isLocked = true;
                }
            }
            if (pendingResultId > 0) {
                QuizQuestion q = getQuestion(pendingResultId);
                pendingResultId = 0;
                if (q != null) {
                    Logger2.log("QUIZLOG", "slowInternetRunnable: SHOW RESULT SCREEN");
                    state = QuizState.IN_QUESTION_RESULT;
                    listener.showFragment(QuizQuestionFragment2.newInstance(q.questionId), "quiz_view", true);
                    q.isHidden = true;
                }
            }
        }
    };

    /**
     * Handles the `/quiz/session` reply; it keeps the original push JSON so `RetryCreateSession`
     * can replay exactly the same payload.
     */
    private class CreateSessionCallback extends JsonResponseCallback {
        private final String json;
        private final QuizController controller;

        CreateSessionCallback(QuizController controller, String json) {
            this.controller = controller;
            this.json = json;
        }

        @Override
        public void onSuccess(Object result, ChatNotification.NotificationType type) throws JSONException {
            Log.e("QUIZLOG", "createSession onSuccess response");
            if (state != QuizState.UNINITIALIZED) {
                Log.e("QUIZLOG", "createSession quizState != QuizState.UNINITIALIZED");
                return;
            }
            Logger2.log("QUIZLOG", "createSession:onSuccess:removeCallbacks:slowInternetRunnable");
            // A real reply arrived, so the slow-connection fallback is cancelled.
            handler.removeCallbacks(slowInternetRunnable);
            JSONObject response = ((JSONObject) result).optJSONObject("body");
            // Accepts both shapes of reply: fields directly in `body`, or nested under
            // `body.data`.
            if (response.has("data")) response = response.getJSONObject("data");
            skey = response.optString("skey", "");
            lifes = response.optInt("lifes", 0);
            playing = response.optBoolean("playing", false);
            usedLifes = response.optBoolean("used_lifes", false);
            int questionId = response.optInt("question_id", -1);
            int answerQuestion = response.optInt("answer_question", -1);
            int answerOption = response.optInt("answer_option", -1);
            // Restores an earlier choice only when the server's answered question is the current
            // one. For example, `question_id` 12, `answer_question` 12 and `answer_option` 2 set
            // `selectedAnswer` to 2; with `answer_question` 11 nothing changes.
            if (questionId > 0 && answerQuestion > 0 && questionId == answerQuestion && answerOption >= 0) {
                QuizQuestion question = getQuestion(questionId);
                if (question != null) {
                    question.selectedAnswer = answerOption;
                }
            }
            state = QuizState.INITIALIZED;
            try {
                Log.d("QUIZLOG", "createSession response: " + response.toString());
            } catch (Exception e) {
                Logger2.logException(e);
            }
            try {
                // An answer given before the key existed is resent with the new `skey`, but only
                // if it belongs to this quiz; `sendAnswer` then replaces `pendingAnswer` with a
                // fresh copy.
                if (!skey.isEmpty() && pendingAnswer != null && pendingAnswer.sessionId == quizId) {
                    QuizController session = controller;
                    session.sendAnswer(pendingAnswer.questionId, pendingAnswer.answerId, pendingAnswer.callback);
                }
            } catch (Exception e) {
                Logger2.logException(e);
            }
            try {
                // Each post is wrapped in its own try, so a failure posting the question screen
                // does not stop the result screen from being posted.
                postShowQuestion(controller);
            } catch (Exception e) {
                Logger2.logException(e);
            }
            try {
                postShowResult(controller);
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }

        @Override
        public void onError(ApiException exception, Object result, ChatNotification.NotificationType type) {
            Log.e("QUIZLOG", "createSession error response");
            if (state != QuizState.UNINITIALIZED) {
                Log.e("QUIZLOG", "createSession quizState != QuizState.UNINITIALIZED");
                return;
            }
            // se o erro for "too-late" não solicita mais o crea session e
            // manda mostrar o caso já começou
            try {
                if (result != null) {
                    List<Map<String, String>> errors = parseErrors(result);
                    for (Map<String, String> error : errors) {
                        if (error.get("field").equalsIgnoreCase("quiz_id")
                                && error.get("cause").equalsIgnoreCase("too-late")) {
                            Logger2.log("QUIZLOG", "createSession:onError:removeCallbacks:slowInternetRunnable");
                            handler.removeCallbacks(slowInternetRunnable);
                            // Leaving `UNINITIALIZED` here also stops the retry check further
                            // down, so a too-late quiz is not requested again.
                            state = QuizState.INITIALIZED;
                            playing = false;
                            if (listener != null) {
                                try {
                                    listener.onTooLate();
                                } catch (Exception e) {
                                    Logger2.logException(e);
                                }
                            }
                            try {
                                postShowQuestion(controller);
                            } catch (Exception e) {
                                Logger2.logException(e);
                            }
                            try {
                                postShowResult(controller);
                            } catch (Exception e) {
                                Logger2.logException(e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.logException(e);
            }
            try {
                String msg = "createSession error response: ";
                if (result != null) msg += result.toString();
                Log.e("QUIZLOG", msg);
            } catch (Exception e) {
                Logger2.logException(e);
            }
            // Retries only while the state is still `UNINITIALIZED`. For example, code 503 or 0
            // schedules a new attempt 1 s later, while 400, or any error after too-late was
            // handled, does not.
            try {
                // tenta novamente em falha de conexão (código 0) ou erro de servidor (>= 500)
                if (state == QuizState.UNINITIALIZED && exception != null
                        && (exception.code == 0 || exception.code >= 500)) {
                    Log.e("QUIZLOG", "createSession again error code: " + exception.code);
                    // `RetryCreateSession` resets `quizId` before resending, otherwise
                    // `createSession` would treat the same payload as already received.
                    RetryCreateSession runnable = new RetryCreateSession(this);
                    handler.postDelayed(runnable, RETRY_DELAY_MILLIS);
                }
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Starts a session from a pushed payload. Unparseable JSON and a repeated `quiz_id` are
     * ignored. Otherwise the method resets the session state, stores the payload's question if one
     * is present, and sends the session request, unless the shared services object is finished.
     */
    public void createSession(String json) {
        Log.d("QUIZLOG", "createSession: " + json);
        JSONObject response;
        try {
            response = new JSONObject(json);
        } catch (JSONException e) {
            Logger2.logException(e);
            return;
        }
        // Without `quiz_id` this is 0, which matches the initial `quizId`, so such a payload is
        // treated as already received.
        int quizId = response.optInt("quiz_id");
        if (this.quizId == quizId) {
            Log.d("QUIZLOG", "createSession: SESSION ALREADY RECEIVED");
            return;
        }
        // `skey` is not cleared here; it keeps its old value until `CreateSessionCallback`
        // overwrites it.
        state = QuizState.UNINITIALIZED;
        questions.clear();
        sessionCreated = false;
        this.quizId = quizId;
        if (response.has("players")) {
            try {
                players = response.getInt("players");
            } catch (JSONException e) {
                Logger2.logException(e);
            }
        }
        // For example, `lifes_timeout` 3000 gives 5000, 8000 stays 8000, and a missing value gives
        // 5000.
        lifesTimeout = Math.max(response.optInt("lifes_timeout", 0), 1000 * 5); // 5 secs

        int questionId = response.optInt("question_id", 0);
        sequence = response.optInt("seq", 0);
        int answerQuestionId = response.optInt("answer_question", -1);
        if (questionId != 0) {
            QuizQuestion question = new QuizQuestion();
            question.showingResult = false;
            // The duration is floored at 9000 ms: 6000 becomes 9000 and 12000 stays 12000. This
            // value also sets the one-third window used by `ShowQuestionRunnable`.
            int duration = Math.max(response.optInt("duration", 0), 1000 * 9); // 9 seconds
            if (duration > 0) question.timeoutMillis = duration;
            question.questionId = questionId;
            question.questionNumber = sequence;
            question.text = response.optString("text");
            question.lifeUsable = !response.optBoolean("lifes_disallowed", false);
            // `answer_question` defaults to -1 and `questionId` is non-zero here, so a previous
            // answer is restored only when the payload names the same question.
            if (answerQuestionId != 0 && questionId == answerQuestionId) {
                question.selectedAnswer = response.optInt("answer_option", -1);
            }
            question.options.clear();
            JSONArray options = response.optJSONArray("options");
            if (options != null) {
                for (int j=0; j<options.length(); j++) {
                    QuizQuestion.Option option = new QuizQuestion.Option();
                    option.text = options.optString(j);
                    // Option ids are the 0-based positions in the `options` array.
                    option.optionId = j;
                    question.options.add(option);
                }
            }
            questions.put(question.questionId, question);
        }

        QuizServicesController services = session;
        CreateSessionCallback callback = new CreateSessionCallback(this, json);
        // When the services object is finished, no request is made and the state stays
        // `UNINITIALIZED`.
        if (!services.finished) {
            String path = new StringBuilder("/quiz/session?mas_token=").append(services.cacheKey).toString();
            JSONObject body = new JSONObject();
            try {
                body.put("quiz_id", quizId);
                // The current time in milliseconds gives each request its own `req_id`, including
                // retries.
                body.put("req_id", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(QuizServicesController.jsonMediaType(), body.toString());
            Request.Builder builder = new Request.Builder();
            builder.url(services.baseUrl + path);
            builder.headers(services.headers);
            builder.method("POST", requestBody);
            builder.tag(ChatNotification.NotificationType.NOTIFICATION_QUIZ);
            Request request = builder.build();
            if (AppController.DEBUG) {
                Log.d("QUIZLOG", request.toString() + " - body: " + body.toString());
            }
            services.httpClient.newCall(request).enqueue(callback);
        }
    }

    /**
     * Returns true in every case, whether the answer was sent or only kept as pending.
     */
    public boolean sendAnswer(int questionId, int answerId, JsonResponseCallback callback) {
        Log.d("QUIZLOG", "sendAnswer: questionId: " + questionId + " - answerId: " + answerId);
        // Recorded before any check, so an answer given while `skey` is still empty can be
        // replayed by `CreateSessionCallback`.
        pendingAnswer = new PendingAnswer(quizId, questionId, answerId, callback);
        if (skey != null && !skey.isEmpty()) {
            QuizServicesController services = session;
            SendAnswerCallback answerCallback = new SendAnswerCallback(this, questionId, answerId, callback);
            if (!services.finished) {
                String path = "/quiz/answer?skey=" + skey;
                JSONObject body = new JSONObject();
                try {
                    body.put("question_id", questionId);
                    body.put("option", answerId);
                    body.put("req_id", System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody requestBody = RequestBody.create(QuizServicesController.jsonMediaType(), body.toString());
                Request.Builder builder = new Request.Builder();
                builder.url(services.baseUrl + path);
                builder.headers(services.headers);
                builder.method("POST", requestBody);
                builder.tag(ChatNotification.NotificationType.NOTIFICATION_QUIZ);
                Request request = builder.build();
                if (AppController.DEBUG) {
                    Log.d("QUIZLOG", request.toString() + " - body: " + body.toString());
                }
                services.httpClient.newCall(request).enqueue(answerCallback);
            }
        }
        return true;
    }

    /**
     * On success it clears the pending answer, stores the chosen option on the question and moves
     * the state to `QUESTION_ANSWERED`, then forwards the reply to the caller's callback.
     */
    private class SendAnswerCallback extends JsonResponseCallback {
        private final int questionId;
        private final int answerId;
        private final QuizController controller;
        private final JsonResponseCallback callback;

        public SendAnswerCallback(QuizController controller, int questionId, int answerId, JsonResponseCallback callback) {
            this.controller = controller;
            this.questionId = questionId;
            this.answerId = answerId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object result, ChatNotification.NotificationType type) {
            controller.pendingAnswer = null;
            JSONObject response = ((JSONObject) result).optJSONObject("body");
            try {
                // If the question id is unknown, the lookup gives null and the exception is
                // caught, so `state` is left unchanged.
                controller.getQuestion(questionId).selectedAnswer = answerId;
                state = QuizState.QUESTION_ANSWERED;
            } catch (Exception e) {
                Logger2.logException(e);
            }
            try {
                Log.d("QUIZLOG", "sendAnswer response: " + response.toString());
            } catch (Exception e) {
            }
            try {
                callback.onSuccess(result, type);
            } catch (Exception e) {
            }
        }

        @Override
        public void onError(ApiException exception, Object result, ChatNotification.NotificationType type) {
            try {
                Log.e("QUIZLOG", "sendAnswer error: " + exception.message);
                Log.e("QUIZLOG", "sendAnswer response: " + result.toString());
            } catch (Exception e) {
            }
            try {
                if (result != null) {
                    List<Map<String, String>> errors = parseErrors(result);
                    for (Map<String, String> error : errors) {
                        if (error.get("field").equalsIgnoreCase("quiz_id")
                                && error.get("cause").equalsIgnoreCase("too-late")) {
                            if (listener != null) {
                                try {
                                    listener.onNotPlaying();
                                } catch (Exception e) {
                                }
                            }
                            break;
                        } else if (error.get("field").equalsIgnoreCase("skey")
                                && error.get("cause").equalsIgnoreCase("not-playing")) {
                            if (listener != null) {
                                try {
                                    listener.onNotPlaying();
                                } catch (Exception e) {
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.logException(e);
            }

            try {
                callback.onError(exception, result, type);
            } catch (Exception e) {
            }

            // Retries only while still playing and while the answered question is still the
            // current one. For example, code 502 for question 7 with `currentQuestionId` 7 resends
            // 1 s later; if the current question has become 8, nothing is resent.
            if (exception != null) {
                try {
                    // tenta novamente em falha de conexão (código 0) ou erro de servidor (>= 500)
                    if ((exception.code == 0 || exception.code >= 500) && (playing && questionId == currentQuestionId)) {
                        Log.e("QUIZLOG", "sendAnswer again error code: " + exception.code);
                        RetrySendAnswer runnable = new RetrySendAnswer(this);
                        handler.postDelayed(runnable, RETRY_DELAY_MILLIS);
                    }
                } catch (Exception e) {
                    Logger2.logException(e);
                }
            }
        }
    }

    /**
     * Resends with the original question, option and caller callback; `sendAnswer` builds a fresh
     * `SendAnswerCallback` for each attempt.
     */
    private class RetrySendAnswer implements Runnable {
        private final SendAnswerCallback callback;
        public RetrySendAnswer(SendAnswerCallback callback) {
            this.callback = callback;
        }
        @Override
        public void run() {
            callback.controller.sendAnswer(callback.questionId, callback.answerId, callback.callback);
        }
    }

    private class RetryCreateSession implements Runnable {
        private final CreateSessionCallback callback;
        public RetryCreateSession(CreateSessionCallback callback) {
            this.callback = callback;
        }
        @Override
        public void run() {
            // Without this reset, `createSession` would see the same `quiz_id` and return early.
            callback.controller.quizId = 0;
            createSession(callback.json);
        }
    }

    /**
     * Does nothing while the listener reports the quiz as hidden. Tapping the notification opens
     * `MyMainActivity` once, and any exception raised while posting is swallowed.
     */
    public void showNotification(WeakReference<Context> reference, String title, String message) {
        if (listener.isQuizHidden()) return;
        Intent intent = new Intent(reference.get(), MyMainActivity.class);
        Random r = new Random();
        // A random request code keeps this `PendingIntent` from matching an earlier one that has
        // the same intent.
        int intentId = r.nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(reference.get(), intentId, intent, PendingIntent.FLAG_ONE_SHOT);
        String channel = "quiz_notification_channel";
        NotificationManager notificationManager = (NotificationManager) reference.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required from Android O onward; creating a channel with an id
        // that already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel("quiz_notification_channel",
                    reference.get().getString(R.string.quiz_notification_channel), NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) notificationManager.createNotificationChannel(androidChannel);
        }
        androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(reference.get(), channel);
        mBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp);
        mBuilder.setColor(AppController.getColor(reference.get(), R.color.mainColor));
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL);
        mBuilder.setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setContentTitle(title);
        mBuilder.setCategory("event");
        mBuilder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL);
        mBuilder.setPriority(1);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentText(message);
        // Without a notification manager, the built notification is discarded.
        if (notificationManager == null) return;
        try {
            notificationManager.notify(notificationTag.hashCode(), mBuilder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Turns the reply's `errors` array into maps with `field`, `cause` and `value`, filling a
     * missing key with "" so callers can compare strings directly. A result that is not a JSON
     * object, or has no `errors` array, gives an empty list.
     */
    public List<Map<String, String>> parseErrors(Object result) {
        List<Map<String, String>> errors = new ArrayList<>();
        JSONObject response = null;
        try {
            response = new JSONObject(result.toString());
        } catch (Exception e) {
            Logger2.logException(e);
        }
        if (response != null) {
            JSONArray array = response.optJSONArray("errors");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject error = array.optJSONObject(i);
                    if (error != null) {
                        Map<String, String> parsedError = new androidx.collection.ArrayMap<>();
                        parsedError.put("field", error.optString("field", ""));
                        parsedError.put("cause", error.optString("cause", ""));
                        parsedError.put("value", error.optString("value", ""));
                        errors.add(parsedError);
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Returns null both for an unknown id and when the map itself is null.
     */
    public QuizQuestion getQuestion(int questionId) {
        if (questions != null && questions.containsKey(questionId))
            return questions.get(questionId);
        return null;
    }

    /**
     * Bound in the constructor; retries are posted to it and `slowInternetRunnable` is removed
     * from it.
     */
    public Handler handler;
    private static final long RETRY_DELAY_MILLIS = 1000; // 1 second
    /**
     * 0 means nothing pending; the show runnables and `slowInternetRunnable` read it, then reset
     * it to 0.
     */
    public int pendingQuestionId = 0;
    /**
     * Timestamp in milliseconds that `ShowQuestionRunnable` measures elapsed time from; it is
     * reset to 0 after each use.
     */
    public long questionShownAt = 0;
    public int pendingResultId = 0;

    /**
     * Fragments are shown from the main thread, so the screen work is posted to the main looper
     * rather than run on the caller's thread.
     */
    public static void postShowQuestion(final QuizController controller) {
        ShowQuestionRunnable runnable = new ShowQuestionRunnable(controller);
        new Handler(AppController.instance.context.getMainLooper()).post(runnable);
    }

    public static void postShowResult(final QuizController controller) {
        ShowResultRunnable runnable = new ShowResultRunnable(controller);
        new Handler(AppController.instance.context.getMainLooper()).post(runnable);
    }

}
