/*
 * Runs the legacy camera for a live video sender: it opens the front or back camera, chooses a
 * preview size and frame-rate range from the selected transmit profile, shows the preview on a
 * MyTextureView and receives NV21 frames through a single reusable callback buffer. Each accepted
 * frame takes one of two paths: to a MediaCodecEncoder when one was set up, or copied into a
 * one-object pool and handed to a background Looper thread that rotates it and passes a
 * VideoBucket to AppController. openCamera and closeCamera form a pair; restartCamera, the
 * lifecycle callbacks and the public control methods all go through them. The preview callback,
 * the poster thread and closeCamera share the handler field and the object queue.
 */
package tv.ip.my.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.myheart.MyTextureView;
import tv.ip.my.myheart.VideoOrientationCompatibility;
import tv.ip.my.util.MediaCodecEncoder;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;

/**
 * This fragment uses the camera device.
 */
public class CameraVideoFragment extends CameraFragment {

    private static final String FRAGMENT_DIALOG = "dialog";
    private static final int REQUEST_VIDEO_PERMISSIONS = 1;
    private static final String TAG = "CameraVideoFragment";

    /**
     * Starts as AVC and is overwritten in openCamera from the hardware encoder type setting; later
     * used both to find a codec and to build the encoder's MediaFormat.
     */
    private String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Supplies bitrate, frame rate and capture size. openCamera loads the engine's selected
     * profile when this is still null, and changeCameraProfile replaces it.
     */
    private MyHeartTransmissor.Profile mProfile;
    /**
     * When true, openCamera skips hardware encoder setup so frames take the background-thread
     * path. It is set only when the first profile's size is rejected by the encoder, and cleared
     * again by changeCameraProfile.
     */
    private boolean forceSwEncoder = false;

    /**
     * Geometry and format of the frame being handled by the preview callback; all four are reset
     * to 0 whenever a frame is dropped.
     */
    int mCurrentFormat;
    int mCurrentWidth;
    int mCurrentHeight;
    int mCurrentLength;
    int mCurrentScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    private Activity mActivity;
    private List<Camera.Size> mSupportedPreviewSizes;
    private List<Integer> mSupportedFormats;
    private Camera.Size mPreviewSize;
    /**
     * Requests the front camera. openCamera clears it when no front-facing camera is found, and
     * switchCamera toggles it.
     */
    private boolean frontFaceCamSelected = true;

    /**
     * The only buffer queued to the camera. openCamera keeps it across reopenings while its length
     * still matches the preview size.
     */
    private byte[] camera_preview_buffer = null;
    private int mCurrentCameraId = 0;
    private int frontFacingCameraId = 0;
    private int numberOfCameras = 0;
    private boolean hasCamera = false;
    private boolean hasFrontCamera = false;
    
    private byte[] cameraOutputBuffer = null;
    private byte[] cameraAuxBuffer = null;
    private byte[] cameraAux2Buffer = null;

    private PackageManager pm = null;

    /**
     * Camera-to-display angle in degrees (0, 90, 180 or 270) from getCameraDisplayOrientation; the
     * callback swaps width and height for 90 and 270, and the poster thread picks its rotation
     * from it.
     */
    int mCameraOrientation = 0;
    /**
     * Display rotation recorded at open as 0 to 3. These equal the Surface.ROTATION_* values, so
     * the callback can compare it directly with getRotation() and restart the camera when the
     * screen turns.
     */
    int mLastRotation = 0;

    /**
     * A {@link MyTextureView} for camera preview.
     */
    private MyTextureView mTextureView;

    private Camera mCamera;

    private static final String[] VIDEO_PERMISSIONS = {
    	    Manifest.permission.CAMERA,
    	    Manifest.permission.RECORD_AUDIO,
    };
    
    /**
     * Non-null selects the hardware path in the preview callback; created in openCamera and
     * stopped and cleared in closeCamera.
     */
    private MediaCodecEncoder encoder;
    /**
     * System.nanoTime() of the last accepted frame, used by the frame-rate throttle; reset when
     * the preview starts.
     */
    private long initialTime = 0;
    /**
     * Target frames per second taken from the profile in setCameraFPS; also given to the hardware
     * encoder as KEY_FRAME_RATE.
     */
    private int currentFps = 0;

    /**
     * Count of callbacks in the current one-second window and the start of that window, used only
     * for the FPS log line.
     */
    private int frames = 0;
	private long lastFPS;
    /**
     * Handles every preview frame. Because the camera was given one buffer through
     * setPreviewCallbackWithBuffer, it only delivers frames into buffers handed back with
     * addCallbackBuffer, so each exit path below must return data or frame delivery stops. The
     * exception is the rotation-change path, where the camera is released anyway.
     */
    private final Camera.PreviewCallback mPreviewCallback
    = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
        	// There is no buffer to give back, so the method returns without calling
        	// addCallbackBuffer.
        	if (data == null) {
        		Log.i(TAG,"Empty data provided");
        		return;
        	}

        	long now = System.currentTimeMillis();

        	// Once at least 1000 ms have passed since the window began, it logs the count and
        	// starts a new window. The count includes frames the throttle drops next.
        	if (now >= lastFPS + 1000){
        		Log.d("FPSLOG", "PreviewCallback: fps: "+frames);
        		frames = 0;
        		lastFPS = now;
        	}

        	frames++;
        	
        	// drop frames that arrive faster than the target frame rate allows
        	if ((System.nanoTime() - initialTime) < 1e9 * ( 1 / ((float)currentFps * 1.5f)) )
        	{
        		
        		// Example: with currentFps 20 the limit is 1e9 / (20 × 1.5) ≈ 33.3 ms, so a frame
        		// arriving 20 ms after the last accepted one is dropped. If currentFps is 0 the
        		// float division gives Infinity, and every frame is dropped.
        		mCurrentWidth = 0;
        		mCurrentHeight = 0;
        		mCurrentFormat = 0;
        		mCurrentLength = 0;
        		camera.addCallbackBuffer(data);
        		return;
        	}
        	
        	// Only accepted frames move the reference time, so the throttle measures the gap from
        	// the last frame that was processed.
        	initialTime = System.nanoTime();
        	
        	try {
        		// Reading the parameters can throw when the camera is being torn down; the buffer
        		// is then returned and the frame skipped.
        		Camera.Parameters parameters = camera.getParameters();
        		Camera.Size size = parameters.getPreviewSize();
        		mCurrentWidth = size.width;
                mCurrentHeight = size.height;
        		mCurrentFormat = parameters.getPreviewFormat();
        	} catch (Exception e) {
        		// On soft exception update the camera is most probably in a wrong state -> exit
        		Log.e(TAG, "camera is most probably in a wrong state", e);
        		camera.addCallbackBuffer(data);
        		return;
        	}
        	
        	// For NV21, getBitsPerPixel gives 12, so 640×480 yields 640 × 480 × 12 / 8 = 460800
        	// bytes.
        	mCurrentLength = mCurrentWidth * mCurrentHeight * ImageFormat.getBitsPerPixel(mCurrentFormat) / 8;
        	
        	// Strides and output dimensions start as the sensor layout and are swapped below when
        	// the camera is at a quarter turn.
        	int strideY = mCurrentWidth;
        	int strideU = mCurrentWidth;
        	int videoBufferWidth = mCurrentWidth;
            int videoBufferHeight = mCurrentHeight;

        	// A change of screen rotation since openCamera makes the camera restart, which
        	// recomputes orientation and sizes; this frame is abandoned because the camera it came
        	// from is released.
        	int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        	if (mLastRotation != rotation)
        	{
        		restartCamera();
        		return;
        	}
        	
            // Compensate the camera rotation
            switch (mCameraOrientation) {
                case 0:
                    break;
                case 90:
                	//swap width and height
                	strideY = mCurrentHeight;
                	strideU = mCurrentHeight;
                    videoBufferWidth = mCurrentHeight;
                    videoBufferHeight = mCurrentWidth;
                    break;
                case 180:
                    break;
                case 270:
                	//swap width and height
                	strideY = mCurrentHeight;
                	strideU = mCurrentHeight;
                    videoBufferWidth = mCurrentHeight;
                    videoBufferHeight = mCurrentWidth;
                    break;
                default:
                	mCurrentWidth = 0;
                	mCurrentHeight = 0;
                	mCurrentFormat = 0;
                	mCurrentLength = 0;
                	camera.addCallbackBuffer(data);
                	return;
            }

            
            // The view is reconfigured only when the output size changes. closeCamera resets the
            // last size to 0, so the first frame after each open always updates it.
            if (mTextureView.isAvailable() && (mLastVideoWidth != videoBufferWidth || mLastVideoHeight != videoBufferHeight) )
            {
	            mTextureView.setStreamSize(videoBufferWidth, videoBufferHeight);
	            mTextureView.setAspectRatio( videoBufferWidth, videoBufferHeight );
	            mTextureView.configureTransform();
	            mLastVideoWidth = videoBufferWidth;
	            mLastVideoHeight = videoBufferHeight;
            }

            // Hardware path: the frame is wrapped in a VideoBucket together with its format and
            // passed to the encoder, along with the orientation and facing flag, on this
            // callback's thread.
            if (encoder != null)
            {
	            Log.d(TAG, "PreviewCallback -> HW Encoder");
	            try {            	
	            	VideoBucket bucket = new VideoBucket();
	                bucket.init(data, data.length, videoBufferWidth, videoBufferHeight, true);
	                bucket.setFormat(mCurrentFormat);
	                encoder.OnRecvData(bucket, mCameraOrientation, frontFaceCamSelected);
				} catch (IOException e) {
					e.printStackTrace();
				} 
            }
            else
            {
	            Log.d(TAG, "PreviewCallback -> SW Encoder");
	            // The poster thread is created lazily on the first software-path frame. The queue
	            // holds room for two objects but only one is put in, so at most one frame is being
	            // processed at a time.
	            if (imagePoster == null)
	            {
	            	Log.d(TAG, "PreviewCallback: imagePoster == null");
	            	availableObject = new ArrayBlockingQueue<AsyncImageObject>(2);
	            	final AsyncImageObject lAsyncImageObject = new AsyncImageObject();
					if (!availableObject.add(lAsyncImageObject)) {
						Log.e(TAG, "available_object.add failure");
					}
	            	imagePoster = new AsyncImagePoster(CameraVideoFragment.this);
	            	imagePoster.start();
	            }
	            // The handler is assigned inside the poster thread's run(), so right after start()
	            // it can still be null; frames are dropped until the thread has set it.
	            if (imagePosterHandler == null)
	            {
	            	Log.d(TAG, "PreviewCallback: imagePosterHandler == null");
	            	camera.addCallbackBuffer(data);
	            	return;
	            }

				// Non-blocking take; while the single object is still being handled on the poster
				// thread this returns null and the frame is skipped.
				final AsyncImageObject lAsyncImageObject = availableObject.poll();
				if (lAsyncImageObject == null) { // no free object available, skip the current frame
					Log.e(TAG, "available_object is empty?");
					camera.addCallbackBuffer(data); // return the buffer to the camera since we don't use it
					return;
				}
				
				try {
					// The frame is copied into the pooled object so the camera buffer can be
					// handed back at the end of this method while the poster thread works on the
					// copy.
					lAsyncImageObject.updateImage(data, data.length, strideY, strideU, mCameraOrientation, frontFaceCamSelected);
				}
				catch ( final Exception e) {
					Log.e(TAG, "Failed to copy data into lAsyncImageObject -- Exception:" + e.getMessage()); // At least avoid application crash
					if (!availableObject.offer(lAsyncImageObject))  // buffer put back to available
						Log.i(TAG, "available_object.offer // bug");
					camera.addCallbackBuffer(data); // return the buffer to the camera
					return;
				}
	            	
				// what carries the orientation (never -1 here, which the handler treats as a stop
				// signal); arg1 and arg2 carry the output width and height after any swap.
				final Message lMessage = Message.obtain();
				lMessage.what = mCameraOrientation;
				lMessage.arg1 = videoBufferWidth;
				lMessage.arg2 = videoBufferHeight;
				lMessage.obj = lAsyncImageObject;
				imagePosterHandler.sendMessage(lMessage);
            }
            // Shared exit for both paths: the frame has been encoded or copied, so the buffer goes
            // back to the camera.
            camera.addCallbackBuffer(data);
        }
    };

    /**
     * Last size pushed to the texture view; 0 forces the next frame to reconfigure it.
     */
    private int mLastVideoWidth = 0;    
    private int mLastVideoHeight = 0;
    
    public static CameraVideoFragment newInstance() {
        return new CameraVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The view is only inflated here; the preview surface arrives separately through
        // setPreviewTexture.
        return inflater.inflate(R.layout.fragment_camera2_video, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // mActivity is set here, and openCamera returns early while it is null, so no camera can
        // open before the view exists.
        mActivity = getActivity();
        pm = mActivity.getPackageManager();

        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // The feature query result is overwritten, so hasCamera is true from here on and every
        // hasCamera || hasFrontCamera check in this class passes.
        hasCamera = true;
        hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

    }

    /**
     * Clearing forceSwEncoder lets the hardware encoder be tried again with the new profile before
     * the camera restarts.
     */
    @Override
    public void changeCameraProfile(MyHeartTransmissor.Profile selectedProfile) {
    	mProfile = selectedProfile;
    	forceSwEncoder = false;
    	startCamera();
    }

    /**
     * Returns false on any exception, including when no camera is open. It returns true even when
     * the requested mode is not supported, because the parameters are then written back unchanged.
     */
    @Override
    public boolean changeFlashState(boolean on) {
        try {
            final Camera.Parameters mCameraParameters = mCamera.getParameters();
            if (on) {
                if (mCameraParameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
                    mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            else {
                if (mCameraParameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF))
                    mCameraParameters.setFlashMode( Camera.Parameters.FLASH_MODE_OFF);
            }

            mCamera.setParameters(mCameraParameters);
            return true;
        }
        catch (final Exception e){
            return false;
        }
    }

    /**
     * Same as restartCamera, except that runtime failures are printed instead of thrown to the
     * caller.
     */
    @Override
    public void startCamera() {
    	try {
    		restartCamera();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * The camera opens only when the preview texture was set and its surface is ready; otherwise
     * nothing starts here.
     */
    @Override
    public void onResume() {
    	Log.d(TAG, "onResume");
        super.onResume();

        if (mTextureView != null && mTextureView.isAvailable())
        {
		    try {
		    	openCamera();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

    @Override
    public void onPause() {
    	Log.d(TAG, "onPause");
        // The camera and worker thread are released before the superclass pause runs.
        closeCamera();
        super.onPause();
    }




	/**
	 * Background Looper thread for software-path frames. It installs imagePosterHandler on the
	 * fragment, rotates each posted frame, forwards it as a VideoBucket and returns the pooled
	 * object. A weak reference is held so the thread does not keep the fragment reachable.
	 */
	private static class AsyncImagePoster extends Thread {
    	private final WeakReference<CameraVideoFragment> mWeakReference;
	    /**
	     * Becomes true only after the handler exists. While it is false, each message is treated
	     * as a stop request.
	     */
	    private boolean imagePosterRunning = false;

	    public AsyncImagePoster(final CameraVideoFragment aParent) {
	    	Log.d(TAG, "AsyncImagePoster");
		    this.mWeakReference = new WeakReference<CameraVideoFragment>(aParent);
	    }

	    /**
	     * Only lowers the flag; the next message handled then takes the stop branch and quits the
	     * loop.
	     */
	    public void stopThread() {
	    	Log.d(TAG, "AsyncImagePoster: stopThread");
	    	imagePosterRunning = false;
	    }

		/**
		 * After this the handler's weak reference yields null, so any frame message handled later
		 * finds no fragment.
		 */
		public void releaseRessource() {
			Log.d(TAG, "AsyncImagePoster: releaseRessource");
			mWeakReference.clear();
		}

		@Override
		public void run() {

			Log.d(TAG, "AsyncImagePoster: run");
			Looper.prepare(); /* must be done before Handler has been created */

			// Assigned from this thread; the preview callback polls the field and drops frames
			// until it is non-null.
			mWeakReference.get().imagePosterHandler = new Handler() {

				@Override
				public void handleMessage(final Message pMessage) {

					// A message whose what is -1 carries no object; it is treated as a stop
					// request below.
					final CameraVideoFragment instance = mWeakReference.get();
					final AsyncImageObject lAsyncImageObject = pMessage.what != -1 ? (AsyncImageObject) pMessage.obj : null;

					if (imagePosterRunning && pMessage.what != -1) {
						if (lAsyncImageObject == null) return;

						final int arg1 = pMessage.arg1;
						final int arg2 = pMessage.arg2;

						final int length = lAsyncImageObject.size;
						final int strideY = lAsyncImageObject.strideY;
						final int strideU = lAsyncImageObject.strideU;
						final int cameraOrientation = lAsyncImageObject.cameraOrientation;

						byte[] rotatedData;
						// arg1 and arg2 are the dimensions after the swap, so (arg2, arg1) gives
						// the sensor width and height. Example: a 640×480 sensor frame at 90°
						// arrives with arg1 480 and arg2 640, and rotateYUV420Degree90(data, 640,
						// 480) returns a frame 480 wide and 640 tall. For the front camera the 90°
						// and 270° functions are exchanged.
						switch (cameraOrientation)
						{
						case 270:
							//swap width and height
			            	rotatedData = lAsyncImageObject.frontFaceCamSelected ? rotateYUV420Degree90(lAsyncImageObject.data, arg2, arg1) : rotateYUV420Degree270(lAsyncImageObject.data, arg2, arg1);
							break;
						case 180:
			            	rotatedData = rotateYUV420Degree180(lAsyncImageObject.data, arg1, arg2);
							break;
						case 90:
							//swap width and height
			            	rotatedData = lAsyncImageObject.frontFaceCamSelected ? rotateYUV420Degree270(lAsyncImageObject.data, arg2, arg1) : rotateYUV420Degree90(lAsyncImageObject.data, arg2, arg1);
							break;
						default:
			            	rotatedData =  lAsyncImageObject.data;
							break;
						}

						// The bucket is freed right after onVideoCaptured returns, and before the
						// object goes back to the pool.
						VideoBucket bucket = new VideoBucket();
						bucket.init(rotatedData, length, strideY, strideU, -1, arg1, arg2);
						AppController.getInstance().onVideoCaptured(bucket);
						bucket.free();

						// Putting the object back lets the preview callback accept its next
						// software-path frame.
						if (!instance.availableObject.offer(lAsyncImageObject))
							Log.i(TAG, "available_object.offer // bug");

					} else {

						// Stop the current handler / loop
						if (Looper.myLooper() != null)
							Looper.myLooper().quit(); ///< stop this thread in particular

						if (this.getLooper() != null)
							this.getLooper().quit(); ///< stop this handler in particular

						if (lAsyncImageObject != null)
							if (!instance.availableObject.offer(lAsyncImageObject))
								Log.i(TAG, "available_object.offer // bug");
					}
				}
			};

			// The flag is raised only after the handler is fully built, just before the loop
			// starts handling messages.
			imagePosterRunning = true;

			// Blocks this thread until its looper is quit by the stop branch or by closeCamera.
			Looper.loop();
		}
	}    
    
    /**
     * numberOfCameras is refreshed only in openCamera, so before any open it is 0 and the
     * no-camera dialog appears. Any failure while showing a dialog is ignored. With two or more
     * cameras, the camera is closed, the facing flag is toggled and the camera reopens.
     */
    private void switchCamera() {
    	
    	if (numberOfCameras <= 0) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("You don't have any camera")
						.setNeutralButton("Close", null);
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
			}
			return;
		} else if (numberOfCameras <= 1) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("Only ONE camera")
						.setNeutralButton("Close", null);
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
			}
			return;
		}

    	closeCamera();
		
		frontFaceCamSelected = !frontFaceCamSelected;
		
	    try {
	    	openCamera();
		} catch (IOException e) {
			e.printStackTrace();
		}
    
    }
    
    /**
     * Full close then open, so the worker thread, encoder, parameters and buffer are all rebuilt
     * from current settings.
     */
    private void restartCamera() {
    	Log.d(TAG, "restartCamera");
    	
    	closeCamera();
        try {
        	openCamera();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sorts the list in place, largest height first and then largest width. It returns the first
     * size whose height and width both do not exceed the target, else the smallest size. Example:
     * for 1920×1080, 1280×720, 960×720 and 640×480 with target 1024×720, 1080 is too tall, 1280 is
     * too wide, and 960×720 is returned. An empty list makes sizes.get(-1) throw.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {

    	Log.d("CAMERALOGSIZES", "getOptimalPreviewSize for: "+width+" x "+height);

    	Collections.sort(sizes, new Comparator<Camera.Size>() {
																   @Override
																   public int compare(Camera.Size in1, Camera.Size in2) {
																	   if (in1.height < in2.height) {
																		   return 1;
																	   } else if (in1.height > in2.height) {
																		   return -1;
																	   } else if (in1.width < in2.width) {
																		   return 1;
																	   } else if (in1.width > in2.width) {
																		   return -1;
																	   } else {
																		   return 0;
																	   }
																   }
															   }
    	);
    			
    	for (Camera.Size size : sizes) {
    		Log.d("CAMERALOGSIZES", "All Sizes: "+size.width+" x "+size.height);
    	}
			
    	Log.d("CAMERALOGSIZES", "Find best value");
    	
		for (Camera.Size size : sizes) {
			if (size.height == height) {
				Log.d("CAMERALOGSIZES", "Match Height: "+size.height);
				if (size.width == width) {
					Log.d("CAMERALOGSIZES", "Match Width: "+size.width);
					Log.d("CAMERALOGSIZES", "Return value: "+size.width + " x " + size.height);
					return size;
				} else if (size.width < width) {
					Log.d("CAMERALOGSIZES", "Best Width: "+size.width);
					Log.d("CAMERALOGSIZES", "Return value: "+size.width + " x " + size.height);
					return size;
				}
			}
			if (size.height <= height) {
				Log.d("CAMERALOGSIZES", "Best Height: "+size.height);
				if (size.width <= width) {
					Log.d("CAMERALOGSIZES", "Best Width: "+size.width);
					Log.d("CAMERALOGSIZES", "Return value: "+size.width + " x " + size.height);
					return size;
				}
			}
		}
		
		Camera.Size sizeLast = sizes.get(sizes.size()-1);
		Log.d("CAMERALOGSIZES", "Not found, return small value: "+sizeLast.width + " x " + sizeLast.height);
		
		return sizeLast;
    }
    
	/**
	 * Returns null and clears mCamera when there is no camera or its parameters cannot be read;
	 * openCamera then skips the whole parameter and encoder setup.
	 */
	public Camera.Parameters setCameraFPS() {
		Camera.Parameters parameters = null;
		
	    if (mCamera != null) {
	    	try {
	    		parameters = mCamera.getParameters();
	    	} catch (Exception e) {
	    		// On soft exception update the camera is most probably in a wrong state -> exit
	    		Log.e(TAG, "Exception caused by mCamera.getParameters()", e);
	    		mCamera = null;
	    		return parameters;
	    	}
	    } else {
	        return parameters;
	    }
	    
	    int bitrate_kbs = mProfile.getBitrateKbps();
	    currentFps      = mProfile.getVideoFps();
	    // Camera frame-rate ranges are scaled by 1000, so a 25 fps profile gives 25000.
	    int target_fps    = currentFps * 1000;

	    Log.d(TAG, "bitrate: "    + bitrate_kbs);
	    Log.d(TAG, "target_fps: " + target_fps);

	    List fpsRange = parameters.getSupportedPreviewFpsRange();
	    Log.d(TAG, "size= " + fpsRange.size());

	    boolean found = false;
	    for (int[] fpsRangeIterator : (List<int[]>) fpsRange) {
            Log.d(TAG, String.format("fps: [%d-%d]", fpsRangeIterator[0], fpsRangeIterator[1]));
            // A fixed 30000–30000 range is used whenever the camera lists it, whatever the
            // profile's frame rate.
            if (fpsRangeIterator[0] == 30000 && fpsRangeIterator[1] == 30000) {
                found = true;
            }
	    }

	    if (found) {
            Log.d(TAG, "setting FPS range [30000-30000]");
            parameters.setPreviewFpsRange(30000, 30000);
        }
	    else {
            Log.e(TAG, "NOT FOUND FPS range [30000-30000] - searching best range...");
            int selected_idx    = -1;
            int initial_fps_min = 0;
            int initial_fps_max = Integer.MAX_VALUE;

	        for (int itr = 0; itr < fpsRange.size(); itr++) {

                Log.d(TAG, String.format("fps: idx:%d [%d-%d]", itr, ((int[])fpsRange.get(itr))[0], ((int[])fpsRange.get(itr))[1]));

	            // pick the narrowest range that contains the target FPS
	            if (((int[])fpsRange.get(itr))[0] <= target_fps
	                    && ((int[])fpsRange.get(itr))[0] >= initial_fps_min
	            		&& ((int[])fpsRange.get(itr))[1] >= target_fps
	            		&& ((int[])fpsRange.get(itr))[1] <= initial_fps_max) {
	                // Each accepted range must lie inside the previous choice, so the narrowest
	                // range containing the target wins. Example: target 15000 with ranges
	                // 7000–30000, 15000–15000 and 10000–20000 selects 7000–30000, then
	                // 15000–15000, and rejects 10000–20000 because 10000 is below 15000.
	                initial_fps_min = ((int[])fpsRange.get(itr))[0];
	                initial_fps_max = ((int[])fpsRange.get(itr))[1];
	                Log.d(TAG, String.format("fps SELECTED: idx:%d [%d-%d]", itr, ((int[])fpsRange.get(itr))[0], ((int[])fpsRange.get(itr))[1]));
	                selected_idx = itr;
	            }
	        }

	        // No range contains the target. When the target is below every lower bound, the range
	        // with the lowest lower bound is used; otherwise the range with the highest upper
	        // bound is used. Example: target 60000 with 15000–30000 and 24000–30000 picks
	        // 15000–30000, the first range reaching the top.
	        if (selected_idx < 0) {
	            int idx_min        = 0;
	            int idx_max        = 0;
	            int fps_min        = Integer.MAX_VALUE;
	            int fps_max        = 0;

	            for (int itr = 0; itr < fpsRange.size(); itr++) {
	                if (((int[])fpsRange.get(itr))[0] < fps_min) {
	                	fps_min        = ((int[])fpsRange.get(itr))[0];
	                    idx_min        = itr;
	                }
	                if (((int[])fpsRange.get(itr))[1] > fps_max) {
	                	fps_max        = ((int[])fpsRange.get(itr))[1];
	                    idx_max        = itr;
	                }
	            }

	            if (target_fps < fps_min) {
	            	initial_fps_min = ((int[])fpsRange.get(idx_min))[0];
	            	initial_fps_max = ((int[])fpsRange.get(idx_min))[1];
	            }
	            else {
	            	initial_fps_min = fps_min;
	            	initial_fps_max = 0;
	            }

	            if (target_fps > initial_fps_max) {
	            	initial_fps_min = ((int[])fpsRange.get(idx_max))[0];
	            	initial_fps_max = ((int[])fpsRange.get(idx_max))[1];
	            }
	        }

            Log.d(TAG, String.format("setting FPS range [%d-%d]", initial_fps_min, initial_fps_max));
            parameters.setPreviewFpsRange(initial_fps_min, initial_fps_max);
        }

        {
        	// Uses mSupportedPreviewSizes, so openCamera must store that list before calling this
        	// method.
        	Point size = mProfile.getSize( mProfile.getVideoQualityIndex() );
        	mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, size.x, size.y);
        	parameters.setPreviewSize( mPreviewSize.width, mPreviewSize.height );
        }

		/**
		 *   set auto-focus.
		 */
		try {
			// Each optional setting sits in its own try, so a null supported list or an
			// unsupported call skips only that setting.
			if (parameters.getSupportedFocusModes().contains(
				    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
		}
		catch (final Exception e) {
		}
		/**
		 * Set white balance to auto
		 */
		try {
			if (parameters.getSupportedWhiteBalance().contains(
				Camera.Parameters.WHITE_BALANCE_AUTO))
			{
				parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			}
		} catch (final Exception e) {
		}


        /**
		 * Unlock white balance
		 */
		try {
			if (parameters.isAutoWhiteBalanceLockSupported()) {
				parameters.setAutoWhiteBalanceLock(false);
			}
		} catch (final Exception e) {
		}

		/**
		 * Unlock exposure
		 */
		try {
			if (parameters.isAutoExposureLockSupported()) {
				parameters.setAutoExposureLock(false);
			}
		} catch (final Exception e) {
		}

		Log.d(TAG, "MANUFACTURER: " + Build.MANUFACTURER);
		Log.d(TAG, "MODEL: " + Build.MODEL);
		
		return parameters;
	}

    /**
     * openCamera reads mTextureView without a null check, so this must be called before any path
     * that starts the camera.
     */
    @Override
	public void setPreviewTexture(MyTextureView mTextureView) {
    	Log.d(TAG, "setPreviewTexture");
    	this.mTextureView = mTextureView;
	}

    /**
     * Opens the currently selected camera and starts the preview.
     * @throws IOException 
     */
    private void openCamera() throws RuntimeException, IOException {
    	Log.d(TAG, "openCamera");
    	
        if (mActivity == null || mActivity.isFinishing())
            return;
        
        if (AppController.getInstance().isCameraTurnedOff()) {
        	return;
        }
        
        if (mProfile == null) {
        	mProfile = AppController.getInstance().getEngine().getTransmissor().getSelectedProfile();
        }

        // Maps the rotation to 0 to 3 so that the preview callback's comparison with raw
        // getRotation() values matches.
        final int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: 
            	mLastRotation = 0 ; 
            	break;
            case Surface.ROTATION_90: 
            	mLastRotation = 1 ;
            	break;
            case Surface.ROTATION_180: 
            	mLastRotation = 2 ;
            	break;
            case Surface.ROTATION_270: 
            	mLastRotation = 3 ;
            	break;
            default:
            	mLastRotation = 0 ;
        }
        
        numberOfCameras = getNumberOfCameras();
        frontFacingCameraId = getFrontFacingCameraId();
        mCameraOrientation = getCameraDisplayOrientation();
    	
        if (numberOfCameras < 1)
        	return;

        if (!(hasCamera || hasFrontCamera))
        	return;

        // Uses the front camera only when requested and found; otherwise falls back to id 0 and
        // records that the back camera is in use.
        mCurrentCameraId = 0;
        if (frontFaceCamSelected && frontFacingCameraId >= 0)
        	mCurrentCameraId = frontFacingCameraId;
        else
        	frontFaceCamSelected = false;

                try {
    				// An open failure leaves mCamera null, and every following step is skipped.
    				mCamera = Camera.open(mCurrentCameraId);
    				if (null != mCamera) {
    		        	int orientation = getCameraDisplayOrientation();
    		        	mCamera.setDisplayOrientation(orientation);
    		        }
    			} catch (RuntimeException e) {
    				Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
    				mCamera = null;
    			}
            	if (mCamera != null) {
                    SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
                    Camera.Parameters parameters;
                    try {
	                    parameters = mCamera.getParameters();
                    } catch (Exception e) {
                    	// On soft exception update the camera is most probably in a wrong state -> exit
                    	Log.e(TAG, "Exception caused by mCamera.getParameters()", e);
                    	mCamera = null;
                    	return;
                    }
                    // Kept in a field because setCameraFPS picks the preview size again from this
                    // list.
                    mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
                    
            		Point size = mProfile.getSize( mProfile.getVideoQualityIndex() );
            		mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, size.x, size.y);
            		
            		try {
            			// The texture buffer is sized to the chosen preview size; if that fails,
            			// the camera is released and setup stops.
            			surfaceTexture.setDefaultBufferSize(mPreviewSize.width, mPreviewSize.height);
    				} catch (Exception e) {
    					mCamera.release();
    					mCamera = null;
    					return;
    				}
            		
            		mTextureView.hideAvatar();
            		
                    mCamera.setPreviewTexture(surfaceTexture);
                    // Resets the throttle reference so the first frames after opening are measured
                    // from now.
                    initialTime = System.nanoTime();
                    
                    try {
                        mSupportedFormats = parameters.getSupportedPreviewFormats();
                    } catch (Exception e) {
                    	mSupportedFormats = null;
                    }
                    // When the list is unavailable, the camera's current format is the only
                    // candidate.
                    if(mSupportedFormats == null) {
                        int format = parameters.getPreviewFormat();
                        mSupportedFormats = new ArrayList<Integer>();
                        mSupportedFormats.add(Integer.valueOf(format));
                    }

                    // setCameraFPS reads fresh parameters from the camera, so the object read
                    // above is replaced; null here skips the rest of the setup.
                    parameters = setCameraFPS(); 
                    
                    for (Integer format : mSupportedFormats) {
                        Log.d(TAG, "getSupportedPreviewFormats: " + format);

                        // NV21 is chosen when listed; otherwise the camera's default format stays
                        // in place.
                        if (parameters != null && format == 17 /** ImageFormat.NV21 */) {
                            parameters.setPreviewFormat(format);
                        }
                    }

					if (parameters != null)
					{
						Camera.Size previewSize = parameters.getPreviewSize();
						int width = previewSize.width;
						int height = previewSize.height;

				        // At quarter turns the stream is transposed, so the view and encoder get
				        // height as width.
				        if (mCameraOrientation == 90
				        		|| mCameraOrientation == 270) {
				        	width = previewSize.height;
				        	height = previewSize.width;
				        }

				        if (mTextureView.isAvailable()) {
				            mTextureView.setStreamSize(width, height);
				            mTextureView.setAspectRatio( width, height );
				            mTextureView.configureTransform();
				        }

						// Failures here are only logged; encoder and callback setup still go
						// ahead.
						try {
							mCamera.setParameters(parameters);
					        mCamera.startPreview();
				        }
				        catch (Exception e) {
				        	Log.e(TAG, "Exception caused by startPreview()", e);
				        }
				        
				        // The hardware encoder is attempted only when not forced to software, the
				        // platform is KitKat or later and the setting enables it.
				        if (!this.forceSwEncoder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppController.getInstance().getAppSettings().isHwEncoderEnabled())
	                    {
	                    	switch (AppController.getInstance().getAppSettings().getHwEncoderType())
	                    	{
	                    	case H264: MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
	                    		break;
	                    	case H265: MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_HEVC;
		                    	break;
	                    	}
	                    	
	                    	Log.d(TAG,"openCamera HW Encoder: " + MIME_TYPE);
	                    	
	                    	// The whole codec list is read on Lollipop and later; older platforms
	                    	// enumerate codecs by index.
	                    	MediaCodecInfo[] codecs;
	                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	                    	{
	        	    	        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
	        	    	        codecs = mcl.getCodecInfos();
	                    	}
	                    	else
	                    	{
	        	    	        int numCodecs = MediaCodecList.getCodecCount();
	        	                codecs = new MediaCodecInfo[numCodecs];
	        	    	        for (int i = 0; i < codecs.length; i++) {
	        	    	            codecs[i] = MediaCodecList.getCodecInfoAt(i);
	        	    	        }
	                    	}
	    	    	        
	    	    	        MediaCodecInfo myCodecInfo = null;  
	    	    	        
	    	    	        // pick a non-Google encoder for the selected MIME type
	    	    	        for (int i = 0; i < codecs.length; i++) {
	    						// The loop keeps overwriting myCodecInfo, so the last matching
	    						// encoder in the list is used.
	    						String[] currentCodecTypes = codecs[i].getSupportedTypes();
	    						
	    						for (String s : currentCodecTypes) {
	    							
	    							if (codecs[i].isEncoder() && s.equalsIgnoreCase(MIME_TYPE)) {
	    								if (codecs[i].getName().contains("google")) continue;
	    								myCodecInfo = (codecs[i]);
	    							}
	    						}
	    	    	        }

	    	    	        // Apart from the size check, this block only logs the chosen codec's
	    	    	        // capabilities.
	    	    	        if (myCodecInfo != null) {
	    	    	        	Log.d(TAG, myCodecInfo.getName());
		    	    	        MediaCodecInfo.CodecCapabilities capabilities = myCodecInfo.getCapabilitiesForType(MIME_TYPE);
		    	    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		    	    	        	Log.d(TAG, "getMaxSupportedInstances: "+capabilities.getMaxSupportedInstances());
		    	    	        
		    	    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		    		    	        Log.d(TAG, capabilities.getDefaultFormat().toString());
		    	    	        
		    	    	        for (int c : capabilities.colorFormats)
		    	    	    		  Log.d(TAG, "colorFormat: "+c);
		    	    	        
		    	    	        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
		    	    	        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
		    	    	        	Log.d(TAG, "CodecProfileLevel: profile: " + profileLevel.profile + " - level: " + profileLevel.level);
		    	    	        }

		    	    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		    	    	        {
			    	    	        MediaCodecInfo.VideoCapabilities vCaps = capabilities.getVideoCapabilities();

			    	    	        boolean isSizeSupported = vCaps.isSizeSupported(width,height);
			    	    	        
			    	    	        // size not supported by the HW encoder: fall back to VP9 or a lower profile
			    	    	        if (!isSizeSupported)
			    	    	        {
			    	    	        	// For the first profile, the app switches to VP9, forces
			    	    	        	// the software path and restarts the camera; the nested
			    	    	        	// open then skips this block. For other profiles, the
			    	    	        	// profile is lowered and this open returns before the
			    	    	        	// preview callback is installed.
			    	    	        	try {
				    	    	        	if (mProfile.getIndex() == 0)
				    	    	        	{
				    	    	        		AppController.getInstance().setVideoCodecVP9();
				    	    	              forceSwEncoder = true;
				    	    	              restartCamera();
				    	    	    	      return;
				    	    	        	}
				    	    	        	else
				    	    	        	{
				    	    	        		AppController.getInstance().decreaseVideoTxProfile();
				    	    	        		return;
				    	    	        	}
			    	    	        	} catch (Exception e) {
			    	    	        		AppController.getInstance().decreaseVideoTxProfile();
			    	    	        		return;
			    	    	        	}
			    	    	        }
			    	    	        else
			    	    	        	Log.d(TAG, "isSizeSupported: "+width + "x" + height + " - " + isSizeSupported);
			    	    	
    			    	    	    Log.d(TAG, "getBitrateRange: " + vCaps.getBitrateRange().toString());
    			    	    	    
    			    	    	    if (isSizeSupported)
    			    	    	    	Log.d(TAG, "getSupportedFrameRatesFor: " + vCaps.getSupportedFrameRatesFor(width, height));
    			    	    	        
    			    	    	    MediaCodecInfo.EncoderCapabilities eCaps = capabilities.getEncoderCapabilities();
    			    	    	        
    		    	    	        Log.d(TAG, "getComplexityRange: " + eCaps.getComplexityRange().toString());
    	    	    	            Log.d(TAG, "isBitrateModeSupported: BITRATE_MODE_CQ: " + eCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ));
    	    	    	            Log.d(TAG, "isBitrateModeSupported: BITRATE_MODE_VBR: " + eCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR));
    	    	    	            Log.d(TAG, "isBitrateModeSupported: BITRATE_MODE_CBR: " + eCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR));
		    	    	        }
	    	    	        }
	    	    	        
	                    	// Initialize the hardware encoder
                            MediaFormat formatInput = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                            // Example: a 1000 kbps profile gives (1000 − 20) × 850 = 833000. Key
                            // frames every 2 seconds, CBR on Lollipop and later, and semi-planar
                            // YUV input are requested.
                            formatInput.setInteger(MediaFormat.KEY_BIT_RATE, (mProfile.getBitrateKbps() - 20) * 850);
                            formatInput.setInteger(MediaFormat.KEY_FRAME_RATE, currentFps);
                            formatInput.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                formatInput.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                            }
                            formatInput.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                            try {
                                // An empty name is passed when no specific codec was found. On any
                                // failure the encoder is stopped and cleared, and frames fall back
                                // to the software path.
                                encoder = new MediaCodecEncoder(MIME_TYPE,myCodecInfo != null ? myCodecInfo.getName() : "");
                                encoder.Start();
                                encoder.Configure(formatInput);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (encoder != null)
                                    encoder.Stop();
                                encoder = null;
                            }
				        }
				        
                        // With buffered callbacks, frames arrive only in buffers queued by
                        // addCallbackBuffer; one buffer is queued and the callback returns it
                        // after each frame.
                        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
                        // 1.5 bytes per pixel fits NV21; 640×480 needs 460800 bytes. Swapping
                        // width and height does not change the product.
                        int bufferSize = (int)(width * height * 1.5); // allocate a big enough buffer
                        try {
	                        if (camera_preview_buffer == null)
	                        	camera_preview_buffer = new byte[bufferSize];
	                        if (camera_preview_buffer.length != bufferSize) {
	                        	Log.e(TAG, "Reallocating camera_preview_buffer");
	                        	camera_preview_buffer = null;
	                        	camera_preview_buffer = new byte[bufferSize];
	                        }
	    			        mCamera.addCallbackBuffer(camera_preview_buffer);
                        } catch (Exception e) {
                        	Log.e(TAG, "Exception for allocation of camera_preview_buffer", e);
                        	camera_preview_buffer = null;
                        }
					}
            	}
    }

    /**
     * Stops the poster thread first: it lowers the flag, quits its looper, waits up to one second
     * and drops the weak reference. It then clears pending messages, releases the camera and stops
     * the encoder.
     */
    private void closeCamera() {
    	Log.d(TAG, "closeCamera");
    	
    	if (imagePoster != null)
    	{
    		imagePoster.stopThread();
    		if (imagePosterHandler != null)
    			imagePosterHandler.getLooper().quit();
    		try {
                imagePoster.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    		imagePoster.releaseRessource();
        	imagePoster = null;
    	}
    	
    	if (imagePosterHandler != null)
    	{
    		Log.e(TAG, "available_object checking for message in the queue");
    		imagePosterHandler.removeCallbacksAndMessages(null);
    		// If the single pool object was in flight when the loop stopped, a new one is added so
    		// that a later software path still finds one object.
    		if ((availableObject != null) && availableObject.peek() == null) {
    			Log.e(TAG, "available_object.peek shows an empty BlockingQueue: Object was lost during stop");
    			/**  Add a new object back into this queue */
    			final AsyncImageObject lAsyncImageObject = new AsyncImageObject();
				if (!availableObject.add(lAsyncImageObject)) {
					Log.e(TAG, "available_object.add failure");
				}
            }
    	}
    	imagePosterHandler = null;
    	
    	if (mCamera != null) {
    		Log.d(TAG, "stopping camera");
    		// The callback is detached before stopping, so no frame reaches a camera that is being
    		// released.
    		mCamera.setPreviewCallback(null);
    		mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    	
    	// Zero forces the first frame after the next open to reconfigure the texture view.
    	mLastVideoWidth = 0;
	    mLastVideoHeight = 0;
	    
	    if (encoder != null)
		{
	    	Log.d(TAG, "stopping encoder");
			encoder.Stop();
		}
	    encoder = null;
    }

    private void updatePreview() {
    	Log.d(TAG, "updatePreview");

    }

    /**
     * Returns 0 without camera features. If the platform query throws, it assumes one camera.
     */
    private int getNumberOfCameras() {
    	if (hasCamera || hasFrontCamera)
    	{
	    	try {
	            return Camera.getNumberOfCameras();
		    } catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	
	    	return 1;
    	}
    	
    	return 0;
    }

    // returns -1 if not found
    private int getFrontFacingCameraId() {
    	if ( !(hasCamera || hasFrontCamera) ) return -1;
    	
    	try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i=0; i<getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            }
	    } catch (Exception e) {
			e.printStackTrace();
		}
        return -1;
    }
    
    /**
     * Combines the display rotation with the sensor mounting angle. For the front camera the
     * result is mirrored: mounting 270 at display 0 gives (270 + 0) % 360 = 270, then (360 − 270)
     * % 360 = 90. For the back camera, mounting 90 at display 90 gives (90 − 90 + 360) % 360 = 0.
     * Returns 0 when the camera info cannot be read.
     */
    private int getCameraDisplayOrientation() {
    	int degrees = 0;
    	
    	int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
        case Surface.ROTATION_0: degrees = 0; break;
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
        }
        
    	if ( !(hasCamera || hasFrontCamera) )
    		return 0;
    	
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( mCurrentCameraId, info);

            int result;

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }

            return result;
        }
        catch (Exception e) {
        	Log.e(TAG, "getCameraDisplayOrientation" + e.getLocalizedMessage());
        }
        
        return 0;
    }
	
	@Override
	public void flipCamera() {
		switchCamera();
	}

	/**
	 * Writes into output with the same width and height as the input. For 90 and 270 each output
	 * coordinate reads from the swapped axes, scaled to the other dimension. Example: width 4,
	 * height 2, rotation 90: output (1,1) reads xi = 4 × 1 / 2 = 2, yi = 2 × 1 / 4 = 0, flipped to
	 * yi = 1. The interleaved chroma pair at half resolution is copied for every pixel.
	 */
	public static void rotateNV21(final byte[] input, final byte[] output, final int width,
	  final int height, final int rotation) {
	 
	  final boolean swap = (rotation == 90 || rotation == 270);
	  final boolean yflip = (rotation == 90 || rotation == 180);
	  final boolean xflip = (rotation == 270 || rotation == 180);
	  for (int x = 0; x < width; x++) {
	    for (int y = 0; y < height; y++) {
	   
	      final int xo = x, yo = y;
	      int xi = xo, yi = yo;
	   
	      if (swap) {
	        xi = width * yo / height;
	        yi = height * xo / width;
	      }
	   
	      if (yflip) {
	        yi = height - yi - 1;
	      }
	   
	      if (xflip) {
	        xi = width - xi - 1;
	      }
	   
	      output[width * yo + xo] = input[width * yi + xi];
	      final int fs = width * height;
	      final int halfWidth = (width >> 1);
	   
	      // interleaved VU plane follows the Y plane
	      final int aiu = fs + 2 * ((yi >> 1) * halfWidth + (xi >> 1));
	      final int aou = fs + 2 * (halfWidth * (yo >> 1) + (xo >> 1));
	   
	      output[aou] = input[aiu];
	      output[aou + 1] = input[aiu + 1];
	    }
	  }
	}

	// width and height should be multiple of 16 but does not have to be
	public static byte[] rotateYUV420Degree90(byte[] data, int width, int height) 
	{
		byte [] yuv = new byte[width*height*3/2];
	    // Rotate the Y luma
	    int i = 0;
	    for(int x = 0;x < width;x++) {
	        for(int y = height-1;y >= 0;y--) {
	            yuv[i] = data[y*width+x];
	            i++;
	        }
	    }
	    // Rotate the U and V color components 
	    i = width*height*3/2-1;
		for(int x = width-1;x > 0;x=x-2) 
		{
			for(int y = 0;y < height/2;y++) 
			{
				yuv[i] = data[(width*height)+(y*width)+x];
				i--;
				yuv[i] = data[(width*height)+(y*width)+(x-1)];
				i--;
			}
		}
		return yuv;
	}

	/**
	 * Reverses the luma byte by byte and the chroma pair by pair while keeping each pair's order:
	 * chroma bytes V0 U0 V1 U1 become V1 U1 V0 U0. Only width × height is used, so the order of
	 * the two arguments does not matter.
	 */
	public static byte[] rotateYUV420Degree180(byte[] data, int width, int height) 
	{
		byte [] yuv = new byte[width*height*3/2];
		int i = 0;
		int count = width*height; 
		for (int x = count-1;x >= 0;x--) 
		{
			yuv[i] = data[x];
			i++;
		}
		// reverse the chroma plane pair by pair, keeping the order inside each pair
		for (int x = width*height*3/2-1;x >= count;x=x-2)
		{
			yuv[i] = data[x-1];
			i++;
			yuv[i] = data[x];
			i++;
		}
		return yuv;
	}

	/**
	 * Transposes the luma and the interleaved chroma pairs column by column and then rotates the
	 * result by 180°. A transpose followed by a half turn gives the quarter-turn opposite to
	 * rotateYUV420Degree90.
	 */
	public static byte[] rotateYUV420Degree270(byte[] data, int width, int height) 
	{
		byte[] yuv = new byte[width*height*3/2];
		int nWidth = 0, nHeight = 0;
		int wh = 0;
		int uvHeight = 0;
		if(width != nWidth || height != nHeight)
		{
		    nWidth = width;
		    nHeight = height;
		    wh = width * height;
		    uvHeight = height >> 1; // uvHeight = height / 2
		}
		//旋转Y
		int k = 0;
		for(int i = 0; i < width; i++) {
		    int nPos = 0;
		    for(int j = 0; j < height; j++) {
		        yuv[k] = data[nPos + i];
		        k++;
		        nPos += width;
		    }
		}
		for (int i = 0; i < width; i+=2) {
		    int nPos = wh;
		    for (int j = 0; j < uvHeight; j++) {
		        yuv[k] = data[nPos + i];
		        yuv[k + 1] = data[nPos + i + 1];
		        k += 2;
		        nPos += width;
		    }
		}
		return rotateYUV420Degree180(yuv,width,height);
	}
	
	/**
	 * True whenever a Camera object is held, even if startPreview failed.
	 */
	@Override
	public boolean isRunning() {
		return mCamera != null ? true : false;
	}

	@Override
	public void pauseCamera() {
		closeCamera();
	}

	@Override
	public void resumeCamera() {
		restartCamera();
	}

	AsyncImagePoster imagePoster; ///< Asynchronously posts captured frames to the controller
	Handler imagePosterHandler = null; ///< The Handler for Asynchronous Images processing, instantiated in AsyncImagePoster.run
	VideoOrientationCompatibility videoOrientationCompatibility; ///< handle the orientation of the video


	
	/**
	 * Reusable copy of one frame plus the stride, orientation and facing values the poster thread
	 * needs, passed between threads through availableObject.
	 */
	private class AsyncImageObject {
		private int size;
		private byte[] data;
		private int strideY;
		private int strideU;
		private int cameraOrientation;
		private boolean frontFaceCamSelected;

		public AsyncImageObject() {
			size = 0;
			data = null;
		}

		public AsyncImageObject(final byte[] aData, final int aDataSize) {
			size = aDataSize;
			data = new byte[size];
			System.arraycopy(aData, 0, data, 0, size);
		}
		
		/**
		 * The array is reallocated only when the frame length changes or there is none yet, so
		 * steady streaming reuses one array. The copy is taken before the camera buffer is handed
		 * back.
		 */
		public void updateImage(byte[] aData, final int aDataSize, final int strideY, final int strideU, final int cameraOrientation, final boolean frontFaceCamSelected) {
			if ((size != aDataSize) || (data == null)) { // reallocate only when the size changes
				data = new byte[aDataSize];
			}
			size = aDataSize;

			this.strideY = strideY; // width of Y buffer
			this.strideU = strideU; // width of U buffer
			this.cameraOrientation = cameraOrientation;
			this.frontFaceCamSelected = frontFaceCamSelected;
			System.arraycopy(aData, 0, data, 0, size);
		}

	}

    BlockingQueue<AsyncImageObject> availableObject; ///< AsyncImagePoster management object for thread data exchange

    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        /**
         * The message is stored in the fragment arguments, so it is still available when the
         * dialog is recreated.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Dismissing the dialog finishes the host activity.
                            activity.finish();
                        }
                    })
                    .create();
        }

    }

}
