/*
 * Shows and serializes a plain text chat message. createView2 picks one of four layouts from the
 * sent flag, targetOverridden and notice, or takes the holder from a recycled row's tag as is. It
 * then tints received bubbles, calls bindCommon, writes the message with trailing whitespace
 * padding, and turns URLs, hashtags and mentions into links. toJson sends the text to either a
 * group or a direct target, and toText and isDeletable both return the raw message.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.call.audio.AppController;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.model.chatAttachments.ChatBubbleView;

public class TextChatAttachment extends BaseChatAttachment {
    public TextChatAttachment(Context context, ActivityCallbacks listener, ChatMessage createFromAppMsgModel) {
        super(context, listener, createFromAppMsgModel);
    }

    @Override
    public String toText() {
        return message.message;
    }

    /**
     * Same payload shape as the sticker attachment, with the raw message as text; read_once is set
     * on every message.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", "text");
        json.put("sent", AppController.instance.getServerTime());
        json.put("text", message.message);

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
     * Text messages always report false here, unlike stickers.
     */
    @Override
    public boolean isValid() {
        return false;
    }

    /**
     * Returns the message text itself, which may be null.
     */
    @Override
    public String isDeletable() {
        return message.message;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View createView2(int position, View convertView, ViewGroup parent) {
        View view;
        // Without a tag there is no holder to reuse, so a layout is inflated and a new holder is
        // built.
        if (convertView == null || convertView.getTag() == null) {
            holder = new ChatMessage.ChatItemHolder();

            int layout;
            if (message.isSent()) {
                layout = R.layout.chat_item_sent;
                // Sent rows switch to the channel layout when targetOverridden is set; received
                // rows switch when targetOverridden or notice is set.
                if (message.targetOverridden)
                    layout = R.layout.channel_chat_item_sent;
                view = ((Activity) context).getLayoutInflater().inflate(layout, null);

                this.holder.textDate = view.findViewById(R.id.txt_status);
                this.holder.imageAvatar = view.findViewById(R.id.icon_status_sending);
                this.holder.imageThumb = view.findViewById(R.id.icon_status_srv_rcv);
                this.holder.imageStatus = view.findViewById(R.id.icon_status_cli_rcv);
                this.holder.imageIcon = view.findViewById(R.id.icon_status_read);
                this.holder.imagePreview = view.findViewById(R.id.icon_failed);
            } else {
                layout = R.layout.chat_item_received;
                if (message.targetOverridden || message.notice)
                    layout = R.layout.channel_chat_item_received;
                view = ((Activity) context).getLayoutInflater().inflate(layout, null);

                this.holder.textSubtitle = view.findViewById(R.id.txt_name);
            }
            // Looked up in every layout; any id a layout lacks leaves the matching field null.
            this.holder.viewRoot = view.findViewById(R.id.parent_chat_balloon);
            this.holder.bubbleView = (ChatBubbleView) view.findViewById(R.id.chat_balloon);
            this.holder.textStatus = view.findViewById(R.id.txt_date);
            this.holder.textTitle = view.findViewById(R.id.date_header);
            this.holder.textTime = view.findViewById(R.id.txt_message);
            this.holder.viewContainer = view.findViewById(R.id.selection_view);
            this.holder.viewContent = view.findViewById(R.id.llab);

            view.setTag(this.holder);
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "TextChatAttachment: createView()");
        } else {
            view = convertView;
            // The recycled holder is used without checking which layout it came from.
            holder = (ChatMessage.ChatItemHolder) view.getTag();
        }



        if (!message.isSent()) {
            if(this.holder.bubbleView != null && this.holder.viewRoot != null){
                if(message.notice){
                    this.holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.ownColorFilter);
                }else{
                    this.holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.otherColorFilter);
                }
            }

        }

        // Runs before the text is set, so the length check below reads textStatus as it stands
        // after bindCommon.
        bindCommon(position, view, parent);

        // A null or empty message leaves textTime untouched.
        if (message.message != null && !message.message.isEmpty()) {
            // The padding grows when textStatus holds more than 5 characters, and sent messages
            // get an extra " \t  " in front. For example, a sent message with an 8-character
            // status becomes the message, then " \t  ", then " \t   \t        \r".
            String spaces = " \t        \r";

            if (this.holder.textStatus != null && this.holder.textStatus.getText() != null && this.holder.textStatus.getText().length() > 5)
                spaces = " \t   \t        \r";

            if (message.isSent())
                spaces = " \t  " + spaces;

            this.holder.textTime.setText(String.format("%s%s", message.message, spaces));
        }

        // Links are skipped only for received messages with targetOverridden.
        final boolean showLinks = !message.targetOverridden || message.isSent();

        if (showLinks) {
            // Runs after the text is set, so the links apply to the padded message.
            linkUrls(holder.textTime, listener);
            linkHashtags(holder.textTime, listener);
            linkMentions(holder.textTime, listener);
        }

        // Keeps these text views from taking focus away from the list row.
        if (this.holder.textTime != null)
            this.holder.textTime.setFocusable(false);
        if (this.holder.textSubtitle != null)
            this.holder.textSubtitle.setFocusable(false);

        return view;
    }
}
