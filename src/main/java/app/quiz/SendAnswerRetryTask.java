/*
 * Resends an answer through sendAnswer with the question, option and inner callback stored in a
 * SendAnswerCallback.
 */
package app.quiz;

public class SendAnswerRetryTask implements Runnable {
    public final SendAnswerCallback parent;

    public SendAnswerRetryTask(SendAnswerCallback cb) {
        this.parent = cb;
    }

    @Override
    public void run() {
        this.parent.pollController.sendAnswer(this.parent.questionId, this.parent.optionId, this.parent.callback);
    }
}
