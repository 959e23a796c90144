/*
 * Application-specific controller that creates the shared AppController instance and defines what
 * happens when the app enters the background. On that event it may stop the engine, calls
 * onQueueEmpty on every registered listener, records when the background period started, and stops
 * location updates.
 */
package app.call.audio;

import android.app.Application;
import android.util.Log;

import app.util.AnalyticsTracker;
import app.util.Logger2;

public class IptvAppController extends AppController {

    public IptvAppController(Application app, AppConfig config) {
        super(app, config);
    }

    /**
     * The instance is created only when none exists, but startServices runs on every call,
     * including repeated ones.
     */
    public static void createInstance(Application app, AppConfig config) {
        Log.d("DESTROYLOG", new StringBuilder("MyIPTVController createInstance pid: ").append(android.os.Process.myPid()).toString());
        if (instance == null) {
            Log.d("DESTROYLOG", new StringBuilder("MyIPTVController createInstance pid: ").append(android.os.Process.myPid()).append(" instance == null ").toString());
            instance = new IptvAppController(app, config);
        }
        instance.startServices();
    }

    @Override
    public void onEnterBackground() {
        // The engine is kept running when keepRunning is set, or in the TRANSMISSION phase while
        // requests are pending or isTransmitting returns false; in every other case
        // terminateEngine runs.
        boolean shutDown = true;

        if (!keepRunning) {
            if (phase == AppPhase.TRANSMISSION &&
                    (pendingRequests.size() > 0 ||
                    !isTransmitting())) {
                shutDown = false;
            }
        } else shutDown = false;

        if (shutDown) {
            if (DEBUG) Log.d("STOPMEDIAATBACKGROUND", "terminateEngine()");
            terminateEngine();
        }

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                for (SyncListener l: listeners) {
                    if (l != null) l.onQueueEmpty();
                }
            }
        }
        try {
            AnalyticsTracker analytics = getAnalytics();
            // Only the first background entry sets the timestamp; a nonzero value is left as is.
            // Errors from the analytics lookup are ignored.
            if (analytics.backgroundStart == 0) {
                analytics.backgroundStart = System.currentTimeMillis();
            }
        } catch (Exception e) {}
        try {
            // Failures to remove location updates are only logged, so locationListening is left
            // unchanged when removeUpdates throws.
            getLocationManager().removeUpdates(this);
            locationListening = false;
            Logger2.log("LOCATIONLOG", "AppController onLocationChanged: removeUpdates");
        }catch (Exception e) {
            e.printStackTrace();
        }
        Logger2.log("MyIPTVController", "onAppBackground");
    }

}
