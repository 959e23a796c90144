/*
 * Application start-up: installs multidex and sets up image loading, settings storage, chat
 * storage and analytics, then creates the app controller with itself as event callback.
 */
package tv.ip.my.activities;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.call.audio.EventCallback;
import app.call.audio.IptvAppController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;
import tv.ip.analytics.Analytics;

public class MyApp extends MultiDexApplication implements EventCallback {
    @Override
    public void onCreate() {
        // Installed before anything else runs, so classes from secondary dex files can load.
        MultiDex.install(this);
        super.onCreate();

        Fresco.initialize(this);
        UserConfDb.init(this);
        ChatDatabase.initialize(this);
        Analytics.init(this);

        IptvAppController.createInstance(this, this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
