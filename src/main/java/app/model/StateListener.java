/*
 * Callback for an object being closed and for changes to its active and enabled states.
 */
package app.model;

public interface StateListener {
    void close();

    void onActiveChanged(boolean active);

    void onEnabledChanged(boolean enabled);
}
