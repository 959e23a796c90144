package tv.ip.my.activities;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import app.wallet.WalletManager;

/**
 * MyApp for tests: Robolectric builds a new Application for every test in the same JVM, while the app's
 * singletons (one per process on a device) would keep the previous test's application and databases.
 */
public class TestMyApp extends MyApp {
    @Override
    public void onCreate() {
        // Cleared before super.onCreate() runs, so nothing it creates sees the previous test's
        // instances.
        AppController.instance = null;
        UserConfDb.instance = null;
        ChatDatabase.instance = null;
        WalletManager.instance = null;
        super.onCreate();
    }
}
