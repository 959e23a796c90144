/*
 * Opens the camera with the given id on whatever thread runs this task. It then posts a
 * CameraOpenedTask with the result to the overlay's UI handler, so the overlay's camera fields are
 * assigned on that handler's thread rather than here.
 */
package app.camera.overlay;

import android.hardware.Camera;
import android.util.Log;

public class CameraOpenTask implements Runnable {
    public final CameraOverlay overlay;
    public final int cameraId;

    public CameraOpenTask(CameraOverlay o, int cameraId) {
        overlay = o;
        this.cameraId = cameraId;
    }

    public void run() {
        Log.d("CameraOverlay", "openCameraAsync");

        Camera camera;
        Log.v("CameraOverlay", "Opening camera: " + cameraId);
        long t = System.nanoTime();
        try {
            camera = Camera.open(cameraId);
            Log.v("CameraOverlay",  "Camera opened in " + (System.nanoTime() - t)/1000000 + "ms");

        } catch (Exception e) {
            Log.e("CameraOverlay", "Error opening camera", e);
            // Any exception from Camera.open becomes a null camera. CameraOpenedTask then stops
            // the overlay's camera instead of starting a preview, unless a release is already
            // pending.
            camera = null;
        }
        overlay.uiHandler.post(new CameraOpenedTask(overlay, camera));
    }
}
