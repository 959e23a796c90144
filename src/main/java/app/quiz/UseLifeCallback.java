/*
 * Handles the server reply to a use-life request from QuizEliminatedFragment. Success spends one
 * of the host's lives, puts the player back in play, records that a life was used and returns to
 * the quiz view. Errors show a toast on the UI thread and log the failure.
 */
package app.quiz;

import android.util.Log;
import android.widget.Toast;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;

import org.json.JSONObject;

public class UseLifeCallback extends JsonResponseCallback {

    public final QuizEliminatedFragment eliminatedFragment;

    public UseLifeCallback(final QuizEliminatedFragment qef) {
        eliminatedFragment = qef;
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) {

        JSONObject body = ((JSONObject) response).optJSONObject("body");

        // Host changes come before the log, so a null body cannot skip them; it only throws inside
        // the swallowed log call.
        if (eliminatedFragment.host != null) {
            eliminatedFragment.host.lifes -= 1;
            eliminatedFragment.host.playing = true;
            eliminatedFragment.host.usedLifes = true;
        }

        try {
            Log.d("QUIZLOG", "useLive response: " + body.toString());
        } catch (Exception e) {}

        if (eliminatedFragment.listener != null) {
            eliminatedFragment.listener.showMessage("quiz_view");
        }
    }

    @Override
    public void onError(ApiException exception, Object response, ChatNotification.NotificationType notificationType) {
        try {
            // The toast is posted to the UI thread; if the activity is gone no toast appears, and
            // a null response or exception only ends the swallowed logging.
            if (eliminatedFragment.getActivity() != null)
                eliminatedFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(eliminatedFragment.getContext(), "Ocorreu um erro! Tente novamente!",
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {}
                    }
                });

            Log.e("QUIZLOG", "useLive error: " + exception.message);
            Log.e("QUIZLOG", "useLive response: " + response.toString());
        } catch (Exception e) {}
    }
}
