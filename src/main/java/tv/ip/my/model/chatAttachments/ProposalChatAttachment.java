/*
 * Renders a chat message that offers a marketplace proposal, and serializes it for sending.
 * getView reuses the holder from a recycled view's tag or builds one with createView. It then
 * binds the proposal image, price and name, and wires the action button to open the proposal link
 * in the marketplace view. getComponent gathers name, link, price and image into one JSON object
 * that getIrmMessage and getServiceMessage both wrap. The static helpers give the notification
 * label as text or with an icon.
 */
package tv.ip.my.model.chatAttachments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;

public class ProposalChatAttachment extends ChatAttachment {
    public ProposalChatAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        super(context, chatFragment, chatMessage);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi != null && vi.getTag() != null) {
            holder = (ChatMessage.ChatViewHolder) vi.getTag();
            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "ProposalChatAttachment: getTag()");
            }
        } else {
            vi = createView();
            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "ProposalChatAttachment: createView()");
            }
        }

        // Binding errors are caught, so tinting and addCommonViewBehaviour still run. No end
        // padding is added to the message text for this type.
        try {
            holder.thumb.setImageURI(Uri.parse(chatMessage.getMediaThumbUri()));
            // The price string goes into txtSize, which createView binds to the txt_type view.
            holder.txtSize.setText(chatMessage.getProposalPrice());
            holder.txtMessage.setText(chatMessage.getMessage());
            // Add on click to button
            holder.btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open proposal in marketplace view
                    chatFragment.openMarketplaceView(chatMessage.getProposalHref());
                }
            });
        } catch (Exception ex) {
        }

        // Incoming balloons get the notice tint or white multiply with a transparent parent, so a
        // recycled view drops an earlier notice tint.
        if (!chatMessage.isMyMessage() && holder.chatBalloon != null && holder.parentChatBalloon != null) {
            if (chatMessage.isNotice()) {
                holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(-3022875, PorterDuff.Mode.MULTIPLY));
                holder.parentChatBalloon.setBackgroundColor(-1710619);
            } else {
                holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
                holder.parentChatBalloon.setBackgroundColor(AppController.getColor(context, R.color.transparent));
            }
        }

        vi = addCommonViewBehaviour(position, vi, parent);

        return vi;
    }

    /**
     * Own messages use the sent layout, and incoming ones also look up the sender name. Status and
     * failure views are looked up in both layouts. context must be an Activity for the inflater
     * cast.
     */
    private View createView() {
        View vi;
        holder = new ChatMessage.ChatViewHolder();
        if (chatMessage.isMyMessage()) {
            vi = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_proposal_sent, null);
        } else {
            vi = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_proposal_received, null);
            holder.txtName = (TextView) vi.findViewById(R.id.txt_name);
        }
        holder.parentChatBalloon = vi.findViewById(R.id.parent_chat_balloon);
        holder.chatBalloon = vi.findViewById(R.id.chat_balloon);
        holder.txtStatus = (TextView) vi.findViewById(R.id.txt_status);
        holder.imgFailed = (ImageView) vi.findViewById(R.id.icon_failed);
        holder.txtDateHeader = (TextView) vi.findViewById(R.id.date_header);
        // The proposal image is the view with the avatar id in both layouts.
        holder.thumb = (SimpleDraweeView) vi.findViewById(R.id.avatar);
        holder.txtSize = (TextView) vi.findViewById(R.id.txt_type);
        holder.btnAction = (Button) vi.findViewById(R.id.btn_action);
        holder.txtMessage = (TextView) vi.findViewById(R.id.txt_message);
        holder.selectionView = (View) vi.findViewById(R.id.selection_view);
        holder.rootView = vi.findViewById(R.id.llab);
        vi.setTag(holder);
        return vi;
    }

    /**
     * A proposal carries no file, so nothing must be uploaded first.
     */
    @Override
    public boolean isUploadRequired() {
        return false;
    }

    /**
     * The wire text is "proposal=" followed by the serialized component.
     */
    @Override
    public String getIrmMessage() throws JSONException {
        return String.format("proposal=%s", getComponent().toString());
    }

    /**
     * Builds the outgoing JSON with the component under "proposal" and again as prefixed text,
     * plus the send time. The recipient goes under "target_group" or "target" depending on whether
     * it is a group message.
     */
    @Override
    public JSONObject getServiceMessage() throws JSONException {
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("type", "text");
        jsonMessage.put("sent", AppController.getInstance().getCurrentTimeMillis());

        jsonMessage.put("proposal", getComponent());
        jsonMessage.put("text", "proposal=" + getComponent());

        if (chatMessage.isGroupMessage()) {
            jsonMessage.put("target_group", chatMessage.getTargetUser());
        } else {
            jsonMessage.put("target", chatMessage.getTargetUser());
        }

        jsonMessage.put("read_once", true);
        return jsonMessage;
    }

    /**
     * The proposal name is the message text itself. No field is defaulted, so org.json's put
     * removes any key whose value is null.
     */
    public JSONObject getComponent() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal.put("name", chatMessage.getMessage());
        retVal.put("href", chatMessage.getProposalHref());
        retVal.put("price", chatMessage.getProposalPrice());
        retVal.put("image", chatMessage.getMediaThumbUri());
        return retVal;
    }

    /**
     * Notifications show a fixed label rather than the proposal details.
     */
    @Override
    public String getNotificationText() {
        return getLocalizedName(context);
    }

    @Override
    public void onClick(View v) {
        chatFragment.openMarketplaceView(chatMessage.getProposalHref());
    }

    public static String getLocalizedName(Context context) {
        return "\uD83D\uDCB2 " + context.getString(R.string.notification_proposal);
    }

    /**
     * Both leading spaces are needed: the first character is covered by the bottom-aligned icon
     * span at the drawable's intrinsic size, and the second separates the icon from the label.
     */
    public static SpannableString getLocalizedNameSpan(Context context) {
        String message = "  " + context.getString(R.string.notification_proposal);
        SpannableString s = new SpannableString(message);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_notification_proposal_16dp);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan image = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        s.setSpan(image, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return s;
    }
}
