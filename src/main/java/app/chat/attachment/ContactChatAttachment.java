/*
 * Chat row for a message carrying a shared contact. createView2 reuses a tagged view or inflates
 * the sent or received layout and maps its views into the holder. It then fills in the contact's
 * avatar, name and message text, opens the contact through the listener on tap, and enters
 * selection on long press. Received bubbles are tinted, then bindCommon adds the header, time,
 * delivery status and selection handling. toJson serializes the message as a text payload with the
 * contact identifier attached.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import app.call.audio.AppController;
import tv.ip.mano.R;

public class ContactChatAttachment extends BaseChatAttachment
{

    public ContactChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message) {
        super(context, listener, message);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String toText() {
        return message.message;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // "sent" takes the server time at the moment of serialization, not the message's own
        // timestamp. Group messages use "target_group" together with "no_confirm", direct ones use
        // "target", and both set "read_once".
        JSONObject obj = new JSONObject();

        obj.put("type", "text");
        obj.put("sent", AppController.instance.getServerTime());
        obj.put("text", message.message);
        obj.put("contact", message.mediaThumbUri);

        if (message.isGroup) {
            obj.put("target_group", message.targetUser);
            obj.put("no_confirm", true);
        } else {
            obj.put("target", message.targetUser);
        }
        obj.put("read_once", true);
        return obj;
    }

    @Override
    public String isDeletable(){
        // Returns display text rather than a flag: a fixed prefix followed by the localized
        // contact label.
        return "\uD83D\uDC64 " + context.getString(R.string.notification_contact);
    }

    @Override
    public View createView2(final int position, View convertView, ViewGroup parent) {

        // A view is reused only when its tag holds a holder from an earlier call. A view without a
        // tag is replaced by a new inflation.
        if (convertView == null || convertView.getTag() == null) {
            holder = new ChatMessage.ChatItemHolder();
            if(message.isSent()){
                convertView = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.chat_item_contact_sent, null);
                // These fields are what bindCommon uses as delivery indicators: textDate for the
                // status text, imageAvatar for sending, imageThumb for server received,
                // imageStatus for client received, imageIcon for read, and imagePreview for the
                // failure retry icon.
                holder.textDate = convertView.findViewById(R.id.txt_status);
                holder.imageAvatar = convertView.findViewById(R.id.icon_status_sending);
                holder.imageThumb = convertView.findViewById(R.id.icon_status_srv_rcv);
                holder.imageStatus = convertView.findViewById(R.id.icon_status_cli_rcv);
                holder.imageIcon = convertView.findViewById(R.id.icon_status_read);
                holder.imagePreview = convertView.findViewById(R.id.icon_failed);
            } else {
                convertView = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.chat_item_contact_received, null);
                // The received layout sets none of the status fields. bindCommon touches them only
                // for sent messages and skips any that are null.
                holder.textSubtitle = convertView.findViewById(R.id.txt_name);
            }

            //common
            holder.textStatus = convertView.findViewById(R.id.txt_date);
            holder.textTitle = convertView.findViewById(R.id.date_header);
            holder.photoView = convertView.findViewById(R.id.avatar);

            // NICK
            holder.textSize = convertView.findViewById(R.id.txt_nick);

            //BALOON DETAIL
            holder.viewRoot = convertView.findViewById(R.id.parent_chat_balloon);
            // Both fields point to the same balloon. The listeners below use viewBubble and the
            // tint uses bubbleView.
            holder.viewBubble = holder.bubbleView = convertView.findViewById(R.id.chat_balloon);
            holder.textTime = convertView.findViewById(R.id.txt_message);

            //selection view
            holder.viewContainer = convertView.findViewById(R.id.selection_view);
            holder.viewContent = convertView.findViewById(R.id.llab);


            // Storing the holder in the tag is what lets the next call for this view take the
            // reuse branch.
            convertView.setTag(holder);

            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "ContactChatAttachment: createView()");
            }
        } else {
            // Get the previously created view
            holder = (ChatMessage.ChatItemHolder) convertView.getTag();


            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "ContactChatAttachment: getTag()");
            }
        }

        try {
            // mediaThumbUri is the contact identifier. It builds the avatar URL, fills the nick
            // text and is what a tap reports, while mediaUri fills the message text. An exception
            // anywhere here skips the rest of this block, but bindCommon still runs.
            String msg = this.message.mediaThumbUri;
            if(msg!=null) {
                holder.photoView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarUrl(msg)));
                holder.textSize.setText(message.mediaThumbUri);
            }

            msg = message.mediaUri;
            if(msg!=null) {
                holder.textTime.setText(msg);
            }


            // CONTACT CLICK
            holder.viewBubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        listener.showAlert(message.mediaThumbUri);

                    }
            });

            // MESSAGE LONGCLICK
            holder.viewBubble.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // Returning true consumes the long press, so no click fires after
                        // selection starts.
                        listener.setState(position, true);

                        return true;
                    }
            });

        } catch (Exception e) {
        }

        if(!message.isSent()){

            if(holder.bubbleView!=null && holder.viewRoot!=null) {
                // Only received bubbles are tinted: notices get the own-message color filter,
                // everything else the other-message filter.
                if (message.notice) {
                    holder.bubbleView.getBackground().setColorFilter(
                            AppController.instance.settings.ownColorFilter);
                } else {
                    holder.bubbleView.getBackground().setColorFilter(
                            AppController.instance.settings.otherColorFilter);
                }
            }
        }

        return bindCommon(position, convertView, parent);
    }
}
