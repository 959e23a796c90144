/*
 * Renders a chat message that carries a priced proposal, and serialises it. createView2 reuses or
 * inflates a sent or received row and shows the thumbnail from mediaThumbUri, the price, and the
 * message text as the proposal's name. It also wires an action button that passes proposalHref to
 * listener.openChat. toText and toJson both embed the object from getProposalJson. Unlike the link
 * and location rows, no padding is added to the message text after bindCommon.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.AppController;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import tv.ip.mano.R;
import tv.ip.my.model.chatAttachments.ChatBubbleView;

public class ProposalChatAttachment extends BaseChatAttachment {

    /**
     * Lifecycle & Binding
     */

    public ProposalChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message) {
        super(context, listener, message);
    }

    @Override
    public String isDeletable() {
        return "\uD83D\uDCB2 " + context.getString(R.string.notification_proposal);
    }

    @Override
    public View createView2(final int position, View convertView, ViewGroup parent) {
        if (convertView != null && convertView.getTag() != null) {
            holder = (ChatMessage.ChatItemHolder)convertView.getTag();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "ProposalChatAttachment: getTag()");
        }
        else {
            holder = new ChatMessage.ChatItemHolder();

            // Only the received layout looks up the sender name. The status text, failed icon and
            // date header are looked up for both directions, and no delivery icons are bound.
            if (message.isSent())
               convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_proposal_sent, null);
            else {
                convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_proposal_received, null);
                holder.textSubtitle = (TextView)convertView.findViewById(R.id.txt_name);
            }

            holder.viewRoot = convertView.findViewById(R.id.parent_chat_balloon);
            holder.bubbleView = (ChatBubbleView)convertView.findViewById(R.id.chat_balloon);
            holder.textDate = (TextView)convertView.findViewById(R.id.txt_status);
            holder.imagePreview = (ImageView)convertView.findViewById(R.id.icon_failed);
            holder.textTitle = (TextView)convertView.findViewById(R.id.date_header);

            holder.photoView = (SimpleDraweeView)convertView.findViewById(R.id.avatar);
            holder.textSize = (TextView)convertView.findViewById(R.id.txt_type);
            holder.buttonAction = (Button)convertView.findViewById(R.id.btn_action);
            holder.textTime = (TextView)convertView.findViewById(R.id.txt_message);
            holder.viewContainer = convertView.findViewById(R.id.selection_view);
            holder.viewContent = convertView.findViewById(R.id.llab);

            convertView.setTag(holder);

            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "ProposalChatAttachment: createView()");
        }

        // Bind the data
        try {
            // A null mediaThumbUri passes a null URI, so a recycled row loses its old image. An
            // exception at any step skips the rest of this block, including the button listener.
            holder.photoView.setImageURI(message.mediaThumbUri != null ? Uri.parse(message.mediaThumbUri) : null);
            holder.textSize.setText(message.proposalPrice);
            holder.textTime.setText(message.message);

            // Replaced on each bind, so a reused row opens the current message's proposalHref.
            holder.buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openChat(message.proposalHref);
                }
            });
        }
        catch (Exception ex) {
            // Binding errors are ignored
        }

        // Tints received bubbles only, choosing the own filter for notice messages and the
        // other-party filter otherwise.
        if (!message.isSent() && holder.bubbleView != null && holder.viewRoot != null) {
            if (message.notice)
                holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.ownColorFilter);
            else
                holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.otherColorFilter);
        }

        bindCommon(position, convertView, parent);

        return convertView;
    }

    /**
     * Implementation
     */

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String toText() throws JSONException {
        // proposal= followed by the compact JSON from getProposalJson, identical to the text field
        // in toJson.
        return String.format("proposal=%s", getProposalJson().toString());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        // Sent as type text with the proposal both as an object and as its proposal= string.
        // Addressing follows isGroup, and read_once is set on every payload.
        object.put("type", "text");
        object.put("sent", AppController.instance.getServerTime());
        object.put("proposal", getProposalJson());
        object.put("text", "proposal=" + getProposalJson());

        if (message.isGroup) {
            object.put("target_group", message.targetUser);
            object.put("no_confirm", true);
        }
        else
            object.put("target", message.targetUser);

        object.put("read_once", true);

        return object;
    }

    public JSONObject getProposalJson() throws JSONException {
        JSONObject proposalJson = new JSONObject();

        // Name takes the message text. org.json removes a key put with a null value, so a missing
        // href, price or image leaves that key out.
        proposalJson.put("name", message.message);
        proposalJson.put("href", message.proposalHref);
        proposalJson.put("price", message.proposalPrice);
        proposalJson.put("image", message.mediaThumbUri);

        return proposalJson;
    }
}
