/*
 * Builds and binds chat list rows for document (PDF) attachments, and serializes such messages for
 * sending. getView reuses a tagged row or inflates one through createView, which fills the
 * inherited holder that the binding code then reads. Rows for incoming documents that are not yet
 * downloaded show a download button or progress and start AppController downloads. Sent or
 * downloaded documents open in an external PDF viewer through openDocument. getServiceMessage
 * wraps the line from getIrmMessage in a JSON payload with the file id and target.
 */
package tv.ip.my.model.chatAttachments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.my.util.FileUtils;
import tv.ip.platform.NotificationParams;

public class DocumentChatAttachment extends ChatAttachment {

    public DocumentChatAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        super(context, chatFragment, chatMessage);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;

        // A row is reused only if it carries a tag. The tag is cast to ChatViewHolder without
        // checking which layout produced it.
        if (convertView != null && convertView.getTag() != null) {
            v = convertView;
            holder = (ChatMessage.ChatViewHolder) v.getTag();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "DocumentChatAttachment: getTag()");
        }
        else {
            // createView assigns the inherited holder field as a side effect, so every later
            // holder access in this method depends on this call or on the branch above.
            v = createView();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "DocumentChatAttachment: createView()");
        }

        holder.txtSize.setText(FileUtils.getReadableFileSize(chatMessage.getMediaSize()));
        holder.txtMessage.setText(chatMessage.getMessage());

        // Incoming documents that are not stored locally get the download UI instead of the open
        // action.
        if (!chatMessage.isMyMessage() && !chatMessage.wasDownloaded()){
            holder.viewDownloadButtons.setVisibility(View.VISIBLE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.btnDownload.setVisibility(View.VISIBLE);

            // The recycled row may still hold an open-document listener from an earlier message,
            // so it is cleared to keep an undownloaded file from being opened.
            holder.viewIcon.setOnClickListener(null);
            // If a download for this message sequence is already running, only the progress
            // indicator is shown and no button listener is attached.
            if (AppController.getInstance().isDownloadingMedia(chatMessage.getSeq())) {
                holder.btnDownload.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.VISIBLE);
            }
            else {
                // The holder is copied to a final local because the inherited field may point to
                // another row's holder by the time the click arrives.
                final ChatMessage.ChatViewHolder finalHolder = this.holder;
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalHolder.btnDownload.setVisibility(View.GONE);
                        finalHolder.downloadProgress.setVisibility(View.VISIBLE);
                        AppController.getInstance().downloadMedia(chatMessage);
                    }
                });
            }

        } else {
            // A sent document that is still uploading shows the progress view. Every other sent or
            // downloaded document hides all three download views.
            if (chatMessage.isMyMessage() && chatMessage.getStatus() == (NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal())) {
                if (holder.viewDownloadButtons != null)
                    holder.viewDownloadButtons.setVisibility(View.VISIBLE);

                if (holder.btnDownload != null)
                    holder.btnDownload.setVisibility(View.GONE);

                if (holder.downloadProgress != null)
                    holder.downloadProgress.setVisibility(View.VISIBLE);
            } else {
                if (holder.viewDownloadButtons != null)
                    holder.viewDownloadButtons.setVisibility(View.GONE);

                if (holder.btnDownload != null)
                    holder.btnDownload.setVisibility(View.GONE);

                if (holder.downloadProgress != null)
                    holder.downloadProgress.setVisibility(View.GONE);
            }

            holder.viewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDocument();
                }
            });

            holder.viewIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the balloon's open-document click
                    // does not also fire.
                    chatFragment.selectMessage(position, true);
                    return true;
                }
            });
        }

        // Colors are set in both branches because a recycled row can keep the filter and
        // background from its previous message. Multiplying by opaque white leaves the balloon
        // drawable's colors unchanged. Notice messages get their own tint and background.
        if (!chatMessage.isMyMessage()) {
            if (holder.chatBalloon != null && holder.parentChatBalloon != null) {
                if (chatMessage.isNotice()){
                    holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(0xFFD1DFE5, PorterDuff.Mode.MULTIPLY));
                    holder.parentChatBalloon.setBackgroundColor(0xFFE5E5E5);
                }
                else {
                    holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY));
                    holder.parentChatBalloon.setBackgroundColor(AppController.getColor(context, R.color.transparent));
                }
            }
        }

        if (holder.btnDownload != null)
            holder.btnDownload.setFocusable(false);

        // The row is passed to addCommonViewBehaviour for shared handling before it is returned.
        return addCommonViewBehaviour(position, v, parent);
    }

    @Override
    public String getIrmMessage() {
        // Produces the text line sent for this attachment. If the online URL is null, %s prints
        // the word null.
        return String.format("document= %s", chatMessage.getMediaOnlineUrl());
    }

    @Override
    public JSONObject getServiceMessage() throws JSONException {
        // The payload is sent as type text. It uses the current controller time, the getIrmMessage
        // line, the uploaded file id, and either target_group or target depending on
        // isGroupMessage. It is always flagged read_once.
        JSONObject messageObject = new JSONObject();
        messageObject.put("type", "text");
        messageObject.put("sent", AppController.getInstance().getCurrentTimeMillis());
        messageObject.put("text", getIrmMessage());

        messageObject.put("file_id", chatMessage.getFileId());

        if (chatMessage.isGroupMessage())
            messageObject.put("target_group", chatMessage.getTargetUser());
        else
            messageObject.put("target", chatMessage.getTargetUser());

        messageObject.put("read_once", true);

        return messageObject;
    }

    @Override
    public String getNotificationText() {
        return getLocalizedName(context);
    }

    @Override
    public void onClick(View view) {
        // Own or downloaded documents open directly. Otherwise a download starts without the
        // isDownloadingMedia check that the row's button path uses.
        if (chatMessage.isMyMessage() || chatMessage.wasDownloaded()){
            openDocument();
        }
        else {
            AppController.getInstance().downloadMedia(chatMessage);

            // The clicked view's tag is used to switch to the progress indicator. Any exception
            // here, such as a tag of another type, is swallowed, and the download already started
            // above continues.
            try {
                ChatMessage.ChatViewHolder holder = (ChatMessage.ChatViewHolder) view.getTag();
                if (holder != null) {
                    holder.btnDownload.setVisibility(View.GONE);
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex){}
        }
    }

    private void openDocument() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.parse("file://"+chatMessage.getMediaUri()), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try
        {
            context.startActivity(intent);
        }
        catch(Exception ex)
        {
            TextView textView = new TextView(context);
            final SpannableString s =
                    new SpannableString("Instale um aplicativo visualizador de pdf para abrir o documento. https://play.google.com/store/search?q=pdf%20viewer");
            Linkify.addLinks(s, Linkify.WEB_URLS);
            textView.setText(s);
            // LinkMovementMethod is what makes the linkified URL respond to taps inside the
            // TextView.
            textView.setMovementMethod (LinkMovementMethod.getInstance());

            LinearLayout ll = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 16 dp margin is converted to pixels: at density 2.0 it is 32 px on each side.
            int cap = (int)(16 * context.getResources().getDisplayMetrics().density);
            params.setMargins(cap, cap, cap, cap);
            ll.addView(textView, params);

            new AlertDialog.Builder(context)
                    .setTitle("Visualizador de PDF não encontrado")
                    .setView(ll)
                    .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    public static String getLocalizedName(Context context) {
        // Notification text is an escaped symbol, a space, and the localized document label.
        return "\uD83d\uDCC4 " + context.getString(R.string.notification_document);
    }

    public static SpannableString getLocalizedNameSpan(Context context) {
        // The two leading spaces reserve room for the icon. The ImageSpan over index 0 replaces
        // the first space, and the second space separates icon and label.
        String text = "  " + context.getString(R.string.notification_document);
        SpannableString cs = new SpannableString(text);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_notification_document_16dp);
        // An ImageSpan drawable needs bounds before it draws. Its intrinsic size is used here.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        cs.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return cs;
    }

    private View createView() {
        View v;
        // A fresh holder replaces the inherited one, so getView must read holder only after this
        // returns.
        holder = new ChatMessage.ChatViewHolder();

        if (chatMessage.isMyMessage()) {
            // Sent and received rows use different layouts. On sent rows the progress view is the
            // upload indicator, and on received rows it is the download indicator, both stored in
            // downloadProgress.
            v = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_file_sent, null);

            holder.txtStatus = (TextView) v.findViewById(R.id.txt_status);
            holder.imgSending =  (ImageView) v.findViewById(R.id.icon_status_sending);
            holder.imgSrvReceived =  (ImageView) v.findViewById(R.id.icon_status_srv_rcv);
            holder.imgCliReceived =  (ImageView) v.findViewById(R.id.icon_status_cli_rcv);
            holder.imgRead =  (ImageView) v.findViewById(R.id.icon_status_read);
            holder.imgFailed =  (ImageView) v.findViewById(R.id.icon_failed);
            holder.downloadProgress = v.findViewById(R.id.upload_progress);
        } else {
            v = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_file_received, null);

            holder.txtName = (TextView) v.findViewById(R.id.txt_name);
            holder.downloadProgress = v.findViewById(R.id.download_progress);
        }

        holder.txtTime = (TextView) v.findViewById(R.id.txt_date);
        holder.txtDateHeader = (TextView) v.findViewById(R.id.date_header);
        holder.viewDownloadButtons = v.findViewById(R.id.download_view);
        holder.btnDownload =  (ImageButton) v.findViewById(R.id.btn_download);
        holder.txtSize = (TextView) v.findViewById(R.id.txt_file_size);
        holder.parentChatBalloon = v.findViewById(R.id.parent_chat_balloon);
        holder.chatBalloon = v.findViewById(R.id.chat_balloon);
        // The click target is the whole balloon, so viewIcon and chatBalloon are the same view.
        holder.viewIcon = holder.chatBalloon;
        holder.txtMessage = (TextView) v.findViewById(R.id.txt_message);
        holder.selectionView = v.findViewById(R.id.selection_view);
        holder.rootView = v.findViewById(R.id.llab);
        // Tagging the row with its holder is what lets getView reuse it as convertView later.
        v.setTag(holder);

        return v;
    }

    @Override
    public boolean isUploadRequired() {
        // Documents must be uploaded before the message can be sent.
        return true;
    }
}
