/*
 * Deletes private chat messages together with the media files they point to on external storage,
 * and builds highlighted text for display. The two bulk deletes walk each message and hand
 * media-bearing ones to the single-file delete before removing each row through the database
 * helper. Only the per-user delete then reports the removed list to the app controller. The
 * highlight helper is independent of the deletion path.
 */
package tv.ip.my.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.platform.NotificationParams;

public class ChatUtils {

    /**
     * Deletes a media file only when the database helper counts at most one message for the same
     * path, so a file still shared by another message survives. Any exception is printed and
     * swallowed.
     */
    public static void safeDeleteMediaFile(Context context, String uri)
    {
        try {
            // Paths outside the app's external root are never touched, and null or empty paths are
            // ignored.
            if(uri != null && !uri.isEmpty() && uri.startsWith(FileUtils.getRootExternalPath(context))) {
                int uriCount = MyDatabaseHelper.getInstance().getMessageFileCount(uri);
                if(uriCount <= 1) {
                    File file = new File(uri);
                    file.delete();

                    // Update MediaStore
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    // The broadcast names the deleted file so the media index can drop its entry.
                    intent.setData(Uri.fromFile(file));
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports the removed list to the app controller once every row is gone, passing true as its
     * last argument.
     */
    public static void safeDeleteAllMessagesWith(Context context, String user) {
        List<ChatMessage> chatMessageList = MyDatabaseHelper.getInstance().getAllPrivateMessagesWith(user);

        for(ChatMessage chatMessage : chatMessageList)
        {
            // Media is deleted only for messages sent by this user or already downloaded; other
            // messages carry no local file to remove.
            if(chatMessage.isMyMessage() || chatMessage.wasDownloaded()) {
                NotificationParams.NotificationMediaType mediaType = NotificationParams.NotificationMediaType.fromInt(chatMessage.getType());
                switch (mediaType) {
                    case NOTIFICATION_MEDIA_TYPE_IMAGE:
                    case NOTIFICATION_MEDIA_TYPE_AUDIO:
                    case NOTIFICATION_MEDIA_TYPE_VIDEO:
                    case NOTIFICATION_MEDIA_TYPE_FILE:
                        safeDeleteMediaFile(context, chatMessage.getMediaUri());
                        break;

                    default:
                        break;
                }
            }

            // The row is removed whatever the type or file outcome.
            MyDatabaseHelper.getInstance().removePrivateMessage(chatMessage.getSeq());
        }

        // Notify that the messages were deleted
        AppController.getInstance().onDeletePrivateMessages(user, chatMessageList, true);
    }

    /**
     * Same loop over every private message, but with no controller notification afterwards.
     */
    public static void safeDeleteAllMessages(Context context) {
        List<ChatMessage> chatMessageList = MyDatabaseHelper.getInstance().getAllPrivateMessages();

        for(ChatMessage chatMessage : chatMessageList)
        {
            if(chatMessage.isMyMessage() || chatMessage.wasDownloaded()) {
                NotificationParams.NotificationMediaType mediaType = NotificationParams.NotificationMediaType.fromInt(chatMessage.getType());
                switch (mediaType) {
                    case NOTIFICATION_MEDIA_TYPE_IMAGE:
                    case NOTIFICATION_MEDIA_TYPE_AUDIO:
                    case NOTIFICATION_MEDIA_TYPE_VIDEO:
                    case NOTIFICATION_MEDIA_TYPE_FILE:
                        safeDeleteMediaFile(context, chatMessage.getMediaUri());
                        break;

                    default:
                        break;
                }
            }

            MyDatabaseHelper.getInstance().removePrivateMessage(chatMessage.getSeq());
        }
    }

    /**
     * Wraps the first case-insensitive match in a font tag carrying the decimal color,
     * HTML-encoding the surrounding text so its markup is not interpreted.
     */
    public static Spanned applyHighlight(String text, String highlight, int color) {
        if(text != null && !text.isEmpty() && highlight != null && !highlight.isEmpty()) {
            try {
                // Quoting makes regex characters in the highlight match literally.
                Pattern pattern = Pattern.compile("(?i)" + Pattern.quote(highlight));
                Matcher matcher = pattern.matcher(text);

                if (matcher.find()) {
                    // Keep the original casing of the matched text
                    String exactlyMatchedString = matcher.group();
                    // For text "Hello World" and highlight "wor", the result is "Hello <font
                    // color='…'>Wor</font>ld", keeping the text's capital W.
                    text = TextUtils.htmlEncode(text.substring(0, matcher.start())) + "<font color='" + color + "'>" + TextUtils.htmlEncode(exactlyMatchedString) + "</font>" + TextUtils.htmlEncode(text.substring(matcher.end()));
                } else {
                    text = TextUtils.htmlEncode(text);
                }

                return Html.fromHtml(text);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached for null or empty inputs or after a failure above; if this also throws, an empty
        // span is returned.
        try {
            return new SpannableString(text);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new SpannableString("");
    }

}
