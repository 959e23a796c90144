/*
 * Runs on the main looper and takes the pending question id once. It shows the question screen
 * only if less than a third of the question's duration has passed since `questionShownAt`.
 */
package app.quiz;

import app.util.Logger2;

public class ShowQuestionRunnable implements Runnable {
    public final QuizController controller;
    public ShowQuestionRunnable(QuizController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        if (controller.pendingQuestionId > 0) {
            QuizQuestion q = controller.getQuestion(controller.pendingQuestionId);
            // Cleared before the null check, so an id is used only once even when no question with
            // that id is stored.
            controller.pendingQuestionId = 0;
            if (q != null) {
                long now = System.currentTimeMillis();
                // For example, `timeoutMillis` 9000 gives a limit of 3000 ms, so a delay of 2500
                // shows the question and 4000 does not. A `questionShownAt` of 0 makes the delay
                // huge, so the question is skipped.
                long deltaT = now - controller.questionShownAt;
                controller.questionShownAt = 0;
                Logger2.log("QUIZLOG", "showQuestionScreenIfNeeded: deltaT: " + deltaT);
                Logger2.log("QUIZLOG", "showQuestionScreenIfNeeded: question.getDuration() / 3: " + (q.timeoutMillis / 3));

                // só mostra a pergunta se ainda não passou 1/3 da duração
                if (deltaT < (q.timeoutMillis / 3)) {
                    Logger2.log("QUIZLOG", "showQuestionScreenIfNeeded: SHOW QUESTION SCREEN");
                    controller.state = QuizController.QuizState.IN_QUESTION;
                    controller.listener.showFragment(QuizQuestionFragment2.newInstance(q.questionId), "quiz_view", true);
                    q.isLocked = true;
                }
            }
        }
    }
}
