/*
 * Runnable that zeroes pollId and then calls createSession with the callback's sessionKey, so the
 * same-poll check cannot stop the retry.
 */
package app.quiz;

public class SessionRetryTask implements Runnable {
    public final CreateSessionCallback callback;

    public SessionRetryTask(CreateSessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // tenta novamente
        callback.pollController.pollId = 0;
        callback.pollController.createSession(callback.sessionKey);
    }
}
