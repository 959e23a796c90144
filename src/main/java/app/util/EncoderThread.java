/*
 * Encodes raw camera frames with a MediaCodec encoder across two threads and hands the encoded
 * video to the call channel. encodeFrame puts raw frames in rawQueue. The transform thread turns
 * NV21 into semiplanar order, rotates by the current rotation, stamps a time relative to configure
 * and moves frames to frameQueue. run() then feeds frameQueue into the codec and drains its
 * output, keeping the codec-config output and prepending it to each key frame before sending
 * through onVideoTxCapturedH264 or onVideoTxCapturedH265. configure must succeed before frames are
 * accepted, and startEncoder starts both threads; stopEncoder ends both loops, after which run()
 * stops and releases the codec.
 */
package app.util;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.chat.ui.CameraVideoFragment;
import app.stream.BitrateProfiles.BitrateProfile;
import app.stream.ChatMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class EncoderThread extends Thread {

    /**
     * Capacity 3: when the transform thread falls behind, encodeFrame drops new frames instead of
     * letting latency build up.
     */
    public ArrayBlockingQueue<ChatMessage> rawQueue = new ArrayBlockingQueue<>(3);
    /**
     * Converted frames waiting for a codec input buffer; the transform thread drops a frame when
     * all 15 slots are full.
     */
    public ArrayBlockingQueue<ChatMessage> frameQueue = new ArrayBlockingQueue<>(15);


    public MediaCodec codec;
    public String mimeType;
    public AppSettings.VideoCodec videoCodec;
    /**
     * Set in configure, in microseconds from System.nanoTime; the transform thread subtracts it so
     * frame timestamps start near zero.
     */
    public long startTimeUs;
    public String codecName = "";
    public byte[] startCode;
    /**
     * mirrored and rotation are shared. encodeFrame writes them on each call, and the transform
     * thread reads them when it processes a frame, so a frame gets the latest values, not those of
     * its own call.
     */
    public boolean mirrored;
    public int rotation;
    public Runnable transformTask;
    public Thread transformThread;


    /**
     * Latest codec-config output. It is replaced whenever the codec emits a new one and is
     * prepended to each key frame.
     */
    public ChatMessage configFrame;

    public volatile boolean running;

    public MediaFormat format;
    public volatile boolean configured;

    /**
     * Encoder output size seen at the most recently drained buffer.
     */
    public int lastWidth = 0;
    public int lastHeight = 0;
    /**
     * fpsCounter counts encodeFrame calls, accepted or not, in the one-second window that starts
     * at fpsWindowStart; it is only logged.
     */
    public int fpsCounter = 0;
    public long fpsWindowStart = 0;

    public EncoderThread(String mimeType, String codecName) {
        Log.d("MediaCodecEncoder", "MediaCodecEncoder");
        this.mimeType = mimeType;
        this.codecName = codecName;
        this.videoCodec = AppController.instance.settings.encoderType;

        Log.d("MediaCodecEncoder", "MediaCodecEncoder: " + mimeType);

        transformTask = new Runnable() {

            @Override
            public void run() {
                Log.d("MediaCodecEncoder", "transform thread run");
                // Display-urgent priority, the same as the encoder thread, so conversion keeps
                // pace with capture.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                try {
                    while (running) {
                        if (!rawQueue.isEmpty()) {

                            ChatMessage message = rawQueue.poll();
                            if (message != null) {
                                byte[] yuvData;
                                // Example: for a 4x2 NV21 frame, ySize is 8 and dest is 12 bytes.
                                // Bytes 8..11 arrive as V,U,V,U and are written as U,V,U,V, while
                                // the Y bytes are copied unchanged. With null data, dest stays all
                                // zeros.
                                if (message.colorFormat == ImageFormat.NV21) {
                                    // NV21 (Y plane + VU interleaved) => Android COLOR_FormatYUV420SemiPlanar
                                    // Swap V and U, leave Y
                                    int ySize = message.width * message.height;
                                    byte[] dest = new byte[ySize * 3 / 2];
                                    if (message.data != null) {
                                        System.arraycopy(message.data, 0, dest,0, ySize);
                                        // Interleave VU
                                        for (int k = ySize; k < message.data.length; k = k+2)
                                        {
                                            dest[k] = message.data[k+1];
                                            dest[k+1] = message.data[k];
                                        }
                                    }
                                    yuvData = dest;
                                } else {
                                    yuvData = message.data;
                                }

                                byte[] rotatedNV12 = yuvData;
                                // For 90 and 270 the helpers get height then width; for 180 they
                                // get width then height. A mirrored frame uses the opposite
                                // quarter-turn helper, and any other rotation leaves the data as
                                // is.
                                if (rotation==90) {
                                    if (mirrored) {
                                        rotatedNV12 = CameraVideoFragment.rotateYuv270(yuvData, message.height, message.width);
                                    } else
                                        rotatedNV12 = CameraVideoFragment.rotateYuv90(yuvData, message.height, message.width);
                                } else if (rotation==180) {
                                    rotatedNV12 = CameraVideoFragment.rotateYuv180(yuvData, message.width, message.height);
                                } else if (rotation==270) {
                                    if (mirrored)
                                        rotatedNV12 = CameraVideoFragment.rotateYuv90(yuvData, message.height, message.width);
                                    else
                                        rotatedNV12 = CameraVideoFragment.rotateYuv270(yuvData, message.height, message.width);
                                }
                                message.data = rotatedNV12;
                                message.length = rotatedNV12.length;

                                long timeUs = System.nanoTime() / 1000;
                                // Presentation time in microseconds since configure; for example,
                                // 2.5 s after configure it is 2,500,000.
                                message.timestamp = timeUs - startTimeUs;

                                // Checked before add because add throws on a full queue; a full
                                // queue drops the frame.
                                if (frameQueue.remainingCapacity()>0) {
                                    frameQueue.add(message);
                                }
                            }
                        }

                        // The sleep runs even after a frame was handled, so this thread moves at
                        // most about 100 frames per second.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            // AWAKE
                        }
                    }
                } finally {
                    Log.d("MediaCodecEncoder", "closing transform thread");
                    // Raw frames still queued at shutdown are discarded.
                    rawQueue.clear();
                }
            }
        };

        // Not started here; startEncoder starts it together with the encoder thread.
        transformThread = new Thread(transformTask, "transform codec thread");

        startCode = new byte[4];
        startCode[0] = 0; startCode[1] = 0; startCode[2] = 0; startCode[3] = 1;
    }


    public void configure(MediaFormat outputFormat) throws IOException {
        // format is stored before the guard, so a later call replaces it even when the codec is
        // already configured and nothing else changes.
        this.format = outputFormat;
        if (configured || this.format == null) return;

        Log.d("MediaCodecEncoder", "Configure");
        if (configured) {
            Log.e("MediaCodecEncoder", "Encoder is already configured");
        } else {
            Log.d("MediaCodecEncoder", "Configure: " + mimeType);
            // A non-empty codecName selects that exact codec; otherwise the platform picks an
            // encoder for mimeType.
            if (!codecName.isEmpty()) {
                codec = MediaCodec.createByCodecName(codecName);
            } else {
                codec = MediaCodec.createEncoderByType(mimeType);
            }

            // Frame timestamps are measured from this moment, just before the codec is configured
            // and started.
            startTimeUs = System.nanoTime() / 1000;

            // No surface and no crypto: input arrives as byte buffers that run() fills.
            codec.configure(this.format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Bundle param = new Bundle();

            Log.d("MediaCodecEncoder", "Encoder configured.");
            codec.start();

            Log.d("MediaCodecEncoder", "Encoder initialized.");
            // Setting configured lets encodeFrame accept frames and lets run() start feeding the
            // codec; profile is read right after.
            configured = true;
            profile = AppController.instance.bitrateProfiles.getCurrentProfile(AppController.instance.settings.forceEncoder);
        }
    }

    public long fpsLogTime = 0;
    public int frameCount = 0;
    public BitrateProfile profile;
    public int measuredFps = -1;
    public int lowFpsCount = 0;

    public void encodeFrame(ChatMessage message, int rotation, boolean flip) {
        // Stored for the transform thread; they apply to whichever frames it processes next.
        mirrored = flip;
        this.rotation = rotation;

        long now = System.currentTimeMillis();
        if (now >= fpsWindowStart+1000) {
            Log.d("FPSLOG", "OnRecvData: fps: " + fpsCounter);
            fpsCounter = 0;
            fpsWindowStart = now;
        }
        fpsCounter++;

        // Only logs; the frame is still queued below if the codec is configured.
        if (!running) {
            Log.e("MediaCodecEncoder", "Thread NOT RUNNING 0 data ignored");
        }

        if (!configured) {
            Log.e("MediaCodecEncoder", "Encoder is not configured yet.");
        } else {
            // A full rawQueue drops the frame silently, and that frame is not counted in
            // frameCount.
            if (rawQueue.remainingCapacity() > 0) {
                rawQueue.add(message);

                now = System.currentTimeMillis();
                // Once a second, the accepted-frame count becomes measuredFps. The first call sees
                // fpsLogTime 0, so measuredFps is 0 and the rate check is skipped.
                if (now >= fpsLogTime + 1000) {
                    Log.d("FPSLOG", "encodeData: REAL FPS: " + frameCount);
                    measuredFps = frameCount;
                    frameCount = 0;
                    fpsLogTime = now;


                    int desireFps = profile.fps;
                    Log.d("FPSLOG", "encodeData: desireFps: " + desireFps);
                    if (desireFps > 0 && measuredFps > 0) {
                        // Example: profile.fps 30 gives a threshold of 20. Windows at 18 fps raise
                        // lowFpsCount, and the fourth low window in a row (lowFpsCount 4) calls
                        // decreaseProfile. So does every later low window, until one reaches the
                        // threshold and resets the count.
                        if (measuredFps < desireFps / 1.5) {
                            lowFpsCount++;

                            Log.e("FPSLOG", "LOWER FPS");

                            if (lowFpsCount > 3) {

                                Log.e("FPSLOG", "LOWER FPS -> Decreasing TX Profile");

                                AppController.instance.decreaseProfile();
                            }
                        } else {
                            lowFpsCount = 0;
                        }
                    }
                }
                // Counted after the window check, so the frame that closes a window counts toward
                // the next one.
                frameCount++;
            }
        }
    }

    @Override
    public void run() {
        Log.d("MediaCodecEncoder", "encoder thread run");
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

        try {
            while (running) {

                // Until configure has created the codec, the loop just sleeps 10 ms per pass.
                if (configured && codec != null) {

                    if (!frameQueue.isEmpty()) {

                        // At most one frame is fed per pass, and only after waiting up to 10 ms
                        // for a free input slot.
                        int inputBufferId = codec.dequeueInputBuffer(10000);  // timeout = 10ms
                        if (inputBufferId >= 0) {
                            ByteBuffer inputBuffer;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffer = codec.getInputBuffers()[inputBufferId];
                            } else {
                                inputBuffer = codec.getInputBuffer(inputBufferId);
                            }

                            if (inputBuffer != null) {
                                // clear() resets the position so put writes from offset 0; the
                                // queued size is message.length.
                                inputBuffer.clear();
                                ChatMessage message = frameQueue.poll();
                                try {
                                    ByteBuffer fillBuffer = ByteBuffer.wrap(message.data);
                                    inputBuffer.put(fillBuffer);
                                    codec.queueInputBuffer(inputBufferId, 0, message.length, message.timestamp, 0);
                                } catch (Exception ex) {
                                    // A failed copy or queue call is logged, and the loop goes on.
                                    Log.e("MediaCodecEncoder", ex.toString());
                                }
                            }
                        }
                    }

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int index = codec.dequeueOutputBuffer(bufferInfo, 10000);  // timeout = 10ms
                    if (index >= 0) {
                        ByteBuffer buffer;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                            buffer = outputBuffers[index];

                            buffer.clear();
                        } else {
                            buffer = codec.getOutputBuffer(index);
                        }

                        // Copies exactly bufferInfo.size bytes, so the data survives
                        // releaseOutputBuffer below.
                        byte[] rawArray = new byte[bufferInfo.size];
                        buffer.get(rawArray);

                        final boolean hasSPS = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ?
                                (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                                :
                                (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;

                        // A buffer flagged BUFFER_FLAG_CODEC_CONFIG replaces configFrame. Such a
                        // buffer without the key-frame flag also goes through the non-key branch
                        // below and is sent by itself.
                        if (hasSPS) {
                            if (configFrame!=null) {
                                configFrame.clear();
                                configFrame = null;
                            }

                            // Config buffer
                            ByteBuffer fillBuffer = ByteBuffer.wrap(rawArray);
                            configFrame = new ChatMessage();
                            configFrame.setData(fillBuffer.array(), fillBuffer.capacity(), 0, 0, false);
                            configFrame.keyFrame = true;
                        }

                        boolean hasFrame = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                                (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME
                                :
                                (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;

                        ChatMessage message = new ChatMessage();

                        // configFrame must already hold the config bytes here. Example: a 30-byte
                        // config plus a 5,000-byte key frame gives a 5,030-byte message marked as
                        // a key frame.
                        if (hasFrame) {
                            // Key frames are sent with the config frame prepended
                            ByteBuffer frameBuffer = ByteBuffer.allocate(configFrame.length + rawArray.length);
                            frameBuffer.put(configFrame.data);
                            frameBuffer.put(rawArray);

                            rawArray = frameBuffer.array();
                            message.setData(rawArray, rawArray.length, 0, 0, false);
                            message.keyFrame = true;

                            // Direct to Tx
                            if (videoCodec==AppSettings.VideoCodec.H264) {
                                AppController.instance.channelCore().onVideoTxCapturedH264(message.data, message.length, true);
                            } else if (videoCodec==AppSettings.VideoCodec.H265) {
                                AppController.instance.channelCore().onVideoTxCapturedH265(message.data, message.length, true);
                            }
                        } else {
                            message.setData(rawArray, rawArray.length, 0, 0, false);
                            message.keyFrame = false;

                            // Direct to Tx
                            if (videoCodec==AppSettings.VideoCodec.H264) {
                                AppController.instance.channelCore().onVideoTxCapturedH264(message.data, message.length, false);
                            } else if (videoCodec==AppSettings.VideoCodec.H265) {
                                AppController.instance.channelCore().onVideoTxCapturedH265(message.data, message.length, false);
                            }
                        }

                        message.clear();
                        // false returns the buffer without rendering, since the encoder has no
                        // output surface.
                        codec.releaseOutputBuffer(index, false);

                        // The output format is read after every drained buffer to track its width
                        // and height.
                        MediaFormat format = codec.getOutputFormat();
                        int width = format.getInteger(MediaFormat.KEY_WIDTH);
                        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        if (width != lastWidth || height != lastHeight) {
                            lastWidth = width;
                            lastHeight = height;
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
        } finally {
            Log.d("MediaCodecEncoder", "closing encoder thread");
            if (codec!=null) {
                Log.d("MediaCodecEncoder", "closing encoder");
                // stop() is tried only after a successful configure, and a failure there is
                // ignored so release() still runs.
                if (configured) {
                    Log.d("MediaCodecEncoder", "stopping encoder");
                    try {
                        codec.stop();
                    } catch (Exception e) {
                    }
                }
                Log.d("MediaCodecEncoder", "releasing encoder");
                codec.release();
                codec = null;
            }
            // configured is reset so encodeFrame drops later frames, and the encoded input still
            // queued is discarded.
            this.configured = false;
            frameQueue.clear();
        }
    }

    public void startEncoder() {
        Log.d("MediaCodecEncoder", "Start");
        // Thread.start may be called only once per Thread object, so after stopEncoder this
        // instance and its transform thread cannot be started again.
        if (running) return;

        running = true;

        this.start();
        this.transformThread.start();
    }

    public void stopEncoder() {
        Log.d("MediaCodecEncoder", "Stop");
        if (!running) return; // STOPPED
        // The transform loop and run() both check running, so each exits after its current pass
        // and runs its finally block.
        running = false;
    }
}
