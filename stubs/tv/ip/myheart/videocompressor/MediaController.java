// Stand-in for the video compressor (MediaCodec transcoder to a smaller MP4) that this build does not
// have: it never compresses, it answers UNNECESSARY and the caller sends the original video.
package tv.ip.myheart.videocompressor;

import android.app.ProgressDialog;

import java.io.File;

public class MediaController {

    public static volatile MediaController instance;

    public enum Status {
        SUCCESS,
        FAILED,
        UNNECESSARY
    }

    public static class Result {
        public Status status;
        public String message;

        public Result(Status status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    public Result convertVideo(ProgressDialog progressDialog, String sourcePath, String destinationPath, int targetWidth, int targetHeight) {
        if (sourcePath == null || !new File(sourcePath).exists()) {
            return new Result(Status.FAILED, "source not found");
        }
        // The dialog, destination and target size are ignored here; nothing is transcoded.
        return new Result(Status.UNNECESSARY, sourcePath);
    }
}
