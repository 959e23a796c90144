package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import java.util.Set;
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
 * Poll requests against a MockWebServer, which serves the queued responses in order, one per
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class PollControllerTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void pollSessionCommandThenAnswerGoToThePollServer() throws Exception {
        // The first response answers the session request and the second the answer.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"skey\":\"P1\"}}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        QuizServer.signIn(server);

        PollController poll = new PollController(new Host(), "channel-p");
        poll.onReceiveCommand("POLL SESSION {\"poll_id\":9,\"question_id\":4,\"seq\":1,\"text\":\"Cor?\",\"options\":[\"azul\",\"verde\"]}");

        RecordedRequest session = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", session.getMethod());
        // The token begins with the device id, dev1, that QuizServer signs in with.
        assertTrue(session.getPath(), session.getPath().startsWith("/poll/session?mas_token=sha1:dev1:"));
        assertEquals(9, new JSONObject(session.getBody().readUtf8()).getInt("poll_id"));
        // Waits up to 50 × 50 ms = 2.5 s, as the session reply is handled off this thread.
        for (int i = 0; i < 50 && poll.state != PollController.PollState.INITIALIZED; i++) Thread.sleep(50);
        assertEquals("P1", poll.skey);

        poll.sendAnswer(4, 0, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object data, ChatNotification.NotificationType type) {
            }
        });
        RecordedRequest answer = server.takeRequest(5, TimeUnit.SECONDS);
        // The answer is sent with the skey from the session reply, not with the account token.
        assertEquals("/poll/answer?skey=P1", answer.getPath());
        JSONObject body = new JSONObject(answer.getBody().readUtf8());
        assertEquals(4, body.getInt("question_id"));
        assertEquals(0, body.getInt("option"));
    }

    @Test
    public void aSessionAnsweredWithAServerErrorIsRetriedAtOnce() throws Exception {
        // A 503 followed by success: two requests in all shows exactly one retry.
        server.enqueue(new MockResponse().setResponseCode(503).setBody("{}"));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"skey\":\"P2\"}}"));
        server.start();
        QuizServer.signIn(server);

        PollController poll = new PollController(new Host(), "channel-p");
        poll.onReceiveCommand("POLL SESSION {\"poll_id\":9,\"question_id\":4,\"seq\":1,\"text\":\"Cor?\",\"options\":[\"azul\",\"verde\"]}");

        for (int i = 0; i < 50 && poll.state != PollController.PollState.INITIALIZED; i++) Thread.sleep(50);
        assertEquals("P2", poll.skey);
        assertEquals(2, server.getRequestCount());
    }

    /**
     * Minimal host: in the foreground, with no UI, and empty profile values.
     */
    static class Host implements PollController.PollHost {
        public PollController getPollController() { return null; }
        public boolean isInForeground() { return true; }
        public void clearSession(String skey) {}
        public void showFragment(Fragment fragment, String name, boolean replace) {}
        public void removeFragment(String name) {}
        public void showMissingRequirements(Set<PollController.Requirement> requires, Set<PollController.Requirement> missing) {}
        public int getAge() { return 0; }
        public String getGender() { return ""; }
        public String getLocation() { return ""; }
    }
}
