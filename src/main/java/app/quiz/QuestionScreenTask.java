/*
 * Shows the countdown screen for the question in timerQuestionId, but only if less than a third of
 * its duration has passed since timerStart; it clears both values, so it acts at most once per
 * pending question.
 */
package app.quiz;

import app.util.Logger2;

public class QuestionScreenTask implements Runnable {
    public final PollController pollSession;

    public QuestionScreenTask(PollController pollSession2) {
        this.pollSession = pollSession2;
    }

    @Override
    public void run() {
        PollController pollController = this.pollSession;
        if (pollController.timerQuestionId > 0) {
            PollQuestion question = pollController.getQuestion(pollController.timerQuestionId);
            // Cleared before the null check, so an unknown id is dropped rather than tried again.
            this.pollSession.timerQuestionId = 0;
            if (question != null) {
                long currentMs = System.currentTimeMillis();
                long deltaT = currentMs - pollController.timerStart;
                pollController.timerStart = 0;
                Logger2.debug("POLLLOG", "showQuestionScreenIfNeeded: deltaT: " + deltaT);
                Logger2.debug("POLLLOG", "showQuestionScreenIfNeeded: question.getDuration() / 3: " + (question.durationMs / 3));
                // Example: durationMs 10000 gives a 3333 ms limit; a deltaT of 3000 shows the
                // screen and sets IN_QUESTION, while 4000 leaves the state unchanged.
                if (deltaT < ((long) (question.durationMs / 3))) {
                    Logger2.debug("POLLLOG", "showQuestionScreenIfNeeded: SHOW QUESTION SCREEN");
                    pollController.state = PollController.PollState.IN_QUESTION;
                    pollController.host.showFragment(QuizQuestionFragment.newInstance(question.id), "poll_view", true);
                    question.questionShown = true;
                }
            }
        }
    }
}
