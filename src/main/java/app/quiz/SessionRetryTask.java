package app.quiz;

public class SessionRetryTask implements Runnable {
    public final CreateSessionCallback callback;

    public SessionRetryTask(CreateSessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // tenta novamente
        callback.controller.pollId = 0;
        callback.controller.createSession(callback.session);
    }
}
