/*
 * Empty marker interface; implementing it adds no methods or behaviour.
 */
package app.camera.overlay;

public interface OverlayMarker {
}
