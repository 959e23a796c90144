/*
 * Represents a chat message that carries a document. It serializes the message for sending, builds
 * or recycles its list row, and opens the stored file as a PDF. createView2 stores the row's
 * holder in the shared holder field, and the download listener later reads that field to swap the
 * download button for the progress view. Taps on the row go through requestPermissions with one of
 * two listeners: one starts AppController's media download, the other calls openPdf, which
 * launches a viewer through FileProvider and falls back to a dialog when the launch throws.
 */
package app.chat.attachment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.permission.PermissionListener;
import app.call.audio.AppController;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import app.util.FileUtils;

public class DocumentChatAttachment extends BaseChatAttachment {

    @Override
    public String toText() {

        // Uses the same "document= %s" form as the text field built in toJson, so the two should
        // change together.
        return String.format("document= %s", message.fileUrl);
    }   //  toText

    public DocumentChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message) {

        super(context, listener, message);
    }   //  DocumentChatAttachment

    @Override
    public boolean isValid() {

        return true;
    }   //  isValid

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        // The message goes out with type "text"; the document reference travels inside the text
        // string, with file_id sent next to it.
        json.put("type", "text");
        // The timestamp comes from AppController's server time, not from the device clock.
        json.put("sent", AppController.instance.getServerTime());
        json.put("text", String.format("document= %s", message.fileUrl));
        json.put("file_id", message.fileId);

        // Both branches address message.targetUser. Group messages put it under target_group and
        // add no_confirm, while direct messages put it under target.
        if (message.isGroup) {
            json.put("target_group", message.targetUser);
            json.put("no_confirm", true);
        } else {
            json.put("target", message.targetUser);
        }
        // read_once is added for every document message, whether it goes to a group or to one
        // user.
        json.put("read_once", true);

        return json;
    }   //  toJson

    @Override
    public String isDeletable(){

        // The label is a fixed prefix character followed by the localized document notification
        // string.
        return "\uD83D\uDCC4 " + context.getString(R.string.notification_document);
    }   //  isDeletable

    /**
     * Runs openPdf once read permission is granted. Denial leaves the row as it is.
     */
    public PermissionListener openPdfPermissionListener = new PermissionListener(){

        @Override
        public void onPermissionGranted() {

            openPdf();
        }   //  onPermissionGranted

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }   //  onPermissionDenied
    };  //  openPdfPermissionListener

    /*
        Builds the row view for this message, reusing the tagged holder of a recycled view
     */
    @Override
    public View createView2(final int position, View convertView, ViewGroup parent) {
        String text;
        // Inflation happens only when there is no view or the view carries no tag. A tagged
        // recycled view skips this block, and its tag is taken as the holder.
        if (convertView == null || convertView.getTag() == null) {
            ChatMessage.ChatItemHolder chatItemHolder = new ChatMessage.ChatItemHolder();

            // The sent layout supplies the status icons and an upload progress view. The received
            // layout supplies the sender name and a download progress view.
            if (message.isSent()) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.chat_item_file_sent, null);
                chatItemHolder.textDate = (TextView) convertView.findViewById(R.id.txt_status);
                chatItemHolder.imageAvatar = (ImageView) convertView.findViewById(R.id.icon_status_sending);
                chatItemHolder.imageThumb = (ImageView) convertView.findViewById(R.id.icon_status_srv_rcv);
                chatItemHolder.imageStatus = (ImageView) convertView.findViewById(R.id.icon_status_cli_rcv);
                chatItemHolder.imageIcon = (ImageView) convertView.findViewById(R.id.icon_status_read);
                chatItemHolder.imagePreview = (ImageView) convertView.findViewById(R.id.icon_failed);
                chatItemHolder.viewPlayer = convertView.findViewById(R.id.upload_progress);
            } else {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.chat_item_file_received, null);
                chatItemHolder.textSubtitle = (TextView) convertView.findViewById(R.id.txt_name);
                chatItemHolder.viewPlayer = convertView.findViewById(R.id.download_progress);
            }

            chatItemHolder.textStatus = (TextView) convertView.findViewById(R.id.txt_date);
            chatItemHolder.textTitle = (TextView) convertView.findViewById(R.id.date_header);
            chatItemHolder.viewDivider = convertView.findViewById(R.id.download_view);
            chatItemHolder.buttonPlay = (ImageButton) convertView.findViewById(R.id.btn_download);
            // If a layout has no upload_progress view, viewPlayer falls back to download_progress,
            // so it is set whenever either view exists.
            if (chatItemHolder.viewPlayer == null) {
                chatItemHolder.viewPlayer = convertView.findViewById(R.id.download_progress);
            }

            chatItemHolder.textSize = (TextView) convertView.findViewById(R.id.txt_file_size);

            chatItemHolder.viewRoot = convertView.findViewById(R.id.parent_chat_balloon);
            chatItemHolder.viewBubble = chatItemHolder.bubbleView = (ChatBubbleView) convertView.findViewById(R.id.chat_balloon);

            chatItemHolder.textTime = (TextView) convertView.findViewById(R.id.txt_message);
            chatItemHolder.viewContainer = convertView.findViewById(R.id.selection_view);
            chatItemHolder.viewContent = convertView.findViewById(R.id.llab);

            // The view's tag and this.holder point to the same holder. The tag lets a later bind
            // reuse the row, and the field is read by the download listener.
            convertView.setTag(chatItemHolder);
            this.holder = chatItemHolder;

            if (AppController.DEBUG) {
                text = "DocumentChatAttachment: createView()";
                Log.d("CHATREFACTORLOG", text);
            }
        } else {
            this.holder = (ChatMessage.ChatItemHolder) convertView.getTag();

            if (AppController.DEBUG) {
                text = "DocumentChatAttachment: getTag()";
                Log.d("CHATREFACTORLOG", text);
            }
        }

        // Every row shows the file size, formatted by FileUtils.formatSize from message.mediaSize.
        this.holder.textSize.setText(FileUtils.formatSize(message.mediaSize));

        // A received file that is not yet downloaded shows the download area. The bubble's click
        // listener is cleared, so tapping the bubble does nothing until the file is local.
        if (!message.isSent() && !message.mediaDownloaded) {
            this.holder.viewDivider.setVisibility(View.VISIBLE);
            this.holder.viewPlayer.setVisibility(View.GONE);
            this.holder.buttonPlay.setVisibility(View.VISIBLE);

            this.holder.viewBubble.setOnClickListener(null);

            // While a download for this message's sequence is running, the progress view replaces
            // the button and no button listener is set.
            if (AppController.instance.isDownloading(message.sequence)) {
                this.holder.buttonPlay.setVisibility(View.GONE);
                this.holder.viewPlayer.setVisibility(View.VISIBLE);
            } else {
                this.holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        requestPermissions(downloadPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    }   //  onClick
                });
            }
        } else {

            // A sent message with status 2 shows the divider and the progress view and hides the
            // button; any other message here hides all three. Each view is null-checked because a
            // given layout may not contain it.
            if (message.isSent() && message.status == 2) {
                if (this.holder.viewDivider != null) {
                    this.holder.viewDivider.setVisibility(View.VISIBLE);
                }
                if (this.holder.buttonPlay != null) {
                    this.holder.buttonPlay.setVisibility(View.GONE);
                }
                if (this.holder.viewPlayer != null) {
                    this.holder.viewPlayer.setVisibility(View.VISIBLE);
                }
            } else {
                if (this.holder.viewDivider != null) {
                    this.holder.viewDivider.setVisibility(View.GONE);
                }
                if (this.holder.buttonPlay != null) {
                    this.holder.buttonPlay.setVisibility(View.GONE);
                }
                if (this.holder.viewPlayer != null) {
                    this.holder.viewPlayer.setVisibility(View.GONE);
                }
            }

            this.holder.viewBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The condition is evaluated when the bubble is tapped, not when the row is
                    // bound, so it reads the message flags at that moment. A received or
                    // targetOverridden message that is not yet downloaded asks for write
                    // permission and downloads; anything else asks for read permission and opens
                    // the PDF.
                    if ((!message.isSent() || message.targetOverridden) && !message.mediaDownloaded){
                        requestPermissions(downloadPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {

                        requestPermissions(openPdfPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                }
            });

            this.holder.viewBubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // Passes the row position to listener.setState with true. Returning true
                    // consumes the long press, so a normal click does not also fire.
                    listener.setState(position, true);
                    return true;
                }
            });

        }

        // Only received bubbles are tinted: ownColorFilter when message.notice is set,
        // otherColorFilter otherwise. Sent bubbles keep the tint from their layout.
        if (!message.isSent()) {

            if (this.holder.bubbleView != null && this.holder.viewRoot != null) {
                if (message.notice){
                    this.holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.ownColorFilter);
                }else {
                    this.holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.otherColorFilter);
                }
            }
        }

        if (this.holder.buttonPlay != null) {
            // Keeping the button non-focusable stops it from taking focus away from the list row.
            this.holder.buttonPlay.setFocusable(false);
        }

        // The base class's shared binding runs last, after the type-specific views are set, and
        // receives the same position and view.
        bindCommon(position, convertView, parent);

        return convertView;
    }   //  createView2

    /**
     * Starts the download through AppController, then switches the button to the progress view. It
     * uses the holder field, which points to the row this attachment bound most recently.
     */
    public PermissionListener downloadPermissionListener = new PermissionListener(){
        @Override
        public void onPermissionGranted() {

            AppController.instance.downloadMedia(message);
            // The download is requested before the views change, so it starts even if updating the
            // views throws.
            try {

                holder.buttonPlay.setVisibility(View.GONE);
                holder.viewPlayer.setVisibility(View.VISIBLE);

            } catch (Exception ex) {

            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };

    public final void openPdf() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The FileProvider authority string must match the provider declared for the app. mediaUri
        // is treated as a filesystem path, and the MIME type is fixed to application/pdf.
        intent.setDataAndType(FileProvider.getUriForFile(context, "tv.ip.mano.fileprovider", new File(message.mediaUri)), "application/pdf");
        // FLAG_GRANT_READ_URI_PERMISSION lets the external viewer read the content URI.
        // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try
        {
            // When no activity handles the intent, startActivity throws and the catch block below
            // runs; any other exception raised here also lands there.
            context.startActivity(intent);
        }
        catch(Exception e)
        {
            // No PDF viewer available: show a dialog with a store search link
            TextView primaryTxt = new TextView(context);
            SpannableString s = new SpannableString("Instale um aplicativo visualizador de pdf para abrir o documento. https://play.google.com/store/search?q=pdf%20viewer");
            // Linkify turns the web address in the text into a clickable span. LinkMovementMethod
            // is what makes taps on that span open it.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            primaryTxt.setText(s);
            primaryTxt.setMovementMethod(LinkMovementMethod.getInstance());

            LinearLayout.LayoutParams primaryTxtParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Converts 16 dp to pixels; at a density of 2.0 this gives margins of 32 px on each
            // side.
            int m20 = (int) (16 * context.getResources().getDisplayMetrics().density);
            primaryTxtParams.setMargins(m20, m20, m20, m20);
            LinearLayout view = new LinearLayout(context);
            view.addView(primaryTxt, primaryTxtParams);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Visualizador de PDF não encontrado")
                    .setView(view)
                    .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // show() builds and displays the dialog in one call, and the single button dismisses
            // it.
            AlertDialog alertDialog = builder.show();

        }
    }
}
