package tv.ip.my.screenRecorder;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.util.Log;

import app.call.audio.AppController;
import app.camera.overlay.CameraOpenTask;
import app.camera.overlay.CameraOverlay;
import app.camera.overlay.NoFrontCameraTask;

/**
 * The screen share of the channel screen: it runs in the foreground while the screen is shared and
 * shows the front camera over the screen when the share includes the camera. The channel screen drives
 * it with intents: LAUNCHER (get ready), START_RECORDING, STOP_RECORDING, CHANGE_CAMERA_STATE (extra
 * camera_overlay), CHANGE_PROFILE and CLOSE.
 */
public class RecorderService extends Service {

    public boolean started = false;
    public boolean recording = false;
    public CameraOverlay cameraOverlay;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing. START_NOT_STICKY keeps the system
        // from recreating the service just to redeliver nothing.
        String action = intent != null ? intent.getAction() : null;
        Log.d("RecorderService", "onStartCommand: " + action);
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case "iptv.intent.action.LAUNCHER":
                // Repeated LAUNCHER intents start the foreground notification (id 4) only once.
                if (!started) {
                    startForeground(4, AppController.buildServiceNotification(this));
                    started = true;
                }
                break;
            case "iptv.intent.action.START_RECORDING":
                recording = true;
                // Without the extra, the overlay keeps its current state, on if one exists.
                setCameraOverlay(intent.getBooleanExtra("camera_overlay", cameraOverlay != null));
                break;
            case "iptv.intent.action.STOP_RECORDING":
                recording = false;
                setCameraOverlay(false);
                break;
            case "iptv.intent.action.CHANGE_CAMERA_STATE":
                setCameraOverlay(intent.getBooleanExtra("camera_overlay", false));
                break;
            case "iptv.intent.action.CHANGE_PROFILE":
                // the engine sends the screen with the profile the channel screen chose
                break;
            case "iptv.intent.action.CLOSE":
                recording = false;
                // The overlay is taken down before leaving the foreground and stopping. started is
                // reset so a later LAUNCHER starts the foreground again.
                setCameraOverlay(false);
                stopForeground(true);
                started = false;
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the overlay also when the service ends without a CLOSE intent.
        setCameraOverlay(false);
        super.onDestroy();
    }

    // the front camera opens on a thread of its own and shows over the shared screen
    public void setCameraOverlay(boolean on) {
        // A second "on" while an overlay exists is ignored, and so is "off" with none.
        if (on && cameraOverlay == null) {
            cameraOverlay = new CameraOverlay(this);
            int cameraId = frontCameraId();
            // With no front camera, the overlay posts its no-camera task and is dropped. recording
            // stays as it was.
            if (cameraId < 0) {
                cameraOverlay.uiHandler.post(new NoFrontCameraTask(cameraOverlay));
                cameraOverlay = null;
                return;
            }
            // This is set on the calling thread before the opening thread starts.
            cameraOverlay.cameraOpening = true;
            new Thread(new CameraOpenTask(cameraOverlay, cameraId)).start();
        } else if (!on && cameraOverlay != null) {
            cameraOverlay.stopCamera();
            cameraOverlay.remove();
            cameraOverlay = null;
        }
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when there is none.
     */
    public static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }
}
