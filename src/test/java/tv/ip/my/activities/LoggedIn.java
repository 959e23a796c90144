package tv.ip.my.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Test helper: an account signed in on this device, its API server a MockWebServer answering every request with one body. */
public final class LoggedIn {

    public static MockWebServer start(final String answer) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(answer);
            }
        });
        server.start();
        // the settings AppSettings.loadFromStore reads, and the account UserConfDb keeps
        ChatDatabase.instance.setLongSetting("server_type_key", 1L);
        String url = server.url("/").toString();
        ChatDatabase.instance.setStringSetting("mas_server", url.substring(0, url.length() - 1));
        UserConfDb.instance.addUser("alice", "dev1", "secret");
        AppController controller = AppController.instance;
        controller.settings.serverInfo = UserConfDb.instance.getActiveUser();
        controller.settings.loadFromStore();
        controller.initServices();
        return server;
    }

    /** Forgets this test's databases: MyApp only opens them (and makes the controller) when none is there, and static fields outlive a test. */
    public static void reset() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        UserConfDb.instance.close();
        ChatDatabase.instance.close();
        for (String name : app.databaseList()) app.deleteDatabase(name);
        UserConfDb.instance = null;
        ChatDatabase.instance = null;
        AppController.instance = null;
    }

    /** The first request the server received for this method and path, or null. */
    public static RecordedRequest take(MockWebServer server, String method, String path) throws Exception {
        RecordedRequest request;
        while ((request = server.takeRequest(5, TimeUnit.SECONDS)) != null) {
            if (request.getMethod().equals(method) && request.getPath().startsWith(path)) return request;
        }
        return null;
    }

    /** Runs the main looper until the condition holds (answers arrive on okhttp's threads), at most 5 s. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
