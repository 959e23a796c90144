/*
 * Shows and serializes a sticker chat item backed by an image file. createView2 reuses a recycled
 * row only when its ChatItemHolder has every view the sent or received sticker layout needs;
 * otherwise createView5 inflates a new one. It then picks a pending-download, local or remote
 * display from the message's sent flag, targetOverridden, mediaDownloaded and status. The holder
 * field is reassigned on each bind and read later by the show methods and by the permission
 * listeners, so a callback acts on the row bound most recently. toJson and toText both encode the
 * sticker as the text "sticker=" followed by fileUrl.
 */
package app.chat.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.AppController;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import tv.ip.mano.R;
import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.permission.PermissionListener;

public class ImageChatAttachment2 extends BaseChatAttachment {
    /**
     * Granted after the download button asks for storage permissions: starts the media download
     * for the message, then swaps the download button for the progress view. The download call
     * comes before the try, so an exception from the holder views (for example a null view) is
     * swallowed without skipping the download.
     */
    public PermissionListener storageGrantedListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            AppController.instance.downloadMedia(message);
            try {
                holder.buttonPlay.setVisibility(View.GONE);
                holder.viewPlayer.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * Passed when a displayed sticker is tapped; both callbacks are empty, so the tap only
     * triggers the permission prompt.
     */
    public PermissionListener stickerPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Nothing to do once granted
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };


    /**
     * The sticker travels as a "text" message whose text carries the sticker reference. Group
     * messages use target_group with no_confirm, and direct messages use target.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", "text");
        json.put("sent", AppController.instance.getServerTime());
        // Same format as toText: a fileUrl of "s/a.png" gives "sticker=s/a.png", and a null
        // fileUrl gives "sticker=null".
        json.put("text", String.format("sticker=%s", message.fileUrl));
        json.put("file_id", message.fileId);

        if (message.isGroup) {
            json.put("target_group", message.targetUser);
            json.put("no_confirm", true);
        } else {
            json.put("target", message.targetUser);
        }

        // Enviar mensagem de visualização única.
        json.put("read_once", true);

        return json;
    }

    /**
     * Returns a display label, not a flag: a fixed emoji prefix followed by the localized sticker
     * notification string.
     */
    @Override
    public String isDeletable() {
        return "\uD83D\uDCF7 " + context.getString(R.string.notification_sticker);
    }

    @Override
    public View createView2(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row without a tag was not built with a ChatItemHolder, so it cannot be reused and a
        // fresh view is inflated.
        if (view == null || view.getTag() == null) {
            view = createView5();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "ImageChatAttachment: createView()");
        } else {
            holder = (ChatMessage.ChatItemHolder) view.getTag();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "ImageChatAttachment: getTag()");

            // Recreate the view when the recycled holder lacks any view this item needs
            if (holder != null) {
                // The holder field is already overwritten with the recycled tag. Each branch
                // rebuilds the view when a view this item needs is missing: status icons for sent
                // rows, name and download views for received rows, and the shared views for both.
                // For example, a recycled received text row has no buttonPlay, so it is rebuilt.
                if (message.isSent() && (holder.textDate == null || holder.imageAvatar == null || holder.imageThumb == null || holder.imageStatus == null || holder.imageIcon == null || holder.imagePreview == null)) {
                    view = createView5();
                } else if (!message.isSent() && (holder.textSubtitle == null || holder.viewDivider == null || holder.buttonPlay == null)) {
                    view = createView5();
                } else if ((!message.isSent() && holder.viewRoot == null) || holder.bubbleView == null || holder.textStatus == null || holder.textTitle == null || holder.viewPlayer == null || holder.photoView == null || holder.textTime == null || holder.viewContainer == null || holder.viewContent == null) {
                    view = createView5();
                }
            } else {
                view = createView5();
            }
        }


        // Set on every bind so a recycled row does not keep the previous item's position.
        // Returning false leaves the long click unconsumed.
        holder.photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.setState(position, true);
                return false;
            }
        });

        // Clear image
        holder.photoView.setImageURI(Uri.EMPTY);

        // For sent messages without targetOverridden, status 2 shows the local file and any other
        // status shows the remote display. With targetOverridden, an undownloaded file shows as
        // pending first, then splits the same way. Received messages show as pending until
        // downloaded, then as remote.
        if (message.isSent()) {
            if (!message.targetOverridden) {
                if (message.status != 2) {
                    showRemoteSticker();
                } else {
                    showLocalSticker();
                }
            } else {
                if (!message.mediaDownloaded) {
                    showPendingSticker();
                } else {
                    if (message.status != 2) {
                        showRemoteSticker();
                    } else {
                        showLocalSticker();
                    }
                }
            }
        } else {
            if (!message.mediaDownloaded) {
                showPendingSticker();
            } else {
                showRemoteSticker();
            }
        }

        // Only received bubbles are tinted; notices get ownColorFilter and the rest get
        // otherColorFilter. Sent bubbles keep the background from the layout.
        if (!message.isSent() && this.holder.bubbleView != null && this.holder.viewRoot != null) {
            if (message.notice) {
                this.holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.ownColorFilter);
            }else {
                this.holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.otherColorFilter);
            }
        }

        // A focusable child inside a list row can keep the row itself from receiving item clicks.
        if (holder.buttonPlay != null)
            holder.buttonPlay.setFocusable(false);

        bindCommon(position, view, parent);

        return view;
    }

    public ImageChatAttachment2(Context context, ActivityCallbacks listener, ChatMessage createFromAppMsgModel) {
        super(context, listener, createFromAppMsgModel);
    }

    /**
     * Stickers always report true here.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Inflates the sent or received sticker layout with no parent and fills a new holder. Sent
     * rows never get textSubtitle, and received rows never get the status icons, which is what the
     * checks in createView2 rely on.
     */
    private View createView5() {
        holder = new ChatMessage.ChatItemHolder();
        View convertView;
        if (message.isSent()) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent_sticker, null);

            holder.textDate = convertView.findViewById(R.id.txt_status);
            holder.imageAvatar = convertView.findViewById(R.id.icon_status_sending);
            holder.imageThumb = convertView.findViewById(R.id.icon_status_srv_rcv);
            holder.imageStatus = convertView.findViewById(R.id.icon_status_cli_rcv);
            holder.imageIcon = convertView.findViewById(R.id.icon_status_read);
            holder.imagePreview = convertView.findViewById(R.id.icon_failed);
        } else {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sticker_received, null);

            holder.textSubtitle = convertView.findViewById(R.id.txt_name);
        }
        // Looked up in both layouts; findViewById gives null when an id is absent, which is why
        // the show methods test viewDivider and buttonPlay before use.
        holder.viewDivider =  convertView.findViewById(R.id.download_view);
        holder.buttonPlay = convertView.findViewById(R.id.btn_download);
        holder.viewRoot = convertView.findViewById(R.id.parent_chat_balloon);
        holder.bubbleView = (ChatBubbleView) convertView.findViewById(R.id.chat_balloon);
        holder.textStatus = convertView.findViewById(R.id.txt_date);
        holder.textTitle = convertView.findViewById(R.id.date_header);
        holder.photoView = convertView.findViewById(R.id.img_thumb);
        holder.viewPlayer = convertView.findViewById(R.id.download_progress);
        holder.textTime = convertView.findViewById(R.id.txt_message);
        holder.viewContainer = convertView.findViewById(R.id.selection_view);
        holder.viewContent = convertView.findViewById(R.id.llab);
        // The tag is how createView2 recovers this holder when the row is recycled.
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public String toText() {
        String text = String.format("sticker=%s", message.fileUrl);
        return text;
    }

    /**
     * Shows the download area and an inline thumbnail and removes any tap action on the photo. If
     * a download for this message's sequence is already running, progress replaces the button.
     * Otherwise the button asks for read and write storage, and a grant runs
     * storageGrantedListener.
     */
    private void showPendingSticker() {
        if (holder.viewDivider != null)
            holder.viewDivider.setVisibility(View.VISIBLE);
        if (holder.buttonPlay != null)
            holder.buttonPlay.setVisibility(View.VISIBLE);
        holder.viewPlayer.setVisibility(View.GONE);
        // mediaThumbUri is appended after a PNG base64 data-URI prefix, so it must hold encoded
        // image data, not a path.
        holder.photoView.setImageURI(Uri.parse(new StringBuilder("data:image/png;base64,").append(message.mediaThumbUri).toString()));
        holder.photoView.setOnClickListener(null);

        if (AppController.instance.isDownloading(message.sequence)) {
            holder.buttonPlay.setVisibility(View.GONE);
            holder.viewPlayer.setVisibility(View.VISIBLE);
        } else {
            holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissions(storageGrantedListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
    }

    /**
     * Loads the downloaded file with the progress view left visible and does not change the
     * download area or the tap actions.
     */
    private void showLocalSticker() {
        holder.photoView.setImageURI(Uri.parse(new StringBuilder("file://").append(message.mediaUri).toString()));
        holder.viewPlayer.setVisibility(View.VISIBLE);
    }

    private void showRemoteSticker() {
        if (holder.viewDivider != null)
            holder.viewDivider.setVisibility(View.GONE);
        holder.photoView.setImageURI(Uri.parse(new StringBuilder("file://").append(message.mediaUri).toString()));
        holder.viewPlayer.setVisibility(View.GONE);
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(stickerPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
    }
}
