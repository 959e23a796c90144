package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;

/**
 * Quiz requests against a MockWebServer, which serves the queued responses in order, one per
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizControllerTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void quizSessionThenAnswerGoToTheQuizServer() throws Exception {
        // "lifes" is spelled as the server sends it.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"skey\":\"S1\",\"lifes\":2,\"playing\":true}}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        QuizServer.signIn(server);

        QuizController quiz = new QuizController(new Listener(), "channel-p");
        // "QUIZ SESSION <json>" from the channel
        quiz.createSession("{\"quiz_id\":7,\"question_id\":3,\"seq\":1,\"text\":\"2+2?\",\"options\":[\"3\",\"4\"]}");

        RecordedRequest session = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", session.getMethod());
        assertTrue(session.getPath(), session.getPath().startsWith("/quiz/session?mas_token=sha1:dev1:"));
        assertEquals(7, new JSONObject(session.getBody().readUtf8()).getInt("quiz_id"));
        // Waits up to 2.5 s for the reply, handled off this thread.
        for (int i = 0; i < 50 && quiz.state != QuizController.QuizState.INITIALIZED; i++) Thread.sleep(50);
        assertEquals("S1", quiz.skey);

        quiz.sendAnswer(3, 1, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object data, ChatNotification.NotificationType type) {
            }
        });
        RecordedRequest answer = server.takeRequest(5, TimeUnit.SECONDS);
        // The answer is addressed by the session's skey.
        assertEquals("/quiz/answer?skey=S1", answer.getPath());
        JSONObject body = new JSONObject(answer.getBody().readUtf8());
        assertEquals(3, body.getInt("question_id"));
        assertEquals(1, body.getInt("option"));
    }

    @Test
    public void aQuizSessionAnsweredWithAServerErrorIsRetriedAtOnce() throws Exception {
        // A 503 followed by success: the session is asked for again at once, two requests in all.
        server.enqueue(new MockResponse().setResponseCode(503).setBody("{}"));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"skey\":\"S2\",\"lifes\":2,\"playing\":true}}"));
        server.start();
        QuizServer.signIn(server);

        QuizController quiz = new QuizController(new Listener(), "channel-p");
        quiz.createSession("{\"quiz_id\":7,\"question_id\":3,\"seq\":1,\"text\":\"2+2?\",\"options\":[\"3\",\"4\"]}");

        for (int i = 0; i < 50 && quiz.state != QuizController.QuizState.INITIALIZED; i++) Thread.sleep(50);
        assertEquals("S2", quiz.skey);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void quizAlreadyStartedLeavesThePlayerWatching() throws Exception {
        // A 400 whose error names quiz_id with the cause too-late.
        server.enqueue(new MockResponse().setResponseCode(400)
                .setBody("{\"errors\":[{\"field\":\"quiz_id\",\"cause\":\"too-late\"}]}"));
        server.start();
        QuizServer.signIn(server);
        Listener listener = new Listener();
        QuizController quiz = new QuizController(listener, "channel-p");

        quiz.createSession("{\"quiz_id\":8}");

        server.takeRequest(5, TimeUnit.SECONDS);
        // Set from the reply's thread; the field is volatile so this loop sees the change.
        for (int i = 0; i < 50 && !listener.tooLate; i++) Thread.sleep(50);
        assertTrue(listener.tooLate);
        assertFalse(quiz.playing);
        // The session still reaches INITIALIZED; only playing stays false.
        assertEquals(QuizController.QuizState.INITIALIZED, quiz.state);
    }

    static class Listener implements QuizController.QuizListener {
        /**
         * Written from the reply's thread and read from the test thread.
         */
        volatile boolean tooLate;
        public void onSessionReady() {}
        public void onNotPlaying() {}
        public void onTooLate() { tooLate = true; }
        public QuizController getQuizController() { return null; }
        public void showMessage(String message) {}
        public void showFragment(Fragment fragment, String tag, boolean stackable) {}
        public boolean isQuizHidden() { return true; }
        public void removeFragment(String tag) {}
    }
}
