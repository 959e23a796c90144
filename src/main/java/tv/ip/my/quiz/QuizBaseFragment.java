/*
 * Hosts quiz screens and decides whether one may close. When the fragment is attached, it takes
 * its listener and the shared controller from the host activity. close() reads the controller's
 * playing flag and quiz state. It then either lets the caller close at once or shows a
 * confirmation dialog that closes the view itself.
 */
package tv.ip.my.quiz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import tv.ip.my.R;

/**
 * Subclasses use listener and controller, which are only set between onAttach and onDetach, so
 * close() must only run while attached.
 */
public class QuizBaseFragment extends Fragment {
    protected QuizController.QuizListener listener;
    protected QuizController controller;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener interface; any other host fails right away
        // instead of failing later on a null listener.
        if (context instanceof QuizController.QuizListener) {
            listener = (QuizController.QuizListener) context;
            controller = listener.getQuizController();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both references are dropped so the fragment does not keep the activity or controller
        // alive after it detaches.
        listener = null;
        controller = null;
    }

    /**
     * Returns true when the caller may close the view now, and false when a dialog was shown
     * instead; the dialog's yes button then closes the view through the listener with animation.
     * With force set, no checks run.
     */
    public boolean close(boolean force) {
        if (force) {
            return true;
        }
        // An active player in the middle of a question is asked to confirm leaving, since that
        // question would go unanswered.
        if (controller.isPlaying() && controller.getQuizState() == QuizController.QuizState.IN_QUESTION) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.quiz_dialog_exit_title)
                    .setMessage(R.string.quiz_dialog_exit_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                listener.closeQuizView(QuizController.TAG_VIEW, true);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        } else {
            // A player still in the game, or anyone viewing the final result or a finished quiz,
            // closes without a prompt.
            if (controller.isPlaying()
                    || controller.getQuizState() == QuizController.QuizState.IN_QUIZ_RESULT
                    || controller.getQuizState() == QuizController.QuizState.FINISHED) {
                return true;
            }
            // Reached only when not playing and the quiz is still running, such as an eliminated
            // viewer; saying yes stops the quiz for this client.
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.quiz_dialog_stop_view_title)
                    .setMessage(R.string.quiz_dialog_stop_view_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                // Blocking first makes the controller ignore every later quiz
                                // command, so a new question cannot reopen the view after it
                                // closes.
                                controller.blockQuiz();
                                listener.closeQuizView(QuizController.TAG_VIEW, true);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        }

        return false;
    }
}
