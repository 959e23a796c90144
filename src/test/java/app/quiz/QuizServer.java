package app.quiz;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import okhttp3.mockwebserver.MockWebServer;

// The quiz and poll server of the tests: an account signed in, and the app's quiz_server setting
// pointing at the started MockWebServer, loaded the app's way.
final class QuizServer {

    static void signIn(MockWebServer server) {
        UserConfDb.instance.addUser("ana", "dev1", "secret");
        // The trailing slash is dropped so paths such as /quiz/session join without a double
        // slash.
        ChatDatabase.instance.setStringSetting("quiz_server", server.url("/").toString().replaceAll("/$", ""));
        AppController.instance.settings.serverInfo = UserConfDb.instance.getActiveUser();
        // Reloaded so the quiz_server value just stored takes effect.
        AppController.instance.settings.loadFromStore();
    }
}
