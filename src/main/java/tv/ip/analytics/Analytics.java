package tv.ip.analytics;

import android.content.Context;

import androidx.room.Room;

import app.call.audio.AppController;
import tv.ip.analytics.database.FactDatabase;

// Entry of the analytics library: the application starts it with init(context) (MyApp). The facts collected for
// each user are kept in FactDatabase; logout() forgets those of the user who signs out.
public class Analytics {

    public static Analytics instance;

    public final FactDatabase database;

    public Analytics(FactDatabase database) {
        this.database = database;
    }

    /**
     * Must run before instance or FactDatabase.instance is read. A second call builds a new
     * database and replaces both.
     */
    public static void init(Context context) {
        // The application context is used so that the database holds no reference to the caller's
        // activity.
        FactDatabase database = Room.databaseBuilder(context.getApplicationContext(), FactDatabase.class, "analytics_facts").build();
        FactDatabase.instance = database;
        instance = new Analytics(database);
    }

    // the signed-in user's facts and fact models go, in one transaction off the main thread
    public void logout() {
        final String userId = AppController.instance.getLoginUser();
        if (userId == null) {
            return;
        }
        // userId is read now, on the calling thread, and the deletes run later on Room's query
        // executor. A later sign-in does not change whose facts go.
        database.getQueryExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Facts are found through fact_model_entity, so they must be deleted before the
                // models.
                database.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        database.getFactDao().deleteUserFacts(userId);
                        database.getFactModelDao().deleteUserModels(userId);
                    }
                });
            }
        });
    }
}
