package tv.ip.my.activities;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.call.audio.IptvAppController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Test helper: an account signed in on the device, its API server a MockWebServer. */
public final class SignedIn {

    public static MockWebServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (AppController.instance.context != app) {
            // the singletons outlive a test in Robolectric's class loader: start them again as MyApp does
            forget();
            UserConfDb.init(app);
            ChatDatabase.initialize(app);
            IptvAppController.createInstance(app, (MyApp) app);
        }
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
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

    public static void stop(MockWebServer server) throws Exception {
        server.shutdown();
        forget();
    }

    static void forget() {
        AppController.instance = null;
        ChatDatabase.instance = null;
        UserConfDb.instance = null;
    }

    /** The first request the server received for this method and path, or null. */
    public static RecordedRequest take(MockWebServer server, String method, String path) throws Exception {
        RecordedRequest request;
        while ((request = server.takeRequest(5, TimeUnit.SECONDS)) != null) {
            if (request.getMethod().equals(method) && request.getPath().startsWith(path)) return request;
        }
        return null;
    }
}
