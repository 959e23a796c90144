package app.quiz;

import android.util.Log;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;

public class SendAnswerCallback extends JsonResponseCallback {

    public SendAnswerCallback(final QuizQuestionFragment2 qqf) {
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) {
        Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onSuccess");
    }

    @Override
    public void onError(ApiException exception, Object response, ChatNotification.NotificationType notificationType) {
        Log.d("QUIZLOG", "QuizQuestionFragment sendAnswer onError");
    }
}
