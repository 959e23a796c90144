/*
 * Represents an input-choice chat message that is not sent from here: isValid returns false and
 * toJson returns an empty object. toText rebuilds the stored body and context into an "input="
 * JSON string. createView2 binds content only for sent messages and uses an empty layout for
 * received ones.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;

public class InputChoiceChatAttachment extends BaseChatAttachment {

    @Override
    public String toText() throws JSONException {

        JSONObject json = new JSONObject();

        // Fields that are null are left out. For example, optionalText1 "hi" with mediaType other
        // than 10 and optionalText3 null gives input={"body":"hi"}.
        if (message.optionalText1 != null) {
            // media type 10 carries the body as a JSON array
            if (message.mediaType == 10) {
                // new JSONArray throws JSONException when the text is not a JSON array, and the
                // exception propagates out of toText.
                json.put("body", new JSONArray(message.optionalText1));
            } else {
                json.put("body", message.optionalText1);
            }
        }

        if (message.optionalText3 != null) {
            // optionalText3 must parse as a JSON object; otherwise JSONException propagates to the
            // caller.
            json.put("context", new JSONObject(message.optionalText3));
        }

        // Unlike the other attachments, there is no space after the equals sign.
        return String.format("input=%s", json.toString());
    }   //  toText

    public InputChoiceChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message) {

        super(context, listener, message);
    }   //  InputChoiceChatAttachment

    @Override
    public boolean isValid() {

        return false;
    }   //  isValid

    @Override
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        return json;
    }   //  toJson

    @Override
    public String isDeletable(){

        // The label is the localized input-choice notification string alone, with no prefix
        // character.
        return context.getString(R.string.notification_input_choice);
    }   //  isDeletable

    /*
        Builds the row view for this message; received input choices use an empty item
     */
    @Override
    public View createView2(final int position, View convertView, ViewGroup parent) {

        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater;
            holder = new ChatMessage.ChatItemHolder();

            if (message.isSent()) {
                inflater = ((Activity)context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.chat_item_input_choice_sent, null);
                holder.textTime = (TextView) convertView.findViewById(R.id.txt_message);
                holder.textTitle = (TextView) convertView.findViewById(R.id.date_header);
                holder.viewContainer = convertView.findViewById(R.id.selection_view);
                holder.viewContent = convertView.findViewById(R.id.llab);
            } else {
                inflater = ((Activity)context).getLayoutInflater();
                // A received message gets an empty layout. Its holder keeps every view field null
                // but is still set as the tag, so the row can be recycled.
                convertView = inflater.inflate(R.layout.chat_empty_item, null);
            }

            convertView.setTag(holder);
        } else {
            holder = (ChatMessage.ChatItemHolder) convertView.getTag();
        }

        // Only sent rows are bound. The date header is hidden unless auxFlag is set, in which case
        // it shows extraText.
        if (message.isSent()) {

            if (holder.textTitle != null) {
                holder.textTitle.setVisibility(View.GONE);
            }

            if (message.auxFlag && holder.textTitle != null) {
                holder.textTitle.setVisibility(View.VISIBLE);
                holder.textTitle.setText(message.extraText);
            }

            if (holder.textTime != null) {
                holder.textTime.setText(message.message);
            }

            // Sent rows update their selection state through the base class's updateSelection.
            // Received rows skip it, and this method never calls bindCommon.
            updateSelection(position, convertView);
        }

        return convertView;
    }   //  createView2
}
