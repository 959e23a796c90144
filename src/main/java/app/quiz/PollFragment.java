/*
 * Gets the quiz listener and its controller from the host when attached and clears both on detach,
 * so the fields hold values only between onAttach and onDetach.
 */
package app.quiz;

import android.content.Context;

public class PollFragment extends androidx.fragment.app.Fragment {
    /**
     * The quiz listener to communicate with host activity
     */
    public QuizController.QuizListener listener;

    /**
     * Instance of quiz controller
     */
    public QuizController host;

    @Override
    public void onDetach() {
        super.onDetach();

        // Disposing controller
        listener = null;
        host = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not a QuizListener fails fast here rather than later.
        if (!(context instanceof QuizController.QuizListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        listener = (QuizController.QuizListener) context;

        host = listener.getQuizController();
    }
}
