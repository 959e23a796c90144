/*
 * Runnable that calls createSession again with the callback's sessionKey, leaving pollId as is, so
 * an already-set poll returns early.
 */
package app.quiz;

public class SessionReloadTask implements Runnable {
    public final CreateSessionCallback callback;

    public SessionReloadTask(CreateSessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // tenta novamente
        callback.pollController.createSession(callback.sessionKey);
    }
}
