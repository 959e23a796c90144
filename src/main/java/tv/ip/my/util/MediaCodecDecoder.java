/*
 * A decoder thread that plays encoded video frames to a Surface with a MediaCodec decoder for one
 * mime type. The caller sets a surface, calls Configure and Start, then pushes frames through
 * OnRecvEncodedData, which queues them for the thread. The run loop moves queued frames into codec
 * input buffers, renders each decoded output buffer to the surface, and posts size changes and
 * closing to the listener's handler. The volatile flags m_bRunning and m_bConfigured are shared
 * between the calling thread and the decoder thread. Configure may come before or after Start,
 * since the loop idles until the codec is ready.
 */
package tv.ip.my.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.myheart.VideoBucket;

public class MediaCodecDecoder extends Thread {

    private final static boolean VERBOSE = true;
    private final static String LOG_TAG = "MediaCodecDecoder";
    // The interface for update the format change.
    public interface OutputFormatChangedListener{
        public void outputFormatChanged (int mWidth, int mHeight);
        public void closed ();
    };
    Surface mSurface;
    /**
     * Set by Start and Stop on the calling thread and read by the loop; clearing it ends the loop,
     * and the finally block then releases the codec.
     */
    volatile boolean m_bRunning;
    /**
     * Becomes true only after the codec has started, so the loop and decodeData never touch a
     * codec that is only half set up.
     */
    volatile boolean m_bConfigured;
    long startMs;
    private MediaCodec mMediaCodec;
    /**
     * Ten milliseconds, the longest wait for each dequeue call, so one pass of the loop blocks at
     * most about 20 ms and a Stop is noticed soon.
     */
    private static final long mTimeoutUs = 10000L;
    private String mimeType = null;
    private OutputFormatChangedListener mOutputFormatChangedListener = null;
    private Handler mHandler;
    /**
     * A bounded hand-off of up to 15 frames from the receiving thread to the decoder thread.
     */
    private ArrayBlockingQueue<VideoBucket> bufferQueue = new ArrayBlockingQueue<VideoBucket>(15);

    public MediaCodecDecoder(String mediaType) {
        if(VERBOSE) Log.d (LOG_TAG, "MediaCodecDecoder");
        mimeType = mediaType;
        if(VERBOSE) Log.d (LOG_TAG, "MediaCodecDecoder: "+ mimeType);
    }

    public OutputFormatChangedListener getOutputFormatChangedListener() {return mOutputFormatChangedListener;}

    /**
     * Set the listener for output format Changes.
     * <p/>
     * If no handler is given, one is created on the calling thread's looper.
     *
     * @param listener target listener.
     */
    public void setOutputFormatChangedListener(OutputFormatChangedListener listener, Handler handler) {
        mOutputFormatChangedListener = listener;
        mHandler = handler;
        // A handler is needed only when there is a listener; new Handler() binds to the calling
        // thread's looper, so callbacks run on that thread, and a thread with no looper gets an
        // exception instead.
        if(listener != null && mHandler == null){
            if(Looper.myLooper() != null){
                mHandler = new Handler();
            }else{
                throw new IllegalArgumentException(
                        "Looper doesn't exist in the calling thread");
            }
        }
    }

    /**
     * Frames are logged and dropped when the thread is not running, the surface is missing or
     * invalid, or the codec is not configured.
     */
    public void OnRecvEncodedData(VideoBucket bucket) throws IllegalStateException, IOException {
        if (!m_bRunning) {
            Log.e(LOG_TAG, "Thread NOT RUNNING 0 data ignored");
            return;
        }
        if ((mSurface != null) && mSurface.isValid()){
            if (!m_bConfigured) {
                Log.e(LOG_TAG, "Decoder not configured");
                return;
            }
            decodeData(bucket);
        }
        else {
        	Log.e(LOG_TAG, "mSurface == null || !mSurface.isValid()");
        }
    }

    public void SetSurface (Surface surface) {
        if(VERBOSE) Log.d (LOG_TAG, "SetSurface");
        // Only the first surface is kept; later calls leave it in place.
        if (null == mSurface) {
            mSurface = surface;
        }
    }

    public void Start () {
        if(VERBOSE) Log.d (LOG_TAG, "Start");
        if (m_bRunning) return;
        // The flag is set before start() so the loop sees true on its first check.
        m_bRunning = true;
        start ();
    }
    public void Stop () {
        if(VERBOSE) Log.d (LOG_TAG, "Stop");
        if (!m_bRunning) return;
        // Clearing the flag only asks the thread to stop; this call does not wait for the codec to
        // be released.
        m_bRunning = false;
    }

    // configure when mSurface is given
    public void Configure () throws IllegalStateException, IOException {
    	// Starts at 640x360 with no codec-specific data; the real size arrives later through a
    	// format change.
    	Configure (mSurface,640,360, null,0);
    }

    private void Configure (Surface surface,int width, int height, byte[] codecSpecific1,	int codecSpecific1Length) throws IllegalStateException, IOException {
        if(VERBOSE) Log.d (LOG_TAG, "Configure");
        if (m_bConfigured) {
            Log.e(LOG_TAG, "Decoder is already configured");
            return;
        }
        // This checks the stored mSurface, not the surface argument, so SetSurface must come first
        // or Configure returns without doing anything.
        if (null == mSurface) {
            if(VERBOSE) Log.d (LOG_TAG, "Surface is not available/set yet.");
            return;
        }

        if(VERBOSE) Log.d (LOG_TAG, "Configure: "+ mimeType);
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        mMediaCodec = MediaCodec.createDecoderByType(mimeType);
        startMs = System.nanoTime() / 1000L;
        mMediaCodec.configure( format, surface, null, 0);
        if(VERBOSE) Log.d (LOG_TAG, "Decoder configured.");
        mMediaCodec.start();
        if(VERBOSE) Log.d (LOG_TAG, "Decoder initialized.");
        m_bConfigured = true;
    }

    private void decodeData(VideoBucket bucket) throws IllegalStateException {
        if (!m_bConfigured) {
            Log.e(LOG_TAG, "Decoder is not configured yet.");
            return;
        }

        VideoBucket copy = bucket.createCopy();

        // a full queue is dropped entirely before queuing the new frame
        if(bufferQueue.remainingCapacity() <= 0) {
            bufferQueue.clear();
        }

        if(bufferQueue.remainingCapacity() > 0) {
            bufferQueue.add(copy);
        }
        else {
            Log.e(LOG_TAG, "decodeData: bufferQueue size exceeded Frame dropped: "+bufferQueue.size() + " - flags: " + copy.getFlags());
        }
    }

    public void run () {
        if(VERBOSE) Log.d (LOG_TAG, "decoder thread run");
        try {
            while (m_bRunning) {
                if (!m_bConfigured || (null == mMediaCodec) || (null == mSurface)) {
                    try {
                        sleep (10);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                if (!bufferQueue.isEmpty()) {
                    // A negative index means no input buffer is free yet, so the frame stays
                    // queued for the next pass.
                    int inIndex = mMediaCodec.dequeueInputBuffer(mTimeoutUs);
                    if(inIndex >= 0){
                        ByteBuffer buffer = null;
                        // Below API 21 the buffer comes from the input buffer array and is cleared
                        // by hand before it is filled.
                        if (Build.VERSION.SDK_INT < 21) {
                            buffer = mMediaCodec.getInputBuffers()[inIndex];
                            buffer.clear();
                        } else {
                            buffer = mMediaCodec.getInputBuffer(inIndex);
                        }

                        if(buffer != null){
                            // poll can still return null if another thread cleared the queue after
                            // the isEmpty check.
                            VideoBucket bucket = bufferQueue.poll();
                            if (null != bucket) {
                                long presentationTimeUs = bucket.getTimestamp();
                                buffer.put(bucket.getBuffer());
                                mMediaCodec.queueInputBuffer(inIndex, 0, bucket.getSize(), presentationTimeUs, 0);
                            }
                        }
                    }
                }

                // Output is dequeued on every pass, even when no input was queued, so decoded
                // frames keep draining.
                MediaCodec.BufferInfo m_BufferInfo = new MediaCodec.BufferInfo();
                int outIndex = mMediaCodec.dequeueOutputBuffer(m_BufferInfo, mTimeoutUs);
                
                // release the output buffer so it can be showed on screen
                if(outIndex >= 0){
                    // Passing true renders the buffer to the configured surface as it is released.
                    mMediaCodec.releaseOutputBuffer(outIndex, true);
                }else if(outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    if (VERBOSE) Log.d (LOG_TAG, "if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)");
                    MediaFormat format = mMediaCodec.getOutputFormat();
                    final int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if(mOutputFormatChangedListener != null){
                        // Width and height are read on the decoder thread and copied into final
                        // locals, so the listener gets them on the handler's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOutputFormatChangedListener.outputFormatChanged(width, height);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // A failure while decoding H.264 or H.265 turns off the hardware decoder setting for
            // that codec and marks it unavailable in the controller; any other mime type only
            // prints the trace.
            if(mimeType.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)){
                AppController.getInstance().getAppSettings().setHwDecoderEnabled(AppSettings.VideoCodec.H264, false);
                AppController.getInstance().setHasDecoderH264(false);
            } else if(mimeType.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)){
                AppController.getInstance().getAppSettings().setHwDecoderEnabled(AppSettings.VideoCodec.H265, false);
                AppController.getInstance().setHasDecoderH265(false);
            }
        } finally {
            if (VERBOSE) Log.d (LOG_TAG, "closing decoder thread");
            // This cleanup runs after a normal Stop and after an exception. stop() is called only
            // if the codec was started, and release() is always called, so the codec is freed
            // either way.
            if (null != mMediaCodec) {
                if (VERBOSE) Log.d (LOG_TAG, "closing decoder");
                if (m_bConfigured) {
                    if (VERBOSE) Log.d (LOG_TAG, "stopping decoder");
                    try{
                        mMediaCodec.stop();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (VERBOSE) Log.d (LOG_TAG, "releasing decoder");
                mMediaCodec.release();
                mMediaCodec = null;
            }
            m_bConfigured = false;
            bufferQueue.clear();

            // The closed callback is posted to the handler after cleanup, so the listener sees it
            // only after the codec has been released.
            if(mOutputFormatChangedListener != null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOutputFormatChangedListener.closed();
                    }
                });
            }
        }
    }

}
