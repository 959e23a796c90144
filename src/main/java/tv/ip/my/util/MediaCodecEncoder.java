/*
 * Encodes raw camera frames with an Android MediaCodec encoder and hands the results to
 * AppController as H.264 or H.265 buckets. OnRecvData and encodeData push frames into a 3-slot
 * queue. A transform thread converts NV21 to NV12, rotates each frame, timestamps it and moves it
 * into a 15-slot queue. This thread's run loop feeds that queue to the codec and drains the
 * encoded output. Configure must succeed before any frame is accepted, Start launches both
 * threads, and Stop clears the running flag so both loops end. A frame that meets a full queue is
 * dropped.
 */
package tv.ip.my.util;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.fragments.CameraVideoFragment;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;

public class MediaCodecEncoder extends Thread {

	private static final boolean VERBOSE = true;
	private static final String LOG_TAG = "MediaCodecEncoder";

	private String codecName = "";

	/**
	 * Timeout in microseconds for each dequeue call, so one call waits at most 10 ms.
	 */
	private static final long mTimeoutUs = 10000;
	/**
	 * Volatile because the caller's thread, the transform thread and the encoder thread all read
	 * these flags.
	 */
	volatile boolean m_bRunning;
	volatile boolean m_bConfigured;
	private MediaCodec mMediaCodec;
	private MediaFormat mediaFormat;
	private String mimeType;
	private AppSettings.VideoCodec videoCodec;

	public static interface OutputFormatChangedListener {
		public void outputFormatChanged(int width, int height);
	}

	MyHeartTransmissor.Profile profile;

	private OutputFormatChangedListener mOutputFormatChangedListener = null;

	private Handler mHandler;
	private ArrayBlockingQueue<VideoBucket> bufferQueue = new ArrayBlockingQueue<VideoBucket>(15);
	private ArrayBlockingQueue<VideoBucket> transformBufferQueue = new ArrayBlockingQueue<VideoBucket>(3);
	/**
	 * Base for frame timestamps, in microseconds, set in Configure.
	 */
	long startUs;

	/**
	 * Last output size reported to the listener; starting at 0 makes the first encoded buffer
	 * trigger a notification.
	 */
	int width = 0;
	int height = 0;

	public OutputFormatChangedListener getOutputFormatChangedListener() {
		return mOutputFormatChangedListener;
	}

	/**
	 * With a listener and no handler, a Handler is built on the calling thread's Looper, and the
	 * call throws if that thread has none; a null listener turns notifications off.
	 */
	public void setOutputFormatChangedListener(OutputFormatChangedListener l, Handler handler) {
		mOutputFormatChangedListener = l;
		mHandler = handler;
		if (mOutputFormatChangedListener != null && mHandler == null) {
			if (Looper.myLooper() == null) {
				throw new IllegalArgumentException("Looper doesn't exist in the calling thread");
			}
			mHandler = new Handler();
		}
	}

	public MediaCodecEncoder(String mime, String preferredEncoder) {
		Log.d(LOG_TAG, "MediaCodecEncoder");
		mimeType = mime;
		codecName = preferredEncoder;
		videoCodec = AppController.getInstance().getAppSettings().getHwEncoderType();

		Log.d(LOG_TAG, "MediaCodecEncoder: " + mimeType);
		videoTransformThreadRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "transform thread run");
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY); // Configura como alta prioridade

				try {
					while (m_bRunning) {
						// Polls every pass instead of blocking, so the loop can see m_bRunning go
						// false.
						if (!transformBufferQueue.isEmpty()) {
							VideoBucket b = transformBufferQueue.poll();
							if (b != null) {

								byte[] rotateBuff = null;
								byte[] buff;
								if (b.getFormat() == ImageFormat.NV21) {
									// NV12 needs one luma byte per pixel plus half as many chroma
									// bytes, e.g. 640x480 gives 307200 + 153600 = 460800 bytes.
									buff = new byte[b.getWidth() * b.getHeight() * 3 / 2];
									NV21ToNV12(b.getBuffer(), buff, b.getWidth(), b.getHeight());
								} else {
									buff = b.getBuffer();
								}

								// For 90 and 270 the front camera gets the opposite rotation to
								// the back camera, and 180 is the same for both.
								switch (cameraOrientation) {
									case 90:
										if (frontFaceCamSelected) {
											rotateBuff = CameraVideoFragment.rotateYUV420Degree270(buff, b.getHeight(), b.getWidth());
										} else {
											rotateBuff = CameraVideoFragment.rotateYUV420Degree90(buff, b.getHeight(), b.getWidth());
										}
										break;

									case 180:
										rotateBuff = CameraVideoFragment.rotateYUV420Degree180(buff, b.getWidth(), b.getHeight());

										break;

									case 270:
										if (frontFaceCamSelected) {
											rotateBuff = CameraVideoFragment.rotateYUV420Degree90(buff, b.getHeight(), b.getWidth());
										} else {
											rotateBuff = CameraVideoFragment.rotateYUV420Degree270(buff, b.getHeight(), b.getWidth());
										}
										break;
									default:
										// Any other orientation, including 0, passes the frame
										// through unrotated.
										rotateBuff = buff;
								}

								b.setBuffer(rotateBuff);
								b.setSize(rotateBuff.length);
								// Microseconds since Configure, the unit MediaCodec expects for
								// presentation times.
								b.setTimestamp(System.nanoTime() / 1000 - startUs);

								// When the encoder queue is full, the frame is dropped.
								if (bufferQueue.remainingCapacity() > 0) {
									bufferQueue.add(b);
								}
							}
						}
						try {
							// Sleeps 10 ms on every pass, even after handling a frame, which caps
							// this stage at about 100 frames a second.
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
				} finally {
					Log.d(LOG_TAG, "closing transform thread");
					// Frames still waiting when the thread stops are discarded.
					transformBufferQueue.clear();
				}
			}
		};

		videoTransformThread = new Thread(videoTransformThreadRunnable, "transform codec thread");
	}

	private boolean frontFaceCamSelected;
	private int cameraOrientation;

	/**
	 * Stores orientation and camera side for the transform thread to read later. It also counts
	 * frames, publishing the count as inputFPS after each span of 1000 ms or more. A frame that
	 * arrives while stopped is only logged and still goes on to encodeData.
	 */
	public void OnRecvData(VideoBucket b, int cameraOrientation, boolean frontFaceCamSelected) throws IllegalStateException, IOException {

		this.frontFaceCamSelected = frontFaceCamSelected;
		this.cameraOrientation = cameraOrientation;


		long now = System.currentTimeMillis();
		if (now >= lastFPS + 1000) {
			String fps = "@" + frames + " fps)";

			Log.d("FPSLOG", "OnRecvData: fps: " + frames);
			inputFPS = frames;
			frames = 0;
			lastFPS = now;
		}
		frames++;

		if (m_bRunning == false)
			Log.e(LOG_TAG, "Thread NOT RUNNING 0 data ignored");
		encodeData(b);

	}


	public void Start() {
		Log.d(LOG_TAG, "Start");
		// A second Start while running is ignored.
		if (m_bRunning) return;

		m_bRunning = true;
		this.start();
		videoTransformThread.start();
	}

	/**
	 * Stop only lowers the flag; each thread ends after its current pass, and the encoder thread
	 * then stops and releases the codec.
	 */
	public void Stop() {
		Log.d(LOG_TAG, "Stop");
		if (m_bRunning == false) return;
		m_bRunning = false;
	}

	/**
	 * The format is stored on every call, but the codec is built only on the first call with a
	 * non-null format.
	 */
	public void Configure(MediaFormat format) throws IllegalStateException, IOException {
		mediaFormat = format;
		if (!m_bConfigured && mediaFormat != null) {
			Configure();
		}
	}

	private void Configure() throws IllegalStateException, IOException {
		Log.d(LOG_TAG, "Configure");
		if (m_bConfigured) {
			Log.e(LOG_TAG, "Encoder is already configured");
			return;
		}

		Log.d(LOG_TAG, "Configure: " + mimeType);

		// A named codec is used when one was given; otherwise the platform picks an encoder for
		// the MIME type.
		if (!codecName.isEmpty()) {
			mMediaCodec = MediaCodec.createByCodecName(codecName);
		} else {
			mMediaCodec = MediaCodec.createEncoderByType(mimeType);
		}

		startUs = System.nanoTime() / 1000;
		mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		Bundle bundle = new Bundle();

		Log.d(LOG_TAG, "Encoder configured.");
		mMediaCodec.start();
		Log.d(LOG_TAG, "Encoder initialized.");

		m_bConfigured = true;

		// The profile is read here because encodeData needs its target frame rate.
		profile = AppController.getInstance().getEngine().getTransmissor().getSelectedProfile();


	}

	private int frames = 0;
	private long lastFPS = 0;
	private int inputFPS = -1, outputFPS = -1;
	private int realFrames = 0;
	private long realLastFPS = 0;
	private int lowerFpsCount = 0;

	/**
	 * Frames are dropped until Configure has run. A frame that finds the transform queue full is
	 * dropped and not counted. About once a second the accepted count is checked against the
	 * profile's fps. For example, with a target of 30 and 14 accepted, 14 < 15 increments
	 * lowerFpsCount. The fourth low second in a row (4 > 3) lowers the TX profile, and so does
	 * every further low second, because the count only resets on a good second.
	 */
	private void encodeData(VideoBucket b) throws IllegalStateException {

		if (m_bConfigured == false) {
			Log.e(LOG_TAG, "Encoder is not configured yet.");
			return;
		}


//FPS control


		if (transformBufferQueue.remainingCapacity() > 0) {

			transformBufferQueue.add(b);

			long now = System.currentTimeMillis();
			if (now >= realLastFPS + 1000) {
				Log.d("FPSLOG", "encodeData: REAL FPS: " + realFrames);
				outputFPS = realFrames;
				realFrames = 0;
				realLastFPS = now;

				int desiredFps = profile.getVideoFps();

				Log.d("FPSLOG", "encodeData: desireFps: " + desiredFps);
				if (desiredFps > 0 && outputFPS > 0) {


					// if fps stays below half of the selected one, reduce the transmit quality
					if (outputFPS < desiredFps / 2) {

						lowerFpsCount++;
						Log.e("FPSLOG", "LOWER FPS");
						if (lowerFpsCount > 3) {
							Log.e("FPSLOG", "LOWER FPS -> Decreasing TX Profile");
							AppController.getInstance().decreaseVideoTxProfile();
						}
					} else {
						lowerFpsCount = 0;
					}

				}


			}
			realFrames++;

		}
	}

	/**
	 * Latest codec config buffer, replaced each time the codec emits a new one.
	 */
	private VideoBucket spsData;
	private VideoBucket ppsData;
	private Runnable videoTransformThreadRunnable;
	private Thread videoTransformThread;

	@Override
	public void run() {
		Log.d(LOG_TAG, "encoder thread run");

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY); // Configura como alta prioridade

		try {
			while (m_bRunning) {
				// Sleeps instead of spinning until Configure has created and started the codec.
				if (m_bConfigured && mMediaCodec != null) {
					// Input is dequeued only when a frame is waiting, but output is drained on
					// every pass.
					if (!bufferQueue.isEmpty()) {

						int inputBufferId = mMediaCodec.dequeueInputBuffer(mTimeoutUs);
						if (inputBufferId >= 0) {

							// Before Lollipop (API 21) the buffer array has to be used
							ByteBuffer inputBuffer;
							if (Build.VERSION.SDK_INT < 21) {
								inputBuffer = mMediaCodec.getInputBuffers()[inputBufferId];
							} else {
								inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
							}

							if (inputBuffer != null) {

								inputBuffer.clear();

								VideoBucket b = bufferQueue.poll();
								try {
									inputBuffer.put(ByteBuffer.wrap(b.getBuffer()));
									// The byte count and timestamp come from the bucket; a failure
									// is only logged.
									mMediaCodec.queueInputBuffer(inputBufferId, 0, b.getSize(), b.getTimestamp(), 0);
								} catch (Exception e) {
									Log.e(LOG_TAG, e.toString());
								}
							}
						}
					}

					MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

					int outputBufferId = mMediaCodec.dequeueOutputBuffer(bufferInfo, mTimeoutUs);


					if (outputBufferId >= 0) {

						ByteBuffer[] codecOutputBuffers;
						ByteBuffer outputBuffer;

						// Before Lollipop (API 21) the buffer array has to be used
						if (Build.VERSION.SDK_INT < 21) {
							codecOutputBuffers = mMediaCodec.getOutputBuffers();
							// Get the output buffer
							outputBuffer = codecOutputBuffers[outputBufferId];
							outputBuffer.clear();
						} else {
							outputBuffer = mMediaCodec.getOutputBuffer(outputBufferId);
						}

						// Copies exactly bufferInfo.size bytes; on older APIs clear() first resets
						// the buffer position to 0.
						byte[] b = new byte[bufferInfo.size];
						//  BUFFER_FLAG_CODEC_CONFIG indicates SPS / PPS data on Android.
						outputBuffer.get(b);

						boolean keyframe = false;

						// The config buffer is stored and is also sent below as an ordinary
						// bucket.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
							// keep the codec config to send it again before each keyframe
							ByteBuffer spsPpsVps = ByteBuffer.wrap(b);
							if (spsData != null) {
								spsData.free();
								spsData = null;
							}
							spsData = new VideoBucket();
							spsData.init(spsPpsVps.array(), spsPpsVps.capacity(), 0, 0);
							spsData.setKeyframe(true);
						}

						// Flag bit 1 marks a key frame on both API branches.
						if (Build.VERSION.SDK_INT < 21) {
							if ((bufferInfo.flags & 1) == 1) {
								keyframe = true;
							}
						} else {
							if ((bufferInfo.flags & 1) == 1) {
								keyframe = true;
							}
						}

						VideoBucket bucket = new VideoBucket();
						bucket.init(b, b.length, 0, 0);
						bucket.setKeyframe(keyframe);

						// send the codec config before each keyframe
						if (keyframe && spsData != null) {

							// The codec type was read once in the constructor, and a value other
							// than H264 or H265 sends nothing.
							if (videoCodec == AppSettings.VideoCodec.H264) {
								AppController.getInstance().onVideoCapturedH264(spsData);

							} else if (videoCodec == AppSettings.VideoCodec.H265) {
								AppController.getInstance().onVideoCapturedH265(spsData);
							}

						}

						if (videoCodec == AppSettings.VideoCodec.H264) {
							AppController.getInstance().onVideoCapturedH264(bucket);

						} else if (videoCodec == AppSettings.VideoCodec.H265) {
							AppController.getInstance().onVideoCapturedH265(bucket);
						}

						// free bucket
						bucket.free();

						mMediaCodec.releaseOutputBuffer(outputBufferId, false);

						// Checked after every output buffer; only a change in width or height
						// reaches the listener.
						MediaFormat newFormat = mMediaCodec.getOutputFormat();
						int newWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH);
						int newHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT);

						if (newWidth != width || newHeight != height) {
							width = newWidth;
							height = newHeight;

							// notify to listener
							if (mOutputFormatChangedListener != null) {
								// notify only size changed
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										// Reads the fields when the runnable runs, not when it was
										// posted.
										mOutputFormatChangedListener.outputFormatChanged(width, height);
									}
								});
							}
						}
					}

				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			}
		} finally {
			// The codec is stopped only if it was configured, with errors ignored, and is always
			// released. m_bConfigured is reset so a later Configure builds a new codec.
			Log.d(LOG_TAG, "closing encoder thread");
			if (mMediaCodec != null) {
				Log.d(LOG_TAG, "closing encoder");
				if (m_bConfigured) {

					Log.d(LOG_TAG, "stopping encoder");
					try {
						mMediaCodec.stop();
					} catch (Exception e) {
					}
				}
				Log.d(LOG_TAG, "releasing encoder");
				mMediaCodec.release();
				mMediaCodec = null;
			}

			m_bConfigured = false;
			bufferQueue.clear();
		}
	}

	/**
	 * Copies the luma plane unchanged, then swaps each interleaved chroma pair from VU to UV, e.g.
	 * V0 U0 V1 U1 becomes U0 V0 U1 V1. The chroma area holds frameSize/2 bytes, so each loop steps
	 * over it two bytes at a time.
	 */
	private void NV21ToNV12(byte[] nv21, byte[] nv12, int width, int height) {

		// A null array leaves the output untouched.
		if (nv21 == null || nv12 == null) return;

		int frameSize = width * height;
		int i, j;

		System.arraycopy(nv21, 0, nv12, 0, frameSize);
		for (i = 0; i < frameSize; i++) {
			nv12[i] = nv21[i];
		}
		for (j = 0; j < frameSize / 2; j += 2) {
			nv12[frameSize + j + 1] = nv21[j + frameSize];
		}
		for (j = 0; j < frameSize / 2; j += 2) {
			nv12[frameSize + j] = nv21[j + frameSize + 1];
		}
	}


}
