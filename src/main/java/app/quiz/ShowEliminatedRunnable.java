/*
 * Delayed step that replaces the quiz question with QuizEliminatedFragment for the same question
 * id, shown through the question fragment's listener under the quiz_view tag.
 */
package app.quiz;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ShowEliminatedRunnable implements Runnable {

    public final QuizQuestionFragment2 quizFragment;

    public ShowEliminatedRunnable(final QuizQuestionFragment2 qf) {
        quizFragment = qf;
    }

    @Override
    public void run() {
        // Any failure, such as a null question or listener, is swallowed and nothing is shown.
        try {
            int questionId = quizFragment.question.questionId;
            Fragment eliminatedFragment = new QuizEliminatedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("questionId", questionId);
            eliminatedFragment.setArguments(bundle);
            quizFragment.listener.showFragment(eliminatedFragment, "quiz_view", false);
        } catch (Exception e) {}
    }
}
