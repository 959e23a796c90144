/*
 * Empty marker type for the controller's listener, which the controller casts to AudienceFragment.
 */
package app.video.playlist;

public interface PlayerListener {
}
