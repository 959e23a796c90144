/*
 * Renders system control messages as a plain text row with an optional date header. Unlike the
 * other attachments, getView skips the base class's common behaviour, so these rows show no time,
 * delivery status or selection overlay. The payload it builds is a text message carrying the
 * message body.
 */
package tv.ip.my.model.chatAttachments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;

public class ControlMessagesChatAttachment extends ChatAttachment {
    public ControlMessagesChatAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        super(context, chatFragment, chatMessage);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // Reuses the holder of any tagged recycled view; a null or untagged view gets a new
        // inflation.
        if (convertView == null || convertView.getTag() == null) {
            view = createView();
            if (AppController.DEBUG)
                android.util.Log.d("CHATREFACTORLOG", "ControlMessagesChatAttachment: createView()");
        } else {
            view = convertView;
            this.holder = (ChatMessage.ChatViewHolder) convertView.getTag();
            if (AppController.DEBUG)
                android.util.Log.d("CHATREFACTORLOG", "ControlMessagesChatAttachment: getTag()");
        }

        this.holder.txtMessage.setText(chatMessage.getMessage());

        // The header is hidden before the check because a recycled row may carry another message's
        // header. Unlike in the base class, the header view is used without a null check, so the
        // layout must provide it.
        this.holder.txtDateHeader.setVisibility(View.GONE);
        if (chatMessage.hasHeader()) {
            this.holder.txtDateHeader.setVisibility(View.VISIBLE);
            this.holder.txtDateHeader.setText(chatMessage.getHeaderText());
        }

        return view;
    }

    @Override
    public boolean isUploadRequired() {
        return false;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public String getIrmMessage() {
        return this.chatMessage.getMessage();
    }

    @Override
    public JSONObject getServiceMessage() throws JSONException {
        // Same payload shape as other text messages: the recipient goes under "target_group" or
        // "target" depending on whether it is a group, and read_once is set.
        JSONObject jobj = new JSONObject();
        jobj.put("type", "text");
        jobj.put("sent", AppController.getInstance().getCurrentTimeMillis());
        jobj.put("text", this.getIrmMessage());

        if (this.chatMessage.isGroupMessage()) {
            jobj.put("target_group", this.chatMessage.getTargetUser());
        } else {
            jobj.put("target", this.chatMessage.getTargetUser());
        }

        jobj.put("read_once", true);

        return jobj;
    }

    @Override
    public String getNotificationText() {
        return this.chatMessage.getMessage();
    }

    /**
     * The context must be an Activity. Only the message, header and root views are looked up, so
     * every other holder field stays null.
     */
    private View createView() {
        this.holder = new ChatMessage.ChatViewHolder();

        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_control_messages, null);

        this.holder.txtMessage = (TextView) view.findViewById(R.id.txt_message);
        this.holder.txtDateHeader = (TextView) view.findViewById(R.id.date_header);
        this.holder.rootView = (View) view.findViewById(R.id.llab);

        view.setTag(this.holder);

        return view;
    }
}
