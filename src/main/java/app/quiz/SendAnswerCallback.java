/*
 * Wraps the caller's callback for an answer request and keeps PollController in step with the
 * outcome. On success it clears pendingAnswer, records the chosen option on the question, sets
 * QUESTION_ANSWERED and then forwards to the inner callback. On error it forwards the error and,
 * for a code of 0 or 500 and above, resends the same answer on a new thread while that question is
 * still current. Instances built from a QuizQuestionFragment2 carry no controller and only log.
 */
package app.quiz;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;

import org.json.JSONObject;

public class SendAnswerCallback extends JsonResponseCallback {
    /**
     * The caller's callback; every forward to it is wrapped, so its exceptions are swallowed.
     */
    public final JsonResponseCallback callback;
    public final int optionId;
    public final PollController pollController;
    public final int questionId;

    public SendAnswerCallback(PollController pollController, int questionId, int optionId, JsonResponseCallback callback) {
        this.pollController = pollController;
        this.questionId = questionId;
        this.optionId = optionId;
        this.callback = callback;
    }

    // the quiz screen's answer: QuizController sends and retries it, this only logs the outcome
    public SendAnswerCallback(final QuizQuestionFragment2 qqf) {
        this(null, 0, 0, null);
    }

    @Override
    public void onError(ApiException exception, Object data, ChatNotification.NotificationType notificationType) {
        if (pollController == null) {
            Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onError");
            return;
        }
        try {
            Log.e("POLLLOG", "sendAnswer error: " + exception.message);
            Log.e("POLLLOG", "sendAnswer response: " + data.toString());
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                // Scans the parsed errors and stops at the first poll_id/too-late or
                // skey/not-playing entry.
                Iterator it = ((ArrayList) pollController.parseErrors(data)).iterator();
                while (it.hasNext()) {
                    Map<String, String> error = (Map) it.next();
                    if (!error.get("field").equalsIgnoreCase("poll_id") || !error.get("cause").equalsIgnoreCase("too-late")) {
                        if (error.get("field").equalsIgnoreCase("skey")) {
                            if (error.get("cause").equalsIgnoreCase("not-playing")) {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e2) {
                Logger2.logException(e2);
            }
        }
        try {
            this.callback.onError(exception, data, notificationType);
        } catch (Exception e3) {
        }
        // The retry reuses the same question, option and inner callback, and is skipped once
        // currentQuestionId points at another question, so an answer for a question that has moved
        // on is not resent.
        if (exception != null) {
            try {
                if (exception.code == 0 || exception.code >= 500) {
                    if (this.questionId == this.pollController.currentQuestionId) {
                        Log.e("POLLLOG", "sendAnswer again error code: " + exception.code);
                        new Thread(new SendAnswerRetryTask(this)).start();
                    }
                }
            } catch (Exception e4) {
                Logger2.logException(e4);
            }
        }
    }

    @Override
    public void onSuccess(Object data, ChatNotification.NotificationType notificationType) {
        if (pollController == null) {
            Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onSuccess");
            return;
        }
        // Cleared first, so CreateSessionCallback will not resend this answer after a new session.
        this.pollController.pendingAnswer = null;
        JSONObject body = ((JSONObject) data).optJSONObject("body");
        try {
            // An unknown question id throws here; the catch lets the log and forward steps below
            // still run.
            this.pollController.getQuestion(this.questionId).selectedOption = this.optionId;
            this.pollController.state = PollController.PollState.QUESTION_ANSWERED;
        } catch (Exception e) {
            Logger2.logException(e);
        }
        try {
            Log.d("POLLLOG", "sendAnswer response: " + body.toString());
        } catch (Exception e2) {
        }
        try {
            this.callback.onSuccess(data, notificationType);
        } catch (Exception e3) {
        }
    }
}
