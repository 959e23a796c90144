package app.camera.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.WindowManager;

// Floating window with the front camera preview, shown over the screen while it is recorded.
// The camera opens on a background thread (CameraOpenTask) and comes back on the UI thread
// (CameraOpenedTask); a stop asked while it opens releases it as soon as it arrives.
public class CameraOverlay extends WindowOverlay {
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public Camera camera;
    public boolean cameraOpening = false;
    public boolean releasePending = false;

    public CameraOverlay(Context context) {
        super(context);
    }

    @Override
    public WindowManager.LayoutParams createLayoutParams() {
        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE serves older
        // versions.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input with the window behind the overlay.
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }

    public void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            if (view instanceof TextureView) {
                SurfaceTexture texture = ((TextureView) view).getSurfaceTexture();
                // With no surface texture yet, the preview starts without a target.
                if (texture != null) {
                    camera.setPreviewTexture(texture);
                }
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.e("CameraOverlay", "Error starting preview", e);
            // A failed start releases the camera, or defers that while the camera is still
            // opening.
            stopCamera();
        }
    }

    public void stopCamera() {
        if (cameraOpening) {
            // camera is not set until the open completes; releasePending asks for the release
            // then.
            releasePending = true;
            return;
        }
        releaseCamera();
    }

    public void releaseCamera() {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.w("CameraOverlay", "Error stopping preview", e);
        }
        // Released even when stopPreview failed; set to null afterwards, so a second call does
        // nothing.
        camera.release();
        camera = null;
    }
}
