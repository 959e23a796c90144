/*
 * Renders a shared contact as a chat row and builds its outgoing payload. getView inflates a sent
 * or received layout, or reuses a tagged view, then binds the avatar, id and text. It also tints
 * received balloons and finishes with the base class's common binding. The single value from
 * getMediaThumbUri serves as avatar key, displayed nick, profile id and the "contact" field of the
 * JSON sent to the service.
 */
package tv.ip.my.model.chatAttachments;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;

public class ContactChatAttachment extends ChatAttachment {
    public ContactChatAttachment(Context context, IChatFragment chatFragment, ChatMessage chatMessage) {
        super(context, chatFragment, chatMessage);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // A view without a tag has no holder to reuse, so a new one is inflated. Otherwise the
        // holder stored on the recycled view becomes this attachment's holder.
        if (convertView == null || convertView.getTag() == null) {
            view = createView();
            if (AppController.DEBUG)
                android.util.Log.d("CHATREFACTORLOG", "ContactChatAttachment: createView()");
        } else {
            view = convertView;
            this.holder = (ChatMessage.ChatViewHolder) convertView.getTag();
            if (AppController.DEBUG)
                android.util.Log.d("CHATREFACTORLOG", "ContactChatAttachment: getTag()");
        }

        // Any exception during binding is swallowed, so the balloon tint and the common behaviour
        // still run.
        try {
            if (chatMessage.getMediaThumbUri() != null) {
                this.holder.thumb.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(chatMessage.getMediaThumbUri())));
                this.holder.txtSize.setText(chatMessage.getMediaThumbUri());
            }

            if (chatMessage.getMediaUri() != null)
                this.holder.txtMessage.setText(chatMessage.getMediaUri());

            // viewIcon is the balloon itself. Tapping it opens the contact's profile, and a long
            // press selects the row without consuming the event.
            this.holder.viewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatFragment.showProfile(chatMessage.getMediaThumbUri());
                }
            });
            this.holder.viewIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    chatFragment.selectMessage(position, true);
                    return false;
                }
            });

        } catch (Exception ignore) {
        }

        // Only received rows have their balloon tinted, and notices get their own tint and
        // backdrop. The other branch resets both, because a recycled view may still carry the
        // notice colours.
        if (!chatMessage.isMyMessage() && this.holder.chatBalloon != null && this.holder.parentChatBalloon != null) {
            if (chatMessage.isNotice()) {
                this.holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(0xFFD1DFE5, PorterDuff.Mode.MULTIPLY));
                this.holder.parentChatBalloon.setBackgroundColor(0xFFE5E5E5);
            } else {
                this.holder.chatBalloon.getBackground().setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY));
                this.holder.parentChatBalloon.setBackgroundColor(AppController.getColor(context, R.color.transparent));
            }
        }

        return addCommonViewBehaviour(position, view, parent);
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

    /**
     * Builds the service payload. The type is "text", the text comes from getIrmMessage and the
     * send time from AppController. The recipient goes under "target_group" for group messages or
     * "target" otherwise, and read_once is always true.
     */
    @Override
    public JSONObject getServiceMessage() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("type", "text");
        jobj.put("sent", AppController.getInstance().getCurrentTimeMillis());
        jobj.put("text", this.getIrmMessage());
        jobj.put("contact", this.chatMessage.getMediaThumbUri());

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
        return getLocalizedName(this.context);
    }

    /**
     * Plain-text label for notifications: a person emoji followed by the localized contact string.
     */
    public static String getLocalizedName(Context context) {
        return  "👤 " + context.getString(R.string.notification_contact);
    }

    /**
     * The icon covers the first of the two leading spaces and the second stays as the gap, so the
     * label renders as icon, space, name. Bounds are set from the intrinsic size because ImageSpan
     * draws the drawable within its bounds.
     */
    public static SpannableString getLocalizedNameSpan(Context context) {
        String spanName = "  " + context.getString(R.string.notification_contact);

        SpannableString spannableName = new SpannableString(spanName);

        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_notification_contact_16dp);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        spannableName.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableName;
    }

    /**
     * The context must be an Activity, since its inflater is reached through a cast. Sent layouts
     * get the delivery status views and received layouts get the sender name view. Both look up
     * the shared views, and the holder is stored as the view's tag for later recycling.
     */
    private View createView() {
        this.holder = new ChatMessage.ChatViewHolder();

        View view;

        if (this.chatMessage.isMyMessage()) {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_contact_sent, null);

            this.holder.txtStatus = (TextView) view.findViewById(R.id.txt_status);
            this.holder.imgSending = (ImageView) view.findViewById(R.id.icon_status_sending);
            this.holder.imgSrvReceived = (ImageView) view.findViewById(R.id.icon_status_srv_rcv);
            this.holder.imgCliReceived = (ImageView) view.findViewById(R.id.icon_status_cli_rcv);
            this.holder.imgRead = (ImageView) view.findViewById(R.id.icon_status_read);
            this.holder.imgFailed = (ImageView) view.findViewById(R.id.icon_failed);

        } else {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_contact_received, null);

            this.holder.txtName = (TextView) view.findViewById(R.id.txt_name);
        }

        this.holder.txtTime = (TextView) view.findViewById(R.id.txt_date);
        this.holder.txtDateHeader = (TextView) view.findViewById(R.id.date_header);
        this.holder.thumb = (SimpleDraweeView) view.findViewById(R.id.avatar);
        // The nick text view is kept in the txtSize slot, which getView fills with the contact id.
        this.holder.txtSize = (TextView) view.findViewById(R.id.txt_nick);

        this.holder.parentChatBalloon = view.findViewById(R.id.parent_chat_balloon);

        this.holder.chatBalloon = view.findViewById(R.id.chat_balloon);
        this.holder.viewIcon = this.holder.chatBalloon;

        this.holder.txtMessage = (TextView) view.findViewById(R.id.txt_message);
        this.holder.selectionView = (View) view.findViewById(R.id.selection_view);
        this.holder.rootView = (View) view.findViewById(R.id.llab);

        view.setTag(this.holder);

        return view;
    }
}
