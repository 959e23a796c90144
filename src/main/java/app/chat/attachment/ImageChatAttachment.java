/*
 * Represents a chat message that carries an image. It serializes the message for sending, builds
 * or recycles its row, and chooses how to show the picture from its direction, targetOverridden,
 * download state and status. createView2 reuses a tagged row only when its holder has every view
 * this direction needs; otherwise it calls createView4, which inflates a new row and also sets the
 * shared holder field. One of loadBase64Thumbnail, loadLocalImage or showLocalImageOnTap then
 * fills photoView, and the permission listeners either start a download or open
 * MyImageViewActivity once access is granted.
 */
package app.chat.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.permission.PermissionListener;
import app.call.audio.AppController;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;

public class ImageChatAttachment extends BaseChatAttachment {

    @Override
    public String toText() {

        // Uses the same "image= %s" form as the text field in toJson.
        return String.format("image= %s", message.fileUrl);
    }   //  toText

    public ImageChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message) {

        super(context, listener, message);
    }   //  ImageChatAttachment

    @Override
    public boolean isValid() {

        return true;
    }   //  isValid

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        // The JSON has the same shape as a document message; only the prefix inside text differs.
        json.put("type", "text");
        json.put("sent", AppController.instance.getServerTime());
        json.put("text", String.format("image= %s", message.fileUrl));
        json.put("file_id", message.fileId);

        // Group messages send targetUser as target_group and add no_confirm; direct messages send
        // it as target.
        if (message.isGroup) {
            json.put("target_group", message.targetUser);
            json.put("no_confirm", true);
        } else {
            json.put("target", message.targetUser);
        }
        json.put("read_once", true);

        return json;
    }   //  toJson

    @Override
    public String isDeletable(){
        // The label is a fixed prefix character followed by the localized image notification
        // string.
        return "\uD83D\uDCF7 " + context.getString(R.string.notification_image);
    }   //  isDeletable

    /*
        Builds the row view for this message, reusing a recycled view only when its holder is complete
     */
    @Override
    public View createView2(final int position, View convertView, ViewGroup parent) {
        String text;
        // With no view, or a view without a tag, a new row is built; createView4 also assigns
        // this.holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createView4();

            if (AppController.DEBUG) {
                text = "ImageChatAttachment: createView()";
                Log.d("CHATREFACTORLOG", text);
            }
        } else {
            this.holder = (ChatMessage.ChatItemHolder) convertView.getTag();

            if (AppController.DEBUG) {
                text = "ImageChatAttachment: getTag()";
                Log.d("CHATREFACTORLOG", text);
            }

            // A tagged row is reused only if its holder has every view this message needs, and any
            // gap means a fresh inflate. For example, a holder from a received row has textDate
            // null, so binding a sent message to it takes the first branch and inflates again.
            // photoView is required in every case.
            if (this.holder != null){
                if (message.isSent() && (
                                    this.holder.textDate == null
                                    || this.holder.imageAvatar == null
                                    || this.holder.imageThumb == null
                                    || this.holder.imageStatus == null
                                    || this.holder.imageIcon == null
                                    || this.holder.imagePreview == null
                    )) {
                    convertView = createView4();
                } else if (!message.isSent() && (
                                    this.holder.textSubtitle == null
                                    || this.holder.viewDivider == null
                                    || this.holder.buttonPlay == null
                    )) {
                    convertView = createView4();
                } else if (
                        (!message.isSent() && this.holder.viewRoot == null)
                        || this.holder.bubbleView == null
                        || this.holder.textStatus == null
                        || this.holder.textTitle == null
                        || this.holder.viewPlayer == null
                        || this.holder.photoView == null
                        || this.holder.textTime == null
                        || this.holder.viewContainer == null
                        || this.holder.viewContent == null
                ){
                    convertView = createView4();
                }
            } else {
                convertView = createView4();
            }
        }

        // The long-press listener is set on every bind because the holder may come from a row used
        // by another message.
        this.holder.photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.setState(position, true);
                return true;
            }
        });

        // Clearing the image with Uri.EMPTY first stops a recycled row from showing the previous
        // picture.
        this.holder.photoView.setImageURI(Uri.EMPTY);
        // Sent and targetOverridden, not yet downloaded: show the thumbnail. Otherwise for sent
        // messages, status 2 calls loadLocalImage and any other status calls showLocalImageOnTap.
        // Received: the thumbnail until downloaded, then the tappable local image. For example, a
        // sent message that is not overridden and has status 2 shows the local file with the
        // progress view visible.
        if (message.isSent()) {
            if (message.targetOverridden) {
                if (!message.mediaDownloaded){
                    loadBase64Thumbnail();
                } else {
                    if (message.status != 2){
                        showLocalImageOnTap();
                    } else {
                        loadLocalImage();
                    }
                }
            } else {
                if (message.status != 2){
                    showLocalImageOnTap();
                } else {
                    loadLocalImage();
                }
            }
        } else {
            if (!message.mediaDownloaded) {
                loadBase64Thumbnail();
            } else {
                showLocalImageOnTap();
            }
        }

        // Only received bubbles are tinted: ownColorFilter for notice messages, otherColorFilter
        // for the rest.
        if (!message.isSent()) {

            if (this.holder.bubbleView != null && this.holder.viewRoot != null) {
                if (message.notice){
                    this.holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.ownColorFilter);
                }else {
                    this.holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.otherColorFilter);
                }
            }
        }

        // Keeping the button non-focusable leaves focus with the list row.
        if (this.holder.buttonPlay != null) {
            this.holder.buttonPlay.setFocusable(false);
        }

        bindCommon(position, convertView, parent);

        return convertView;
    }   //  createView2

    /**
     * Picks the layout by direction and by targetOverridden, which selects the channel_ variant.
     * It fills a new holder, stores it in this.holder and as the view's tag, then returns the
     * view.
     */
    public final View createView4() {
        LayoutInflater inflater;

        View convertView;

        this.holder = new ChatMessage.ChatItemHolder();

        if (message.isSent()) {

            if (message.targetOverridden) {
                inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.channel_chat_item_sent_image, null);
            } else {
                inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.chat_item_sent_image, null);
            }

            this.holder.textDate = (TextView) convertView.findViewById(R.id.txt_status);
            this.holder.imageAvatar = (ImageView) convertView.findViewById(R.id.icon_status_sending);
            this.holder.imageThumb = (ImageView) convertView.findViewById(R.id.icon_status_srv_rcv);
            this.holder.imageStatus = (ImageView) convertView.findViewById(R.id.icon_status_cli_rcv);
            this.holder.imageIcon = (ImageView) convertView.findViewById(R.id.icon_status_read);
            this.holder.imagePreview = (ImageView) convertView.findViewById(R.id.icon_failed);
        } else {

            if (message.targetOverridden) {
                inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.channel_chat_item_image_received, null);
            } else {
                inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.chat_item_image_received, null);
            }
            this.holder.textSubtitle = (TextView) convertView.findViewById(R.id.txt_name);
        }

        // These views are looked up for both directions. A lookup returns null when the layout has
        // no such view, and the reuse check in createView2 tests for those nulls.
        this.holder.viewDivider = convertView.findViewById(R.id.download_view);
        this.holder.buttonPlay = (ImageButton) convertView.findViewById(R.id.btn_download);

        this.holder.viewRoot = convertView.findViewById(R.id.parent_chat_balloon);
        this.holder.bubbleView = (ChatBubbleView) convertView.findViewById(R.id.chat_balloon);
        this.holder.textStatus = (TextView) convertView.findViewById(R.id.txt_date);
        this.holder.textTitle = (TextView) convertView.findViewById(R.id.date_header);

        this.holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.img_thumb);
        this.holder.viewPlayer = convertView.findViewById(R.id.download_progress);
        this.holder.textTime = (TextView) convertView.findViewById(R.id.txt_message);
        this.holder.viewContainer = convertView.findViewById(R.id.selection_view);
        this.holder.viewContent = convertView.findViewById(R.id.llab);

        convertView.setTag(this.holder);

        return convertView;
    }   //  createView4

    public final void openImage() {

        // Hands the stored mediaUri string to MyImageViewActivity under the IMAGE_FILE_URI extra.
        Intent mediaIntent = new Intent(context, MyImageViewActivity.class);
        mediaIntent.putExtra("IMAGE_FILE_URI", message.mediaUri);
        context.startActivity(mediaIntent);
    }   //  openImage

    /**
     * Shows the download area and the base64 thumbnail. The photo's click listener is cleared so a
     * tap does not try to open a file that is not local yet.
     */
    public final void loadBase64Thumbnail(){

        if (this.holder.viewDivider != null) {
            this.holder.viewDivider.setVisibility(View.VISIBLE);
        }
        if (this.holder.buttonPlay != null) {
            this.holder.buttonPlay.setVisibility(View.VISIBLE);
        }

        this.holder.viewPlayer.setVisibility(View.GONE);

        // mediaThumbUri is placed straight after the data URI header, so it must already be
        // base64-encoded JPEG data.
        this.holder.photoView.setImageURI(Uri.parse("data:image/jpeg;base64," + message.mediaThumbUri));
        this.holder.photoView.setOnClickListener(null);

        // While this sequence is downloading, the progress view replaces the button. Otherwise the
        // button requests permissions and starts the download.
        if (AppController.instance.isDownloading(message.sequence)) {
            this.holder.buttonPlay.setVisibility(View.GONE);
            this.holder.viewPlayer.setVisibility(View.VISIBLE);
        } else {
            this.holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Read and write permission are both requested here; the document attachment
                    // asks only for write.
                    requestPermissions(downloadPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }   //  onClick
            });
        }

    }   //  loadBase64Thumbnail

    public final void loadLocalImage(){

        this.holder.photoView.setImageURI(Uri.parse("file://" + message.mediaUri));
        this.holder.viewPlayer.setVisibility(View.VISIBLE);
    }   //  loadLocalImage

    /**
     * Shows the local file with the divider and progress view hidden. A tap asks for read
     * permission, and viewPermissionListener then opens the full-screen viewer.
     */
    public final void showLocalImageOnTap(){

        if (this.holder.viewDivider != null) {
            this.holder.viewDivider.setVisibility(View.GONE);
        }
        this.holder.photoView.setImageURI(Uri.parse("file://" + message.mediaUri));

        this.holder.viewPlayer.setVisibility(View.GONE);
        this.holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                requestPermissions(viewPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
            }   //  onClick
        });
    }   //  showLocalImageOnTap

    /**
     * Starts the download, then switches the current holder's button to the progress view. The
     * download request runs before the view update, so it happens even if that update throws.
     */
    public PermissionListener downloadPermissionListener = new PermissionListener(){
        @Override
        public void onPermissionGranted() {

            AppController.instance.downloadMedia(message);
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

    /**
     * Opens the image in MyImageViewActivity once read permission is granted; denial changes
     * nothing.
     */
    public PermissionListener viewPermissionListener = new PermissionListener(){
        @Override
        public void onPermissionGranted() {

            openImage();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };
}
