/*
 * Renders and serialises a video message in a chat list. toJson builds the outgoing payload around
 * toText's string and a group or direct target. createView2 reuses or inflates a sent or received
 * layout, then shows one of three states: download (base64 thumbnail with a download button),
 * playable (local file thumbnail with a play button), or a received stream previewed from a URI
 * derived from the media URI. Download and play clicks first request storage permission, and the
 * two listeners start the download or open the viewer. holder is shared state that
 * createViewHolder and both state methods read and write for the row being bound.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.permission.PermissionListener;
import app.call.audio.AppController;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;

public class VideoChatAttachment
extends BaseChatAttachment {
    /**
     * On grant the download starts and the download button is swapped for the progress view at
     * once; any exception from the holder's views is ignored.
     */
    public PermissionListener writePermissionListener = new PermissionListener(){

        @Override
        public void onPermissionGranted() {
            AppController.instance.downloadMedia(VideoChatAttachment.this.message);
            try {
                // 8 is View.GONE and 0 is View.VISIBLE, here and throughout this class.
                VideoChatAttachment.this.holder.buttonPlay.setVisibility(8);
                VideoChatAttachment.this.holder.viewPlayer.setVisibility(0);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {
        }
    };
    /**
     * With read access granted, the local file opens in the in-app viewer with a video MIME type.
     */
    public PermissionListener readPermissionListener = new PermissionListener(){

        @Override
        public void onPermissionGranted() {
            VideoChatAttachment.this.openInImageViewer();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {
        }
    };

    public VideoChatAttachment(Context context, ActivityCallbacks activityCallbacks, ChatMessage chatMessage) {
        super(context, activityCallbacks, chatMessage);
    }

    @Override
    @SuppressLint(value={"DefaultLocale"})
    public String toText() {
        // For fileUrl "u" and mediaDuration 75 this gives "video= u 75".
        return String.format("video= %s %d", this.message.fileUrl, this.message.mediaDuration);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        // The message goes out as type text with toText's string as its body; file_id carries the
        // attachment reference.
        jSONObject.put("type", (Object)"text");
        jSONObject.put("sent", AppController.instance.getServerTime());
        jSONObject.put("text", (Object)this.toText());
        jSONObject.put("file_id", this.message.fileId);
        // Group messages use target_group and set no_confirm, direct ones use target; read_once is
        // set for both.
        if (this.message.isGroup) {
            jSONObject.put("target_group", this.message.targetUser);
            jSONObject.put("no_confirm", true);
        } else {
            jSONObject.put("target", this.message.targetUser);
        }
        jSONObject.put("read_once", true);
        return jSONObject;
    }

    @Override
    public String isDeletable() {
        // Builds a label from a fixed symbol prefix, a space and the localized notification_video
        // string.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\ud83c\udfa5 ");
        stringBuilder.append(context.getString(R.string.notification_video));
        return stringBuilder.toString();
    }

    @Override
    public View createView2(int position, View view, ViewGroup viewGroup) {
        // A new holder is inflated when there is no view to recycle or the view carries no tag;
        // otherwise the tagged holder is checked before reuse.
        if (view == null || view.getTag() == null) {
            view = this.createViewHolder();
            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "VideoChatAttachment: createView()");
            }
        } else {
            this.holder = (ChatMessage.ChatItemHolder)view.getTag();
            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "VideoChatAttachment: getTag()");
            }
            // a recycled view is reused only when it holds every view this layout needs
            if (this.holder == null ? true : (this.message.isSent() && (this.holder.textDate == null || this.holder.imageAvatar == null || this.holder.imageThumb == null || this.holder.imageStatus == null || this.holder.imageIcon == null || this.holder.imagePreview == null) ? true : (!this.message.isSent() && (this.holder.textSubtitle == null || this.holder.viewDivider == null || this.holder.buttonPlay == null) ? true : ((this.message.isSent() || this.holder.viewRoot != null) ? (this.holder.bubbleView == null || this.holder.textStatus == null || this.holder.textTitle == null || this.holder.viewPlayer == null || this.holder.photoView == null || this.holder.viewIcon == null || this.holder.textDuration == null || this.holder.viewOverlay == null || this.holder.buttonMore == null || this.holder.textTime == null || this.holder.viewContainer == null || this.holder.viewContent == null) : true)))) {
                view = this.createViewHolder();
            }
        }
        this.holder.viewIcon.setVisibility(0);
        // Shows seconds as mm:ss: 75 gives 1 minute and 75 - 60 = 15 seconds, shown as 01:15.
        // Minutes are not capped at 59, so 3700 shows as 61:40.
        this.holder.textDuration.setText((CharSequence)String.format(Locale.ENGLISH, "%02d:%02d", new Object[]{TimeUnit.SECONDS.toMinutes(this.message.mediaDuration), TimeUnit.SECONDS.toSeconds(this.message.mediaDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(this.message.mediaDuration))}));
        // Long press only reports this position as selected to the listener; returning false
        // leaves the event unconsumed.
        this.holder.photoView.setOnLongClickListener(new View.OnLongClickListener(){

            public boolean onLongClick(View view) {
                VideoChatAttachment.this.listener.setState(position, true);
                return false;
            }
        });
        // For sent messages on channel layouts the media may still need downloading; with status 2
        // the play overlay is hidden and the progress view is shown instead.
        if (this.message.isSent()) {
            if (this.message.targetOverridden) {
                if (!this.message.mediaDownloaded) {
                    this.showDownloadState();
                } else if (this.message.status != 2) {
                    this.showPlayableState();
                } else {
                    this.holder.viewOverlay.setVisibility(8);
                    this.holder.viewPlayer.setVisibility(0);
                }
            } else {
                this.holder.photoView.setImageURI(Uri.parse(new StringBuilder("file://").append(this.message.mediaUri).toString()));
                if (this.message.status != 2) {
                    this.showPlayableState();
                } else {
                    this.holder.viewOverlay.setVisibility(8);
                    this.holder.viewPlayer.setVisibility(0);
                }
            }
        } else if (!this.message.mediaDownloaded) {
            // A received, undownloaded message marked stream with a URI is not downloaded; its
            // preview replaces .mp4 with .jpeg in the URI, so .../clip.mp4 becomes .../clip.jpeg,
            // and String.replace changes every occurrence.
            if (this.message.optionalText1 != null && this.message.optionalText1.equalsIgnoreCase("stream") && this.message.mediaUri != null) {
                this.holder.viewDivider.setVisibility(8);
                this.holder.viewOverlay.setVisibility(0);
                String string = this.message.mediaUri.replace(".mp4", ".jpeg");
                this.holder.photoView.setImageURI(Uri.parse(string));
                // The stream opens in an external player without any permission request.
                this.holder.buttonMore.setOnClickListener(new View.OnClickListener(){

                    public void onClick(View view) {
                        VideoChatAttachment.this.openVideoExternally();
                    }
                });
            } else {
                this.showDownloadState();
            }
        } else {
            this.showPlayableState();
        }
        // Only received bubbles are tinted: notices get the own colour filter and all others the
        // other-party filter, applied to the bubble's background drawable.
        if (!this.message.isSent()) {
            FrameLayout bubbleView = this.holder.bubbleView;
            if (bubbleView != null && this.holder.viewRoot != null) {
                Drawable background;
                PorterDuffColorFilter colorFilter;
                if (this.message.notice) {
                    background = bubbleView.getBackground();
                    colorFilter = AppController.instance.settings.ownColorFilter;
                } else {
                    background = bubbleView.getBackground();
                    colorFilter = AppController.instance.settings.otherColorFilter;
                }
                background.setColorFilter(colorFilter);
            }
        }
        // Both buttons are made non-focusable so they do not take focus away from the list row.
        ImageButton buttonPlay = this.holder.buttonPlay;
        if (buttonPlay != null) {
            buttonPlay.setFocusable(false);
        }
        ImageButton buttonMore = this.holder.buttonMore;
        if (buttonMore != null) {
            buttonMore.setFocusable(false);
        }
        // Shared binding runs last, once holder and view are final for this row.
        this.bindCommon(position, view, viewGroup);
        return view;
    }

    /**
     * Inflates one of four layouts chosen by sent or received and by targetOverridden, and caches
     * their child views in a new holder stored as the view's tag. Sent layouts fill the
     * status-icon fields and received ones the name field; the rest are common to both. context
     * must be an Activity, or the cast throws ClassCastException.
     */
    public final View createViewHolder() {
        View view;
        this.holder = new ChatMessage.ChatItemHolder();
        if (this.message.isSent()) {
            view = this.message.targetOverridden ? ((Activity)((Object)this.context)).getLayoutInflater().inflate(R.layout.channel_chat_item_sent_image, null) : ((Activity)((Object)this.context)).getLayoutInflater().inflate(R.layout.chat_item_sent_image, null);
            // Holder field names do not match the view IDs they hold (textDate gets txt_status),
            // so go by the ID when changing either side.
            this.holder.textDate = (TextView)view.findViewById(R.id.txt_status);
            this.holder.imageAvatar = (ImageView)view.findViewById(R.id.icon_status_sending);
            this.holder.imageThumb = (ImageView)view.findViewById(R.id.icon_status_srv_rcv);
            this.holder.imageStatus = (ImageView)view.findViewById(R.id.icon_status_cli_rcv);
            this.holder.imageIcon = (ImageView)view.findViewById(R.id.icon_status_read);
            this.holder.imagePreview = (ImageView)view.findViewById(R.id.icon_failed);
        } else {
            view = this.message.targetOverridden ? ((Activity)((Object)this.context)).getLayoutInflater().inflate(R.layout.channel_chat_item_image_received, null) : ((Activity)((Object)this.context)).getLayoutInflater().inflate(R.layout.chat_item_image_received, null);
            this.holder.textSubtitle = (TextView)view.findViewById(R.id.txt_name);
        }
        this.holder.viewDivider = view.findViewById(R.id.download_view);
        this.holder.buttonPlay = (ImageButton)view.findViewById(R.id.btn_download);
        this.holder.viewRoot = view.findViewById(R.id.parent_chat_balloon);
        this.holder.bubbleView = (ChatBubbleView)view.findViewById(R.id.chat_balloon);
        this.holder.textStatus = (TextView)view.findViewById(R.id.txt_date);
        this.holder.textTitle = (TextView)view.findViewById(R.id.date_header);
        this.holder.photoView = (SimpleDraweeView)view.findViewById(R.id.img_thumb);
        this.holder.viewPlayer = view.findViewById(R.id.download_progress);
        this.holder.viewIcon = view.findViewById(R.id.video_info);
        this.holder.textDuration = (TextView)view.findViewById(R.id.txt_duration);
        this.holder.viewOverlay = view.findViewById(R.id.play_video_view);
        this.holder.buttonMore = (ImageButton)view.findViewById(R.id.btn_play);
        this.holder.textTime = (TextView)view.findViewById(R.id.txt_message);
        this.holder.viewContainer = view.findViewById(R.id.selection_view);
        this.holder.viewContent = view.findViewById(R.id.llab);
        view.setTag((Object)this.holder);
        return view;
    }

    public final void openInImageViewer() {
        Intent intent = new Intent(this.context, MyImageViewActivity.class);
        intent.putExtra("IMAGE_FILE_URI", this.message.mediaUri);
        intent.putExtra("mime", "video/*");
        this.context.startActivity(intent);
    }

    public final void openVideoExternally() {
        // setDataAndType sets the URI and MIME type together, since calling Intent.setType on its
        // own clears the data URI.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.message.mediaUri));
        intent.setDataAndType(Uri.parse(this.message.mediaUri), "video/*");
        this.context.startActivity(intent);
    }

    /**
     * Shows the download button over a base64 JPEG thumbnail built from mediaThumbUri.
     */
    public void showDownloadState() {
        this.holder.viewDivider.setVisibility(0);
        this.holder.viewOverlay.setVisibility(8);
        this.holder.buttonPlay.setVisibility(0);
        this.holder.viewPlayer.setVisibility(8);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("data:image/jpeg;base64,");
        stringBuilder.append(this.message.mediaThumbUri);
        this.holder.photoView.setImageURI(Uri.parse(stringBuilder.toString()));
        // When a download for this message's sequence is already running, the progress view
        // replaces the button and no click handler is attached.
        if (AppController.instance.isDownloading(this.message.sequence)) {
            this.holder.buttonPlay.setVisibility(8);
            this.holder.viewPlayer.setVisibility(0);
            return;
        }
        // The thumbnail click is cleared so only the button can start a download, and only after
        // write-storage permission is granted.
        this.holder.photoView.setOnClickListener(null);
        this.holder.buttonPlay.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                VideoChatAttachment.this.requestPermissions(VideoChatAttachment.this.writePermissionListener, "android.permission.WRITE_EXTERNAL_STORAGE");
            }
        });
    }

    /**
     * Hides the download controls and shows the play overlay over the local file; the play button
     * asks for read-storage permission before the viewer opens.
     */
    public void showPlayableState() {
        View view = this.holder.viewDivider;
        if (view != null) {
            view.setVisibility(8);
        }
        this.holder.viewOverlay.setVisibility(0);
        this.holder.viewPlayer.setVisibility(8);
        this.holder.photoView.setImageURI(Uri.parse(new StringBuilder("file://").append(this.message.mediaUri).toString()));
        this.holder.buttonMore.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                VideoChatAttachment.this.requestPermissions(VideoChatAttachment.this.readPermissionListener, "android.permission.READ_EXTERNAL_STORAGE");
            }
        });
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
