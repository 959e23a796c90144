package app.chat.ui;

/**
 * Camera fragment used when the camera2 setting is off. The capture and encoding are those of
 * Camera2VideoFragment; this class adds the rotation of semi-planar YUV 4:2:0 frames that EncoderThread applies.
 */
public class CameraVideoFragment extends Camera2VideoFragment {

    // width and height should be multiple of 16 but does not have to be
    public static byte[] rotateYuv90(byte[] data, int width, int height) {
        // Output is height wide and width tall; e.g. 640x480 needs 460800 bytes, the Y plane plus
        // half as much for chroma.
        byte[] yuv = new byte[width * height * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                yuv[i] = data[y * width + x];
                i++;
            }
        }
        // Rotate the U and V color components
        i = width * height * 3 / 2 - 1;
        // Chroma pairs are written from the end backwards. x counts down by 2 and reads x and x-1,
        // so width is taken as even.
        for (int x = width - 1; x > 0; x = x - 2) {
            for (int y = 0; y < height / 2; y++) {
                yuv[i] = data[(width * height) + (y * width) + x];
                i--;
                yuv[i] = data[(width * height) + (y * width) + (x - 1)];
                i--;
            }
        }
        return yuv;
    }

    /**
     * Reversing every Y byte turns the image half round: the Y of a 2x2 frame a,b,c,d becomes
     * d,c,b,a.
     */
    public static byte[] rotateYuv180(byte[] data, int width, int height) {
        byte[] yuv = new byte[width * height * 3 / 2];
        int i = 0;
        int count = width * height;
        for (int x = count - 1; x >= 0; x--) {
            yuv[i] = data[x];
            i++;
        }
        // reverse the chroma plane pair by pair, keeping the order inside each pair
        for (int x = width * height * 3 / 2 - 1; x >= count; x = x - 2) {
            yuv[i] = data[x - 1];
            i++;
            yuv[i] = data[x];
            i++;
        }
        return yuv;
    }

    public static byte[] rotateYuv270(byte[] data, int width, int height) {
        byte[] yuv = new byte[width * height * 3 / 2];
        int wh = width * height;
        int uvHeight = height >> 1;
        // transpose Y, then the chroma pairs; the 180 degree turn completes the 270
        int k = 0;
        for (int i = 0; i < width; i++) {
            int nPos = 0;
            for (int j = 0; j < height; j++) {
                yuv[k] = data[nPos + i];
                k++;
                nPos += width;
            }
        }
        // U and V of a pair are copied together so their order is kept.
        for (int i = 0; i < width; i += 2) {
            int nPos = wh;
            for (int j = 0; j < uvHeight; j++) {
                yuv[k] = data[nPos + i];
                yuv[k + 1] = data[nPos + i + 1];
                k += 2;
                nPos += width;
            }
        }
        return rotateYuv180(yuv, width, height);
    }
}
