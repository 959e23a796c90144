/*
 * Captures camera frames with the Camera2 API, shows them on a preview texture and passes YUV
 * copies of each frame to a hardware video encoder thread. onResume starts a background
 * HandlerThread and calls openCamera. openCamera picks a camera by facing, takes resolution and
 * frame rate from a bitrate profile, sizes an ImageReader, opens the device asynchronously and,
 * when allowed, configures an EncoderThread. The device callback then builds a capture session
 * that feeds both the preview and the reader. Each reader image is throttled, copied and handed to
 * the encoder on the background handler. A one-permit semaphore is held from openCamera until a
 * device callback releases it, and closeCamera must acquire that permit before tearing anything
 * down.
 */
package app.chat.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.util.EncoderThread;
import app.audio.input.VideoTextureView;
import app.stream.BitrateProfiles;
import app.stream.ChatMessage;
import tv.ip.mano.R;

/**
 * Camera2 classes exist only from API 21, so the fragment is marked for that level.
 */
@TargetApi(21)
public class Camera2VideoFragment extends BasePlayerFragment {

    private static final String TAG = "Camera2VideoFragment";
    /**
     * Maps display rotation to a video rotation in degrees when the sensor orientation is 90; for
     * example ROTATION_0 gives 90.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Counterpart table used when the sensor orientation is 270; for example ROTATION_0 gives 270
     * and ROTATION_270 gives 0.
     */
    public static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    /**
     * Chosen in openCamera; it sizes the ImageReader, the preview buffer and the encoder format,
     * so all three always match.
     */
    public Size mPreviewSize;
    /**
     * Created in onResume and quit in onPause; the handler below is its looper and runs all
     * device, session, reader and frame callbacks.
     */
    public HandlerThread mBackgroundThread;
    public Handler mBackgroundHandler;
    /**
     * One permit. openCamera takes it and hands it to the device callback, which releases it.
     * closeCamera blocks on it, so a close waits for an open that is still in progress.
     */
    public Semaphore mCameraOpenCloseLock;
    /**
     * Reused across frames and reallocated only when the combined plane size changes.
     */
    public byte[] yuvBuffer = null;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);

        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    /**
     * Set through onItemChosen. onResume, openCamera and startRecordingVideo dereference it, so it
     * must be set before the fragment resumes.
     */
    public VideoTextureView previewTexture;
    /**
     * Holds at most one image at a time; created in openCamera and closed in closeCamera.
     */
    public ImageReader imageReader;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    /**
     * Boxed value read from the camera characteristics; the switch in openCamera unboxes it.
     */
    public Integer sensorOrientation;
    /**
     * Built in startRecordingVideo and read again inside the session's onConfigured callback.
     */
    public CaptureRequest.Builder previewRequestBuilder;

    /**
     * Defaults to AVC; openCamera may switch it to HEVC according to the encoder-type setting.
     */
    public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Null when encoder configuration failed; FrameProcessor then skips the encode step.
     */
    public EncoderThread encoderThread;
    public BitrateProfiles.BitrateProfile bitrateProfile;
    /**
     * When true, openCamera skips the whole codec-selection and encoder-setup block, so it creates
     * no new EncoderThread.
     */
    public boolean mFallbackEncoder = false;
    /**
     * The constructor starts with the front camera; release toggles it, and openCamera clears it
     * when it falls back to a back camera.
     */
    public boolean mUseFrontCamera = false;
    public boolean isOpened = false;
    /**
     * Nanosecond timestamp of the last accepted frame, used by FrameProcessor to throttle the
     * frame rate.
     */
    public long lastFrameTime = 0;
    public int frameRate = 0;
    /**
     * Derived in openCamera from sensor orientation and display rotation; other sensor
     * orientations leave the previous value.
     */
    public int mVideoRotation = 0;

    /**
     * onOpened stores the device and starts the session before releasing the permit, so a waiting
     * closeCamera cannot close the device mid-setup.
     */
    public CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            cameraDevice = device;
            startRecordingVideo();
            mCameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            mCameraOpenCloseLock.release();
            device.close();
            cameraDevice = null;
        }

        // Besides closing the device like onDisconnected, an error also finishes the hosting
        // activity when there is one.
        @Override
        public void onError(CameraDevice device, int error) {
            mCameraOpenCloseLock.release();
            device.close();
            cameraDevice = null;
            Activity activity = getActivity();
            if (null != activity) activity.finish();
        }
    };

    /**
     * Sorts the sizes by area, largest first, and returns the first size that meets one of two
     * rules, falling back to the smallest size. For a 640x360 target with 1280x720, 800x600,
     * 352x288 and 320x240, the first two fail both rules, and 352x288 wins by the second rule
     * because 352 <= 360 and 352 <= 640. An empty array makes the fallback call get(-1), which
     * throws.
     */
    public final Size chooseOptimalSize(Size[] choices, int width, int height) {
        List<Size> bigEnough = new ArrayList<Size>(Arrays.asList(choices));
        Log.d("CAMERALOGSIZES", "getOptimalPreviewSize for: " + width + " x " + height);

        Collections.sort(bigEnough, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                // Areas are computed as longs so large sizes cannot overflow int; rhs minus lhs
                // gives descending order.
                return Long.signum((long) rhs.getWidth() * rhs.getHeight() - (long) lhs.getWidth() * lhs.getHeight());
            }
        });

        for (Size size : bigEnough)
            Log.d("CAMERALOGSIZES", "All Sizes: " + size.getWidth() + " x " + size.getHeight());

        Size bestSize = null;
        Log.d("CAMERALOGSIZES", "Find best value");
        for (Size option : bigEnough) {
            // First rule: same height as the target and a width equal to or narrower than the
            // target. For 640x480 against 640x480 this matches exactly.
            if (option.getHeight() == height) {
                Log.d("CAMERALOGSIZES", "Match Height: " + option.getHeight());
                if (option.getWidth() == width) {
                    bestSize = option;
                    Log.d("CAMERALOGSIZES", "Match Width: " + option.getWidth());
                    break;
                } else if (option.getWidth() < width) {
                    bestSize = option;
                    Log.d("CAMERALOGSIZES", "Best Width: " + option.getWidth());
                    break;
                }
            }
            // Second rule compares the option's width against both the target height and the
            // target width, so it accepts sizes whose width fits within the smaller target
            // dimension.
            if (option.getWidth() <= height) {
                Log.d("CAMERALOGSIZES", "Best Height: " + option.getWidth());
                if (option.getWidth() <= width) {
                    Log.d("CAMERALOGSIZES", "Best Width: " + option.getWidth());
                    bestSize = option;
                    break;
                }
            }
        }

        // The list is sorted descending, so the last element is the smallest area.
        if (bestSize == null) {
            bestSize = bigEnough.get(bigEnough.size() - 1);
            Log.d("CAMERALOGSIZES", "Not found, return small value: " + bestSize.getWidth() + " x " + bestSize.getHeight());
        } else {
            Log.d("CAMERALOGSIZES", "Return value: " + bestSize.getWidth() + " x " + bestSize.getHeight());
        }

        return bestSize;

    }

    /**
     * Runs one reader image on the background handler. The finally block always closes the image,
     * which the one-image reader needs before it can deliver the next frame.
     */
    public class FrameProcessor implements Runnable {
        public final Image image;

        @Override
        public void run() {
            long time = System.nanoTime();
            try {
                // Minimum spacing is 1 / (frameRate * 1.5) seconds. At 20 fps that is about 33.3
                // ms, so a frame arriving sooner than that after the last accepted one is dropped
                // through the outer catch. With frameRate 0 the limit is infinite and every frame
                // is dropped.
                if ((time - lastFrameTime) < (1.0F / (frameRate * 1.5F)) * 1E9) {
                    Log.i("FPSLOG", "onPreviewFrame: Frame dropped");
                    throw new Exception("Frame dropped");
                }
                // Updated only for accepted frames, so the spacing is measured between frames that
                // were actually processed.
                lastFrameTime = System.nanoTime();

                // Only planes 0 and 1 are copied; plane 2 is not read.
                Image.Plane Y = image.getPlanes()[0];
                Image.Plane U = image.getPlanes()[1];

                int Yb = Y.getBuffer().remaining();
                int Ub = U.getBuffer().remaining();

                // Space for the Y bytes, the plane-1 bytes and one extra byte, which these copies
                // do not write.
                int lengthSum = Yb + Ub + 1;

                if (yuvBuffer == null || yuvBuffer.length != lengthSum) {
                    yuvBuffer = new byte[lengthSum];
                }

                // Each bulk get advances its buffer's position; the second copy starts at offset
                // Yb, right after the Y bytes.
                Y.getBuffer().get(yuvBuffer, 0, Yb);
                U.getBuffer().get(yuvBuffer, Yb, Ub);

                Y.getRowStride();
                U.getRowStride();

                int sourceWidth = image.getWidth();
                int sourceHeight = image.getHeight();

                // The message carries the whole reused buffer, including the trailing byte, tagged
                // as YUV_420_888.
                if (encoderThread != null) {
                    try {
                        ChatMessage message = new ChatMessage();
                        message.setFrameSize(
                                yuvBuffer,
                                yuvBuffer.length,
                                sourceWidth,
                                sourceHeight,
                                false);
                        message.colorFormat = ImageFormat.YUV_420_888;
                        encoderThread.encodeFrame(message, 0, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // dropped or unreadable frames are skipped silently
            } finally {
                image.close();
            }
        }

        public FrameProcessor(Image image) {
            this.image = image;
        }
    }

    /**
     * Registered with mBackgroundHandler, so it runs on the background thread. It keeps a
     * per-second frame count for the log and posts the latest image to the same handler for
     * processing. acquireLatestImage discards any older pending image.
     */
    public final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            long avtime = System.currentTimeMillis();
            if (avtime >= lastFpsTime + 1000) {
                Log.d("FPSLOG", "onImageAvailable: fps: " + frameCount);
                frameCount = 0;
                lastFpsTime = avtime;
            }

            frameCount++;

            try {
                mBackgroundHandler.post(new FrameProcessor(reader.acquireLatestImage()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used only for the per-second FPS log line.
     */
    public int frameCount = 0;
    public long lastFpsTime = 0;

    public Camera2VideoFragment() {
        mCameraOpenCloseLock = new Semaphore(1);
        mUseFrontCamera = true;
    }

    /**
     * A new profile can change resolution, frame rate and bitrate, so an open camera is reopened
     * to apply it. Clearing the fallback flag lets the hardware encoder be tried again.
     */
    @Override
    public void onEventReceived(BitrateProfiles.BitrateProfile data) {
        bitrateProfile = data;
        mFallbackEncoder = false;
        if (isOpened) {
            reopenCamera();
        }
    }

    /**
     * Opens the camera only when it is not already open; reopenCamera first closes any leftovers.
     */
    @Override
    public void onRefresh() {
        if (isOpened) {
            return;
        }
        try {
            reopenCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemChosen(VideoTextureView previewTexture) {
        Log.d(TAG, "setPreviewTexture");
        this.previewTexture = previewTexture;
    }

    /**
     * Closes the current camera, flips between front and back, and reopens with the other facing.
     */
    @Override
    public void release() {
        closeCamera();

        if (mUseFrontCamera)
            mUseFrontCamera = false;
        else
            mUseFrontCamera = true;

        try {
            openCamera();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_camera2_video, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
    }

    /**
     * The background thread must exist before openCamera, because the reader and device callbacks
     * are bound to its handler. If the texture is not yet available, the camera is not opened
     * here.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        startBackgroundThread();
        if (previewTexture.isAvailable()) {
            try {
                openCamera();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The camera is closed before the thread stops, so the device and reader are shut down while
     * their handler's looper is still running.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    private void startBackgroundThread() {
        Log.d(TAG, "startBackgroundThread");
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        Log.d(TAG, "stopBackgroundThread");
        // quitSafely lets messages that are already due finish, and join waits for the thread to
        // end. If the join is interrupted, the fields keep their old values.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * closeCamera blocks until any open in progress has released the semaphore, so the new open
     * never overlaps the old device.
     */
    public final void reopenCamera() {
        closeCamera();
        try {
            openCamera();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void openCamera() throws IOException {
        Log.d(TAG, "openCamera");
        // Without camera permission it returns silently and leaves isOpened false.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) return;

        if (AppController.getInstance().isCameraInUse()) return;

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        boolean lockHeld = false;
        try {
            Log.d(TAG, "tryAcquire");

            // Waits up to 2.5 s for the permit. A timeout throws an unchecked exception, and since
            // lockHeld is still false, the finally block does not release.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            lockHeld = true;

            String cameraCurrent = null;
            boolean isFrontCamera = false;

            // The loop never breaks, so the last camera matching the wanted facing wins. A null
            // LENS_FACING throws on unboxing, which is caught, and that camera is skipped.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
                boolean useFrontCamera = mUseFrontCamera;

                try {
                    if (useFrontCamera) {
                        if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
                            cameraCurrent = cameraId;
                            isFrontCamera = true;
                        }
                    } else if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
                        cameraCurrent = cameraId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // no front camera found yet: fall back to a back camera
                if (mUseFrontCamera && !isFrontCamera) {
                    try {
                        if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
                            mUseFrontCamera = false;
                            cameraCurrent = cameraId;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Returning here still releases the permit through the finally block, because lockHeld
            // is true.
            if (cameraCurrent == null) {
                return;
            }

            // An explicit profile from onEventReceived takes precedence; otherwise the
            // application's current transmit profile is used.
            if (this.bitrateProfile == null) {
                this.bitrateProfile = AppController.getInstance().getCurrentTxProfile();
            }
            bitrateProfile.getBitrate();

            Point mResolution = bitrateProfile.getResolution(bitrateProfile.getQualityLevel());
            frameRate = bitrateProfile.getFps();

            int width = mResolution.x;
            int height = mResolution.y;

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraCurrent);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            // For example, sensor 90 with ROTATION_90 gives 0, and sensor 270 with ROTATION_0
            // gives 270. A null orientation throws on unboxing and surfaces as the "Camera2 API
            // not supported" exception.
            switch (sensorOrientation) {
                case 270:
                    mVideoRotation = INVERSE_ORIENTATIONS.get(screenRotation);
                    break;
                case 90:
                    mVideoRotation = ORIENTATIONS.get(screenRotation);
                    break;
                default:
                    break;
            }


            Log.d(TAG, "mSensorOrientation: " + sensorOrientation);
            Log.d(TAG, "screenRotation: " + screenRotation);
            Log.d(TAG, "videoRotation: " + mVideoRotation);
            Log.d(TAG, "width: " + width);
            Log.d(TAG, "height: " + height);

            // Candidate sizes are those the camera can deliver to an ImageReader, matched against
            // the profile's resolution.
            mPreviewSize = chooseOptimalSize(map.getOutputSizes(ImageReader.class), mResolution.x, mResolution.y);

            Log.d(TAG, "mPreviewSize.width: " + mPreviewSize.getWidth());
            Log.d(TAG, "mPreviewSize.height: " + mPreviewSize.getHeight());

            // Aspect ratio and buffer size are set only when the texture is already available; the
            // avatar is hidden either way.
            if (previewTexture.isAvailable()) {
                previewTexture.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                previewTexture.setBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                previewTexture.refreshTransform();
            }

            previewTexture.hideAvatar();

            // YUV_420_888 with maxImages 1; the listener runs on the background handler.
            imageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 1);
            imageReader.setOnImageAvailableListener(imageAvailableListener, mBackgroundHandler);

            // Asynchronous open: the permit now belongs to the device callback, which releases it,
            // so lockHeld is cleared to keep the finally block from releasing it twice.
            manager.openCamera(cameraCurrent, stateCallback, mBackgroundHandler);
            lockHeld = false;

            String codecName = "";
            // The encoder is set up only when no fallback is active, the platform is KitKat or
            // newer, and the hardware encoder setting is on.
            if (!mFallbackEncoder && AppSettings.isKitKatOrNewer() && AppController.getInstance().settings.isHwEncoderV4()) {
                // Ordinal 0 selects AVC and 1 selects HEVC; any other value keeps the current
                // mimeType.
                switch (AppController.getInstance().settings.getEncoderType().ordinal()) {
                    case 0:
                        this.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
                        break;
                    case 1:
                        this.mimeType = "video/hevc";
                        break;
                    default:
                        break;
                }

                MediaCodecInfo[] mediaCodecInfos;
                // From Lollipop the full codec list is read at once; older platforms are walked by
                // index.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                    mediaCodecInfos = codecList.getCodecInfos();
                } else {
                    int numCodecs = MediaCodecList.getCodecCount();
                    mediaCodecInfos = new MediaCodecInfo[numCodecs];
                    for (int i = 0; i < numCodecs; i++) {
                        mediaCodecInfos[i] = MediaCodecList.getCodecInfoAt(i);
                    }
                }

                MediaCodecInfo codecInfo = null;

                // Encoders whose supported types include mimeType qualify, except names containing
                // "google". The last match wins, and codecName stays empty when none qualifies.
                for (int i = 0; i < mediaCodecInfos.length; i++) {

                    String[] types = mediaCodecInfos[i].getSupportedTypes();

                    for (int j = 0; j < types.length; j++) {
                        String type = types[j];
                        if (mediaCodecInfos[i].isEncoder()) {
                            if (type.equalsIgnoreCase(mimeType) && !mediaCodecInfos[i].getName().contains("google")) {
                                codecInfo = mediaCodecInfos[i];
                                codecName = codecInfo.getName();
                            }
                        }
                    }
                }

                if (codecInfo != null) {
                    Log.d(TAG, codecInfo.getName());

                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.d(TAG, "getMaxSupportedInstances: " + capabilities.getMaxSupportedInstances());
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d(TAG, capabilities.getDefaultFormat().toString());
                    }

                    for (int colorFormat : capabilities.colorFormats) {
                        Log.d(TAG, "colorFormat: " + colorFormat);
                    }

                    for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {

                        Log.d(TAG, "CodecProfileLevel: profile: " + level.profile + " - level: " + level.level);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

                        // Checks the profile's resolution against the codec, not the chosen
                        // preview size.
                        boolean isSizeSupported = videoCapabilities.isSizeSupported(mResolution.x, mResolution.y);

                        if (isSizeSupported) {
                            Log.d(TAG, "isSizeSupported: " + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight() + ": " + isSizeSupported);
                            Log.d(TAG, "getBitrateRange: " + videoCapabilities.getBitrateRange().toString());
                            if (isSizeSupported) {
                                Log.d(TAG, "getSupportedFrameRatesFor: " + videoCapabilities.getSupportedFrameRatesFor(mPreviewSize.getWidth(), mPreviewSize.getHeight()));
                            }
                        } else {
                            // For the profile at index 0, switches to the fallback encoder and
                            // reopens, which skips this block on the next pass; otherwise it
                            // reports the encoder as unsupported. The return skips isOpened = true
                            // in this call.
                            try {
                                if (bitrateProfile.getIndex() == 0) {
                                    AppController.getInstance().useFallbackEncoder();
                                    mFallbackEncoder = true;
                                    reopenCamera();
                                } else {
                                    AppController.getInstance().onEncoderUnsupported();
                                }
                            } catch (Exception e) {
                                AppController.getInstance().onEncoderUnsupported();
                            }

                            return;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();

                            Log.d(TAG, "getComplexityRange: " + encoderCapabilities.getComplexityRange().toString());

                            boolean isBitrateModeSupportedCQ = encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
                            boolean isBitrateModeSupportedVBR = encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                            boolean isBitrateModeSupportedCBR = encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

                            Log.d(TAG, "isBitrateModeSupported: BITRATE_MODE_CQ: " + isBitrateModeSupportedCQ);
                            Log.d(TAG, "isBitrateModeSupported: BITRATE_MODE_VBR: " + isBitrateModeSupportedVBR);
                            Log.d(TAG, "isBitrateModeSupported: BITRATE_MODE_CBR: " + isBitrateModeSupportedCBR);
                        }
                    }
                }

                MediaFormat mVideoFormat = MediaFormat.createVideoFormat(mimeType, mPreviewSize.getWidth(), mPreviewSize.getHeight());
                // Bitrate is the profile value times 750; for example, a profile bitrate of 1000
                // gives KEY_BIT_RATE 750000.
                mVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrateProfile.getBitrate() * 750);
                mVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                // A key frame every 2 seconds, and constant bitrate mode where the platform
                // supports setting it.
                mVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    mVideoFormat.setInteger(
                            MediaFormat.KEY_BITRATE_MODE,
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

                mVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

                // startEncoder is called before configure. If any step throws, the thread is
                // stopped and the field is nulled so frames skip encoding.
                try {
                    encoderThread = new EncoderThread(mimeType, codecName);
                    encoderThread.startEncoder();
                    encoderThread.configure(mVideoFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                    encoderThread.stopEncoder();
                    encoderThread = null;
                }
            }

            // Resetting the timestamp makes the first frame's spacing count from the moment the
            // camera opened.
            lastFrameTime = System.nanoTime();
            isOpened = true;
        } catch (CameraAccessException e) {
            Toast.makeText(activity, "Cannot access the camera.", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            throw new RuntimeException("Camera2 API not supported.");
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        } finally {
            if (lockHeld) {
                mCameraOpenCloseLock.release();
            }
        }
    }

    /**
     * Blocks without a timeout until the permit is free. It then closes the session, the device,
     * the reader and the encoder in that order. The encoder reference is kept after stopEncoder.
     * The finally block releases the permit and clears isOpened.
     */
    public final void closeCamera() {
        Log.d(TAG, "closeCamera");
        try {
            mCameraOpenCloseLock.acquire();

            Log.d(TAG, "closePreviewSession");

            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            Log.d(TAG, "stopRecordingVideo");
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
            if (encoderThread != null) {
                encoderThread.stopEncoder();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
            isOpened = false;
        }
    }

    /**
     * Called from onOpened on the background thread. Without a device, an available texture or a
     * chosen size, it does nothing.
     */
    public final void startRecordingVideo() {
        Log.d(TAG, "startRecordingVideo");
        if (null == cameraDevice || !previewTexture.isAvailable() || null == mPreviewSize) {
            return;
        }
        try {
            Log.d(TAG, "closePreviewSession");
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            SurfaceTexture texture = previewTexture.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            // A record template request that targets both the preview surface and the reader
            // surface, so each repeated capture feeds the screen and the encoder path.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            List<Surface> surfaces = new ArrayList<>();

            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
            previewRequestBuilder.addTarget(previewSurface);

            Surface recorderSurface = imageReader.getSurface();
            surfaces.add(recorderSurface);
            previewRequestBuilder.addTarget(recorderSurface);

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The session is stored before the device check, so closeCamera can still
                    // close it if the device has already gone away.
                    captureSession = session;

                    if (null == cameraDevice) {
                        return;
                    }
                    try {
                        // Auto control mode is set just before the repeating request starts; the
                        // request's results go unobserved because no capture callback is given.
                        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Activity activity = getActivity();
                    if (null != activity) {
                        Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
