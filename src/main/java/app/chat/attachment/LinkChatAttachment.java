/*
 * Renders a chat message that carries a link preview, and serialises it for sending. createView2
 * reuses or inflates a sent or received row and fills a ChatItemHolder from the message. It binds
 * the title, thumbnail, description, name and message text, tints received bubbles, calls
 * bindCommon, then pads the message text and runs linkUrls on it. toText and toJson both embed the
 * object from getLinkJson, so the field mapping lives in one place: optionalText1 is title,
 * optionalText2 description, optionalText3 name, optionalText4 href.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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

public class LinkChatAttachment extends BaseChatAttachment {

    /**
     * Lifecycle & Binding
     */

    public LinkChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message) {
        super(context, listener, message);
    }

    @Override
    public String isDeletable() {
        // Returns the bare message text; the location and proposal attachments return a localised
        // caption instead.
        return message.message;
    }

    @Override
    public View createView2(final int position, View convertView, ViewGroup parent) {
        // A view that carries a tag was built by this method before, so its holder is reused with
        // no inflation. A null view, or one without a tag, gets a fresh layout.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ChatMessage.ChatItemHolder)convertView.getTag();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "LinkChatAttachment: getTag()");
        }
        else {
            holder = new ChatMessage.ChatItemHolder();

            // Only the sent layout has the delivery status icons, and only the received layout has
            // the sender name, so the other side's holder fields stay null.
            if (message.isSent()) {
                convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_link_sent, null);

                holder.textDate = (TextView)convertView.findViewById(R.id.txt_status);
                holder.imageAvatar = (ImageView)convertView.findViewById(R.id.icon_status_sending);
                holder.imageThumb = (ImageView)convertView.findViewById(R.id.icon_status_srv_rcv);
                holder.imageStatus = (ImageView)convertView.findViewById(R.id.icon_status_cli_rcv);
                holder.imageIcon = (ImageView)convertView.findViewById(R.id.icon_status_read);
                holder.imagePreview = (ImageView)convertView.findViewById(R.id.icon_failed);
            }
            else {
                convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_link_received, null);

                holder.textSubtitle = (TextView)convertView.findViewById(R.id.txt_name);
            }

            holder.viewRoot = convertView.findViewById(R.id.parent_chat_balloon);
            holder.bubbleView = (ChatBubbleView)convertView.findViewById(R.id.chat_balloon);
            holder.textStatus = (TextView)convertView.findViewById(R.id.txt_date);
            holder.textTitle = (TextView)convertView.findViewById(R.id.date_header);

            holder.viewDivider = convertView.findViewById(R.id.link_view);
            holder.textLink = (TextView)convertView.findViewById(R.id.txt_title);
            holder.photoView = (SimpleDraweeView)convertView.findViewById(R.id.image);
            holder.textLabel = (TextView)convertView.findViewById(R.id.txt_description);
            holder.textDescription = (TextView)convertView.findViewById(R.id.txt_link);

            holder.textTime = (TextView)convertView.findViewById(R.id.txt_message);
            holder.viewContainer = convertView.findViewById(R.id.selection_view);
            holder.viewContent = convertView.findViewById(R.id.llab);

            convertView.setTag(holder);

            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "LinkChatAttachment: createView()");
        }

        // Bind the data
        try {
            holder.textLink.setText(message.optionalText1);

            // An empty thumbnail or description is hidden with GONE, so a recycled row shows
            // nothing left over from an earlier message.
            if (message.mediaThumbUri != null && !message.mediaThumbUri.isEmpty()) {
                holder.photoView.setImageURI(Uri.parse(message.mediaThumbUri));
                holder.photoView.setVisibility(View.VISIBLE);
            }
            else
                holder.photoView.setVisibility(View.GONE);

            if (message.optionalText2 != null && !message.optionalText2.isEmpty()) {
                holder.textLabel.setText(message.optionalText2);
                holder.textLabel.setVisibility(View.VISIBLE);
            }
            else
                holder.textLabel.setVisibility(View.GONE);

            holder.textDescription.setText(message.optionalText3);
            holder.textTime.setText(message.message);

            // Listeners are set again on every bind, so a reused row acts on the current message
            // and position. A tap passes the href to showMessage and does nothing when the href is
            // null or empty.
            holder.viewDivider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.optionalText4 != null && !message.optionalText4.isEmpty())
                        listener.showMessage(message.optionalText4);
                }
            });

            holder.viewDivider.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Passes this row's position with true to setState and returns true, which
                    // consumes the long press.
                    listener.setState(position,true);
                    return true;
                }
            });
        }
        catch (Exception ex) {
            // Binding errors are ignored
        }

        // Only received bubbles are tinted: notice messages take the own colour filter and the
        // rest take the other-party filter.
        if (!message.isSent() && holder.bubbleView != null && holder.viewRoot != null) {
            if (message.notice)
                holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.ownColorFilter);
            else
                holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.otherColorFilter);
        }

        if (holder.textTime != null)
            holder.textTime.setFocusable(false);

        bindCommon(position, convertView, parent);

        // Rebuilds the text from message.message rather than from the current view text, appending
        // whitespace that ends in a carriage return. The padding widens when textStatus holds more
        // than five characters and gains a space-and-tab prefix for sent messages; a received
        // message with a short status gets only the base padding.
        if (holder.textTime.getText() != null && !holder.textTime.getText().toString().isEmpty()) {
            String suffix = " \t        \r";
            if (holder.textStatus != null && holder.textStatus.getText() != null && holder.textStatus.getText().length() > 5)
                suffix = " \t   \t        \r";

            if (message.isSent())
                suffix = " \t  " + suffix;

            holder.textTime.setText(String.format("%s%s", message.message, suffix));
        }

        // Runs last so it works on the final, padded text.
        linkUrls(holder.textTime, listener);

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
        // Gives link= followed by the compact JSON from getLinkJson, the same string toJson stores
        // under text.
        return String.format("link=%s", getLinkJson().toString());
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        // Sent as type text carrying both the link object and its link= string form, stamped with
        // server time.
        object.put("type", "text");
        object.put("sent", AppController.instance.getServerTime());
        object.put("link", getLinkJson());
        object.put("text", "link=" + getLinkJson());

        if (message.isGroup) {
            object.put("target_group", message.targetUser);
            object.put("no_confirm", true);
        }
        else
            object.put("target", message.targetUser);

        object.put("read_once", true);

        return object;
    }

    public JSONObject getLinkJson() throws JSONException {
        JSONObject linkJson = new JSONObject();

        // Image and description fall back to empty strings, so those keys are always present. The
        // other four keys are put directly, and org.json drops a key whose value is null.
        if (message.mediaThumbUri != null)
            linkJson.put("image", message.mediaThumbUri);
        else
            linkJson.put("image", "");

        if (message.optionalText2 != null)
            linkJson.put("description", message.optionalText2);
        else
            linkJson.put("description", "");

        linkJson.put("title", message.optionalText1);
        linkJson.put("name", message.optionalText3);
        linkJson.put("href", message.optionalText4);
        linkJson.put("text", message.message);

        return linkJson;
    }
}
