/*
 * Wraps the overlay's stopCamera call in a Runnable so stopping can be posted to a handler.
 */
package app.camera.overlay;

public class CameraStopTask implements Runnable {
    public final CameraOverlay overlay;

    public CameraStopTask(CameraOverlay o) {
        overlay = o;
    }

    @Override
    public void run() {
        overlay.stopCamera();
    }
}
