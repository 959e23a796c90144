/*
 * Adds video frame details to a MediaBucket buffer. Each init overload fills a different subset of
 * fields: format with timestamp and rtpSeq, plain dimensions, planar strides with a chroma offset,
 * or flags with rtpSeq. Fields that an overload does not set keep their previous values, so a
 * reused bucket should pass through free first.
 */
package tv.ip.myheart;

public class VideoBucket extends MediaBucket {
    public enum Type {UNKNOWN, RGBA, BGRA, H264, VP9, H265}
    public static final int PixelFormat_BGRA = 1;
    public static final int PixelFormat_YUV420P = 2;
    private Type type;
    private int width;
    private int height;
    private boolean isKeyframe;
    private int strideY;
    private int strideU;
    private int strideV;
    private int uvOffset;
    private int format;
    private int flags;

    /**
     * The isKeyFrame argument goes to MediaBucket.init; the isKeyframe field here changes only
     * through setKeyframe.
     */
    public void init(byte[] buffer, int size, int width, int height, int format, long timestamp, long rtpSeq, boolean isKeyFrame) {
        super.init(buffer, size, timestamp, rtpSeq, isKeyFrame);
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void init(byte[] buffer, int size, int width, int height, boolean isKeyFrame) {
        super.init(buffer, size, 0, 0, isKeyFrame);
        this.width = width;
        this.height = height;
    }

    public void init(byte[] buffer, int size, int strideY, int strideU, int uvOffset, int width, int height) {
        super.init(buffer, size, 0, 0, false);
        this.width = width;
        this.height = height;
        this.strideY = strideY;
        this.strideU = strideU;
        this.uvOffset = uvOffset;
    }

    /**
     * Sets no width, height or format, so those keep their previous values.
     */
    public void init(byte[] buffer, int size, int flags, long rtpSeq) {
        super.init(buffer, size, 0, rtpSeq, false);
        this.flags = flags;
    }

    @Override
    public void free() {
        super.free();
        // type, flags and isKeyframe are left as they are.
        width = height = format = 0;
        strideY = strideU = strideV = uvOffset = 0;
    }

    public VideoBucket createCopy() {
        VideoBucket vb = new VideoBucket();
        // mediaId is passed as the rtpSeq argument, and the copy is always marked as a keyframe.
        vb.init(buffer, size, width, height, format, timestamp, mediaId, true);
        return vb;
    }

    public boolean isBGRA() {
        // After free, format is 0, which matches neither PixelFormat_BGRA (1) nor
        // PixelFormat_YUV420P (2).
        return format == PixelFormat_BGRA;
    }

    public boolean isYUV420P() {
        return format == PixelFormat_YUV420P;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public int getStrideY() {
        return strideY;
    }

    public int getStrideU() {
        return strideU;
    }

    public int getStrideV() {
        return strideV;
    }

    public int getUvOffset() {
        return uvOffset;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isKeyframe() {
        return isKeyframe;
    }

    public void setKeyframe(boolean keyframe) {
        isKeyframe = keyframe;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
