/*
 * Drives a live quiz on the client from text commands that arrive on a channel. onReceiveCommand
 * parses commands of the form "QUIZ ACTION json" and sends each action to a handler. The handlers
 * update a map of questions keyed by id, the player count and the quiz state, then ask the
 * listener to show a question or result fragment. Those fragments read back through getQuestion
 * and the getters. createSession also registers with the quiz service, whose reply fills the
 * session key, lives and playing flag. Answers and life use go through the service using that key.
 * finish() releases the listener, service and map, and blockQuiz() stops all further command
 * handling.
 */
package tv.ip.my.quiz;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

public class QuizController {
    public static final String TAG_VIEW = "quiz_view";

    /**
     * States move forward as commands arrive: UNINITIALIZED until the session reply, IN_QUESTION
     * on a question, IN_QUESTION_RESULT on a result, IN_QUIZ_RESULT on finish; fragments may set
     * QUESTION_ANSWERED and the eliminated state through the setters.
     */
    public enum QuizState {UNINITIALIZED, INITIALIZED, IN_QUESTION, QUESTION_ANSWERED, IN_QUESTION_RESULT, IN_ELIMINATED_SCREEN, IN_QUIZ_RESULT, FINISHED}

    /**
     * Implemented by the hosting activity; QuizBaseFragment casts its context to this type to
     * reach the shared controller.
     */
    public interface QuizListener {
        boolean isActivityInForeground();

        void showQuizView(Fragment fragment, String tag, boolean addToBackStack);

        void closeQuizView(String tag, boolean animate);

        void finishQuiz();

        QuizController getQuizController();
    }

    /**
     * Session key returned by the service reply to createSession; it is sent with every answer and
     * life request.
     */
    private String skey = "";

    private int quizId = 0;

    /**
     * Stays -1 until a session reply sets it; decrementLife lowers it locally.
     */
    private int lifes = -1;
    /**
     * Replaced only by a session payload value above 1000; smaller values keep the current one.
     */
    private int lifesTimeout = 10 * 1000;
    private int playersCount = 0;
    /**
     * Starts true, so a user counts as playing until a session reply, a too-late error or
     * elimination says otherwise.
     */
    private boolean playing = true;
    private boolean usedLifes = false;
    /**
     * Once set by blockQuiz it is never cleared, so the controller ignores every command for the
     * rest of its life.
     */
    private boolean blocked = false;
    /**
     * Only stored and returned here; callers keep it up to date.
     */
    private boolean isViewOpen = false;

    private QuizListener listener;
    /**
     * Questions keyed by id; a result for the same id replaces the question object, and each new
     * session clears the map.
     */
    private Map<Integer, QuizQuestion> questionMap;
    private QuizServicesController svcCtrl;
    private QuizState quizState;

    private final String channel;

    public QuizController(QuizListener listener, String url, String clientId, String accessToken,
                          String channel, String uid) {
        Log.d("QUIZLOG", "QuizController constructor");
        this.listener = listener;
        questionMap = new ArrayMap<>();

        try {
            svcCtrl = new QuizServicesController(url, clientId, accessToken, channel, uid);
        } catch (Exception e) {
        }
        quizState = QuizState.UNINITIALIZED;

        this.channel = channel;
    }

    /**
     * Commands need at least three space-separated words: the key "QUIZ" (any case), an action
     * (exact case) and a payload. For example "QUIZ START {\"quiz_id\":5}" gives action START and
     * payload {"quiz_id":5}; "QUIZ HIDE" alone has two parts and is ignored. Unknown actions are
     * ignored.
     */
    public void onReceiveCommand(String command) {
        Log.d("QUIZLOG", "onReceiveCommand: " + command);

        if (blocked) {
            return;
        }

        String[] parts = command.split(" ");
        if (parts.length > 2) {
            String key = parts[0];
            if (key.equalsIgnoreCase("QUIZ")) {
                String action = parts[1];
                // The payload is taken from the whole command rather than from parts[2], so JSON
                // that contains spaces stays whole.
                String value = command.replaceFirst(key + " " + action + " ", "");
                switch (action) {
                    // START and SESSION share one handler, so a client that joins mid-quiz gets
                    // the same setup as one present at the start.
                    case "START":
                        createSession(value);
                        break;

                    case "QUESTION":
                        onQuestionReceived(value);
                        break;

                    case "RESULT":
                        onResultReceived(value);
                        break;

                    case "SESSION":
                        createSession(value);
                        break;

                    case "FINISH":
                        onFinishReceived(value);
                        break;

                    case "HIDE":
                        try {
                            // Only a question-result screen is hidden; a question in progress or
                            // the final result stays open.
                            if (quizState == QuizState.IN_QUESTION_RESULT) {
                                listener.closeQuizView(TAG_VIEW, true);
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        }
    }

    /**
     * Resets the local state, reads quiz metadata and any current question from the payload, then
     * registers with the service. The state stays UNINITIALIZED until the asynchronous reply moves
     * it to INITIALIZED.
     */
    private void createSession(String json) {
        Log.d("QUIZLOG", "createSession: " + json);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        quizState = QuizState.UNINITIALIZED;
        questionMap.clear();

        quizId = jsonObject.optInt("quiz_id");
        if (jsonObject.has("players")) {
            try {
                playersCount = jsonObject.getInt("players");
            } catch (JSONException e) {
                // ignore this
            }
        }
        if (jsonObject.has("lifes_timeout")) {
            try {
                int lifeTimeout = jsonObject.getInt("lifes_timeout");
                if (lifeTimeout > 1000) {
                    lifesTimeout = lifeTimeout;
                }
            } catch (JSONException e) {
                // ignore this
            }
        }
        // A session payload can carry the question already in progress for late joiners;
        // question_id 0 means there is none.
        int questionId = jsonObject.optInt("question_id", 0);
        int answeredQuestionId = jsonObject.optInt("answer_question", -1);
        if (questionId != 0) {
            QuizQuestion quizQuestion = new QuizQuestion();
            quizQuestion.setResult(false);
            quizQuestion.setDuration(jsonObject.optInt("duration"));
            quizQuestion.setId(questionId);
            quizQuestion.setText(jsonObject.optString("text"));
            quizQuestion.setCanUseLife(!jsonObject.optBoolean("lifes_disallowed", false));
            // The earlier answer is restored only when the payload names the same question as
            // answered, e.g. question_id 7 with answer_question 7 restores answer_option;
            // answer_question 0 never matches.
            if (answeredQuestionId != 0 && questionId == answeredQuestionId) {
                quizQuestion.setMyAnswerIndex(jsonObject.optInt("answer_option", -1));
            }
            quizQuestion.clearAnswerList();
            JSONArray options = jsonObject.optJSONArray("options");
            if (options != null) {
                for (int j = 0; j < options.length(); j++) {
                    QuizQuestion.QuizAnswer quizAnswer = new QuizQuestion.QuizAnswer();
                    quizAnswer.setText(options.optString(j));
                    quizAnswer.setIndex(j);
                    quizQuestion.addAnswer(quizAnswer);
                }
            }
            questionMap.put(quizQuestion.getId(), quizQuestion);
        }

        svcCtrl.createSession(quizId, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                JSONObject jsonObject = (JSONObject) response;
                // The reply fields may be nested one level further under "data"; both shapes are
                // accepted.
                jsonObject = jsonObject.optJSONObject("body");
                if (jsonObject.has("data")) {
                    jsonObject = jsonObject.getJSONObject("data");
                }
                skey = jsonObject.optString("skey", "");
                lifes = jsonObject.optInt("lifes", 0);
                playing = jsonObject.optBoolean("playing", false);
                usedLifes = jsonObject.optBoolean("used_lifes", false);
                quizState = QuizState.INITIALIZED;
                try {
                    Log.d("QUIZLOG", "createSession response: " + jsonObject.toString());
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object data, NotificationParams.NotificationType notificationType) {
                // getErrors always fills field and cause, using "" when absent, so these
                // equalsIgnoreCase calls get a non-null value. A "too-late" cause on quiz_id means
                // the user joined too late and may only watch.
                List<Map<String, String>> list = getErrors(data);
                for (Map<String, String> map : list) {
                    if (map.get("field").equalsIgnoreCase("quiz_id")
                            && map.get("cause").equalsIgnoreCase("too-late")) {
                        playing = false;
                    }
                }
                try {
                    Log.e("QUIZLOG", "createSession error: " + error.getMessage());
                    Log.e("QUIZLOG", "createSession response: " + data.toString());
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Returns null for an id not yet received.
     */
    public QuizQuestion getQuestion(int questionId) {
        if (questionMap.containsKey(questionId)) {
            return questionMap.get(questionId);
        }
        return null;
    }

    /**
     * Always returns true; the service outcome reaches the caller only through responseListener.
     * The skey sent is whatever the last session reply stored.
     */
    public boolean sendAnswer(int questionId, int answerId, ResponseListener responseListener) {
        Log.d("QUIZLOG", "sendAnswer: questionId: " + questionId + " - answerId: " + answerId);
        svcCtrl.sendAnswer(skey, questionId, answerId, responseListener);
        return true;
    }

    public boolean useLive(ResponseListener responseListener) {
        Log.d("QUIZLOG", "useLive");
        svcCtrl.useLive(skey, responseListener);
        return true;
    }

    /**
     * Only notifies while the activity is in the background. A random request code keeps each
     * PendingIntent distinct, and the notification id comes from the channel hash, so a newer
     * notification for the same channel replaces the older one.
     */
    public void showQuestionNotification(WeakReference<Context> contextRef, String title, String message) {
        if (listener.isActivityInForeground()) {
            return;
        }
        Intent intent = new Intent(contextRef.get(), MyMainActivity.class);
        Random random = new Random();
        PendingIntent contentIntent = PendingIntent.getActivity(contextRef.get(),
                random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notification;
        notification = new NotificationCompat.Builder(contextRef.get())
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(AppController.getColor(contextRef.get(), R.color.mainColor))
                .setAutoCancel(true)
                .setDefaults(~0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setContentText(message);

        NotificationManager notificationManager = (NotificationManager)
                contextRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        notificationManager.notify(channel.hashCode(), notification.build());
    }

    public void getResult(ResponseListener responseListener) {
        svcCtrl.getResult(quizId, responseListener);
    }

    /**
     * Releases the listener, service and map. After this, no method that uses them (commands,
     * answers, getQuestion, notifications) may be called.
     */
    public void finish() {
        Log.d("QUIZLOG", "finish");
        listener = null;
        svcCtrl = null;
        questionMap.clear();
        questionMap = null;
        quizState = QuizState.FINISHED;
    }

    public String getSkey() {
        return skey;
    }

    public int getQuizId() {
        return quizId;
    }

    public int getLifes() {
        return lifes;
    }

    public boolean usedLifes() {
        return usedLifes;
    }

    public int getPlayersCount() {
        return playersCount;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void eliminate() {
        playing = false;
        quizState = QuizState.IN_ELIMINATED_SCREEN;
    }

    public QuizState getQuizState() {
        return quizState;
    }

    public void setQuizState(QuizState quizState) {
        this.quizState = quizState;
    }

    /**
     * Unlike finish, this keeps all references; it only stops command handling and marks the quiz
     * finished.
     */
    public void blockQuiz() {
        blocked = true;
        quizState = QuizState.FINISHED;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isViewOpen() {
        return isViewOpen;
    }

    public void setViewOpen(boolean flag) {
        isViewOpen = flag;
    }

    public int getLifesTimeout() {
        return lifesTimeout;
    }

    public String getChannel() {
        return channel;
    }

    public void decrementLife() {
        lifes--;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setUsedLifes(boolean usedLifes) {
        this.usedLifes = usedLifes;
    }

    /**
     * Builds a question from the payload, stores it, sets IN_QUESTION and opens the question
     * fragment, which looks the question up by id.
     */
    private void onQuestionReceived(String json) {
        Log.d("QUIZLOG", "onQuestionReceived: " + json);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        QuizQuestion quizQuestion = new QuizQuestion();
        quizQuestion.setResult(false);
        quizQuestion.setDuration(jsonObject.optInt("duration"));
        quizQuestion.setCanUseLife(!jsonObject.optBoolean("lifes_disallowed", false));
        quizQuestion.setId(jsonObject.optInt("question_id"));
        quizQuestion.setText(jsonObject.optString("text"));
        quizQuestion.clearAnswerList();
        JSONArray options = jsonObject.optJSONArray("options");
        if (options != null) {
            for (int j = 0; j < options.length(); j++) {
                String option = options.optString(j);
                // optString gives "" for a missing or empty entry, so options stop at the first
                // blank: ["A","B","","D"] yields only A and B.
                if (option.isEmpty()) {
                    break;
                }
                QuizQuestion.QuizAnswer quizAnswer = new QuizQuestion.QuizAnswer();
                quizAnswer.setText(option);
                quizAnswer.setIndex(j);
                quizQuestion.addAnswer(quizAnswer);
            }
        }
        questionMap.put(quizQuestion.getId(), quizQuestion);
        if (jsonObject.has("players")) {
            try {
                playersCount = jsonObject.getInt("players");
            } catch (JSONException e) {
                // ignore this
            }
        }
        quizState = QuizState.IN_QUESTION;
        listener.showQuizView(QuizQuestionFragment.newInstance(quizQuestion.getId()),
                TAG_VIEW, true);
    }

    /**
     * Builds the result view of a question. If the question was stored, the user's chosen index is
     * kept, because the answer list is rebuilt from the payload. Otherwise a fresh question is
     * made and the index stays -1.
     */
    private void onResultReceived(String json) {
        Log.d("QUIZLOG", "onResultReceived: " + json);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        int questionId = jsonObject.optInt("question_id");
        int myAnswerIndex = -1;
        QuizQuestion quizQuestion = getQuestion(questionId);
        if (quizQuestion != null) {
            myAnswerIndex = quizQuestion.getMyAnswerIndex();
        } else {
            quizQuestion = new QuizQuestion();
        }
        quizQuestion.setResult(true);
        quizQuestion.setId(jsonObject.optInt("question_id"));
        quizQuestion.setText(jsonObject.optString("text"));
        quizQuestion.setMyAnswerIndex(myAnswerIndex);
        // With no "correct" key, optInt gives 0, so the first option is marked correct.
        quizQuestion.setCorrectAnswerIndex(jsonObject.optInt("correct"));
        JSONArray options = jsonObject.optJSONArray("options");
        JSONArray stats = jsonObject.optJSONArray("stats");
        quizQuestion.clearAnswerList();
        // Answers are listed only when both options and stats are present; otherwise the result
        // has no answers.
        if (options != null && stats != null) {
            int sum = 0;
            for (int i = 0; i < stats.length(); i++) {
                sum += stats.optInt(i, 0);
            }
            for (int j = 0; j < options.length(); j++) {
                String option = options.optString(j);
                if (option.isEmpty()) {
                    break;
                }
                QuizQuestion.QuizAnswer quizAnswer = new QuizQuestion.QuizAnswer();
                quizAnswer.setText(option);
                quizAnswer.setCount(stats.optInt(j));
                quizAnswer.setIndex(j);
                quizAnswer.setCorrect(quizQuestion.getCorrectAnswerIndex() == quizAnswer.getIndex());
                // The percent is the answer's share of all votes, truncated: with stats [30, 10]
                // the sum is 40, giving 75 and 25. When every count is 0, 0/0 in float is NaN and
                // the int cast makes it 0.
                quizAnswer.setPercent((int) (((float) quizAnswer.getCount() / (float) sum) * 100));
                quizQuestion.addAnswer(quizAnswer);
            }
        }
        questionMap.put(quizQuestion.getId(), quizQuestion);
        if (jsonObject.has("players")) {
            try {
                playersCount = jsonObject.getInt("players");
            } catch (JSONException e) {
                // ignore this
            }
        }
        quizState = QuizState.IN_QUESTION_RESULT;
        listener.showQuizView(QuizQuestionFragment.newInstance(quizQuestion.getId()),
                TAG_VIEW, true);
    }

    /**
     * Records the player count, moves to the final-result state and passes the raw payload to the
     * result fragment to parse.
     */
    private void onFinishReceived(String json) {
        Log.d("QUIZLOG", "onFinishReceived: " + json);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        jsonObject.optInt("question_id");
        if (jsonObject.has("players")) {
            try {
                playersCount = jsonObject.getInt("players");
            } catch (JSONException e) {
                // ignore this
            }
        }
        quizState = QuizState.IN_QUIZ_RESULT;
        try {
            listener.showQuizView(QuizResultFragment.newInstance(json),
                    TAG_VIEW, true);
        } catch (Exception e) {
        }
    }

    /**
     * Parses a service error body into maps with field, cause and value keys, using "" for missing
     * entries. It returns an empty list for null data, data that is not a JSON object, or a body
     * without an "errors" array; array entries that are not objects are skipped.
     */
    public List<Map<String, String>> getErrors(Object data) {
        List<Map<String, String>> list = new ArrayList<>();
        if (data == null) {
            return list;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data.toString());
        } catch (JSONException e) {
            // ignore
        }
        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("errors");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject error = jsonArray.optJSONObject(i);
                    if (error != null) {
                        Map<String, String> o = new ArrayMap<>();
                        o.put("field", error.optString("field", ""));
                        o.put("cause", error.optString("cause", ""));
                        o.put("value", error.optString("value", ""));
                        list.add(o);
                    }
                }
            }
        }
        return list;
    }

}
