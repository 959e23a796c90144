/*
 * Runs a MediaCodec video decoder loop on its own thread. Encoded ChatMessage frames placed in
 * inputQueue are copied into codec input buffers, and each decoded output buffer is released
 * straight to the rendering surface. The loop spins while active is true but only touches the
 * codec once started is set and both codec and surface are non-null; otherwise it sleeps 10 ms per
 * pass. Output size changes and shutdown are reported to the listener view through handler. Any
 * exception turns off the hardware decoder setting for H.264 or H.265 before the codec is stopped
 * and released.
 */
package app.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.audio.input.VideoTextureView;
import app.stream.ChatMessage;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class DecoderThread extends Thread {

    public MediaCodec codec;
    public Handler handler;
    public String mimeType;
    public boolean ready = false;
    public Surface surface;
    public DecoderListener listener = null;
    /**
     * Holds at most 15 pending encoded frames. This class drains it one frame per loop pass and
     * clears it on exit.
     */
    public ArrayBlockingQueue<ChatMessage> inputQueue = new ArrayBlockingQueue<>(15);
    public boolean flipped = false;

    /**
     * Must be true before start(), or run() exits at its first check. requestStop clears it, and
     * the loop then ends after its current pass.
     */
    public volatile boolean active;

    /**
     * Gates codec use in the loop and tells the shutdown code whether codec.stop() is needed
     * before release().
     */
    public volatile boolean started;


    public DecoderThread(String mimeType, boolean flipVideo)  {
        Log.d("MediaCodecDecoder", "MediaCodecDecoder");
        this.mimeType = mimeType;
        this.flipped = flipVideo;

        Log.d("MediaCodecDecoder", "MediaCodecDecoder: " + mimeType);
    }

    public void run() {
        Log.d("MediaCodecDecoder", "decoder thread run");
        try {
            while (active) {

                if (started && codec!=null && surface!=null) {
                    // An input buffer is requested only when a frame is waiting, so an idle
                    // decoder does not hold input slots.
                    if (!inputQueue.isEmpty()) {
                        int inputBufferId = codec.dequeueInputBuffer(10000);  // timeout = 10ms
                        if (inputBufferId >= 0) {
                            ByteBuffer inputBuffer = null;
                            // Before API 21 the buffer comes from the shared array, and clear()
                            // resets its position and limit before writing.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffer = codec.getInputBuffers()[inputBufferId];
                                inputBuffer.clear();
                            } else {
                                inputBuffer = codec.getInputBuffer(inputBufferId);
                            }
                            if (inputBuffer != null) {
                                ChatMessage message = inputQueue.poll();
                                if (message != null) {
                                    inputBuffer.put(message.data);
                                    // Queues exactly message.length bytes from offset 0, using
                                    // message.timestamp as the presentation time in microseconds.
                                    codec.queueInputBuffer(inputBufferId, 0, message.length, message.timestamp, 0);

                                }
                            }

                        }
                    }

                    // The output side is polled on every pass, even with no new input, so frames
                    // still inside the codec keep draining.
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int index = codec.dequeueOutputBuffer(bufferInfo, 10000);  // timeout = 10ms
                    if (index >= 0) {
                        // true renders the decoded frame onto the configured surface instead of
                        // handing back its bytes.
                        codec.releaseOutputBuffer(index, true);
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        final int width = format.getInteger(MediaFormat.KEY_WIDTH);
                        final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        Log.d("MediaCodecDecoder", "INFO_OUTPUT_FORMAT_CHANGED: " + width + " x " + height);
                        if (listener!=null) {
                            // View fields are updated on handler's thread, not on this decoder
                            // thread. The listener is cast to VideoTextureView, so any listener
                            // set here must be one.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    VideoTextureView view = (VideoTextureView) listener;
                                    Log.d("TextureView",
                                            "outputFormatChanged - w: " + width + " - h: " + height + " " + view.label
                                            + " - mediaId: " + view.mediaId);
                                    view.videoWidth = width;
                                    view.pendingWidth = width;
                                    view.videoHeight = height;
                                    view.pendingHeight = height;
                                    view.setBufferSize(width, height);
                                    view.configureTransform(view.viewWidth, view.viewHeight);
                                }
                            });
                        }
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        // AWAKE
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only the AVC and HEVC mime types map to a codec setting; for any other type the
            // failure is just printed.
            if (mimeType.equalsIgnoreCase("video/avc")) {
                AppController.instance.settings.setHwDecoder(AppSettings.VideoCodec.H264, false);
                AppController.instance.setH264Enabled(false);
            } else if (mimeType.equalsIgnoreCase("video/hevc")) {
                AppController.instance.settings.setHwDecoder(AppSettings.VideoCodec.H265, false);
                AppController.instance.setH265Enabled(false);
            }
        } finally {
            Log.d("MediaCodecDecoder", "closing decoder thread");

            if (codec != null) {
                Log.d("MediaCodecDecoder", "closing decoder");
                // stop() is tried only if the codec was started, and a failure there is printed so
                // release() still runs.
                if (started) {
                    Log.d("MediaCodecDecoder", "stopping decoder");
                    try {
                        codec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("MediaCodecDecoder", "releasing decoder");
                codec.release();
                codec = null;
            }
            started = false;
            inputQueue.clear();
            if (listener!=null) {
                // On handler's thread, asks whatever decoder the view holds at that moment to stop
                // and marks the view's decoder as not ready.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Post callback to UI
                        VideoTextureView view = (VideoTextureView) listener;
                        DecoderThread decoder = view.decoder;
                        if (decoder != null) {
                            decoder.requestStop();
                            view.decoderReady = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Only clears active. run() sees it at its next loop check and releases the codec in its
     * finally block.
     */
    public void requestStop() {
        Log.d("MediaCodecDecoder", "Stop");
        if (!active) return; // STOPPED
        active = false;
    }


    public interface DecoderListener {

    }
}
