package app.call.audio;

/**
 * Configuration the application gives AppController when creating it.
 */
public interface AppConfig {
    /**
     * One week in milliseconds, taken from AppSettings so both stay equal.
     */
    long CONTACTS_UPDATE_INTERVAL = AppSettings.WEEK_MILLIS;
}
