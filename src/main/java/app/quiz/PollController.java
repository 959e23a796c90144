/*
 * Drives the client side of a live poll: text commands of the form "POLL <TYPE> <json>" arrive
 * through onReceiveCommand and update a map of questions keyed by question id, while the host
 * interface supplies profile data and shows or removes the "poll_view" fragment. createSession
 * parses a session payload, checks the profile against the poll's required fields and posts a
 * session request asynchronously; sendAnswer posts the chosen option the same way. A sequence
 * number and per-question shown flags drop stale and repeated messages. While state is
 * UNINITIALIZED, incoming questions and results are only recorded in the timer and pending fields
 * instead of being displayed, and static helpers post screen tasks to the main thread.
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

import androidx.fragment.app.Fragment;

import okhttp3.RequestBody;
import okhttp3.Request;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.activities.MyMainActivity;

public class PollController {
    /**
     * Its hashCode is the notification id, so each notification from one controller replaces the
     * previous one.
     */
    public final String notificationTag;
    /**
     * Questions of the current poll keyed by question id; cleared when createSession sees a new
     * poll_id and by finish.
     */
    public Map<Integer, PollQuestion> questions;
    public PollServicesController services;
    public PollState state;
    /**
     * Supplies age, gender and location and does all fragment and session UI work; createSession
     * and every command path call it without a null check.
     */
    public PollHost host;
    public int pollId;
    /**
     * Session key appended to the answer URL; sendAnswer sends nothing while it is null or empty.
     */
    public String skey;
    /**
     * Raw string of the latest createSession call, stored before parsing, so even text that is not
     * JSON is kept.
     */
    public String lastSession;
    /**
     * Highest seq accepted so far; QUESTION and RESULT messages with a lower seq are dropped,
     * while an equal seq still passes.
     */
    public int lastSeq;
    public int currentQuestionId;
    public String gender;
    public String location;
    public int age;
    /**
     * Set by the first FINISH so repeated FINISH messages do nothing; createSession resets it for
     * a new poll.
     */
    public boolean finished;
    /**
     * Accumulates required fields across sessions; only FINISH clears it, so a later poll also
     * inherits earlier requirements.
     */
    public Set<Requirement> requirements;
    /**
     * Subset of requirements the current profile lacks, rebuilt on each validateRequirements call.
     */
    public Set<Requirement> missingRequirements;
    public PendingAnswer pendingAnswer;
    public boolean flag;
    /**
     * Time in ms at which a question arrived while state was UNINITIALIZED, paired with
     * timerQuestionId; both are 0 when nothing is waiting.
     */
    public long timerStart;

    public int timerQuestionId;
    /**
     * Id of a result that arrived while state was UNINITIALIZED, 0 when none is waiting.
     */
    public int pendingResultQuestionId;

    public PollController(PollHost host, String notificationTag) {
        Log.d("POLLLOG", "PollController constructor");

        this.lastSession = "";
        this.age = 0;
        this.gender = "";
        this.location = "";
        this.skey = "";
        this.pollId = 0;
        this.currentQuestionId = 0;
        this.lastSeq = 0;
        this.finished = false;
        this.flag = false;
        this.pendingAnswer = null;
        this.timerQuestionId = 0;
        this.timerStart = 0;
        this.pendingResultQuestionId = 0;
        this.requirements = new TreeSet<>();
        this.missingRequirements = new TreeSet<>();

        this.host = host;

        questions = new androidx.collection.ArrayMap<>();
        try {
            // If obtaining the services throws, the exception is only logged and services stays
            // null.
            services = AppController.instance.getPollServices();
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
        // State starts UNINITIALIZED, so questions and results received before it changes are
        // recorded rather than shown.
        state = PollState.UNINITIALIZED;
        this.notificationTag = notificationTag;
    }

    /**
     * Resets poll data when poll_id changes, restores any question embedded in the payload, then
     * posts the session request if the profile meets every requirement. Example: called twice with
     * poll_id 7, the second call returns right after parsing.
     */
    public final void createSession(String jsonString) {
        lastSession = jsonString;
        Log.d("POLLLOG", "createSession: " + jsonString);
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException ex) {
            Logger2.logException(ex);
            return;
        }
        int sessionPollId = json.optInt("poll_id");
        // This same-poll check runs before anything is reset, which is why SessionRetryTask zeroes
        // pollId before retrying.
        if (pollId == sessionPollId) {
            Log.d("POLLLOG", "createSession: SESSION ALREADY CREATED");
            return;
        }
        state = PollState.UNINITIALIZED;
        questions.clear();

        finished = false;
        pollId = sessionPollId;
        // Unknown requirement names are ignored and repeated ones collapse in the set.
        if (json.has("requires")) {
            JSONArray requiresArray = json.optJSONArray("requires");
            for (int i = 0; i < requiresArray.length(); i++) {
                String req = requiresArray.optString(i, "");
                switch (req) {
                    case "age":
                        requirements.add(Requirement.AGE);
                        break;
                    case "gender":
                        requirements.add(Requirement.GENDER);
                        break;
                    case "location":
                        requirements.add(Requirement.LOCATION);
                        break;
                }
            }
        }
        if (json.has("players")) {
            try {
                json.getInt("players");
            } catch (JSONException ex) {
                Logger2.logException(ex);
            }
        }
        int fieldQuestionId = json.optInt("question_id", 0);
        int fieldSeq = json.optInt("seq", 0);
        int fieldAnswerQuestion = json.optInt("answer_question", -1);
        // lastSeq is taken from the payload even if it is lower than before, since this starts a
        // fresh poll.
        lastSeq = fieldSeq;

        if (fieldQuestionId != 0) {
            PollQuestion pq = new PollQuestion();
            pq.answered = false;
            int dur = json.optInt("duration", 0);
            // Duration is raised to at least 9000 ms: 5000 becomes 9000, a missing value read as 0
            // also becomes 9000, and 15000 stays.
            dur = Math.max(dur, 9000);
            if (dur > 0) pq.durationMs = dur;
            pq.id = fieldQuestionId;
            pq.number = fieldSeq;
            pq.text = json.optString("text");
            // When answer_question equals question_id the user already answered, so answer_option
            // is restored; e.g. question_id 12, answer_question 12, answer_option 2 gives
            // selectedOption 2.
            if (fieldAnswerQuestion != 0) {
                if (fieldQuestionId == fieldAnswerQuestion) {
                    // questao respondida
                    pq.selectedOption = json.optInt("answer_option", -1);
                }
            }
            pq.answers.clear();
            // Unlike in QUESTION messages, every option is kept here, empty strings included, with
            // answerId equal to its index.
            JSONArray options = json.optJSONArray("options");
            if (options != null) {
                for (int o = 0; o < options.length(); o++) {
                    PollQuestion.PollAnswer a = new PollQuestion.PollAnswer();
                    a.text = options.optString(o);
                    a.answerId = o;
                    pq.answers.add(a);
                }
            }
            questions.put(pq.id, pq);
        }

        // The profile is re-read from the host on each call, so updating it and calling
        // createSession again can clear missing requirements.
        age = host.getAge();
        gender = host.getGender();
        location = host.getLocation();
        validateRequirements();
        // With anything missing no request is sent; validateRequirements has already asked the
        // host to show what is missing.
        if (!missingRequirements.isEmpty()) {
            Log.e("POLLLOG", "createSession: missing requirements: " + missingRequirements.toString());
            return;
        }
        CreateSessionCallback sessionCallback = new CreateSessionCallback(this, jsonString);
        // Nothing is posted once the services controller reports finished.
        if (!services.finished) {
            String path = new StringBuilder("/poll/session?mas_token=").append(services.signature).toString();
            JSONObject body = new JSONObject();
            try {
                body.put("poll_id", pollId);
                // req_id is the current time in ms.
                body.put("req_id", System.currentTimeMillis());
                if (requirements.contains(Requirement.AGE)) {
                    body.put("age", age);
                }
                if (requirements.contains(Requirement.GENDER)) {
                    body.put("gender", gender);
                }
                if (requirements.contains(Requirement.LOCATION)) {
                    // location must hold JSON array text; if it does not, the JSONException is
                    // caught and the body is sent without a location.
                    body.put("location", new JSONArray(location));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(PollServicesController.jsonMediaType(), body.toString());
            Request.Builder builder = new Request.Builder();
            builder.url(services.baseUrl + path);
            builder.headers(services.headers);
            builder.method("POST", requestBody);
            builder.tag(ChatNotification.NotificationType.NOTIFICATION_POLL);
            Request request = builder.build();
            Log.d("POLLLOG", "POST /poll/session - body: " + body.toString());
            // enqueue runs the request on OkHttp's thread pool, so the callback is invoked off the
            // main thread.
            services.client.newCall(request).enqueue(sessionCallback);
        }
    }

    /**
     * Expects "POLL <TYPE> <json>" with at least three space-separated parts; other input is
     * ignored. Example: "POLL RESULT {...}" gives param RESULT and json "{...}". POLL matches in
     * any letter case, TYPE only in the upper case listed.
     */
    public void onReceiveCommand(String content) {
        Log.d("POLLLOG", "onReceiveCommand: " + content);
        String[] commands = content.split(" ");
        if (commands.length > 2) {
            String command = commands[0];
            if (command.equalsIgnoreCase("POLL")) {
                String param = commands[1];
                // Stripping the first two words keeps the JSON whole even when it contains spaces,
                // which the split would break apart.
                String json = content.replaceFirst(command + " " + param + " ", "");
                switch (param) {
                    case "SESSION":
                    case "START":
                        createSession(json);
                        break;
                    case "FINISH":
                        Log.d("POLLLOG", "onFinishReceived: " + json);
                        // The fragment is hidden before parsing, so even a FINISH with an
                        // unreadable payload still hides it.
                        onHideReceived(json);
                        try {
                            JSONObject obj = new JSONObject(json);

                            int sessionPollId = obj.optInt("poll_id", -1);
                            if (sessionPollId > 0) {
                                // Adopting poll_id here means a later SESSION for the same poll is
                                // ignored by createSession's same-poll check.
                                if (pollId == 0 || pollId != sessionPollId) {
                                    pollId = sessionPollId;
                                }
                            }
                            if (finished) {
                                Log.d("POLLLOG", "onFinishReceived: FINISH ALREADY RECEIVED");
                            } else {
                                // Only the first FINISH clears timers, requirements and the host
                                // session; pollId and questions are kept.
                                finished = true;
                                timerQuestionId = 0;
                                timerStart = 0;
                                pendingResultQuestionId = 0;
                                requirements.clear();
                                missingRequirements.clear();
                                host.clearSession(skey);
                            }
                        } catch (Exception ex) {
                            Logger2.logException(ex);
                        }
                        break;
                    case "QUESTION":
                        Log.d("POLLLOG", "onQuestionReceived: " + json);
                        try {
                            JSONObject obj = new JSONObject(json);

                            int sessionPollId = obj.optInt("poll_id", -1);
                            if (sessionPollId > 0) {
                                if (pollId == 0 || pollId != sessionPollId) {
                                    // The question payload itself serves as session data, so its
                                    // question is stored with questionShown false and the checks
                                    // below still let it through.
                                    createSession(json);
                                }
                            }
                            int fieldSeq = obj.optInt("seq");
                            // Example: with lastSeq 5, seq 4 is dropped but seq 5 is accepted
                            // again; a return inside the switch leaves onReceiveCommand.
                            if (fieldSeq < lastSeq) {
                                Log.d("POLLLOG", "onQuestionReceived: QUESTION OLD");
                                return;
                            }
                            int fieldQuestionId = obj.optInt("question_id");
                            PollQuestion pq = getQuestion(fieldQuestionId);
                            // Only a question already displayed is skipped; one stored but not yet
                            // shown is refreshed and shown.
                            if (pq != null && pq.questionShown) {
                                Log.d("POLLLOG", "onQuestionReceived: QUESTION ALREADY RECEIVED");
                                return;
                            }
                            currentQuestionId = fieldQuestionId;
                            lastSeq = fieldSeq;
                            // An existing question object is reused, so fields such as
                            // selectedOption survive.
                            if (pq == null) {
                                pq = new PollQuestion();
                            }
                            pq.answered = false;
                            int dur = obj.optInt("duration", 0);
                            dur = Math.max(dur, 9000);
                            if (dur > 0) pq.durationMs = dur;
                            pq.id = fieldQuestionId;
                            pq.number = fieldSeq;
                            pq.text = obj.optString("text");
                            pq.answers.clear();
                            JSONArray options = obj.optJSONArray("options");
                            if (options != null) {
                                for (int o = 0; o < options.length(); o++) {
                                    String text = options.optString(o);
                                    // Options end at the first empty text: ["A","","C"] yields
                                    // only A.
                                    if (text.isEmpty()) {
                                        break;
                                    }
                                    PollQuestion.PollAnswer a = new PollQuestion.PollAnswer();
                                    a.text = text;
                                    a.answerId = o;
                                    pq.answers.add(a);
                                }
                            }
                            questions.put(pq.id, pq);

                            if (obj.has("players")) {
                                try {
                                    obj.getInt("players");
                                } catch (JSONException ex) {
                                    Logger2.logException(ex);
                                }
                            }

                            // nova questao chegou
                            timerQuestionId = 0;
                            // Any earlier waiting question or result is discarded before this one
                            // is handled.
                            timerStart = 0;
                            pendingResultQuestionId = 0;

                            // Before the UI is ready the question is only remembered with its
                            // arrival time; otherwise it is shown at once and marked shown so a
                            // repeat is skipped.
                            if (state == PollState.UNINITIALIZED) {
                                timerQuestionId = pq.id;
                                timerStart = System.currentTimeMillis();
                            } else {
                                state = PollState.IN_QUESTION;
                                host.showFragment(QuizQuestionFragment.newInstance(pq.id), "poll_view", true);
                                pq.questionShown = true;
                            }
                        } catch (JSONException ex) {
                            Logger2.logException(ex);
                        }
                        break;
                    case "RESULT":
                        Log.d("POLLLOG", "onResultReceived: " + json);
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(json);

                            int sessionPollId = obj.optInt("poll_id", -1);
                            if (sessionPollId > 0) {
                                if (pollId == 0 || pollId != sessionPollId) {
                                    createSession(json);
                                }
                            }
                            int fieldQuestionId = obj.optInt("question_id");
                            int selectedOption = -1;
                            // The user's earlier choice is kept so the result view can mark it; a
                            // result for an unknown question gets a new object with -1.
                            PollQuestion pq = getQuestion(fieldQuestionId);
                            if (pq != null) {
                                selectedOption = pq.selectedOption;
                            } else {
                                pq = new PollQuestion();
                            }
                            // Repeated results are rejected before the seq check, so a duplicate
                            // is dropped even when it carries a newer seq.
                            if (pq.resultShown) {
                                Log.d("POLLLOG", "onResultReceived: RESULT ALREADY RECEIVED");
                                return;
                            }
                            int fieldSeq = obj.optInt("seq");
                            if (fieldSeq < lastSeq) {
                                Log.d("POLLLOG", "onQuestionReceived: RESULT OLD");
                                return;
                            }
                            lastSeq = fieldSeq;
                            pq.answered = true;
                            pq.id = fieldQuestionId;
                            pq.number = fieldSeq;
                            pq.text = obj.optString("text");
                            pq.selectedOption = selectedOption;
                            JSONArray options = obj.optJSONArray("options");
                            JSONArray stats = obj.optJSONArray("stats");
                            pq.answers.clear();
                            // Options and stats must both be present, otherwise the question ends
                            // up with no answers.
                            if (options != null && stats != null) {
                                int totalVotes = 0;
                                // The total sums every stats entry, including ones past the first
                                // empty option.
                                for (int x = 0; x < stats.length(); x++) {
                                    totalVotes += stats.optInt(x, 0);
                                }
                                for (int o = 0; o < options.length(); o++) {
                                    String text = options.optString(o);
                                    if (text.isEmpty()) {
                                        break;
                                    }
                                    PollQuestion.PollAnswer a = new PollQuestion.PollAnswer();
                                    a.text = text;
                                    a.count = stats.optInt(o);
                                    a.answerId = o;

                                    // Percent is truncated: stats [1,2] give 33 and 66; with all
                                    // stats 0 the division is 0/0, which is NaN, and the cast
                                    // yields 0.
                                    int count = (int)(((float)(a.count) / totalVotes) * 100);
                                    a.percent = count;
                                    pq.answers.add(a);
                                }
                            }
                            questions.put(pq.id, pq);

                            if (obj.has("players")) {
                                try {
                                    obj.getInt("players");
                                } catch (JSONException ex) {
                                    Logger2.logException(ex);
                                }
                            }
                            timerQuestionId = 0;
                            timerStart = 0;
                            pendingResultQuestionId = 0;

                            // As with questions, before the UI is ready only the result id is kept
                            // for later.
                            if (state == PollState.UNINITIALIZED) {
                                pendingResultQuestionId = pq.id;
                            } else {
                                state = PollState.IN_QUESTION_RESULT;
                                host.showFragment(QuizQuestionFragment.newInstance(pq.id), "poll_view", true);
                                pq.resultShown = true;
                            }
                        } catch (JSONException ex) {
                            Logger2.logException(ex);
                        }
                        break;
                    case "HIDE":
                        onHideReceived(json);
                        break;
                }
            }
        }
    }

    /**
     * Always records the answer in pendingAnswer and returns true, whether or not a request goes
     * out; sending needs a non-empty skey and unfinished services. The response goes to
     * SendAnswerCallback, which is given the caller's callback.
     */
    public boolean sendAnswer(int questionId, int answerId, JsonResponseCallback callback) {
        Log.d("POLLLOG", "sendAnswer: " + "questionId: " + questionId + " - answerId: " + answerId);
        pendingAnswer = new PendingAnswer(pollId, questionId, answerId, callback);
        if (skey != null && !skey.isEmpty()) {
            SendAnswerCallback answerCallback = new SendAnswerCallback(this, questionId, answerId, callback);
            if (!services.finished) {
                String path = "/poll/answer?skey=" + skey;
                JSONObject body = new JSONObject();
                try {
                    body.put("question_id", questionId);
                    body.put("option", answerId);
                    body.put("req_id", System.currentTimeMillis());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                RequestBody requestBody = RequestBody.create(PollServicesController.jsonMediaType(), body.toString());
                Request.Builder builder = new Request.Builder();
                builder.url(services.baseUrl + path);
                builder.headers(services.headers);
                builder.method("POST", requestBody);
                builder.tag(ChatNotification.NotificationType.NOTIFICATION_POLL);
                Request request = builder.build();
                Log.d("POLLLOG", "POST /poll/answer - body: " + body.toString());
                services.client.newCall(request).enqueue(answerCallback);
            }
        }
        return true;
    }
    /**
     * Posts only while the host is in the background; on Android 8.0 and later the channel is
     * created on every call, which is allowed for an existing channel id.
     */
    public void showNotification(WeakReference<Context> context, String title, String text) {
        if (host.isInForeground()) {
            return;
        }
        Intent intent = new Intent(context.get(), MyMainActivity.class);
        // A random request code keeps each PendingIntent distinct instead of matching an earlier
        // one built from the same Intent.
        int rand = new Random().nextInt();
        int flags = PendingIntent.FLAG_ONE_SHOT;
        PendingIntent pendingIntent = PendingIntent.getActivity(context.get(), rand, intent, flags);
        String channelId = "poll_notification_channel";
        NotificationManager manager = (NotificationManager)context.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // - Canais foram introduzidos na versão 8.0 (Oreo)
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            String channelName = context.get().getString(R.string.quiz_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context.get(), channelId);
        builder.setSmallIcon(R.drawable.ic_logo_white_36dp);
        builder.setColor(AppController.getColor(context.get(), R.color.mainColor));
        builder.setAutoCancel(true);
        builder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL);
        builder.setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentTitle(title);
        builder.setCategory("event");
        builder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL);
        // 1 is NotificationCompat.PRIORITY_HIGH, which applies on versions without channels.
        builder.setPriority(1);

        builder.setContentIntent(pendingIntent);
        builder.setContentText(text);
        if (manager == null) {
            return;
        }
        try {
            // Posting with the same id replaces the earlier poll notification; exceptions while
            // posting are ignored.
            manager.notify(notificationTag.hashCode(), builder.build());
        } catch (Exception ex) {
        }
    }
    /**
     * Ends the poll locally: drops questions, marks state FINISHED and tells the services
     * controller to finish, logging any exception from it.
     */
    public void finish(){
        Log.d("POLLLOG", "finish");
        questions.clear();
        state = PollState.FINISHED;
        try {
            services.finish2();
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
    }

    /**
     * Reads error details from the text of ex, expected as {"errors":[{"field","cause","value"}]};
     * each object entry becomes a map with missing keys as "", non-object entries are skipped, and
     * text that is not JSON gives an empty list.
     */
    public List<Map<String, String>> parseErrors(Object ex) {
        List<Map<String, String>> outErrors;
        JSONObject error = null;
        JSONArray array = null;
        JSONObject obj = null;
        outErrors = new ArrayList<>();
        try {
            error = new JSONObject(ex.toString());
        } catch (Exception e) {
            Logger2.logException(e);
        }
        if (error != null) {
            array = error.optJSONArray("errors");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    obj = array.optJSONObject(i);
                    if (obj != null) {
                        androidx.collection.ArrayMap<String, String> errorData = new androidx.collection.ArrayMap<>();
                        errorData.put("field", obj.optString("field", ""));
                        errorData.put("cause", obj.optString("cause", ""));
                        errorData.put("value", obj.optString("value", ""));
                        outErrors.add(errorData);
                    }
                }
            }
        }
        return outErrors;
    }

    /**
     * Returns null when the id is not stored.
     */
    public PollQuestion getQuestion(int questionId) {
        if (questions != null && questions.containsKey(questionId)) {
            return questions.get(questionId);
        }
        return null;
    }


    /**
     * Clears waiting question and result data; the fragment is left in place only while a question
     * is being answered.
     */
    public final void onHideReceived(String json) {
        Log.d("POLLLOG", "onHideReceived: " + json);
        timerQuestionId = 0;
        timerStart = 0;
        pendingResultQuestionId = 0;
        try {
            if (state != PollState.IN_QUESTION) {
                host.removeFragment("poll_view");
            }
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
    }


    /**
     * Posting to the main looper makes the task run on the UI thread, where fragment changes must
     * happen.
     */
    public static void postQuestionScreen(PollController obj) {
        Handler handler = new Handler(AppController.instance.context.getMainLooper());
        handler.post(new QuestionScreenTask(obj));
    }

    public static void postResultScreen(PollController obj) {
        Handler handler = new Handler(AppController.instance.context.getMainLooper());
        handler.post(new ResultScreenTask(obj));
    }

    /**
     * Rebuilds missingRequirements from the current profile: age 0, an empty gender, or a location
     * that is empty or "[]" count as missing. The host is told only when something is missing.
     */
    public final void validateRequirements() {
        missingRequirements.clear();
        if (requirements.isEmpty()) {
            return;
        }
        Log.d("POLLLOG", "createSession: requires: " + requirements.toString());
        if (requirements.contains(Requirement.AGE)) {
            Log.d("POLLLOG", "createSession: Age: " + age);
            if (age == 0) {
                missingRequirements.add(Requirement.AGE);
            }
        }
        if (requirements.contains(Requirement.GENDER)) {
            Log.d("POLLLOG", "createSession: Gender: " + gender);
            if (gender.isEmpty()) {
                missingRequirements.add(Requirement.GENDER);
            }
        }
        if (requirements.contains(Requirement.LOCATION)) {
            Log.d("POLLLOG", "createSession: Location: " + location);
            if (location.isEmpty() || location.equals("[]")) {
                missingRequirements.add(Requirement.LOCATION);
            }
        }
        if (!missingRequirements.isEmpty()) {
            Log.e("POLLLOG","createSession: missing requirements: " + missingRequirements.toString());
            host.showMissingRequirements(requirements, missingRequirements);
        }
    }

    public enum Requirement {
        AGE, GENDER, LOCATION
    }

    public enum PollState {
        UNINITIALIZED, INITIALIZED, IN_QUESTION, QUESTION_ANSWERED, IN_QUESTION_RESULT, FINISHED
    }

    /**
     * Non-static, so each instance holds a reference to its PollController.
     */
    public class PendingAnswer {
        public int pollId;
        public int questionId;
        public int optionId;
        public JsonResponseCallback callback;

        public PendingAnswer(int pollId, int questionId, int optionId, JsonResponseCallback callback) {
            this.pollId = pollId;
            this.questionId = questionId;
            this.optionId = optionId;
            this.callback = callback;
        }
    }

    public interface PollHost {
        PollController getPollController();
        boolean isInForeground();
        void clearSession(String skey);
        void showFragment(Fragment fragment, String name, boolean replace);
        void removeFragment(String name);
        void showMissingRequirements(Set<Requirement> requires, Set<Requirement> missing);
        int getAge();
        String getGender();
        String getLocation();
    }
}
