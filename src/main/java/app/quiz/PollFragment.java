package app.quiz;

import android.content.Context;

public class PollFragment extends c.l.b.m {
    /**
     * The quiz listener to communicate with host activity
     */
    public QuizController.QuizListener listener;

    /**
     * Instance of quiz controller
     */
    public QuizController host;

    @Override
    public void N0() {
        this.G = true;

        // Disposing controller
        listener = null;
        host = null;
    }

    @Override
    public void C0(Context context) {
        super.C0(context);

        if (!(context instanceof QuizController.QuizListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        listener = (QuizController.QuizListener) context;

        host = listener.getQuizController();
    }
}
