package tv.ip.my.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

// The API server of the tests: a MockWebServer saved as the app's own server setting (as LabsActivity saves it)
// and loaded the app's way. TestMyApp gives every test fresh app singletons.
public final class ApiServer {

    /** No account on the device; the test queues the server's answers. */
    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        // The settings are written before loadFromStore, which reads them.
        point(server);
        AppController.instance.settings.loadFromStore();
        return server;
    }

    /** An account signed in on this device, the server answering every request with one body. */
    public static MockWebServer signIn(final String answer) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(answer);
            }
        });
        server.start();
        point(server);
        // Tests rely on these values: dev1 in request paths and "secret" as the stored token.
        UserConfDb.instance.addUser("alice", "dev1", "secret");
        AppController controller = AppController.instance;
        controller.settings.serverInfo = UserConfDb.instance.getActiveUser();
        // The active user and the loaded settings are in place before initServices starts the
        // services.
        controller.settings.loadFromStore();
        controller.initServices();
        return server;
    }

    // the settings AppSettings.loadFromStore reads
    private static void point(MockWebServer server) {
        String url = server.url("/").toString();
        ChatDatabase.instance.setStringSetting("mas_server", url.substring(0, url.length() - 1));
        AppController.instance.notificationController.baseUrl = url.substring(0, url.length() - 1); // the API client, built on that setting at the app's start
        ChatDatabase.instance.setLongSetting("server_type_key", 1L);
    }

    static RecordedRequest take(MockWebServer server) throws InterruptedException {
        // Returns null after 5 s without a request, which ends the loop in take(server, method,
        // path).
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** The first request the server received for this method and path, or null. */
    public static RecordedRequest take(MockWebServer server, String method, String path) throws InterruptedException {
        RecordedRequest request;
        // Requests that do not match are consumed and lost to later take calls; the match is on a
        // path prefix, so query strings still match.
        while ((request = take(server)) != null) {
            if (request.getMethod().equals(method) && request.getPath().startsWith(path)) return request;
        }
        return null;
    }

    /** Runs the main looper until the condition holds (answers arrive on okhttp's threads), at most 5 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give about 5 s.
        for (int i = 0; i < 100; i++) {
            // The looper runs before each check, so answers that okhttp threads posted to the main
            // thread are handled first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
