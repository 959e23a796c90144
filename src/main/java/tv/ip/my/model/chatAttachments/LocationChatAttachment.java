/*
 * Renders a chat message that shares a map location, resolves a readable address for it and
 * serializes it for sending. The message text holds the coordinates, which parseLocationMessage
 * turns into a two-element array used by getView, getServiceMessage and openLocation. When a
 * message not yet marked downloaded is shown, getView builds a static map image URL and, if a
 * geocoder exists, starts a FetchAddressTask. That task writes its result to the database and into
 * the message, then tells the chat fragment to redraw. Once wasDownloaded is set, later binds show
 * the stored map URL directly, and the static helpers give the notification label as plain text or
 * with an icon span.
 */
package tv.ip.my.model.chatAttachments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.my.util.FetchAddressTask;

public class LocationChatAttachment extends ChatAttachment {
    public LocationChatAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        super(context, chatFragment, chatMessage);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi != null && vi.getTag() != null) {
            holder = (ChatMessage.ChatViewHolder) vi.getTag();
            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "LocationChatAttachment: getTag()");
            }
        } else {
            vi = createView();
            if (AppController.DEBUG) {
                Log.d("CHATREFACTORLOG", "LocationChatAttachment: createView()");
            }
        }

        holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                chatFragment.selectMessage(position, true);
                return false;
            }
        });

        // A message marked downloaded already holds the map URL in its media URI, so it is shown
        // without parsing or geocoding again.
        if (chatMessage.wasDownloaded()) {
            holder.thumb.setImageURI(Uri.parse(chatMessage.getMediaUri()));
        } else {
            // Index 0 is used as longitude and index 1 as latitude: "location=-46.63:-23.55" gives
            // longitude -46.63 and latitude -23.55. A coordinate of exactly zero in either place
            // is treated as invalid, and an array of any other length also loads nothing.
            double[] coords = parseLocationMessage(chatMessage.getMessage());
            if (coords.length == 2 && (coords[1] == 0 || coords[0] == 0)) {
                // Invalid location
            } else if (coords.length == 2) {
                final double latitude = coords[1];
                final double longitude = coords[0];

                // The URL centres on and marks the point at a fixed zoom and image size. The same
                // string is shown at once and later stored as the media URI.
                final String url = "http://maps.google.com/maps/api/staticmap?center=" +
                        latitude + "," + longitude +
                        "&zoom=15&size=360x160&sensor=false" +
                        "&markers=color:red%7Clabel:C%7C" + latitude + "," + longitude;

                if (context != null) {
                    boolean geocoderIsPresent = Geocoder.isPresent();

                    if (geocoderIsPresent) {
                        // The task receives latitude and then longitude. Its onPostExecute first
                        // checks the task's own context reference and does nothing when that
                        // returns null.
                        FetchAddressTask task = new FetchAddressTask(context) {
                            @Override
                            protected void onPostExecute(String address) {
                                if (context.get() != null) {
                                    super.onPostExecute(address);
                                    // A found address is stored by message seq together with the
                                    // map URL, then copied into the message. Without an address, a
                                    // fallback name is set in memory only. Either way the message
                                    // is marked downloaded and notifyDataSetChanged redraws the
                                    // list so the new text appears.
                                    if (address != null && !address.isEmpty()) {
                                        // Update files in database
                                        MyDatabaseHelper.getInstance().setMessageFileUri(chatMessage.getSeq(), url);
                                        MyDatabaseHelper.getInstance().setMessageThumb(chatMessage.getSeq(), address);
                                        // Update in memory
                                        chatMessage.setMediaThumbUri(address);
                                        chatMessage.setMediaUri(url);
                                        chatMessage.setWasDownloaded(true);
                                        chatFragment.notifyDataSetChanged();
                                    } else {
                                        chatMessage.setMediaThumbUri(context.get().getString(R.string.no_name_location));
                                        chatMessage.setMediaUri(url);
                                        chatMessage.setWasDownloaded(true);
                                        chatFragment.notifyDataSetChanged();
                                    }
                                }
                            }
                        };
                        task.execute(latitude, longitude);
                        // The map image is shown immediately while the address lookup is still
                        // running.
                        holder.thumb.setImageURI(Uri.parse(url));
                    } else {
                        // Without a geocoder no lookup is possible, so the generic location label
                        // is used and the message is marked downloaded in memory only, with
                        // nothing written to the database.
                        chatMessage.setMediaUri(url);
                        chatMessage.setMediaThumbUri(context.getString(R.string.notification_location));
                        chatMessage.setWasDownloaded(true);
                        holder.thumb.setImageURI(Uri.parse(url));
                        chatFragment.notifyDataSetChanged();
                    }
                }
            }
        }

        // Once known, the address is the message text; until then a loading string is shown. The
        // text already ends with END_SPACING_STRING at this point.
        holder.txtMessage.setText(String.format("%s%s",
                (chatMessage.getMediaThumbUri() != null && !chatMessage.getMediaThumbUri().isEmpty()) ?
                        chatMessage.getMediaThumbUri() :
                        context.getString(R.string.loading_informations),
                ChatMessage.END_SPACING_STRING));

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocation();
            }
        });

        // Incoming balloons are tinted either with the notice colours or with white multiply and a
        // transparent parent, so a recycled view drops a previous notice tint.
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
        // The padding is appended to the text set above, which already ends with
        // END_SPACING_STRING, so the final text holds that string twice. One
        // END_SPACING_STRING_EXTRA is added for a time label over five characters and another for
        // own messages.
        CharSequence cs = holder.txtMessage.getText();

        if (cs != null && cs.length() > 0) {
            String spacing = ChatMessage.END_SPACING_STRING;

            if (holder.txtTime != null && holder.txtTime.getText() != null && holder.txtTime.getText().length() > 5) {
                spacing = ChatMessage.END_SPACING_STRING_EXTRA + spacing;
            }

            if (chatMessage.isMyMessage()) {
                spacing = ChatMessage.END_SPACING_STRING_EXTRA + spacing;
            }
            holder.txtMessage.setText(String.format("%s%s", cs, spacing));
        }

        return vi;
    }

    /**
     * Picks one of four layouts from two flags: own versus incoming, and channel versus ordinary
     * chat. Own messages get the delivery-status views and incoming ones the sender name. context
     * must be an Activity for the inflater cast.
     */
    private View createView() {
        View vi;
        holder = new ChatMessage.ChatViewHolder();
        if (chatMessage.isMyMessage()) {
            if (chatMessage.isChannelMessage()) {
                vi = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent_location, null);
            } else {
                vi = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent_location, null);
            }
            holder.txtStatus = (TextView) vi.findViewById(R.id.txt_status);
            holder.imgSending = (ImageView) vi.findViewById(R.id.icon_status_sending);
            holder.imgSrvReceived = (ImageView) vi.findViewById(R.id.icon_status_srv_rcv);
            holder.imgCliReceived = (ImageView) vi.findViewById(R.id.icon_status_cli_rcv);
            holder.imgRead = (ImageView) vi.findViewById(R.id.icon_status_read);
            holder.imgFailed = (ImageView) vi.findViewById(R.id.icon_failed);
        } else {
            if (chatMessage.isChannelMessage()) {
                vi = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_location_received, null);
            } else {
                vi = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_location_received, null);
            }
            holder.txtName = (TextView) vi.findViewById(R.id.txt_name);
        }
        holder.parentChatBalloon = vi.findViewById(R.id.parent_chat_balloon);
        holder.chatBalloon = vi.findViewById(R.id.chat_balloon);
        holder.txtTime = (TextView) vi.findViewById(R.id.txt_date);
        holder.txtDateHeader = (TextView) vi.findViewById(R.id.date_header);
        holder.thumb = (SimpleDraweeView) vi.findViewById(R.id.img_thumb);
        holder.txtMessage = (TextView) vi.findViewById(R.id.txt_message);
        holder.selectionView = (View) vi.findViewById(R.id.selection_view);
        holder.rootView = vi.findViewById(R.id.llab);
        vi.setTag(holder);
        return vi;
    }

    @Override
    public boolean isUploadRequired() {
        return false;
    }

    /**
     * The wire text is the stored message itself, the same coordinate string that
     * parseLocationMessage reads.
     */
    @Override
    public String getIrmMessage() {
        return chatMessage.getMessage();
    }

    @Override
    public JSONObject getServiceMessage() throws JSONException {
        JSONObject jsonMessage = new JSONObject();

        JSONArray coords = new JSONArray();

        double[] locationArray = parseLocationMessage(chatMessage.getMessage());
        if(locationArray.length != 2) {
            throw new JSONException("Missing coordinates");
        }
        
        coords.put(locationArray[0]);
        coords.put(locationArray[1]);

        jsonMessage.put("type", "text");
        jsonMessage.put("sent", AppController.getInstance().getCurrentTimeMillis());
        jsonMessage.put("text", getIrmMessage());
        jsonMessage.put("location", coords);

        if (chatMessage.isGroupMessage()) {
            jsonMessage.put("target_group", chatMessage.getTargetUser());
        } else {
            jsonMessage.put("target", chatMessage.getTargetUser());
        }

        jsonMessage.put("read_once", true);
        return jsonMessage;
    }

    @Override
    public String getNotificationText() {
        return getLocalizedName(context);
    }

    @Override
    public void onClick(View v) {
        openLocation();
    }

    /**
     * Opens the point through a geo URI whose query is index 1, then index 0. The intent is
     * restricted to the package named here and is started only if that package can resolve it;
     * otherwise the click does nothing.
     */
    private void openLocation() {
        double[] coords = parseLocationMessage(chatMessage.getMessage());
        if (coords.length == 2) {
            double longitude = coords[0];
            Uri uri = Uri.parse("geo:0,0?q=" + coords[1] + "," + longitude);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * A fixed symbol, a space and the localized location label, for plain-text notifications.
     */
    public static String getLocalizedName(Context context) {
        return "\uD83D\uDCCC " + context.getString(R.string.notification_location);
    }

    /**
     * Both leading spaces are needed. The first character is covered by the icon span, sized to
     * the drawable's intrinsic bounds and aligned to the text bottom, and the second separates the
     * icon from the label.
     */
    public static SpannableString getLocalizedNameSpan(Context context) {
        String message = "  " + context.getString(R.string.notification_location);
        SpannableString s = new SpannableString(message);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_notification_location_16dp);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan image = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        s.setSpan(image, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Removes "location=" and splits on ':'. Exactly two parts give two doubles, while null input
     * or any other part count gives an empty array. Example: "location=12.5:-3.25" returns {12.5,
     * -3.25}, and "1:2:3" returns an empty array. A part that is not a number makes
     * Double.parseDouble throw NumberFormatException, which is not caught here.
     */
    public static double[] parseLocationMessage(String message) {
        double[] retVal = new double[0];
        if (message != null) {
            message = message.replace("location=", "");
            String[] values = message.split(":");
            if (values.length == 2) {
                retVal = new double[]{Double.parseDouble(values[0]), Double.parseDouble(values[1])};
            }
        }
        return retVal;
    }
}
