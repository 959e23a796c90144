package tv.ip.my.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import app.call.audio.AppController;
import app.storage.ChatDatabase;

// The API server of the tests: saved as the app's own server setting (as LabsActivity saves it) and loaded the app's way
class ApiServer {

    static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        String url = server.url("/").toString();
        ChatDatabase.instance.setStringSetting("mas_server", url.substring(0, url.length() - 1));
        ChatDatabase.instance.setLongSetting("server_type_key", 1L);
        AppController.instance.settings.loadFromStore();
        return server;
    }

    static RecordedRequest take(MockWebServer server) throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    // runs the main looper until the answer of the server has reached the screen
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
