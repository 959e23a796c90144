/*
 * Compresses a video on a background thread behind a progress dialog and reports the outcome
 * through CompressionListener. onPreExecute shows a dialog whose only exit is a Cancel button.
 * doInBackground hands the source and output path to a shared MediaController. onPostExecute
 * dismisses the dialog and reports success, unnecessary or failure. When no compression is needed
 * the source is copied to the output path, so both successful outcomes leave the result at
 * outputPath. The source file is deleted afterwards unless that copy failed.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import tv.ip.mano.R;
import tv.ip.myheart.videocompressor.MediaController;

public class VideoCompressTask extends AsyncTask<Void, Integer, MediaController.Result> {
    /**
     * Held weakly so that a running task does not keep a finished activity alive.
     */
    public WeakReference<Activity> activityRef;
    public File sourceFile;
    public String fileName;
    public int targetWidth;
    public int targetHeight;
    public String outputPath;
    public CompressionListener listener;
    public ProgressDialog progressDialog;

    public interface CompressionListener {
        void onCompressionStart(String path);
        void onCompressionFinished(String path, MediaController.Status status);
        void onCompressionFailed(String path);
        void onCompressionCancelled(String path);
    }

    public VideoCompressTask(
            Activity activityHolder,
            CompressionListener listener,
            File sourceFile,
            String compressPath,
            String fileName,
            int targetWidth,
            int targetHeight)
    {
        this.activityRef = new WeakReference<>(activityHolder);
        this.listener = listener;
        this.sourceFile = sourceFile;
        this.fileName = fileName;
        // Example: compressPath /sdcard/out and fileName clip give /sdcard/out/clip.mp4.
        this.outputPath = compressPath + "/" + this.fileName + ".mp4";
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        Log.d("VideoCompressor", "Start video compression");

        Activity activity = activityRef.get();
        // Without a live activity no dialog is made, and doInBackground, finding the reference
        // still cleared, reports failure.
        if ( activity == null) {
            return;
        }

        progressDialog = new ProgressDialog(activityRef.get());
        progressDialog.setMessage(activityRef.get().getString(R.string.transcoding_media));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgressNumberFormat(null);
        // Back presses and outside taps cannot close the dialog; apart from onPostExecute, the
        // Cancel button is the only way out.
        progressDialog.setCancelable(false);

        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activityRef.get().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After cancel(true), AsyncTask calls onCancelled instead of
                            // onPostExecute, so this handler removes the source and any partial
                            // output and notifies the listener itself.
                            cancel(true);
                            if (sourceFile.exists()) {
                                sourceFile.delete();
                            }
                            File file = new File(outputPath);
                            if (file.exists()) {
                                file.delete();
                            }

                            if (listener != null) {
                                listener.onCompressionCancelled(outputPath);
                            }
                        }
                    });
            progressDialog.show();
        }
    }

    @Override
    public MediaController.Result doInBackground(Void... arg) {
        MediaController.Result result;

        if ( activityRef.get() == null ) {
            result = new MediaController.Result(MediaController.Status.FAILED, "context == null");
        } else {
            try {
                String sourcePath = sourceFile.getPath();
                if (listener != null) {
                    // Runs on the worker thread, so the listener must not touch views in
                    // onCompressionStart.
                    listener.onCompressionStart(outputPath);
                }
                // lazily create the shared controller
                MediaController controller = MediaController.instance;
                // Checks, locks, then checks again, so two tasks starting together still share one
                // controller.
                if (controller == null) {
                    synchronized (MediaController.class) {
                        controller = MediaController.instance;
                        if (controller == null) {
                            controller = new MediaController();
                            MediaController.instance = controller;
                        }
                    }
                }
                result = controller.convertVideo(progressDialog, sourcePath, outputPath, targetWidth, targetHeight);
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions become a FAILED result carrying the message, so onPostExecute still
                // takes the failure path.
                result = new MediaController.Result(MediaController.Status.FAILED, e.getMessage());
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(MediaController.Result result) {
        super.onPostExecute(result);

        Log.d("VideoCompressor", "onPostExecute");

        try {
            // The dialog is dismissed only while the activity is alive, and any dismissal error is
            // ignored so the result is still reported.
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                if ( progressDialog != null ) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception ex) {

        }

        if (result.status == MediaController.Status.SUCCESS) {
            Log.d("VideoCompressor", "Compression successfully!");

            if (listener != null) {
                listener.onCompressionFinished(outputPath, MediaController.Status.SUCCESS);
            }
        } else if (result.status == MediaController.Status.UNNECESSARY) {
            Log.d("VideoCompressor", "Compression not necessary");

            // The source is copied because it is deleted at the end; a failed copy returns early,
            // reporting failure and keeping the source.
            File outputFile = new File(outputPath);

            try {
                FileUtils.copyFile(sourceFile, outputFile);
            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onCompressionFailed(outputPath);
                }
                return;
            }

            // Compression not necessary
            if (listener != null) {
                listener.onCompressionFinished(outputPath, MediaController.Status.UNNECESSARY);
            }
        } else {
            // Compression failed
            if ( listener != null ) {
                listener.onCompressionFailed(outputPath);
            }
        }

        // Reached after success, after an unnecessary compression once the copy exists, or after
        // failure.
        if (sourceFile != null && sourceFile.exists()) {
            sourceFile.delete();
        }
    }
}
