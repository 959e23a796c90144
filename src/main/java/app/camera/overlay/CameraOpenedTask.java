/*
 * Runs on the overlay's UI handler after an open attempt. It stores the camera and clears the
 * opening flag first. It then releases the camera if a release was requested meanwhile, stops it
 * if the open failed, or starts the preview.
 */
package app.camera.overlay;

import android.hardware.Camera;
import android.util.Log;

public class CameraOpenedTask implements Runnable {
    public final CameraOverlay overlay;
    public final Camera camera;

    public CameraOpenedTask(CameraOverlay o, Camera c) {
        overlay = o;
        camera = c;
    }

    public void run() {
        Log.d("CameraOverlay", "onCameraOpened");
        overlay.camera = camera;
        overlay.cameraOpening = false;
        // The pending release is checked before the null test. A camera whose release was
        // requested while it was opening is therefore released even when it opened successfully.
        if (overlay.releasePending) {
            overlay.releasePending = false;
            overlay.releaseCamera();
        }
        else if (camera == null) {
            Log.w("CameraOverlay", "No camera received");
            overlay.stopCamera();
        }
        else {
            Log.v("CameraOverlay", "Camera opened");
            overlay.startPreview();
        }
    }
}
