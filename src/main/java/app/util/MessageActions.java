package app.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.ChatMessage;
import app.storage.ChatDatabase;
import tv.ip.mano.R;

// Helpers of the chat screens: search highlight, media files of messages, images, database indexes
public class MessageActions {

    // the first match of highlight in text, case-insensitive, in the given colour
    public static Spanned highlight(String text, String highlight, int color) {
        // Null or empty text or highlight skip the markup and use the plain fallback below.
        if (text != null && !text.isEmpty() && highlight != null && !highlight.isEmpty()) {
            try {
                // quote makes regex characters in the search match literally, and (?i) ignores
                // case.
                Pattern pattern = Pattern.compile("(?i)" + Pattern.quote(highlight));
                Matcher matcher = pattern.matcher(text);

                if (matcher.find()) {
                    // keep the casing of the matched text
                    String matched = matcher.group();
                    // Every piece is html-encoded so that < or & in the message shows as text;
                    // only the match is wrapped.
                    text = TextUtils.htmlEncode(text.substring(0, matcher.start())) + "<font color='" + color + "'>" + TextUtils.htmlEncode(matched) + "</font>" + TextUtils.htmlEncode(text.substring(matcher.end()));
                } else {
                    text = TextUtils.htmlEncode(text);
                }

                return Html.fromHtml(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached with no highlight or after a failure; the text is returned without markup.
        try {
            return new SpannableString(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new SpannableString("");
    }

    // deletes a media file of the app's folders when no other message uses it
    public static void deleteFile(Context context, String uri) {
        try {
            // Only files under the app's storage folder are ever deleted; files elsewhere are
            // left.
            if (uri != null && !uri.isEmpty() && uri.startsWith(FileUtils.getStoragePath(context))) {
                // The count includes the calling message itself, so it must run before that
                // message's row is deleted.
                if (ChatDatabase.instance.countMessagesWithMediaUri(uri) <= 1) {
                    File file = new File(uri);
                    file.delete();

                    // update the media store
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    intent.setData(Uri.fromFile(file));
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // deletes all messages with a user or group, and the media files they keep
    public static void clearConversation(Context context, String target) {
        List<ChatMessage> messages = ChatDatabase.instance.getMessages(target, -1, 0);

        for (ChatMessage message : messages) {
            // Only sent or downloaded messages have a local file.
            if (message.isSent() || message.mediaDownloaded) {
                int ordinal = ChatNotification.NotificationMediaType.fromOrdinal(message.mediaType).ordinal();
                // Files are removed only for media types of ordinal 1, 2, 3 or 5.
                if (ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 5) {
                    deleteFile(context, message.mediaUri);
                }
            }

            // The row goes after its file, so deleteFile's count still includes it.
            ChatDatabase.instance.deletePrivateMessage(message.sequence);
        }
    }

    private static int sampleSize(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads the size only; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // Doubles while halving again would keep either side at or above the request. For example,
        // 4000x3000 for 1280x1280 gives 2, which decodes to 2000x1500.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth || options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    // decodes the image at the smallest power-of-two reduction that still covers reqWidth x reqHeight
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(path, reqWidth, reqHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    // decodes the image and scales it down to fit maxWidth x maxHeight
    public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) {
        Bitmap bitmap = decodeSampledBitmap(path, maxWidth, maxHeight);
        if (bitmap == null) {
            return null;
        }

        // The scale keeps the aspect ratio and never enlarges; when no reduction is needed, the
        // same bitmap is returned.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new bitmap; the source is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // saves the bitmap as dir/name.jpg (or .png) and returns its path, or null
    public static String saveBitmap(Bitmap bitmap, String dir, String name, String mimeType) {
        // Any mime type other than png is saved as JPEG; the quality of 85 only affects JPEG.
        boolean png = "image/png".equalsIgnoreCase(mimeType);
        new File(dir).mkdirs();
        File file = new File(dir, name + (png ? ".png" : ".jpg"));
        try {
            OutputStream stream = new FileOutputStream(file);
            try {
                // An existing file of the same name is overwritten.
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, stream);
            } finally {
                stream.close();
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void createIndexes(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run again on an existing database without error.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_target_user ON my_private_message(target_user)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_source_id ON my_private_message(source_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_media_uri ON my_private_message(media_uri)");
    }

    /**
     * Names must match those in createIndexes; IF EXISTS lets missing indexes pass without error.
     */
    public static void deleteIndexes(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS index_target_user");
        db.execSQL("DROP INDEX IF EXISTS index_source_id");
        db.execSQL("DROP INDEX IF EXISTS index_media_uri");
    }

    public static void createFileIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS index_file ON file_transfer(file)");
    }

    // answer button of a quiz or poll question; the tag is the answer id
    public static Button createAnswerButton(Context context, int id, String text) {
        Button button = (Button) View.inflate(context, R.layout.quiz_button, null);

        // Margins are in dp converted to px: 16 dp at density 2 gives 32 px.
        float scale = context.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = layoutParams.rightMargin = (int) (16 * scale);
        layoutParams.topMargin = layoutParams.bottomMargin = (int) (8 * scale);

        button.setText(text);
        button.setLayoutParams(layoutParams);
        // The tag holds the answer id as an Integer.
        button.setTag(id);

        return button;
    }
}
