/*
 * Builds and binds chat list rows for image attachments, and serializes them for sending. getView
 * validates or rebuilds a recycled row, then binds a thumbnail. The thumbnail comes from the local
 * file for sent or downloaded images, or from a base64 preview or media URI for images not yet
 * downloaded. Clicks open MyImageViewActivity once the file is local; otherwise they start an
 * AppController download. Like the document attachment, it shares the inherited holder field
 * between createView and getView and builds the same JSON payload shape with an image prefix.
 */
package tv.ip.my.model.chatAttachments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.platform.NotificationParams;

public class ImageChatAttachment extends ChatAttachment {

    public ImageChatAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        super(context, chatFragment, chatMessage);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;

        // A tagged row can come from the sent or received layout, or from a channel variant. Its
        // holder is checked below for every field this message direction needs before it is
        // reused.
        if (convertView != null && convertView.getTag() != null) {
            v = convertView;
            holder = (ChatMessage.ChatViewHolder) v.getTag();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "ImageChatAttachment: getTag()");

            if (holder == null) {
                v = createView();
            }
            else {
                // Sent rows need all status views. Received rows need the name and download views.
                // Both need the common balloon, thumbnail, text and selection views. If any is
                // null, the row is rebuilt with createView.
                if (chatMessage.isMyMessage() && (holder.txtStatus == null ||
                        holder.imgSending == null ||
                        holder.imgSrvReceived == null ||
                        holder.imgCliReceived == null ||
                        holder.imgRead == null ||
                        holder.imgFailed == null))
                    v = createView();
                else if (!chatMessage.isMyMessage() && (holder.txtName == null || holder.viewDownloadButtons == null || holder.btnDownload == null))
                    v = createView();
                else if (holder.parentChatBalloon == null || holder.chatBalloon == null || holder.txtTime == null
                        || holder.txtDateHeader == null || holder.downloadProgress == null || holder.thumb == null
                        || holder.txtMessage == null || holder.selectionView == null || holder.rootView == null)
                    v = createView();
            }
        }
        else {
            v = createView();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "ImageChatAttachment: createView()");
        }

        // Returning false leaves the long press unconsumed after the message is selected.
        holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatFragment.selectMessage(position, true);
                return false;
            }
        });

        if (chatMessage.isMyMessage()) {
            holder.thumb.setImageURI(Uri.parse("file://"+chatMessage.getMediaUri()));

            // The open-image listener is attached only after the upload leaves the sending state.
            // While sending, only the progress view is shown.
            if (chatMessage.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal()) {
                holder.downloadProgress.setVisibility(View.VISIBLE);
            }
            else {
                holder.downloadProgress.setVisibility(View.GONE);
                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openImage();
                    }
                });
            }
        }
        else {
            // Downloaded incoming images hide the download controls and open from the local file.
            if (chatMessage.wasDownloaded()) {
                holder.viewDownloadButtons.setVisibility(View.GONE);
                holder.thumb.setImageURI(Uri.parse("file://"+chatMessage.getMediaUri()));

                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openImage();
                    }
                });
            }
            else {
                // With no thumbnail text, the media URI is parsed as given. Otherwise the
                // thumbnail string is treated as base64 JPEG data: a thumbnail value abc becomes
                // data:image/jpeg;base64,abc.
                if (chatMessage.getMediaThumbUri() == null || chatMessage.getMediaThumbUri().isEmpty())
                    holder.thumb.setImageURI(Uri.parse(chatMessage.getMediaUri()));
                else
                    holder.thumb.setImageURI(Uri.parse("data:image/jpeg;base64," + chatMessage.getMediaThumbUri()));

                // An ongoing download for this sequence shows only progress. When no download is
                // running, the button is shown and the thumbnail's open listener, possibly left
                // from a recycled row, is cleared.
                if (AppController.getInstance().isDownloadingMedia(chatMessage.getSeq())) {
                    holder.btnDownload.setVisibility(View.GONE);
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                }
                else {
                    holder.viewDownloadButtons.setVisibility(View.VISIBLE);
                    holder.btnDownload.setVisibility(View.VISIBLE);
                    holder.downloadProgress.setVisibility(View.GONE);

                    // A final copy of the holder lets the click listener update this row's views
                    // even after the inherited field is reassigned.
                    final ChatMessage.ChatViewHolder finalHolder = this.holder;

                    holder.thumb.setOnClickListener(null);
                    holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finalHolder.btnDownload.setVisibility(View.GONE);
                            finalHolder.downloadProgress.setVisibility(View.VISIBLE);
                            AppController.getInstance().downloadMedia(chatMessage);
                        }
                    });
                }
            }
        }

        // Both branches set the balloon tint and parent background because recycled rows keep the
        // previous message's colors. Multiplying by opaque white leaves the drawable's colors
        // unchanged.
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

        // The download button is made non-focusable on every row that has one, sent rows included
        // when the layout provides the button.
        if (holder.btnDownload != null)
            holder.btnDownload.setFocusable(false);

        return addCommonViewBehaviour(position, v, parent);
    }

    @Override
    public String getIrmMessage() {
        // The outgoing text line is image= followed by the online URL, or the word null if there
        // is none.
        return String.format("image= %s", chatMessage.getMediaOnlineUrl());
    }

    @Override
    public JSONObject getServiceMessage() throws JSONException {
        // The fields match the document payload: type text, current controller time, the
        // getIrmMessage line, file id, target_group or target depending on group, and read_once
        // always true.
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
        // Only a row not yet local reaches the download path, and a download already running for
        // this sequence is not started again.
        if (chatMessage.isMyMessage() || chatMessage.wasDownloaded()){
            openImage();
        }
        else {
            if (!AppController.getInstance().isDownloadingMedia(chatMessage.getSeq())) {
                AppController.getInstance().downloadMedia(chatMessage);

                // The clicked view's tag, if it is a holder, is switched to the progress state.
                // Any exception is ignored, so the download started above is unaffected.
                try {
                    ChatMessage.ChatViewHolder holder = (ChatMessage.ChatViewHolder) view.getTag();
                    if (holder != null) {
                        holder.btnDownload.setVisibility(View.GONE);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private void openImage(){
        Intent intent = new Intent(context, MyImageViewActivity.class);

        intent.putExtra("IMAGE_FILE_URI", chatMessage.getMediaUri());

        context.startActivity(intent);
    }

    public static String getLocalizedName(Context context) {
        // Notification text is an escaped symbol, a space, and the localized image label.
        return "\uD83D\uDCF7 " + context.getString(R.string.notification_image);
    }

    public static SpannableString getLocalizedNameSpan(Context context) {
        // The first of the two leading spaces is covered by the icon span at index 0, and the
        // second keeps a gap before the label.
        String text = "  " + context.getString(R.string.notification_image);
        SpannableString cs = new SpannableString(text);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_notification_image_16dp);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        cs.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return cs;
    }

    private View createView() {
        View v;
        holder = new ChatMessage.ChatViewHolder();

        // Channel messages use separate layouts for both directions. Every layout must provide the
        // ids looked up below, or getView's validation will rebuild the row on each reuse.
        if (chatMessage.isMyMessage()) {
            if (chatMessage.isChannelMessage())
                v = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent_image, null);
            else
                v = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent_image, null);

            holder.txtStatus = (TextView) v.findViewById(R.id.txt_status);
            holder.imgSending = (ImageView) v.findViewById(R.id.icon_status_sending);
            holder.imgSrvReceived = (ImageView) v.findViewById(R.id.icon_status_srv_rcv);
            holder.imgCliReceived = (ImageView) v.findViewById(R.id.icon_status_cli_rcv);
            holder.imgRead = (ImageView) v.findViewById(R.id.icon_status_read);
            holder.imgFailed = (ImageView) v.findViewById(R.id.icon_failed);
        } else {
            if (chatMessage.isChannelMessage())
                v = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_image_received, null);
            else
                v = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_image_received, null);

            holder.txtName = (TextView) v.findViewById(R.id.txt_name);
            holder.viewDownloadButtons = v.findViewById(R.id.download_view);
            holder.btnDownload = (ImageButton) v.findViewById(R.id.btn_download);
        }

        holder.parentChatBalloon = v.findViewById(R.id.parent_chat_balloon);
        holder.chatBalloon = v.findViewById(R.id.chat_balloon);
        holder.txtTime = (TextView) v.findViewById(R.id.txt_date);
        holder.txtDateHeader = (TextView) v.findViewById(R.id.date_header);
        holder.thumb =  (SimpleDraweeView) v.findViewById(R.id.img_thumb);
        // Both directions store their progress view under download_progress, unlike the document
        // rows.
        holder.downloadProgress = v.findViewById(R.id.download_progress);
        holder.txtMessage = (TextView) v.findViewById(R.id.txt_message);
        holder.selectionView = v.findViewById(R.id.selection_view);
        holder.rootView = v.findViewById(R.id.llab);

        // Tagging the row lets the next getView call find and validate this holder.
        v.setTag(holder);

        return v;
    }

    @Override
    public boolean isUploadRequired() {
        // Images must be uploaded before the message is sent.
        return true;
    }
}
