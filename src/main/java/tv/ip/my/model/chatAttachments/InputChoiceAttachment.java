/*
 * Represents an input-choice message whose body and context are stored as JSON text on the
 * ChatMessage. Only sent messages get a real row, showing an optional date header and the message
 * text. Received ones inflate an empty item and return it unbound. getComponent parses the stored
 * texts into a JSON object, which getIrmMessage embeds in the outgoing line.
 */
package tv.ip.my.model.chatAttachments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.platform.NotificationParams;

public class InputChoiceAttachment extends ChatAttachment {

    public InputChoiceAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        super(context, chatFragment, chatMessage);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        // A reused row's holder may lack fields, so each view below is null-checked before use.
        if (convertView != null && convertView.getTag() != null) {
            v = convertView;
            holder = (ChatMessage.ChatViewHolder) v.getTag();
        }
        else
            v = createView();

        if (chatMessage.isMyMessage()) {
            // The header is hidden first, because a recycled row may still show an earlier
            // message's header, and shown again only when this message has one.
            if (holder.txtDateHeader != null)
                holder.txtDateHeader.setVisibility(View.GONE);

            if (chatMessage.hasHeader() && holder.txtDateHeader != null){
                holder.txtDateHeader.setVisibility(View.VISIBLE);
                holder.txtDateHeader.setText(chatMessage.getHeaderText());
            }

            if (holder.txtMessage != null)
                holder.txtMessage.setText(chatMessage.getMessage());

            // Sent rows get only selection behaviour, not the common behaviour the media
            // attachments add.
            v = addSelectionViewBehaviour(position, v, parent);

            return v;
        }

        // Received messages get the bare row with no text or listeners bound.
        return v;
    }

    @Override
    public String getIrmMessage() throws JSONException {
        // There is no space after the equals sign. A body list of Yes and No gives
        // input={"body":["Yes","No"]}.
        return String.format("input=%s", getComponent().toString());
    }

    @Override
    public JSONObject getServiceMessage() throws JSONException {
        // Returns an empty object; nothing is added to the service payload.
        return new JSONObject();
    }

    @Override
    public String getNotificationText() {
        return getLocalizedName(context);
    }

    @Override
    public void onClick(View view) {

    }

    public JSONObject getComponent() throws JSONException {
        JSONObject component = new JSONObject();

        if (chatMessage.getOptionalText1() != null) {
            // For input-choice messages the first optional text must parse as a JSON array,
            // otherwise it is stored as a plain string. Parse failures in either field throw
            // JSONException. A null field is simply left out.
            if (chatMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE.ordinal())
                component.put("body", new JSONArray(chatMessage.getOptionalText1()));
            else
                component.put("body", chatMessage.getOptionalText1());
        }
        if (chatMessage.getOptionalText3() != null)
            component.put("context", new JSONObject(chatMessage.getOptionalText3()));

        return component;
    }

    public static String getLocalizedName(Context context) {
        return context.getString(R.string.notification_input_choice);
    }

    public static SpannableString getLocalizedNameSpan(Context context) {
        // The icon span replaces the first leading space, and the second separates it from the
        // label.
        String text = "  " + context.getString(R.string.notification_input_choice);
        SpannableString cs = new SpannableString(text);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_question_answer_16dp);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        cs.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return cs;
    }

    private View createView() {
        View v;
        holder = new ChatMessage.ChatViewHolder();

        if (chatMessage.isMyMessage()) {
            v = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_input_choice_sent, null);
            holder.txtMessage = (TextView) v.findViewById(R.id.txt_message);
            holder.txtDateHeader = (TextView) v.findViewById(R.id.date_header);
            holder.selectionView = v.findViewById(R.id.selection_view);
            holder.rootView = v.findViewById(R.id.llab);
        }
        else {
            // Received messages inflate an empty item and get a holder with no views set.
            v = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_empty_item, null);
        }

        v.setTag(holder);

        return v;
    }

    @Override
    public boolean isUploadRequired() {
        // Input choices carry no file, so no upload is needed.
        return false;
    }
}
