/*
 * Renders a control message as a plain text row. It inflates a single layout holding only the
 * message text, date header and content view, keeps the holder in the view's tag for reuse, and
 * binds the text and optional header itself. It returns the view without calling bindCommon, so no
 * time, delivery status or selection handling applies. toJson builds the same text payload as
 * ContactChatAttachment, without the contact field.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import app.call.audio.AppController;
import tv.ip.mano.R;

public class ControlMessagesChatAttachment extends BaseChatAttachment
{

    public ControlMessagesChatAttachment(Context context,ActivityCallbacks listener, ChatMessage message) {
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
        JSONObject obj = new JSONObject();

        obj.put("type", "text");
        obj.put("sent", AppController.instance.getServerTime());
        obj.put("text", message.message);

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
        // Returns the message text itself as the display string.
        return message.message;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View createView2(final int position, View convertView, ViewGroup parent) {

        if (convertView == null || convertView.getTag() == null) {
            holder = new ChatMessage.ChatItemHolder();
            // One layout serves both sent and received control messages.
            convertView = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.chat_item_control_messages, null);

            holder.textTime = convertView.findViewById(R.id.txt_message);

            holder.textTitle = convertView.findViewById(R.id.date_header);

            holder.viewContent = convertView.findViewById(R.id.llab);

            convertView.setTag(holder);

            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "ControlMessagesChatAttachment: createView()");
            }
        } else {
            // Get the previously created view
            holder = (ChatMessage.ChatItemHolder) convertView.getTag();


            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "ControlMessagesChatAttachment: getTag()");
            }
        }

        holder.textTime.setText(message.message);

        // HEADER
        holder.textTitle.setVisibility(View.GONE);
        if (message.auxFlag) {
            holder.textTitle.setVisibility(View.VISIBLE);
            holder.textTitle.setText(message.extraText);
        }

        return convertView;
    }
}
