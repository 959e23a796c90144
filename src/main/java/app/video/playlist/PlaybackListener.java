/*
 * Declares the empty public interface PlaybackListener, with no methods.
 */
package app.video.playlist;

public interface PlaybackListener {
}
