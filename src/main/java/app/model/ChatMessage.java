/*
 * Models one chat message and converts it between the app's representations: ChatNotification
 * objects (constructor, toNotification, fillNotification), rows of the my_private_message table
 * (fromCursor and the persisting setters), prefixed text payloads such as "image=" or "link="
 * (fromText), and incoming or outgoing JSON (fromJson, toJson). The mediaType number chosen during
 * parsing drives createRenderer, which picks the attachment class that validates, renders and
 * re-serialises the message. The shared singletons AppController.instance and
 * ChatDatabase.instance provide server time, sequence offset, own nick and storage. Setters called
 * with persist true update the row keyed by sequence, so allocateSequence or fromCursor must set
 * it first.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.model.chatAttachments.ChatBubbleView;

import app.chat.JsonProvider;
import app.call.audio.AppController;
import app.chat.attachment.AudioChatAttachment;
import app.chat.attachment.BaseChatAttachment;
import app.chat.attachment.ContactChatAttachment;
import app.chat.attachment.ControlMessagesChatAttachment;
import app.chat.attachment.DocumentChatAttachment;
import app.chat.attachment.ImageChatAttachment;
import app.chat.attachment.ImageChatAttachment2;
import app.chat.attachment.InputChoiceChatAttachment;
import app.chat.attachment.LinkChatAttachment;
import app.chat.attachment.LocationChatAttachment;
import app.chat.attachment.ProposalChatAttachment;
import app.chat.attachment.TextChatAttachment;
import app.chat.attachment.VideoChatAttachment;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.Logger2;

/**
 * Public mutable fields carry all state; callers copy them field by field, so adding a field means
 * extending the ChatNotification constructor, copy, fromCursor, toNotification and
 * fillNotification as needed.
 */
public class ChatMessage implements JsonProvider {
    public int extraCount;
    public boolean extraFlag;
    public boolean muted;
    public boolean auxFlag;
    public boolean spareFlag;
    public long extraId;
    public int extraIndex;
    public String extraText;
    public long extraTime;
    /**
     * Holds its default of 0 unless a caller assigns it.
     */
    public int extraState = 0;
    /**
     * Settable and storable via setFileId; carried unchanged between ChatNotification and
     * ChatMessage.
     */
    public String fileId;
    /**
     * Remote URL of the media, mirrored in the media_online_url column and sent as file_url by
     * toJson.
     */
    public String fileUrl;
    public boolean fromWebChat;
    /**
     * Stores a ChatNotification.NotificationDirection ordinal; toNotification maps it back, and
     * isSent compares it against 1.
     */
    public int direction;
    public int mediaCount;
    public int mediaDuration;
    public boolean mediaDownloaded;
    // the media file of the message was looked for and is not on the device
    public boolean fileMissing;
    public int mediaSize;
    public String mediaThumbUri;
    public String mediaUri;
    /**
     * Selects the renderer in createRenderer; 0 is what fromText leaves for plain text and for any
     * payload it rejects.
     */
    public int mediaType = 0;
    /**
     * Set by fromText from a trailing "1" token and by fromJson from a "recordered" key.
     */
    public boolean mediaRecorded;
    public boolean isGroup;
    public String message;
    /**
     * Reused per media type: "stream" for audio or video, the link title, or the serialised input
     * body array.
     */
    public String optionalText1;
    /**
     * Holds the link description, the serialised input options, or a notification's channelName.
     */
    public String optionalText2;
    /**
     * Holds the link site name or host, the serialised input context, or a notification's
     * senderNick.
     */
    public String optionalText3;
    /**
     * Holds the link href for link messages.
     */
    public String optionalText4;
    public String optionalText5;
    /**
     * Mirrors ChatNotification.read and the notice column.
     */
    public boolean notice;
    public String proposalHref;
    public String proposalPrice;
    public String sender;
    /**
     * Local database key: assigned by allocateSequence or read from the seq column, and used by
     * every persisting setter to find the row.
     */
    public long sequence;
    /**
     * Stores a NotificationStatus ordinal; toNotification falls back to NOTIFICATION_STATUS_NONE
     * when no ordinal matches.
     */
    public int status;
    /**
     * Remote identifier taken from the JSON "sequence" value; fromJson uses it with the sender to
     * skip messages already stored.
     */
    public long sourceId;
    /**
     * The conversation the message belongs to: the peer or the group, depending on how the message
     * was built.
     */
    public String targetUser;
    public long timestamp;
    /**
     * True only when built from a notification that named a channel; isStale then allows 20
     * seconds instead of 5.
     */
    public boolean targetOverridden;
    public String webCode;
    public long webPushSeq;

    public ChatMessage() {
    }

    /**
     * Builds a message from a notification, storing enum values as ordinals; toNotification
     * reverses this mapping field for field.
     */
    public ChatMessage(ChatNotification chatNotification) {

        sequence = chatNotification.sequence;
        // Defaults the conversation to the sender; the channel check below may replace it.
        targetUser = chatNotification.sender;
        sender = chatNotification.sender;
        status = chatNotification.status.ordinal();
        sourceId = chatNotification.sourceId;
        message = chatNotification.message;
        mediaType = chatNotification.mediaType.ordinal();
        mediaUri = chatNotification.mediaUri;
        mediaThumbUri = chatNotification.mediaThumbUri;
        mediaDuration = chatNotification.mediaDuration;
        mediaRecorded = chatNotification.mediaRecorded;
        mediaSize = chatNotification.mediaSize;

        // Proposal fields are copied only for type 7, which fromText assigns to "proposal="
        // payloads.
        if (mediaType == 7) {
            proposalHref = chatNotification.proposalHref;
            proposalPrice = chatNotification.proposalPrice;
        }

        isGroup = chatNotification.isGroup;

        // A non-null channel redirects the message to that channel and marks the target as
        // overridden.
        if (chatNotification.channel != null) {
            targetUser = chatNotification.channel;
            targetOverridden = true;
        }

        // Outgoing notifications are attributed to the local user's nick instead of the
        // notification's sender.
        if (chatNotification.direction == ChatNotification.NotificationDirection.NOTIFICATION_DIRECTION_SENT) {
            sender = AppController.instance.getOwnNick();
        }
        direction = chatNotification.direction.ordinal();
        timestamp = chatNotification.receivedAt;
        optionalText1 = chatNotification.optionalText1;
        // Field names differ between the two classes: optionalText2 carries channelName and
        // optionalText3 carries senderNick.
        optionalText2 = chatNotification.channelName;
        optionalText3 = chatNotification.senderNick;
        optionalText4 = chatNotification.optionalText4;
        optionalText5 = chatNotification.optionalText5;
        notice = chatNotification.read;
        mediaDownloaded = chatNotification.mediaDownloaded;
        muted = chatNotification.muted;
        fileId = chatNotification.fileId;
        // persist false only assigns the field; the message has no database row at this point.
        setFileUrl(chatNotification.mediaUrl, false);
        fromWebChat = chatNotification.fromWebChat;
        webCode = chatNotification.webCode;
        webPushSeq = chatNotification.webPushSeq;
        // senderModes is carried in extraTime and written back by toNotification.
        extraTime = chatNotification.senderModes;
    }

    /**
     * Copies the content and media fields but not sequence, sender, targetUser, status, direction,
     * isGroup, sourceId or the media flags, which keep Java defaults (0, null, false); the
     * timestamp is reset to the current server time.
     */
    public static ChatMessage copy(ChatMessage chatMessage) {

        ChatMessage result = new ChatMessage();
        result.message = chatMessage.message;
        result.mediaType = chatMessage.mediaType;
        result.mediaDuration = chatMessage.mediaDuration;
        result.mediaSize = chatMessage.mediaSize;
        result.mediaCount = chatMessage.mediaCount;
        result.mediaThumbUri = chatMessage.mediaThumbUri;
        result.mediaUri = chatMessage.mediaUri;
        result.proposalHref = chatMessage.proposalHref;
        result.proposalPrice = chatMessage.proposalPrice;
        result.optionalText1 = chatMessage.optionalText1;
        result.optionalText2 = chatMessage.optionalText2;
        result.optionalText3 = chatMessage.optionalText3;
        result.optionalText4 = chatMessage.optionalText4;
        result.optionalText5 = chatMessage.optionalText5;
        result.fileId = chatMessage.fileId;
        result.fileUrl = chatMessage.fileUrl;
        result.fromWebChat = chatMessage.fromWebChat;
        result.webCode = chatMessage.webCode;
        result.webPushSeq = chatMessage.webPushSeq;

        result.timestamp = AppController.instance.getServerTime();
        return result;
    }

    /**
     * Reads one row at the cursor's current position; the cursor must already be positioned, and
     * extra fields, muted and targetOverridden keep their defaults because no column feeds them.
     */
    public static ChatMessage fromCursor(Cursor cursor) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.targetUser = cursor.getString(cursor.getColumnIndex("target_user"));
        chatMessage.sender = cursor.getString(cursor.getColumnIndex("sender"));
        chatMessage.message = cursor.getString(cursor.getColumnIndex("message"));
        chatMessage.status = cursor.getInt(cursor.getColumnIndex("status"));
        chatMessage.direction = cursor.getInt(cursor.getColumnIndex("direction"));
        chatMessage.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        chatMessage.sequence = cursor.getInt(cursor.getColumnIndex("seq"));
        chatMessage.sourceId = cursor.getLong(cursor.getColumnIndex("source_id"));
        boolean group = true;
        // Stored integers become booleans: is_group is true for any value of 1 or more, so 0 or
        // negative gives false.
        if (1 > cursor.getInt(cursor.getColumnIndex("is_group"))) {
            group = false;
        }
        chatMessage.isGroup = group;
        cursor.getInt(cursor.getColumnIndex("status"));

        chatMessage.mediaThumbUri = cursor.getString(cursor.getColumnIndex("media_thumb_uri"));
        chatMessage.mediaUri = cursor.getString(cursor.getColumnIndex("media_uri"));
        chatMessage.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
        // media_downloaded, media_recorded and notice use the same ">= 1" rule, while
        // from_web_chat below must equal exactly 1.
        chatMessage.mediaDownloaded = 1 <= cursor.getInt(cursor.getColumnIndex("media_downloaded"));

        chatMessage.mediaRecorded = 1 <= cursor.getInt(cursor.getColumnIndex("media_recorded"));

        chatMessage.mediaDuration = cursor.getInt(cursor.getColumnIndex("media_duration"));
        chatMessage.mediaSize = cursor.getInt(cursor.getColumnIndex("media_size"));
        chatMessage.proposalHref = cursor.getString(cursor.getColumnIndex("proposal_href"));
        chatMessage.proposalPrice = cursor.getString(cursor.getColumnIndex("proposal_price"));

        chatMessage.optionalText1 = cursor.getString(cursor.getColumnIndex("optional_text_1"));
        chatMessage.optionalText2 = cursor.getString(cursor.getColumnIndex("optional_text_2"));
        chatMessage.optionalText3 = cursor.getString(cursor.getColumnIndex("optional_text_3"));
        chatMessage.optionalText4 = cursor.getString(cursor.getColumnIndex("optional_text_4"));
        chatMessage.optionalText5 = cursor.getString(cursor.getColumnIndex("optional_text_5"));
        chatMessage.notice = 1 <= cursor.getInt(cursor.getColumnIndex("notice"));
        chatMessage.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        // Assigns fileUrl only; persist false avoids writing the value straight back to the row it
        // was read from.
        chatMessage.setFileUrl(cursor.getString(cursor.getColumnIndex("media_online_url")), false);
        chatMessage.fromWebChat = 1 == cursor.getInt(cursor.getColumnIndex("from_web_chat"));

        chatMessage.webCode = cursor.getString(cursor.getColumnIndex("web_code"));
        chatMessage.webPushSeq = cursor.getLong(cursor.getColumnIndex("web_push_seq"));
        return chatMessage;
    }

    /**
     * Classifies a text payload by a case-insensitive prefix and fills media fields; it never
     * fills message except for document, proposal and link payloads, and null, empty or unmatched
     * text returns a type-0 message.
     */
    public static ChatMessage fromText(String chatMessageContent) {
        String str;
        ChatMessage result = new ChatMessage();
        result.mediaType = 0;
        if (chatMessageContent != null && !chatMessageContent.isEmpty()) {
            // Trimming comes before the prefix test, so leading spaces do not hide a prefix; each
            // substring offset below equals its prefix length.
            chatMessageContent = chatMessageContent.trim();
            if (chatMessageContent.toLowerCase().startsWith("location=")) {
                // The coordinates are only validated here, not stored; anything other than exactly
                // two values leaves mediaType at 0.
                if (LocationChatAttachment.parseCoordinates(chatMessageContent).length != 2) {
                    return result;
                }
                result.mediaType = 4;
                return result;
            } else if (chatMessageContent.toLowerCase().startsWith("contact=")) {
                // Example: "contact= +123" gives " +123", then "+123" after lowercasing and
                // trimming; the lookup result becomes mediaUri, and the key itself is kept in
                // mediaThumbUri.
                str = chatMessageContent.substring(8);
                if (str.isEmpty()) {
                    return result;
                }
                str = str.toLowerCase().trim();
                String userNamebyNumber = ChatDatabase.instance.getUserName(str);
                result.mediaThumbUri = str;
                // Without a stored name the key doubles as the display value, so mediaUri is never
                // null on this path.
                if (userNamebyNumber == null) {
                    userNamebyNumber = str;
                }
                result.mediaUri = userNamebyNumber;
                result.mediaType = 6;
                return result;
            } else if (chatMessageContent.toLowerCase().startsWith("image=")) {
                str = chatMessageContent.substring(6);
                if (str.isEmpty()) {
                    return result;
                }
                str = str.trim();
                // Tokens are split on single spaces, so "a  b" yields an empty middle token; with
                // two or more tokens the first must be an http or https URL.
                String[] parts = str.split(" ");
                if (parts.length >= 2) {
                    if (!(parts[0].startsWith("http://") || parts[0].startsWith("https://"))) {
                        return result;
                    }
                    if (parts.length == 2 && parts[1] != null && parts[1].equalsIgnoreCase("1")) {
                        result.mediaRecorded = true;
                    }
                    result.mediaUri = parts[0];
                    result.setFileUrl(parts[0], false);
                } else {
                    // A single token is accepted without a URL check and leaves fileUrl unset.
                    result.mediaUri = str;
                }
                result.mediaType = 1;
                return result;
            } else if (chatMessageContent.toLowerCase().startsWith("audio=")) {
                str = chatMessageContent.substring(6);
                if (str.isEmpty()) {
                    return result;
                }
                String[] parts = str.trim().split(" ");
                if (parts.length < 2 || !(parts[0].startsWith("http://") || parts[0].startsWith("https://"))) {
                    return result;
                }
                if (!(parts[1] == null || parts[1].isEmpty())) {
                    try {
                        // A non-numeric duration only prints the stack trace, leaving
                        // mediaDuration at 0 and the message still accepted.
                        result.mediaDuration = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // The third token is read only when exactly three tokens exist: "1" marks the
                // media as recorded, "2" tags it as a stream.
                if (parts.length == 3 && parts[2] != null && parts[2].equalsIgnoreCase("1")) {
                    result.mediaRecorded = true;
                }
                if (parts.length == 3 && parts[2] != null && parts[2].equalsIgnoreCase("2")) {
                    result.optionalText1 = "stream";
                }
                result.mediaUri = parts[0];
                result.setFileUrl(parts[0], false);
                result.mediaType = 2;
                return result;
            } else if (chatMessageContent.toLowerCase().startsWith("video=")) {
                str = chatMessageContent.substring(6);
                if (str.isEmpty()) {
                    return result;
                }
                // Same token rules as audio; only the resulting type, 3, differs.
                String[] parts = str.trim().split(" ");
                if (parts.length < 2 || !(parts[0].startsWith("http://") || parts[0].startsWith("https://"))) {
                    return result;
                }
                if (!(parts[1] == null || parts[1].isEmpty())) {
                    try {
                        result.mediaDuration = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (parts.length == 3 && parts[2] != null && parts[2].equalsIgnoreCase("1")) {
                    result.mediaRecorded = true;
                }
                if (parts.length == 3 && parts[2] != null && parts[2].equalsIgnoreCase("2")) {
                    result.optionalText1 = "stream";
                }
                result.mediaUri = parts[0];
                result.setFileUrl(parts[0], false);
                result.mediaType = 3;
                return result;
            } else if (chatMessageContent.toLowerCase().startsWith("document=")) {
                str = chatMessageContent.substring(9);
                if (str.isEmpty()) {
                    return result;
                }
                String trimmed = str.trim();
                String[] parts = trimmed.split(" ");
                if (parts.length >= 2) {
                    if (!(parts[0].startsWith("http://") || parts[0].startsWith("https://"))) {
                        return result;
                    }
                    // As with images, the recorded flag needs exactly two tokens.
                    if (parts.length == 2 && parts[1] != null && parts[1].equalsIgnoreCase("1")) {
                        result.mediaRecorded = true;
                    }
                    result.mediaUri = parts[0];
                    result.setFileUrl(parts[0], false);
                    result.mediaType = 5;
                } else {
                    result.mediaUri = trimmed;
                    result.mediaType = 5;
                }
                result.message = Uri.parse(result.mediaUri).getLastPathSegment();
                return result;
            } else if (chatMessageContent.toLowerCase().startsWith("proposal=")) {
                str = chatMessageContent.substring(9);
                if (str.isEmpty()) {
                    return result;
                }
                String trimmed = str.trim();
                try {
                    // getString throws for any missing key, so mediaType is set only when href,
                    // price, image and name all exist; if only name is missing, the first three
                    // fields are filled but the type stays 0.
                    JSONObject json = new JSONObject(trimmed);
                    result.proposalHref = json.getString("href");
                    result.proposalPrice = json.getString("price");
                    result.mediaThumbUri = json.getString("image");
                    result.message = json.getString("name");
                    result.mediaType = 7;
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }
            } else if (chatMessageContent.toLowerCase().startsWith("link=")) {
                str = chatMessageContent.substring(5);
                if (str.isEmpty()) {
                    return result;
                }
                try {
                    JSONObject json = new JSONObject(str.trim());
                    if (json.has("image")) {
                        result.mediaThumbUri = json.getString("image");
                    }
                    if (json.has("description")) {
                        result.optionalText2 = json.getString("description");
                    }
                    // Text falls back to href and the title falls back to href's host; without
                    // text or href, getString throws and the type stays 0.
                    result.message = json.has("text") ? json.getString("text") : json.getString("href");
                    result.optionalText1 = json.has("title") ? json.getString("title") : Uri.parse(json.getString("href")).getHost();
                    // The site name falls back to href's host, or to "" when href is absent.
                    result.optionalText3 = json.has("site_name") ? json.getString("site_name") : !json.has("href") ? "" : Uri.parse(json.optString("href", "")).getHost();
                    result.optionalText4 = json.optString("href", "");
                    result.mediaType = 8;
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }
            } else if (chatMessageContent.toLowerCase().startsWith("input=")) {
                str = chatMessageContent.substring(6);
                if (str.isEmpty()) {
                    return result;
                }
                String trimmed = str.trim();
                try {
                    JSONObject json = new JSONObject(trimmed);
                    // Without a "type" key mediaType stays 0, though body, options and context are
                    // still copied.
                    if (json.has("type")) {
                        int inputKind = -1;
                        String type = json.getString("type");
                        // The switch on hashCode is confirmed with equals, so a colliding string
                        // keeps inputKind at -1 and gets type 0.
                        switch (type.hashCode()) {
                            case -1361224287://choice
                                if (type.equals("choice")) {
                                    inputKind = 0;
                                }
                                break;
                            case 3556653://text
                                if (type.equals("text")) {
                                    inputKind = 1;
                                }
                                break;
                        }
                        switch (inputKind) {
                            case 0:
                                result.mediaType = 10;
                                break;
                            case 1:
                                result.mediaType = 11;
                                break;
                            default:
                                result.mediaType = 0;
                                break;
                        }
                    }
                    if (json.has("body")) {
                        // Fields are stored as serialised JSON; a body that is not an array throws
                        // after mediaType is already set, so {"type":"choice","body":"x"} returns
                        // type 10 with no body.
                        result.optionalText1 = json.getJSONArray("body").toString();
                    }
                    if (json.has("options")) {
                        result.optionalText2 = json.getJSONObject("options").toString();
                    }
                    if (json.has("context")) {
                        result.optionalText3 = json.getJSONObject("context").toString();
                    }
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }
            } else if (chatMessageContent.toLowerCase().startsWith("sticker=")) {
                str = chatMessageContent.substring(8);
                if (str.isEmpty()) {
                    return result;
                }
                String trimmed = str.trim();
                String[] parts = trimmed.split(" ");
                // Same token rules as images, producing type 13.
                if (parts.length >= 2) {
                    if (!(parts[0].startsWith("http://") || parts[0].startsWith("https://"))) {
                        return result;
                    }
                    if (parts.length == 2 && parts[1] != null && parts[1].equalsIgnoreCase("1")) {
                        result.mediaRecorded = true;
                    }
                    result.mediaUri = parts[0];
                    result.setFileUrl(parts[0], false);
                } else {
                    result.mediaUri = trimmed;
                }
                result.mediaType = 13;
                return result;
            }
        }
        return result;
    }

    /**
     * Builds an incoming message from server JSON, or returns null when it has no "sequence",
     * comes from the local user's nick (case-insensitive), or matches a stored message with the
     * same sourceId and source.
     */
    public static ChatMessage fromJson(JSONObject json) throws JSONException {
        ChatMessage chatMessage = new ChatMessage();
        long parsedSequence = 0;
        if (!json.has("sequence")) {
            return null;
        }
        try {
            // An unparsable sequence is logged and left at 0, so the message continues with
            // sourceId 0.
            parsedSequence = Long.parseLong(json.getString("sequence"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        chatMessage.sourceId = parsedSequence;
        if (json.has("text")) {
            chatMessage.message = json.getString("text");
        }
        // getString throws JSONException when "source" is absent, and that exception reaches the
        // caller.
        String source = json.getString("source");
        if (source != null && source.equalsIgnoreCase(AppController.instance.getOwnNick())) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("saveChatMessage: source: ");
        sb.append(source);
        sb.append(" - sourceId: ");
        sb.append(chatMessage.sourceId);
        Logger2.log("CHATLOG", sb.toString());
        // The duplicate check runs after logging, so skipped duplicates are still logged.
        if (ChatDatabase.instance.getMessageBySourceId(chatMessage.sourceId, source) != null) {
            return null;
        }
        chatMessage.sender = source;
        chatMessage.timestamp = json.getLong("ts");
        // Every message accepted here gets status 4 and direction 2.
        chatMessage.status = 4;
        chatMessage.direction = 2;
        if (json.has("group")) {
            chatMessage.targetUser = json.getString("group");
            chatMessage.isGroup = true;
        } else {
            chatMessage.targetUser = source;
            chatMessage.isGroup = false;
            // This database side effect happens before the media fields are parsed, so it stays in
            // place even if a later getInt or getString throws.
            ChatDatabase.instance.setUserChatting(source, true);
        }
        if (json.has("media_type")) {
            String mediaTypeName = json.getString("media_type");
            switch (mediaTypeName) {
                case "application":
                    chatMessage.mediaType = 5;
                    if (json.has("size")) {
                        chatMessage.mediaSize = json.getInt("size");
                    }
                    if (json.has("file_full_url")) {
                        chatMessage.mediaUri = json.getString("file_full_url");
                        chatMessage.setFileUrl(json.getString("file_full_url"), false);
                    }
                    // A document's text is its "name", or else the last path segment of
                    // file_full_url.
                    mediaTypeName = json.has("name") ? json.getString("name") : Uri.parse(chatMessage.mediaUri).getLastPathSegment();
                    chatMessage.message = mediaTypeName;
                    break;
                case "audio":
                    chatMessage.mediaType = 2;
                    if (json.has("duration")) {
                        chatMessage.mediaDuration = json.getInt("duration");
                    }
                    if (json.has("size")) {
                        chatMessage.mediaSize = json.getInt("size");
                    }
                    if (json.has("file_full_url")) {
                        chatMessage.mediaUri = json.getString("file_full_url");
                        chatMessage.setFileUrl(json.getString("file_full_url"), false);
                        // The presence of "recordered", not its value, sets the flag, and it is
                        // checked only when file_full_url exists.
                        if (json.has("recordered")) {
                            chatMessage.mediaRecorded = true;
                            break;
                        }
                    }
                    break;
                case "contact":
                    chatMessage.mediaType = 6;
                    if (json.has("contact")) {
                        JSONObject contact = json.getJSONObject("contact");
                        if (contact.has("nick")) {
                            chatMessage.mediaThumbUri = contact.getString("nick");
                        }
                        if (contact.has("name")) {
                            chatMessage.mediaUri = contact.getString("name");
                        }
                    }
                    break;
                case "image":
                    chatMessage.mediaType = 1;
                    if (json.has("file_thumb")) {
                        chatMessage.mediaThumbUri = json.getString("file_thumb");
                    }
                    if (json.has("file_full_url")) {
                        chatMessage.mediaUri = json.getString("file_full_url");
                        chatMessage.setFileUrl(json.getString("file_full_url"), false);
                    }
                    // An image whose media_subtype is "sticker" (any case) becomes type 13, the
                    // same type fromText gives "sticker=".
                    if (json.has("media_subtype") && json.optString("media_subtype", "").equalsIgnoreCase("sticker")) {
                        chatMessage.mediaType = 13;
                    }
                    break;
                case "link":
                    chatMessage.mediaType = 8;
                    // The "text" value is first parsed as a prefixed payload; getString throws if
                    // "text" is missing. If that yields no message text, the "link" object is read
                    // instead.
                    ChatMessage linkMessage = ChatMessage.fromText(json.getString("text"));
                    if ((linkMessage.message == null || linkMessage.message.isEmpty()) && json.has("link")) {
                        linkMessage = new ChatMessage();
                        try {
                            // Errors in the link object are only printed, so some fields may be
                            // set and others left null.
                            JSONObject link = json.getJSONObject("link");

                            if (link.has("image")) {
                                linkMessage.mediaThumbUri = link.getString("image");
                            }
                            if (link.has("description")) {
                                linkMessage.optionalText2 = link.getString("description");
                            }
                            linkMessage.message = link.has("text") ? link.getString("text") : link.getString("href");
                            linkMessage.optionalText1 = link.has("title") ? link.getString("title") : Uri.parse(link.getString("href")).getHost();
                            // This fallback takes the site name from "name", while the "link="
                            // text format uses "site_name".
                            linkMessage.optionalText3 = link.has("name") ? link.getString("name") : Uri.parse(link.getString("href")).getHost();
                            linkMessage.optionalText4 = link.getString("href");
                            linkMessage.mediaType = 8;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the link fields are copied across; mediaType stays 8 whatever the inner
                    // parse produced.
                    chatMessage.mediaThumbUri = linkMessage.mediaThumbUri;
                    chatMessage.optionalText1 = linkMessage.optionalText1;
                    chatMessage.optionalText2 = linkMessage.optionalText2;
                    chatMessage.optionalText3 = linkMessage.optionalText3;
                    chatMessage.optionalText4 = linkMessage.optionalText4;
                    chatMessage.message = linkMessage.message;
                    break;
                case "location":
                    // Location messages get only their type here; the coordinates stay in the
                    // text.
                    chatMessage.mediaType = 4;
                    break;
                case "proposal":
                    chatMessage.mediaType = 7;
                    if (json.has("proposal")) {
                        JSONObject proposal = json.getJSONObject("proposal");

                        if (proposal.has("href")) {
                            chatMessage.proposalHref = proposal.getString("href");
                        }
                        if (proposal.has("price")) {
                            chatMessage.proposalPrice = proposal.getString("price");
                        }
                        if (proposal.has("image")) {
                            chatMessage.mediaThumbUri = proposal.getString("image");
                        }
                        if (proposal.has("name")) {
                            chatMessage.message = proposal.getString("name");
                        }
                    }
                    break;
                case "video":
                    chatMessage.mediaType = 3;
                    if (json.has("duration")) {
                        chatMessage.mediaDuration = json.getInt("duration");
                    }
                    if (json.has("size")) {
                        chatMessage.mediaSize = json.getInt("size");
                    }
                    if (json.has("file_full_url")) {
                        chatMessage.mediaUri = json.getString("file_full_url");
                        chatMessage.setFileUrl(json.getString("file_full_url"), false);
                    }
                    if (json.has("file_thumb")) {
                        chatMessage.mediaThumbUri = json.getString("file_thumb");
                        break;
                    }
                    break;
            }
        }
        return chatMessage;
    }

    /**
     * Fills a notification's media fields by parsing its own message text, overwriting them with
     * the parsed values even when those are null or 0.
     */
    public static ChatNotification fillNotification(ChatNotification notification) {
        ChatMessage parsed = ChatMessage.fromText(notification.message);
        notification.mediaType = ChatNotification.NotificationMediaType.fromOrdinal(parsed.mediaType);
        notification.mediaUri = parsed.mediaUri;
        notification.mediaThumbUri = parsed.mediaThumbUri;
        notification.mediaDuration = parsed.mediaDuration;
        notification.mediaRecorded = parsed.mediaRecorded;
        // Renderability is decided by the attachment class chosen for the parsed type, through
        // isRenderable.
        notification.renderable = parsed.isRenderable();
        // Only a zero receivedAt is replaced with the current server time; an existing value is
        // kept.
        if (notification.receivedAt == 0) {
            notification.receivedAt = AppController.instance.getServerTime();
        }
        notification.optionalText1 = parsed.optionalText1;
        notification.channelName = parsed.optionalText2;
        notification.senderNick = parsed.optionalText3;
        notification.optionalText4 = parsed.optionalText4;
        notification.optionalText5 = parsed.optionalText5;
        // fromText never sets fileId, fileUrl, fromWebChat, webPushSeq, webCode or optionalText5,
        // so these notification fields end up null, false or 0.
        notification.fileId = parsed.fileId;
        notification.mediaUrl = parsed.fileUrl;
        notification.fromWebChat = parsed.fromWebChat;
        notification.webPushSeq = parsed.webPushSeq;
        notification.webCode = parsed.webCode;
        if (parsed.mediaType == 7) {
            notification.proposalHref = parsed.proposalHref;
            notification.proposalPrice = parsed.proposalPrice;
            notification.mediaThumbUri = parsed.mediaThumbUri;
        }
        // The text is replaced only for document, proposal and link types, whose parsers derive a
        // readable text such as a file name or a link text.
        if (parsed.mediaType == 5 || parsed.mediaType == 7 || parsed.mediaType == 8) {
            notification.message = parsed.message;
        }
        return notification;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("target", this.targetUser);
            json.put("group", this.isGroup);
            json.put("source", this.sender);
            // The timestamp is divided by 1000 with integer division: 1234567 becomes 1234.
            json.put("ts", this.timestamp / 1000);
            // The global sequence offset is added before converting to a string: sequence 5 with
            // offset 100 is sent as "105".
            json.put("sequence", String.valueOf(this.sequence + AppController.instance.getSequenceOffset()));
            json.put("direction", this.direction);
            json.put("status", this.status);
            // The type code comes from ChatNotification's mapping of the numeric mediaType.
            json.put("type", ChatNotification.toMediaType(this.mediaType).code);
            json.put("mode", 0);
            json.put("text", getText());
            json.put("file_url", this.fileUrl);

            // The display name falls back to the raw sender when the database has no name for it.
            String name = ChatDatabase.instance.getUserName(this.sender);

            json.put("name", name == null ? this.sender : name);
            json.put("id", this.sourceId);
            // getText is called again here, and every occurrence of "link=" is removed from the
            // text, not only a leading prefix.
            json.put("data", getText().replace("link=", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public long getAdjustedTimestamp() {
        // Adds the server time offset; the stored timestamp itself is unchanged.
        return this.timestamp + AppController.instance.getServerTimeOffset();
    }

    public void allocateSequence() {
        // Inserts the message and stores the returned value as sequence; the persisting setters
        // rely on this key, so call this first.
        this.sequence = ChatDatabase.instance.addPrivateMessage(this);
    }

    /**
     * With persist true the new value is also written to the row with this sequence; with false
     * only the field changes.
     */
    public void setFileId(String str, boolean persist) {
        this.fileId = str;
        if (persist) {
            ChatDatabase.instance.setMessageFileId(this.sequence, str);
        }
    }

    public void setFileUrl(String fileUrl, boolean persist) {
        this.fileUrl = fileUrl;
        if (persist) {
            SQLiteOpenHelper database = ChatDatabase.instance;
            long seq = this.sequence;
            // Holds the helper object's lock while writing, so the update cannot interleave with
            // other code that synchronises on the same instance.
            synchronized (database) {
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("media_online_url", fileUrl);
                // Matching on seq means a message whose sequence is still 0 updates whatever row
                // has seq 0, or none.
                writableDatabase.update("my_private_message", values, "seq =?", new String[]{String.valueOf(seq)});
            }
        }
    }

    /**
     * The thumbnail setter, like the media URI and text setters below, stores through ChatDatabase
     * using this message's sequence.
     */
    public void setMediaThumbUri(String str, boolean persist) {
        this.mediaThumbUri = str;
        if (persist) {
            ChatDatabase.instance.setMediaThumbUri(this.sequence, str);
        }
    }

    public void setMediaUri(String str, boolean persist) {
        this.mediaUri = str;
        if (persist) {
            // Persisting the media URI goes through the database's "downloaded" update rather than
            // a plain URI write.
            ChatDatabase.instance.setMediaUriDownloaded(this.sequence, str);
        }
    }

    public void setMessage(String str, boolean persist) {
        this.message = str;
        if (persist) {
            ChatDatabase.instance.setMessageText(this.sequence, str);
        }
    }

    /**
     * Reverses the ChatNotification constructor, mapping stored ordinals back to enums.
     */
    public ChatNotification toNotification() {
        ChatNotification notification = new ChatNotification();
        int directionVal = this.direction;
        ChatNotification.NotificationDirection direction = ChatNotification.NotificationDirection.NOTIFICATION_DIRECTION_NONE;
        // Searching values() instead of indexing means an out-of-range ordinal maps to the NONE
        // constant instead of throwing.
        for (ChatNotification.NotificationDirection direction2 : ChatNotification.NotificationDirection.values()) {
            if (directionVal == direction2.ordinal()) {
                direction = direction2;
                break;
            }
        }
        notification.direction = direction;
        notification.message = message;
        notification.sender = sender;
        notification.targetUser = targetUser;
        notification.sourceId = sourceId;
        notification.notificationType = ChatNotification.NotificationType.NOTIFICATION_CHAT;
        int statusVal = this.status;
        ChatNotification.NotificationStatus status = ChatNotification.NotificationStatus.NOTIFICATION_STATUS_NONE;
        for (ChatNotification.NotificationStatus status2 : ChatNotification.NotificationStatus.values()) {
            if (statusVal == status2.ordinal()) {
                status = status2;
                break;
            }
        }
        notification.status = status;
        notification.sequence = sequence;
        notification.isGroup = isGroup;
        notification.mediaType = ChatNotification.NotificationMediaType.fromOrdinal(mediaType);
        notification.mediaThumbUri = mediaThumbUri;
        notification.mediaUri = mediaUri;
        notification.mediaDuration = mediaDuration;
        notification.mediaRecorded = mediaRecorded;
        notification.mediaSize = mediaSize;
        notification.proposalHref = proposalHref;
        notification.proposalPrice = proposalPrice;
        notification.optionalText1 = optionalText1;
        notification.channelName = optionalText2;
        notification.senderNick = optionalText3;
        notification.optionalText4 = optionalText4;
        notification.optionalText5 = optionalText5;
        notification.muted = muted;
        notification.receivedAt = timestamp;
        notification.read = notice;
        notification.mediaDownloaded = mediaDownloaded;
        notification.fileId = fileId;
        notification.mediaUrl = fileUrl;
        notification.fromWebChat = fromWebChat;
        notification.webCode = webCode;
        notification.webPushSeq = webPushSeq;
        notification.senderModes = extraTime;
        return notification;
    }

    /**
     * Creates a renderer with no Context or callbacks, used only for checks and text conversion;
     * each call builds a new instance.
     */
    public final BaseChatAttachment getRenderer() {
        return createRenderer(null, null);
    }

    /**
     * Chooses the attachment class from mediaType; each one receives this message and reads its
     * fields.
     */
    public BaseChatAttachment createRenderer(Context context, ActivityCallbacks activityCallbacks) {
        // Media types outside the known range are rendered as plain text.
        if (this.mediaType > 14) {
            return new TextChatAttachment(context, activityCallbacks, this);
        }

        // Types that have no case of their own, including plain text, fall back to the text
        // attachment.
        switch (ChatNotification.NotificationMediaType.fromOrdinal(this.mediaType)) {
            default:
                return new TextChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_IMAGE:
                return new ImageChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_AUDIO:
                return new AudioChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_VIDEO:
                return new VideoChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_LOCATION:
                return new LocationChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_FILE:
                return new DocumentChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_CONTACT:
                return new ContactChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_PROPOSAL:
                return new ProposalChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_LINK:
                return new LinkChatAttachment(context, activityCallbacks, this);
            // Control and game messages share one attachment class, as do the two input types.
            case NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL:
            case NOTIFICATION_MEDIA_TYPE_MESSAGE_GAME:
                return new ControlMessagesChatAttachment(context, activityCallbacks, this);
            case NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE:
            case NOTIFICATION_MEDIA_TYPE_INPUT_TEXT:
                return new InputChoiceChatAttachment(context, activityCallbacks, this);
            // Stickers use a separate image attachment class rather than the one used for ordinary
            // images.
            case NOTIFICATION_MEDIA_TYPE_STICKER:
                return new ImageChatAttachment2(context, activityCallbacks, this);
        }
    }

    public boolean isSent() {
        // Only the value 1 counts as sent; fromJson assigns 2.
        return this.direction == 1;
    }

    public boolean isRenderable() {
        // Builds a throwaway renderer each time and asks it whether the message fields are valid
        // for its type.
        return getRenderer().isValid();
    }

    /**
     * @return True if the message is older than the allowed age before the given timestamp.
     */
    public boolean isStale(long leastWantedTimestamp) {
        // Example: with a 5-second window and leastWantedTimestamp 100000, a timestamp of 94999 is
        // stale while 95000 is not.
        long allowedMessageAge;
        if (targetOverridden) {
            allowedMessageAge = DateUtils.SECOND_IN_MILLIS * 20;
        } else {
            allowedMessageAge = DateUtils.SECOND_IN_MILLIS * 5;
        }
        return (timestamp < leastWantedTimestamp - allowedMessageAge);
    }

    /**
     * @return Text form of the message, as produced by its attachment renderer.
     */
    public String getText() throws JSONException {
        // Relies on the attachment chosen for mediaType; toJson calls this to build both "text"
        // and "data".
        return getRenderer().toText();
    }

    /**
     * Holds the views of one chat row so they are found once and then reused; the attachment
     * classes fill only the views their type needs.
     */
    public static class ChatItemHolder {
        public ChatBubbleView bubbleView;
        public ImageView imageAvatar;
        public ImageView imageIcon;
        public ImageView imagePreview;

        public View viewBubble;
        public View viewDivider;
        public View viewOverlay;
        public View viewRoot;
        public TextView textDate;
        public TextView textTime;
        public AppCompatSeekBar seekBar;
        public View viewPlayer;
        public View viewBackground;
        public View viewIcon;
        public TextView textSize;
        public TextView textDuration;
        public View viewContainer;
        public View viewContent;
        public TextView textDescription;
        public TextView textLink;
        public ImageView imageThumb;
        public SimpleDraweeView photoView;
        public TextView textLabel;
        public TextView textTitle;
        public TextView textSubtitle;
        public ImageButton buttonPlay;
        public ImageButton buttonMore;

        public TextView textStatus;
        public ImageView imageStatus;

        public Button buttonAction;
    }
}
