/*
 * Shows a long toast saying there is no front-facing camera, then removes the overlay window. That
 * removal does nothing when the overlay is not attached.
 */
package app.camera.overlay;

import android.widget.Toast;

import tv.ip.mano.R;

public class NoFrontCameraTask implements Runnable {
    public final CameraOverlay overlay;

    public NoFrontCameraTask(CameraOverlay o) {
        overlay = o;
    }

    public void run() {
        Toast.makeText(overlay.context, R.string.has_not_front_facing_camera, Toast.LENGTH_LONG).show();
        overlay.remove();
    }
}
