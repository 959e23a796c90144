package app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Paths, copies and images for chat media. Folders are created on demand under getStoragePath.
 */
public class FileUtils {

    // root of the app's media folders, on the external storage (outside the private data dir)
    public static String getStoragePath(Context context) {
        return context.getExternalFilesDir(null).getPath();
    }

    private static String getDir(Context context, String name) {
        File dir = new File(getStoragePath(context), name);
        // Created when absent so callers can write to the returned path at once.
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getVideoDir(Context context) {
        return getDir(context, "Video");
    }

    public static String getAudioDir(Context context) {
        return getDir(context, "Audio");
    }

    public static String getImageDir(Context context) {
        return getDir(context, "Image");
    }

    public static String getDocumentDir(Context context) {
        return getDir(context, "Document");
    }

    public static String getDownloadDir(Context context) {
        return getDir(context, "Download");
    }

    // path in the document folder for a file of this mime type
    public static String buildDocumentPath(Context context, String mimeType, String name) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // An unknown mime type leaves the name without an extension. For example, application/pdf
        // gives name.pdf.
        return new File(getDocumentDir(context), extension == null ? name : name + "." + extension).getPath();
    }

    public static void copyFile(File src, File dst) throws IOException {
        // The parent folder is made first, as FileOutputStream fails when the folder is missing.
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            copy(in, dst);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File dst) throws IOException {
        // Any existing file at dst is overwritten. If a copy fails, the partial file stays.
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192];
            int len;
            // read gives -1 at the end; the loop also stops on 0.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }

    // copies the content of the uri to a file of this name in the external cache folder
    public static File copyUriToFile(Context context, Uri uri, String fileName) {
        return copyUriToFile(fileName, context, uri, context.getExternalCacheDir().getPath());
    }

    // copies the content of the uri to a file of this name in the folder dir
    public static File copyUriToFile(String fileName, Context context, Uri uri, String dir) {
        // Any failure, including an unreadable uri, returns null after printing the trace.
        try {
            File file = new File(dir, fileName);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                copy(in, file);
            } finally {
                in.close();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFileName(Context context, Uri uri) {
        String result = null;
        // Only content uris carry a display name; other uris, or a provider without that column,
        // fall back to the last path segment.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    public static String getMimeType(Context context, Uri uri) {
        // Content uris ask the provider; other uris guess from the extension, and the result is
        // null when it is unknown.
        if ("content".equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // The lookup is made on the lower-cased extension, so upper-case extensions still resolve.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    // duration of an audio or video file, in seconds
    public static int getMediaDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is in milliseconds and the division truncates: 90500 gives 90. Missing
            // metadata or any failure gives 0.
            return duration == null ? 0 : (int) (Long.parseLong(duration) / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                // Release failures are ignored so they can't replace the returned value.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static String formatSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is the whole part of log base 1024 of the size. For example, 1536 gives
        // 1.058, which becomes 1, shown as 1.5 KB.
        int group = (int) (Math.log10(size) / Math.log10(1024));
        // One decimal at most, with grouping: 1048576 gives 1 MB.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    // scales the image down to fit maxWidth x maxHeight and saves it in the image folder as name_time
    public static String resizeImage(Context context, String path, int maxWidth, int maxHeight, String name, String mimeType) {
        // The timestamp keeps repeated names apart; two calls in the same millisecond write the
        // same file.
        return saveScaledImage(path, maxWidth, maxHeight, getImageDir(context),
                String.format("%s_%d", name, System.currentTimeMillis()), mimeType);
    }

    // scales the image down to fit maxWidth x maxHeight and saves it in the folder dir
    public static String scaleImage(Context context, String path, int maxWidth, int maxHeight, String dir, String mimeType) {
        return saveScaledImage(path, maxWidth, maxHeight, dir,
                String.format("image_%d", System.currentTimeMillis()), mimeType);
    }

    private static String saveScaledImage(String path, int maxWidth, int maxHeight, String dir, String name, String mimeType) {
        try {
            // Decoding first reduces by a power of two while staying at or above the limits; the
            // matrix below does the exact fit.
            Bitmap bitmap = MessageActions.decodeSampledBitmap(path, maxWidth, maxHeight);
            if (bitmap == null) {
                return null;
            }

            // min(1, …) never enlarges the image. For example, 2000x1500 with 1280x1280 gives
            // 0.64, so 1280x960.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Rotation is applied after the scale so the saved image stands upright; other
            // orientation values are left unrotated. The limits apply to the unrotated sides.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // saveBitmap adds the .jpg or .png extension to name.
            return MessageActions.saveBitmap(scaled, dir, name, mimeType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
