package app.call.audio;

/**
 * Implemented by the application, which passes itself to AppController as its AppConfig.
 */
public interface EventCallback extends AppConfig {
}
