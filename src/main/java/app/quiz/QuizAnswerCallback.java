/*
 * Callback for a quiz answer request that only writes a debug log line on success or failure; the
 * fragment passed to the constructor is not kept, so nothing on screen changes.
 */
package app.quiz;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;

public class QuizAnswerCallback extends JsonResponseCallback {
    public QuizAnswerCallback(QuizQuestionFragment quizQuestionFragment) {
    }

    @Override
    public void onError(ApiException exception, Object data, ChatNotification.NotificationType notificationType) {
        Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onError");
    }

    @Override
    public void onSuccess(Object data, ChatNotification.NotificationType notificationType) {
        Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onSuccess");
    }
}
