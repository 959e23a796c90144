/*
 * Supplies output formats for a transcoding library: video is scaled toward a 16:9 frame sized by
 * a scale factor and re-encoded as H.264 (AVC), and audio becomes mono AAC. The constructor reads
 * the source bitrate once from the file descriptor. createVideoOutputFormat later caps bitrate and
 * frame rate at the lower of the source values and the configured limits. A source whose short
 * edge is already at or below the target passes through at its own size.
 */
package tv.ip.my.util;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.FileDescriptor;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class Android16By9FormatStrategy implements MediaFormatStrategy {

    /**
     * Scale 5 gives edges of 5*16*9 = 720 and 5*16*16 = 1280, a 1280x720 frame.
     */
    public static final int SCALE_720P = 5;

    private static final String TAG = "16By9FormatStrategy";

    private final float mScale;
    private final int   mBitrate;
    private final int   mFramerate;

    private final int originalBitrate;

    public Android16By9FormatStrategy(FileDescriptor descriptor, float scale, int bitrate, int framerate) {
        mScale = scale;
        mBitrate = bitrate;
        mFramerate = framerate;

        String bitrateString = "0";

        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(descriptor);
            bitrateString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null metadata value falls back to the configured bitrate.
        originalBitrate = bitrateString != null ? Integer.parseInt(bitrateString) : mBitrate;

        Log.d(TAG, "originalBitrate: " + originalBitrate);
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        int frameRate;

        try {
            frameRate = inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            e.printStackTrace();
            // Input without a frame-rate key is treated as 24 fps.
            frameRate = 24;
        }

        int outWidth;
        int outHeight;
        int outShortEdge = (int)(mScale * 16 * 9);
        int outLongEdge = (int)(mScale * 16 * 16);

        int shortEdge;
        int longEdge;

        // Square input is handled as landscape.
        if (width >= height) {
            longEdge = width;
            shortEdge = height;
            //Landscape
            outWidth = outLongEdge;
            outHeight = outShortEdge;
        } else {
            longEdge = height;
            shortEdge = width;
            //Portrait
            outWidth = outShortEdge;
            outHeight = outLongEdge;
        }

        // Exact 16:9 is tested by integer cross-multiplication, e.g. 1920x1080 gives 16*1080 =
        // 9*1920 = 17280.
        if (16 * shortEdge != 9 * longEdge) {
            Log.d(TAG, "This video is not 16:9, and is not able to transcode. (" + width + "x" + height + ")");

            // Other ratios keep the target short edge and scale the long edge by the source ratio,
            // e.g. 1440x1080 at scale 5 gives 720*1.333 = 960, so 960x720.
            float p = (float) longEdge / shortEdge;
            outWidth = (int)(outShortEdge * p);

            // Portrait puts the computed long edge in the height, e.g. 1080x1440 becomes 720x960.
            if (width < height) {
                outHeight = outWidth;
                outWidth = outShortEdge;
            }

            Log.d(TAG, "new output size (" + outWidth + "x" + outHeight + ")");
        }

        // Checked last, so it overrides both sizings above, e.g. 640x360 or 1280x720 at scale 5
        // keep their own size.
        if (shortEdge <= outShortEdge) {
            Log.d(TAG, "This video's height is less or equal to " + (outShortEdge) + ", pass-through. (" + width + "x" + height + ")");

            outWidth = width;
            outHeight = height;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        // Taking the minimum means the output exceeds neither the source nor the configured limit.
        int bitrate = Math.min(originalBitrate, mBitrate);
        int frameRateFinal = Math.min(frameRate, mFramerate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRateFinal);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        // Key frames every 3 seconds, variable bitrate, and surface input for the encoder.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        // Mono AAC-LC at the source sample rate and a fixed 48 kbps.
        MediaFormat newFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), 1);
        newFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        newFormat.setInteger(MediaFormat.KEY_BIT_RATE, 48000);

        return newFormat;
    }
}
