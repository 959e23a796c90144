/*
 * Renders a chat message that shares a map location, and serialises it. The message text holds two
 * colon-separated numbers; parseCoordinates reads them, and the first is used as longitude and the
 * second as latitude. On first display, createView2 builds a static map image URL and, when a
 * Geocoder is present, looks up an address in the background. Results go back into the message's
 * mediaUri, mediaThumbUri and mediaDownloaded fields, and listener.refreshMessages makes the row
 * bind again from that state. mediaThumbUri serves as the caption, and tapping the image calls
 * openInMaps.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.AppController;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.util.AddressLookupTask;
import tv.ip.mano.R;
import tv.ip.my.model.chatAttachments.ChatBubbleView;

public class LocationChatAttachment extends BaseChatAttachment {

    /**
     * Lifecycle & Binding
     */

    public LocationChatAttachment(Context context, ActivityCallbacks listener, ChatMessage message) {
        super(context, listener, message);
    }

    @Override
    public String isDeletable() {
        // A fixed caption built from a prefix and the localised location string; it does not
        // depend on the coordinates.
        return "\uD83D\uDCCC " + context.getString(R.string.notification_location);
    }

    @Override
    public View createView2(final int position, View convertView, ViewGroup parent) {
        if (convertView != null && convertView.getTag() != null) {
            holder = (ChatMessage.ChatItemHolder)convertView.getTag();
            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "LocationChatAttachment: getTag()");
        }
        else {
            holder = new ChatMessage.ChatItemHolder();

            if (message.isSent()) {
                // targetOverridden picks the channel variant of the layout, for both sent and
                // received messages.
                if (message.targetOverridden)
                    convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent_location, null);
                else
                    convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent_location, null);

                holder.textDate = (TextView)convertView.findViewById(R.id.txt_status);
                holder.imageAvatar = (ImageView)convertView.findViewById(R.id.icon_status_sending);
                holder.imageThumb = (ImageView)convertView.findViewById(R.id.icon_status_srv_rcv);
                holder.imageStatus = (ImageView)convertView.findViewById(R.id.icon_status_cli_rcv);
                holder.imageIcon = (ImageView)convertView.findViewById(R.id.icon_status_read);
                holder.imagePreview = (ImageView)convertView.findViewById(R.id.icon_failed);
            }
            else {
                if (message.targetOverridden)
                    convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.channel_chat_item_location_received, null);
                else
                    convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_location_received, null);

                holder.textSubtitle = (TextView)convertView.findViewById(R.id.txt_name);
            }

            holder.viewRoot = convertView.findViewById(R.id.parent_chat_balloon);
            holder.bubbleView = (ChatBubbleView)convertView.findViewById(R.id.chat_balloon);
            holder.textStatus = (TextView)convertView.findViewById(R.id.txt_date);
            holder.textTitle = (TextView)convertView.findViewById(R.id.date_header);

            holder.photoView = (SimpleDraweeView)convertView.findViewById(R.id.img_thumb);
            holder.textTime = (TextView)convertView.findViewById(R.id.txt_message);
            holder.viewContainer = convertView.findViewById(R.id.selection_view);
            holder.viewContent = convertView.findViewById(R.id.llab);

            convertView.setTag(holder);

            if (AppController.DEBUG)
                Log.d("CHATREFACTORLOG", "LocationChatAttachment: createView()");
        }

        // Bind the data
        holder.photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.setState(position,true);
                return true;
            }
        });

        // Once mediaDownloaded is set, the stored mediaUri is shown and no parsing or lookup runs
        // on later binds.
        if (message.mediaDownloaded)
            holder.photoView.setImageURI(Uri.parse(message.mediaUri));
        else {
            double coords[] = parseCoordinates(message.message);
            // A map is built only for exactly two values that are both nonzero, and latitude comes
            // first in center and markers. For location=13.4:52.5 the URL centres on 52.5,13.4.
            // With a zero in either value nothing is loaded.
            if (coords.length == 2 && coords[0] != 0 && coords[1] != 0) {
                final String uri = "http://maps.google.com/maps/api/staticmap?" +
                        "center=" + coords[1] + "," + coords[0] +
                        "&zoom=15&size=360x160&sensor=false" +
                        "&markers=color:red%7Clabel:C%7C" + coords[1] + "," + coords[0];

                if (context != null)
                    if (!Geocoder.isPresent()) {
                        message.mediaUri = uri;
                        message.mediaThumbUri = context.getString(R.string.notification_location);
                        message.mediaDownloaded = true;
                        holder.photoView.setImageURI(Uri.parse(uri));

                        listener.refreshMessages();
                    }
                    else {
                        final double lat = coords[1];
                        final double lng = coords[0];
                        // The task gets latitude, then longitude. Meanwhile the map URL is shown
                        // directly, but mediaDownloaded stays false, so a rebind before the task
                        // finishes starts another lookup.
                        new AddressLookupTask(context) {
                            @Override
                            public void onPostExecute(String o) {
                                final String address = o;

                                // The result is dropped when contextRef no longer yields a
                                // context. A non-empty address is saved to ChatDatabase under
                                // message.sequence along with the map URL. A null or empty one
                                // sets the no-name label in memory only.
                                if (contextRef.get() != null) {
                                    if (address != null && !address.isEmpty()) {
                                        ChatDatabase.instance.setMediaUriDownloaded(message.sequence, uri);
                                        ChatDatabase.instance.setMediaThumbUri(message.sequence, address);

                                        message.mediaThumbUri = address;
                                        message.mediaUri = uri;
                                        message.mediaDownloaded = true;

                                        listener.refreshMessages();
                                    }
                                    else {
                                        message.mediaThumbUri = contextRef.get().getString(R.string.no_name_location);

                                        message.mediaUri = uri;
                                        message.mediaDownloaded = true;

                                        listener.refreshMessages();
                                    }
                                }
                            }
                        }.execute(lat, lng);

                        holder.photoView.setImageURI(Uri.parse(uri));
                    }
            }
        }

        // The caption is the address or fallback label in mediaThumbUri, or the loading string
        // while none is set.
        String suffix = " \t        \r";
        String label = message.mediaThumbUri != null && !message.mediaThumbUri.isEmpty()
                ? message.mediaThumbUri : context.getString(R.string.loading_informations);

        holder.textTime.setText(String.format("%s%s", label, suffix));

        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInMaps();
            }
        });

        // Received bubbles only: notice messages use the own colour filter and others the
        // other-party filter.
        if (!message.isSent() && holder.bubbleView != null && holder.viewRoot != null) {
            if (message.notice)
                holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.ownColorFilter);
            else
                holder.bubbleView.getBackground().setColorFilter(AppController.instance.settings.otherColorFilter);
        }

        bindCommon(position, convertView, parent);

        // Reads the text already in textTime, which carries the first padding, and appends a
        // second padding chosen by the same status-length and sent rules.
        CharSequence text = holder.textTime.getText();
        if (text != null && text.length() > 0) {
            suffix = " \t        \r";
            if (holder.textStatus != null && holder.textStatus.getText() != null && holder.textStatus.getText().length() > 5)
                suffix = " \t   \t        \r";

            if (message.isSent())
                suffix = " \t  " + suffix;

            holder.textTime.setText(String.format("%s%s", text, suffix));
        }
        
        return convertView;
    }

    /**
     * Location specific methods
     */

    public static double[] parseCoordinates(String message) {
        // Removes every location= occurrence and splits on colons. A null message, or any number
        // of parts other than two, yields an empty array. A non-numeric part makes
        // Double.parseDouble throw NumberFormatException.
        if (message != null) {
            message = message.replace("location=", "");
            String loc[] = message.split(":");
            if (loc.length == 2)
                return new double[] {Double.parseDouble(loc[0]), Double.parseDouble(loc[1])};
        }

        return new double[] {};
    }

    public final void openInMaps() {
        double coords[] = parseCoordinates(message.message);
        if (coords.length == 2) {
            // Coordinates 13.4 and 52.5 give geo:0,0?q=52.5,13.4. The intent is pinned to one maps
            // package and starts only if resolveActivity finds it; otherwise the tap does nothing.
            Uri loc = Uri.parse("geo:0,0?q=" + coords[1] + "," + coords[0]);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, loc);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(mapIntent);
        }
    }

    /**
     * Implementation
     */

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public String toText() {
        // The raw location= text, which toJson also sends under text.
        return message.message;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        JSONArray coords = new JSONArray();
        for (double coord : parseCoordinates(message.message))
            coords.put(coord);

        // Throws when the text does not parse to two numbers. The array keeps message order, so
        // longitude comes first.
        if (coords.length() != 2)
            throw new JSONException("Missing coordinates");

        object.put("type", "text");
        object.put("sent", AppController.instance.getServerTime());
        object.put("text", message.message);
        object.put("location", coords);

        // Group messages go to target_group with no_confirm; one-to-one messages go to target.
        if (message.isGroup) {
            object.put("target_group", message.targetUser);
            object.put("no_confirm", true);
        }
        else
            object.put("target", message.targetUser);

        object.put("read_once", true);

        return object;
    }
}
