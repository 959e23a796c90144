/*
 * Renders a chat message that carries a link preview, and serializes it for sending. getView
 * reuses the view holder stored in a recycled view's tag, or builds one through createView. It
 * then binds the title, optional thumbnail, optional description, link label and message text,
 * tints incoming balloons and pads the end of the message. The inherited holder field ties the two
 * methods together: createView fills it and getView reads it. getComponent puts the preview fields
 * into one JSON object that getIrmMessage and getServiceMessage both wrap, and both click paths
 * open the same href in the chat fragment's web view.
 */
package tv.ip.my.model.chatAttachments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;

public class LinkChatAttachment extends ChatAttachment {
    public LinkChatAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        super(context, chatFragment, chatMessage);
    }

    /**
     * Rebinds every field on each call, because a recycled row still shows the previous message's
     * content.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A view without a tag did not come from createView and cannot supply a holder, so a new
        // view is inflated instead.
        if (vi != null && vi.getTag() != null) {
            holder = (ChatMessage.ChatViewHolder) vi.getTag();
            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "LinkChatAttachment: getTag()");
            }
        } else {
            vi = createView();
            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "LinkChatAttachment: createView()");
            }
        }

        // Any exception raised while binding the preview fields is caught here, so the balloon
        // tint, common behaviour and padding below still run.
        try {
            holder.txtTitle.setText(chatMessage.getOptionalText1());
            // Thumbnail and description are hidden when null or empty and shown otherwise. Both
            // states are set explicitly because a recycled row may carry the opposite visibility.
            if (chatMessage.getMediaThumbUri() == null || chatMessage.getMediaThumbUri().isEmpty()) {
                holder.thumb.setVisibility(View.GONE);
            } else {
                holder.thumb.setImageURI(Uri.parse(chatMessage.getMediaThumbUri()));
                holder.thumb.setVisibility(View.VISIBLE);
            }
            if (chatMessage.getOptionalText2() == null || chatMessage.getOptionalText2().isEmpty()) {
                holder.txtDescription.setVisibility(View.GONE);
            } else {
                holder.txtDescription.setText(chatMessage.getOptionalText2());
                holder.txtDescription.setVisibility(View.VISIBLE);
            }
            // optionalText3 is the visible link label, while optionalText4 is the target opened on
            // click, matching the name and href keys in getComponent.
            holder.txtLink.setText(chatMessage.getOptionalText3());

            holder.txtMessage.setText(chatMessage.getMessage());

            // Add on click to LinLayout
            holder.viewDownloadButtons.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open link on webView
                    chatFragment.openWebView(chatMessage.getOptionalText4());
                }
            });
            // Add on long click
            holder.viewDownloadButtons.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false reports the long press as not consumed after the message is
                    // selected.
                    chatFragment.selectMessage(position, true);
                    return false;
                }
            });
        } catch (Exception ex) {
        }

        // Only incoming messages with both balloon views are tinted. A notice gets a multiply
        // filter and a fixed parent background. Any other incoming message gets white, which under
        // multiply leaves the drawable's colours unchanged, and a transparent parent, so a
        // recycled view never keeps a notice tint.
        if (!chatMessage.isMyMessage() && holder.chatBalloon != null && holder.parentChatBalloon != null) {
            if (chatMessage.isNotice()) {
                holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(-3022875, PorterDuff.Mode.MULTIPLY));
                holder.parentChatBalloon.setBackgroundColor(-1710619);
            } else {
                holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
                holder.parentChatBalloon.setBackgroundColor(AppController.getColor(context, R.color.transparent));
            }
        }

        if (holder.txtMessage != null) {
            holder.txtMessage.setFocusable(false);
        }

        // addCommonViewBehaviour runs before the padding below, so the time label is read as it
        // stands after that call.
        vi = addCommonViewBehaviour(position, vi, parent);

        // Pads the end of the message text. END_SPACING_STRING gets one END_SPACING_STRING_EXTRA
        // in front when the time label is over five characters, and another for own messages.
        // Example: an own message with time label "10:30 AM" (eight characters) ends with EXTRA +
        // EXTRA + END_SPACING_STRING, while an incoming one with "10:30" gets only
        // END_SPACING_STRING.
        if (holder.txtMessage.getText() != null && !holder.txtMessage.getText().toString().isEmpty()) {
            String spacing = ChatMessage.END_SPACING_STRING;

            if (holder.txtTime != null && holder.txtTime.getText() != null && holder.txtTime.getText().length() > 5) {
                spacing = ChatMessage.END_SPACING_STRING_EXTRA + spacing;
            }

            if (chatMessage.isMyMessage()) {
                spacing = ChatMessage.END_SPACING_STRING_EXTRA + spacing;
            }
            holder.txtMessage.setText(String.format("%s%s", chatMessage.getMessage(), spacing));
        }

        // Linkify link in message
        clickify(holder.txtMessage, chatFragment);

        return vi;
    }

    /**
     * Requires context to be an Activity, since its layout inflater is reached through a cast. Own
     * messages use the sent layout with the delivery-status views, and others use the received
     * layout with a sender name; the remaining lookups are shared.
     */
    private View createView() {
        View vi;
        holder = new ChatMessage.ChatViewHolder();
        if (chatMessage.isMyMessage()) {
            vi = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_link_sent, null);
            holder.txtStatus = (TextView) vi.findViewById(R.id.txt_status);
            holder.imgSending = (ImageView) vi.findViewById(R.id.icon_status_sending);
            holder.imgSrvReceived = (ImageView) vi.findViewById(R.id.icon_status_srv_rcv);
            holder.imgCliReceived = (ImageView) vi.findViewById(R.id.icon_status_cli_rcv);
            holder.imgRead = (ImageView) vi.findViewById(R.id.icon_status_read);
            holder.imgFailed = (ImageView) vi.findViewById(R.id.icon_failed);
        } else {
            vi = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_link_received, null);
            holder.txtName = (TextView) vi.findViewById(R.id.txt_name);
        }
        holder.parentChatBalloon = vi.findViewById(R.id.parent_chat_balloon);
        holder.chatBalloon = vi.findViewById(R.id.chat_balloon);
        holder.txtTime = (TextView) vi.findViewById(R.id.txt_date);
        holder.txtDateHeader = (TextView) vi.findViewById(R.id.date_header);
        holder.viewDownloadButtons = (View) vi.findViewById(R.id.link_view);
        holder.txtTitle = (TextView) vi.findViewById(R.id.txt_title);
        holder.thumb = (SimpleDraweeView) vi.findViewById(R.id.image);
        holder.txtDescription = (TextView) vi.findViewById(R.id.txt_description);
        holder.txtLink = (TextView) vi.findViewById(R.id.txt_link);
        holder.txtMessage = (TextView) vi.findViewById(R.id.txt_message);
        holder.selectionView = (View) vi.findViewById(R.id.selection_view);
        holder.rootView = vi.findViewById(R.id.llab);
        // Storing the holder as the tag is what lets getView take the reuse branch next time.
        vi.setTag(holder);
        return vi;
    }

    /**
     * A link carries no file, so nothing has to be uploaded before sending.
     */
    @Override
    public boolean isUploadRequired() {
        return false;
    }

    /**
     * The wire text is "link=" followed by the serialized component object.
     */
    @Override
    public String getIrmMessage() throws JSONException {
        return String.format("link=%s", getComponent().toString());
    }

    /**
     * Builds the outgoing JSON with the component both as a nested "link" object and as prefixed
     * text, plus the send time from AppController. The recipient goes under "target_group" for
     * group messages and under "target" otherwise.
     */
    @Override
    public JSONObject getServiceMessage() throws JSONException {
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("type", "text");
        jsonMessage.put("sent", AppController.getInstance().getCurrentTimeMillis());

        jsonMessage.put("link", getComponent());
        jsonMessage.put("text", "link=" + getComponent());

        if (chatMessage.isGroupMessage()) {
            jsonMessage.put("target_group", chatMessage.getTargetUser());
        } else {
            jsonMessage.put("target", chatMessage.getTargetUser());
        }

        jsonMessage.put("read_once", true);
        return jsonMessage;
    }

    /**
     * A missing image or description becomes an empty string, so those two keys are always
     * present. Title, name, href and text are put as they are, and org.json's put removes a key
     * whose value is null.
     */
    public JSONObject getComponent() throws JSONException {
        JSONObject retVal = new JSONObject();
        if (chatMessage.getMediaThumbUri() != null) {
            retVal.put("image", chatMessage.getMediaThumbUri());
        } else {
            retVal.put("image", "");
        }

        if (chatMessage.getOptionalText2() != null) {
            retVal.put("description", chatMessage.getOptionalText2());
        } else {
            retVal.put("description", "");
        }

        retVal.put("title", chatMessage.getOptionalText1());
        retVal.put("name", chatMessage.getOptionalText3());
        retVal.put("href", chatMessage.getOptionalText4());
        retVal.put("text", chatMessage.getMessage());
        return retVal;
    }

    /**
     * Notifications show the plain message text rather than the preview fields.
     */
    @Override
    public String getNotificationText() {
        return chatMessage.getMessage();
    }

    /**
     * Same action as the link view's click listener: opens the href in the web view.
     */
    @Override
    public void onClick(View v) {
        chatFragment.openWebView(chatMessage.getOptionalText4());
    }
}
