/*
 * Opens the question fragment for the question in pendingResultQuestionId and sets
 * IN_QUESTION_RESULT, with no time limit, unlike the question screen. The id is cleared first, so
 * each pending result is shown at most once. The fragment shows results only if question.answered
 * is set.
 */
package app.quiz;

import app.util.Logger2;

public class ResultScreenTask implements Runnable {
    public final PollController pollSession;

    public ResultScreenTask(PollController pollSession2) {
        this.pollSession = pollSession2;
    }

    @Override
    public void run() {
        PollController pollController = this.pollSession;
        if (pollController.pendingResultQuestionId > 0) {
            PollQuestion question = pollController.getQuestion(pollController.pendingResultQuestionId);
            this.pollSession.pendingResultQuestionId = 0;
            if (question != null) {
                Logger2.debug("POLLLOG", "showResultScreenIfNeeded: SHOW RESULT SCREEN");
                pollController.state = PollController.PollState.IN_QUESTION_RESULT;
                pollController.host.showFragment(QuizQuestionFragment.newInstance(question.id), "poll_view", true);
                question.resultShown = true;
            }
        }
    }
}
