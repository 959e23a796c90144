/*
 * Runs on the main looper and takes the pending result id once, showing that question's fragment
 * in result state if the question is stored.
 */
package app.quiz;

import app.util.Logger2;

public class ShowResultRunnable implements Runnable {
    public final QuizController controller;

    public ShowResultRunnable(QuizController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.pendingResultId > 0) {
            QuizQuestion q = controller.getQuestion(controller.pendingResultId);
            // Cleared before the lookup, so a missing question also uses up the id.
            controller.pendingResultId = 0;
            if (q != null) {
                Logger2.log("QUIZLOG", "showResultScreenIfNeeded: SHOW RESULT SCREEN");
                controller.state = QuizController.QuizState.IN_QUESTION_RESULT;
                controller.listener.showFragment(QuizQuestionFragment2.newInstance(q.questionId), "quiz_view", true);
                q.isHidden = true;
            }
        }
    }
}
