/*
 * Handles the server reply to a poll session request for one PollController. On success it reads
 * the session payload, may cache it in ChatDatabase, stores the session key, restores an earlier
 * answer, resends a pending answer and posts the question and result screens. On error it turns
 * field/cause entries into poll requirements and, once validateRequirements leaves none missing,
 * retries on a new thread. Separately, a code of 0 or 500 and above starts a reload thread. Both
 * paths change the shared PollController state directly.
 */
package app.quiz;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateSessionCallback extends JsonResponseCallback {
    public final PollController pollController;
    public final String sessionKey;

    public CreateSessionCallback(PollController pollController, String sessionKey) {
        this.pollController = pollController;
        this.sessionKey = sessionKey;
    }

    @Override
    public void onError(ApiException exception, Object data, ChatNotification.NotificationType notificationType) {
        Log.e("POLLLOG", "createSession error response");
        if (data != null) {
            try {
                // parseErrors is cast to an ArrayList of Maps; each entry is read for its field
                // and cause keys, and a failed cast lands in the outer catch.
                Iterator iterator = ((ArrayList) pollController.parseErrors(data)).iterator();
                boolean showAlert = false;
                while (iterator.hasNext()) {
                    Map error = (Map) iterator.next();
                    // Missing or null field and cause become empty strings, so the
                    // equalsIgnoreCase checks never see null and such entries fall through to
                    // continue.
                    String field = error.containsKey("field") ? (String) error.get("field") : "";
                    if (field == null) {
                        field = "";
                    }
                    String cause = error.containsKey("cause") ? (String) error.get("cause") : "";
                    if (cause == null) {
                        cause = "";
                    }
                    if (error.containsKey("value")) {
                        String value = (String) error.get("value");
                    }
                    // A too-late poll_id error resets the state to INITIALIZED and posts both
                    // screens, each in its own try so one failure does not block the other; it
                    // does not set showAlert.
                    if (field.equalsIgnoreCase("poll_id") && cause.equalsIgnoreCase("too-late")) {
                        pollController.state = PollController.PollState.INITIALIZED;
                        try {
                            PollController.postQuestionScreen(pollController);
                        } catch (Exception e) {
                            Logger2.logException(e);
                        }
                        try {
                            PollController.postResultScreen(pollController);
                        } catch (Exception e2) {
                            Logger2.logException(e2);
                        }
                        continue;
                    }
                    // Only an invalid or required cause on location, age or gender adds a
                    // requirement and sets showAlert; any other entry is skipped.
                    if ((field.equalsIgnoreCase("location") && cause.equalsIgnoreCase("invalid")) || (field.equalsIgnoreCase("location") && cause.equalsIgnoreCase("required"))) {
                        pollController.requirements.add(PollController.Requirement.LOCATION);
                    } else if ((field.equalsIgnoreCase("age") && cause.equalsIgnoreCase("invalid")) || (field.equalsIgnoreCase("age") && cause.equalsIgnoreCase("required"))) {
                        pollController.requirements.add(PollController.Requirement.AGE);
                    } else if ((field.equalsIgnoreCase("gender") && cause.equalsIgnoreCase("invalid")) || (field.equalsIgnoreCase("gender") && cause.equalsIgnoreCase("required"))) {
                        pollController.requirements.add(PollController.Requirement.GENDER);
                    } else {
                        continue;
                    }
                    showAlert = true;
                }
                // The session is retried on a fresh thread only when missingRequirements is empty
                // after validateRequirements; otherwise only a log line is written.
                if (showAlert) {
                    pollController.validateRequirements();
                    if (!pollController.missingRequirements.isEmpty()) {
                        Log.e("POLLLOG", "createSession: missing requirements after HTTP: " + pollController.missingRequirements.toString());
                    } else {
                        Log.e("POLLLOG", "createSession AGAIN: fixed missing requirements after HTTP: ");
                        new Thread(new SessionRetryTask(this)).start();
                    }
                }
            } catch (Exception e3) {
                Logger2.logException(e3);
            }
        }
        try {
            Log.e("POLLLOG", "createSession error response: " + (data != null ? data.toString() : ""));
        } catch (Exception e4) {
            Logger2.logException(e4);
        }
        // This check is independent of the error list, so one error reply can start both a retry
        // and a reload.
        if (exception != null) {
            try {
                if (exception.code == 0 || exception.code >= 500) {
                    Log.e("POLLLOG", "createSession again error code: " + exception.code);
                    new Thread(new SessionReloadTask(this)).start();
                }
            } catch (Exception e5) {
                Logger2.logException(e5);
            }
        }
    }

    @Override
    public void onSuccess(Object data, ChatNotification.NotificationType notificationType) throws JSONException {
        // The payload may sit directly under body or one level deeper under body.data; the inner
        // object is used when present.
        JSONObject json = ((JSONObject) data).optJSONObject("body");
        if (json.has("data")) {
            json = json.getJSONObject("data");
        }
        // Only payloads with a positive matches_max are cached: the server time is stamped as ts,
        // the location is added if LOCATION is a requirement, and the object is wrapped as
        // {"data": ...} before being stored for the poll's notificationTag and pollId.
        if (json.optInt("matches_max", 0) > 0) {
            json.put("ts", AppController.instance.getServerTime());
            if (pollController.requirements.contains(PollController.Requirement.LOCATION)) {
                json.put("location", pollController.location);
            }
            JSONObject rtInfoJson = new JSONObject();
            rtInfoJson.put("data", json);
            ChatDatabase.instance.setChannelPoll(pollController.notificationTag, pollController.pollId, rtInfoJson.toString());
        }
        // Absent values fall back to an empty skey and -1 ids, which fail the checks below.
        pollController.skey = json.optString("skey", "");
        int questionId = json.optInt("question_id", -1);
        int questionAnswered = json.optInt("answer_question", -1);
        int answerId = json.optInt("answer_option", -1);
        // Example: question_id 3, answer_question 3 and answer_option 1 set option 1 on question
        // 3; differing ids, a non-positive id, a negative option or an unknown question change
        // nothing.
        if (questionId > 0 && questionAnswered > 0 && questionId == questionAnswered && answerId >= 0 && pollController.getQuestion(questionId) != null) {
            pollController.getQuestion(questionId).selectedOption = answerId;
        }
        pollController.state = PollController.PollState.INITIALIZED;
        try {
            Log.d("POLLLOG", "createSession response: " + json.toString());
        } catch (Exception e) {
            Logger2.logException(e);
        }
        try {
            // A pending answer is resent only once a session key exists and only if it belongs to
            // this same poll.
            if (!pollController.skey.isEmpty()) {
                PollController.PendingAnswer pendingAnswer = pollController.pendingAnswer;
                if (pendingAnswer != null && pendingAnswer.pollId == pollController.pollId) {
                    pollController.sendAnswer(pendingAnswer.questionId, pendingAnswer.optionId, pendingAnswer.callback);
                }
            }
        } catch (Exception e2) {
            Logger2.logException(e2);
        }
        try {
            // Each post is guarded on its own, so a failure posting the question screen still lets
            // the result screen be posted.
            PollController.postQuestionScreen(pollController);
        } catch (Exception e3) {
            Logger2.logException(e3);
        }
        try {
            PollController.postResultScreen(pollController);
        } catch (Exception e4) {
            Logger2.logException(e4);
        }
    }
}
