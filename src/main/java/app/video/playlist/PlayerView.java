/*
 * Empty marker type for the player view, which the controller casts to VideoFragment.
 */
package app.video.playlist;

public interface PlayerView {
}
