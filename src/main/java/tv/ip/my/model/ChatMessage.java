/*
 * Holds one chat message and converts it between four forms: a NotificationParams (the constructor
 * and toNotificationParams), a server JSON object (parse(JSONObject)), a database row
 * (parse(Cursor)), and the prefixed body text such as "image=..." or "link={...}" (parse(String)).
 * The int type field holds a NotificationMediaType ordinal, and getChatAttachment uses it to build
 * a ChatAttachment subclass. Rendering, clicks, notification text, outgoing text and upload checks
 * are all handed to that attachment. save() fills seq from the database, and every setter overload
 * with save set to true writes one column keyed by that seq. Builder assembles outgoing messages,
 * and ChatViewHolder carries the views of one row.
 */
package tv.ip.my.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.chatAttachments.AudioChatAttachment;
import tv.ip.my.model.chatAttachments.ChatAttachment;
import tv.ip.my.model.chatAttachments.ContactChatAttachment;
import tv.ip.my.model.chatAttachments.ControlMessagesChatAttachment;
import tv.ip.my.model.chatAttachments.DocumentChatAttachment;
import tv.ip.my.model.chatAttachments.ImageChatAttachment;
import tv.ip.my.model.chatAttachments.InputChoiceAttachment;
import tv.ip.my.model.chatAttachments.LinkChatAttachment;
import tv.ip.my.model.chatAttachments.LocationChatAttachment;
import tv.ip.my.model.chatAttachments.ProposalChatAttachment;
import tv.ip.my.model.chatAttachments.TextChatAttachment;
import tv.ip.my.model.chatAttachments.VideoChatAttachment;
import tv.ip.my.webchat.IWebChatMessage;
import tv.ip.platform.NotificationParams;

public class ChatMessage implements IWebChatMessage {
	
	public static int TYPE_OFFLINE_MSG = 99;

	/**
	 * Values for mediaPlayerState; this class only stores them through the getter and setter, and
	 * playback code outside it sets and reads them.
	 */
	public final static int MEDIA_STOP = 0;
	public final static int MEDIA_PLAY = 1;
	public final static int MEDIA_PAUSE = 2;

	public static String END_SPACING_STRING = "          \r";
	public static String END_SPACING_STRING_EXTRA = "    ";

	private String targetUser;
	private String sender;
	private String message;
	/**
	 * Holds a NotificationParams.NotificationStatus ordinal; toNotificationParams turns it back
	 * into the enum with fromInt.
	 */
	private int status;
	private boolean isUnread;
	/**
	 * Holds a NotificationParams.NotificationDirection ordinal; isMyMessage compares it against
	 * the SENT ordinal.
	 */
	private int direction;
	/**
	 * Builder and createCopy fill this from AppController.getCurrentTimeMillis, and getWebJson
	 * divides it by 1000 when writing "ts".
	 */
	private long timestamp;
	/**
	 * sequence generated in the database when the message is saved
	 */
	private long seq;
	/**
	 * id of the message at its source
	 */
	private long sourceId;

	/**
	 * Carried through NotificationParams, the database row and createCopy without ever being
	 * changed in this class.
	 */
	private long webPushSeq;
	private boolean hasHeader;
	private String headerText;
	/*
	if true, this message belongs to a group chat	
	 */
	private boolean groupMessage;
	/**
	 * Set to true only by the NotificationParams constructor when the notification has a
	 * conference id, or through Builder; parse(Cursor) does not read it.
	 */
	private boolean channelMessage;
	/**
	 * A NotificationMediaType ordinal. It picks the attachment class in getChatAttachment, and
	 * every parse path sets it.
	 */
	private int type;

	/**
	 * What this holds depends on type: the thumbnail for images and videos, the contact id (nick)
	 * for contacts, the proposal image, or the link preview image.
	 */
	private String mediaThumbUri;

	/**
	 * Usually the media location, first the remote URL when parsed from a server. For contacts it
	 * holds the display name instead: the name from the database if one exists, otherwise the id.
	 */
	private String mediaUri;
	/**
	 * download url of the media
	 */
	private String mediaOnlineUrl;
	private boolean wasDownloaded;
	private boolean recorded;
	private int mediaDuration;
	private int mediaSize;
	private String servicesId;
	private String proposalHref;
	private String proposalPrice;

	/*
		extra fields, their meaning depends on the media type
	 */
	private String optionalText1;
	/**
	 * As filled by parse(String): for links, 1 is the title or host, 2 the description, 3 the name
	 * or host and 4 the href. For input messages, 1 is the body array, 2 the options and 3 the
	 * context, all as JSON text. For audio and video, 1 is "stream" when the third token is 2.
	 */
	private String optionalText2;
    private String optionalText3;
    private String optionalText4;
    private String optionalText5;


	private boolean notice;
	private boolean fromGetMessages;
	private boolean fromPendingMessages;
	private boolean fromWebChat;
	private String webCode;
	/**
	 * Takes one of MEDIA_STOP, MEDIA_PLAY or MEDIA_PAUSE.
	 */
	private int mediaPlayerState;
	private String fileId;
	private int progress;
	private boolean failedDownload;
	/**
	 * Kept apart from mediaDuration: mediaDuration comes from the message itself, while these two
	 * track the player. createCopy copies mediaPlayerduration but not mediaPlayerprogress.
	 */
	private int mediaPlayerduration;
	private int mediaPlayerprogress;

	/**
	 * Copies a notification field by field, storing enums as ordinals. The sender starts as the
	 * notification's from value and is replaced by the local user's nick for sent messages, so
	 * sender always names whoever wrote the message. A conference id replaces the target and marks
	 * the message as a channel message.
	 */
	public ChatMessage(NotificationParams notification){
		setSeq(notification.getSeq());
		setTargetUser(notification.getFrom());
		setSender(notification.getFrom());
		if(notification.getDirection() == NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT){
			setSender(AppController.getInstance().getAppSettings().getUserInfo().getNick());
		}
		// Enums are stored as ordinals here and in the database columns read by parse(Cursor), so
		// reordering the NotificationParams enums changes what stored numbers mean.
		setStatus(notification.getStatus().ordinal());
		setSourceId(notification.getSourceId());
		setMessage(notification.getText());
		setType(notification.getMediaType().ordinal());
		setMediaUri(notification.getMediaUri());
		setMediaThumbUri(notification.getMediaThumbUri());
		setMediaDuration(notification.getMediaDuration());
		setRecorded(notification.isRecorded());
		setMediaSize(notification.getMediaSize());
		// Only proposal messages take href and price; for other types both stay null.
		if(getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_PROPOSAL.ordinal()){
			setProposalHref(notification.getProposalHref());
			setProposalPrice(notification.getProposalPrice());
		}
		setGroupMessage(notification.isGroupMessage());
		// The conference id wins over the from value set above, so channel messages are filed
		// under the conference rather than under the sender.
		if(notification.getConferenceId() != null){
			setTargetUser(notification.getConferenceId());
			setChannelMessage(true);
		}
		setDirection(notification.getDirection().ordinal());
		setTimestamp(notification.getTimestamp());
		setOptionalText1(notification.getOptionalText1());
		setOptionalText2(notification.getOptionalText2());
		setOptionalText3(notification.getOptionalText3());
		setOptionalText4(notification.getOptionalText4());
		setOptionalText5(notification.getOptionalText5());
		setNotice(notification.isNotice());
		setWasDownloaded(notification.wasDownloaded());
		setFromGetMessages(notification.isFromGetMessages());
		setFileId(notification.getFileId());
		setMediaOnlineUrl(notification.getMediaOnlineUrl());
		setFromWebChat(notification.isFromWebChat());
		setWebCode(notification.getWebCode());
		setWebPushSeq(notification.getWebPushSeq());
	}

	/**
	 * Used by the parse methods, createCopy and Builder. Every field starts at its Java default,
	 * including seq 0 and type 0.
	 */
	public ChatMessage(){
	}

	public String getProposalHref() {
		return proposalHref;
	}

	public void setProposalHref(String proposalHref) {
		this.proposalHref = proposalHref;
	}

	public String getProposalPrice() {
		return proposalPrice;
	}

	public void setProposalPrice(String proposalPrice) {
		this.proposalPrice = proposalPrice;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public String getServicesId() {
		return servicesId;
	}

	public void setServicesId(String servicesId) {
		this.servicesId = servicesId;
	}

	public long getSourceId() {
		return sourceId;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Changes only the in-memory value; nothing is written to the database.
	 */
	public void setMessage(String message) {
		setMessage(message, false);

	}


	/**
	 * With save set to true, updates the message column of the row whose seq matches this.seq.
	 * Call it only after save() or parse(Cursor) has filled seq; otherwise it passes 0.
	 */
	public void setMessage(String message, boolean save){
		this.message = message;
		if(save){
			MyDatabaseHelper.getInstance().setMessageMsg(seq, message);
		}
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTargetUser() {
		return targetUser;
	}

	public void setTargetUser(String targetUser) {
		this.targetUser = targetUser;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Adds AppController's server time difference; for example a timestamp of 1000 and a
	 * difference of 250 give 1250.
	 */
	public long getTimestampWithOffset(){
		return timestamp + AppController.getInstance().getServerTsDiff();
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * True only for the SENT direction ordinal; received messages and any other direction value
	 * give false.
	 */
	public boolean isMyMessage(){
		if(direction == NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal()){
			return true;
		}
		return false;
	}

	public boolean isUnread() {
		return isUnread;
	}

	public void setIsUnread(boolean advice) {
		this.isUnread = advice;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean hasHeader() {
		return hasHeader;
	}

	public void setHasHeader(boolean hasHeader) {
		this.hasHeader = hasHeader;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public boolean isGroupMessage() {
		return groupMessage;
	}

	public void setGroupMessage(boolean groupMessage) {
		this.groupMessage = groupMessage;
	}

	public String getMediaThumbUri() {
		return mediaThumbUri;
	}

	public void setMediaThumbUri(final String mediaThumbUri) {
		setMediaThumbUri(mediaThumbUri, false);
	}

	/**
	 * With save set to true, writes the thumbnail column for this.seq, so the same rule as
	 * setMessage(String, boolean) applies: seq must already be filled.
	 */
	public void setMediaThumbUri(final String mediaThumbUri, final boolean save){
		this.mediaThumbUri = mediaThumbUri;
		if(save){
			MyDatabaseHelper.getInstance().setMessageThumb(seq, mediaThumbUri);
		}
	}

	public String getMediaUri() {
		return mediaUri;
	}

	public void setMediaUri(String mediaUri) {
		setMediaUri(mediaUri, false);
	}

	/**
	 * With save set to true, writes the file URI column for this.seq; seq must already hold the
	 * saved row's sequence.
	 */
	public void setMediaUri(String mediaUri, boolean save){
		this.mediaUri = mediaUri;
		if(save){
			MyDatabaseHelper.getInstance().setMessageFileUri(seq, mediaUri);
		}
	}
	public boolean wasDownloaded() {
		return wasDownloaded;
	}

	public void setWasDownloaded(boolean wasDownloaded) {
		this.wasDownloaded = wasDownloaded;
	}

	public boolean isRecorded() {
		return recorded;
	}

	public void setRecorded(boolean recorded) {
		this.recorded = recorded;
	}

	public int getMediaDuration() {
		return mediaDuration;
	}

	public void setMediaDuration(int mediaDuration) {
		this.mediaDuration = mediaDuration;
	}

	public int getMediaSize() {
		return mediaSize;
	}

	public void setMediaSize(int mediaSize) {
		this.mediaSize = mediaSize;
	}

	public int getMediaPlayerduration() {
		return mediaPlayerduration;
	}

	public void setMediaPlayerduration(int mediaPlayerduration) {
		this.mediaPlayerduration = mediaPlayerduration;
	}

	public int getMediaPlayerprogress() {
		return mediaPlayerprogress;
	}

	public void setMediaPlayerprogress(int mediaPlayerprogress) {
		this.mediaPlayerprogress = mediaPlayerprogress;
	}

	public int getMediaPlayerState() {
		return mediaPlayerState;
	}

	public void setMediaPlayerState(int mediaPlayerState) {
		this.mediaPlayerState = mediaPlayerState;
	}

	public String getMediaOnlineUrl() {
		return mediaOnlineUrl;
	}

	public void setMediaOnlineUrl(String mediaOnlineUrl) {
		setMediaOnlineUrl(mediaOnlineUrl, false);
	}

	/**
	 * With save set to true, persists the online URL for this.seq; the in-memory field changes
	 * either way.
	 */
	public void setMediaOnlineUrl(String mediaOnlineUrl, boolean save) {
		this.mediaOnlineUrl = mediaOnlineUrl;
		if(save){
			MyDatabaseHelper.getInstance().setMediaOnlineUrl(seq, mediaOnlineUrl);
		}
	}

	public String getOptionalText1() {
		return optionalText1;
	}

	public void setOptionalText1(String optionalText1) {
		this.optionalText1 = optionalText1;
	}

	public String getOptionalText2() {
		return optionalText2;
	}

	public void setOptionalText2(String optionalText2) {
		this.optionalText2 = optionalText2;
	}

	public String getOptionalText3() {
		return optionalText3;
	}

	public void setOptionalText3(String optionalText3) {
		this.optionalText3 = optionalText3;
	}

	public String getOptionalText4() {
		return optionalText4;
	}

	public void setOptionalText4(String optionalText4) {
		this.optionalText4 = optionalText4;
	}

	public String getOptionalText5() {
		return optionalText5;
	}

	public void setOptionalText5(String optionalText5) {
		this.optionalText5 = optionalText5;
	}

	public boolean isChannelMessage() {
		return channelMessage;
	}

	public void setChannelMessage(boolean channelMessage) {
		this.channelMessage = channelMessage;
	}

	public void setNotice(boolean notice) {
		this.notice = notice;
	}

	public boolean isNotice() {
		return notice;
	}

	public boolean isFromGetMessages() {
		return fromGetMessages;
	}

	public void setFromGetMessages(boolean fromGetMessages) {
		this.fromGetMessages = fromGetMessages;
	}

	/** Convert from ChatMessage to NotificationParams */
	public NotificationParams toNotificationParams(){
		NotificationParams notification = new NotificationParams();

		notification.setDirection(NotificationParams.NotificationDirection.fromInt(direction));
		notification.setText(message);
		notification.setFrom(sender);
		notification.setTarget(targetUser);
		notification.setSourceId(sourceId);
		notification.setType(NotificationParams.NotificationType.NOTIFICATION_CHAT);
		notification.setStatus(NotificationParams.NotificationStatus.fromInt(status));
		notification.setSeq(seq);
		notification.setGroupMessage(groupMessage);
		notification.setMediaType(NotificationParams.NotificationMediaType.fromInt(type));
		notification.setMediaThumbUri(mediaThumbUri);
		notification.setMediaUri(mediaUri);
		notification.setRecorded(recorded);
		notification.setMediaSize(mediaSize);
		notification.setProposalHref(proposalHref);
		notification.setProposalPrice(proposalPrice);
		notification.setOptionalText1(optionalText1);
		notification.setOptionalText2(optionalText2);
		notification.setOptionalText3(optionalText3);
		notification.setOptionalText4(optionalText4);
		notification.setOptionalText5(optionalText5);
		notification.setFromGetMessages(fromGetMessages);
		notification.setTimestamp(timestamp);
		notification.setNotice(notice);
		notification.setWasDownloaded(wasDownloaded);
		notification.setFileId(fileId);
		notification.setMediaOnlineUrl(mediaOnlineUrl);
		notification.setFromWebChat(fromWebChat);
		notification.setWebCode(webCode);
		notification.setWebPushSeq(webPushSeq);

		return notification;
	}

	/**
	 * Builds the outgoing text form through the attachment that matches the current type; that
	 * attachment is created with a null context and a null fragment.
	 */
	public String toIrmMessage() throws JSONException {
		return getChatAttachment().getIrmMessage();
	}

	public JSONObject toServiceMessage() throws JSONException {
		return getChatAttachment().getServiceMessage();
	}

	/**
	 * Adds AppController's chat id offset to seq and returns the sum as text; for example seq 42
	 * with an offset of 1000 gives "1042". getWebJson sends this as "sequence".
	 */
	public String getSequence(){
		return String.valueOf(getSeq() + AppController.getInstance().getChatIdOffset());
	}

	/**
	 * Gets the notification text from the type's attachment, built with this context and no
	 * fragment.
	 */
	public String getNotificationText(Context context){
		return getChatAttachment(context).getNotificationText();
	}

	/**
	 * The type's attachment decides whether an upload is needed, so adding a type means updating
	 * getChatAttachment as well.
	 */
	public boolean isUploadRequired() {
		return getChatAttachment().isUploadRequired();
	}

	/**
	 * Builds a received message from a server JSON object, or returns null in three cases: there
	 * is no "sequence", the source is the local user (compared case-insensitively), or the
	 * database already holds a message with the same sourceId and source. "source" and "ts" are
	 * read with org.json getters, which throw JSONException when the key is missing. If
	 * "media_type" is missing or unknown, type stays 0.
	 */
	public static ChatMessage parse(JSONObject jsonObject) throws JSONException {
		ChatMessage chatMessage = new ChatMessage();
		if(jsonObject.has("sequence")){
			String sourceIdString = jsonObject.getString("sequence");
			// A sequence that is not a number is logged and leaves sourceId at 0; for example
			// "123" gives 123 and "abc" gives 0.
			Long sourceId = 0L;
			try{
				sourceId = Long.parseLong(sourceIdString);
			}catch (Exception exception){
				exception.printStackTrace();
			}
			chatMessage.setSourceId(sourceId);
		}else{
			return null;
		}
		if(jsonObject.has("text")){
			chatMessage.setMessage(jsonObject.getString("text"));
		}
		String source = jsonObject.getString("source");
		// Drops the server's echo of the local user's own messages.
		if(source != null && source.equalsIgnoreCase(AppController.getInstance().getAppSettings().getUserInfo().getNick())){
			return null;
		}
		Log.d("CHATLOG", "saveChatMessage: source: " + source + " - sourceId: " + chatMessage.getSourceId());
		// Looks up the pair (sourceId, source), so a second delivery of the same message returns
		// null instead of a duplicate.
		ChatMessage alreadySavedChatMessage = MyDatabaseHelper.getInstance().getMessageBySourceId(chatMessage.getSourceId(), source);
		if(alreadySavedChatMessage != null){
			return null;
		}


		chatMessage.setSender(source);
		chatMessage.setTimestamp(jsonObject.getLong("ts"));

		// Every message parsed here is marked as received, with the client-received status.
		chatMessage.setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_CLIRCV.ordinal());


		chatMessage.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal());

		// Group messages are filed under the group name. One-to-one messages are filed under the
		// sender, and that contact is also marked as chatting in the database.
		if(jsonObject.has("group")){
			String group = jsonObject.getString("group");
			chatMessage.setTargetUser(group);
			chatMessage.setGroupMessage(true);
		}else{
			chatMessage.setTargetUser(source);
			chatMessage.setGroupMessage(false);
			MyDatabaseHelper.getInstance().setChatting(chatMessage.getTargetUser(), true);
		}

		if(jsonObject.has("media_type")){
			String mediaType = jsonObject.getString("media_type");
			switch (mediaType){
				case "location":
					chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LOCATION.ordinal());
					break;
				case "image":
					chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal());
					// For images, the full URL goes into both mediaUri and mediaOnlineUrl, so
					// mediaUri starts out as the remote address.
					if(jsonObject.has("file_thumb")){
						chatMessage.setMediaThumbUri(jsonObject.getString("file_thumb"));
					}
					if(jsonObject.has("file_full_url")){
						chatMessage.setMediaUri(jsonObject.getString("file_full_url"));
						chatMessage.setMediaOnlineUrl(jsonObject.getString("file_full_url"));
					}
					break;
				case "audio":
					chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal());
					if(jsonObject.has("duration")){
						chatMessage.setMediaDuration(jsonObject.getInt("duration"));
					}
					if(jsonObject.has("size")){
						chatMessage.setMediaSize(jsonObject.getInt("size"));
					}
					if(jsonObject.has("file_full_url")){
						chatMessage.setMediaUri(jsonObject.getString("file_full_url"));
						chatMessage.setMediaOnlineUrl(jsonObject.getString("file_full_url"));
						// Only the presence of the "recordered" key matters, not its value, and it
						// is checked only when "file_full_url" exists.
						if(jsonObject.has("recordered")){
							chatMessage.setRecorded(true);
						}
					}
					break;
				case "video":
					chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal());
					if(jsonObject.has("duration")){
						chatMessage.setMediaDuration(jsonObject.getInt("duration"));
					}
					if(jsonObject.has("size")){
						chatMessage.setMediaSize(jsonObject.getInt("size"));
					}
					if(jsonObject.has("file_full_url")){
						chatMessage.setMediaUri(jsonObject.getString("file_full_url"));
						chatMessage.setMediaOnlineUrl(jsonObject.getString("file_full_url"));
					}
					if(jsonObject.has("file_thumb")){
						chatMessage.setMediaThumbUri(jsonObject.getString("file_thumb"));
					}
					break;
				case "contact":
					chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_CONTACT.ordinal());
					// Uses the same layout as the contact= text in parse(String): the nick goes to
					// mediaThumbUri and the display name to mediaUri.
					if(jsonObject.has("contact")){
						JSONObject contact = jsonObject.getJSONObject("contact");
						if(contact.has("nick")){
							chatMessage.setMediaThumbUri(contact.getString("nick"));
						}
						if(contact.has("name")){
							chatMessage.setMediaUri(contact.getString("name"));
						}
					}
					break;
				case "application":
					chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal());
					if(jsonObject.has("size")){
						chatMessage.setMediaSize(jsonObject.getInt("size"));
					}
					if(jsonObject.has("file_full_url")){
						chatMessage.setMediaUri(jsonObject.getString("file_full_url"));
						chatMessage.setMediaOnlineUrl(jsonObject.getString("file_full_url"));
					}
					// The display text for a file is its "name", or else the last path segment of
					// mediaUri; for example a URL ending in "/docs/a.pdf" gives "a.pdf".
					if(jsonObject.has("name")){
						chatMessage.setMessage(jsonObject.getString("name"));
					}else{
						Uri uri = Uri.parse(chatMessage.getMediaUri());
						chatMessage.setMessage(uri.getLastPathSegment());
					}
					break;
				case "proposal":
					chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_PROPOSAL.ordinal());
					// The proposal fields sit in a nested object, and its "name" becomes the
					// message text.
					if(jsonObject.has("proposal")){
						JSONObject proposal = jsonObject.getJSONObject("proposal");
						if(proposal.has("href")){
							chatMessage.setProposalHref(proposal.getString("href"));
						}
						if(proposal.has("price")){
							chatMessage.setProposalPrice(proposal.getString("price"));
						}
						if(proposal.has("image")){
							chatMessage.setMediaThumbUri(proposal.getString("image"));
						}
						if(proposal.has("name")){
							chatMessage.setMessage(proposal.getString("name"));
						}
					}
					break;
				case "link":
					chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LINK.ordinal());
					// For links, "text" holds the link= body. It is parsed again with
					// parse(String), and the preview fields (thumbnail, optional texts 1 to 4 and
					// the message) are copied across.
					String linkString = jsonObject.getString("text");
					ChatMessage tempChatMessage = ChatMessage.parse(linkString);
					chatMessage.setMediaThumbUri(tempChatMessage.getMediaThumbUri());
					chatMessage.setOptionalText1(tempChatMessage.getOptionalText1());
					chatMessage.setOptionalText2(tempChatMessage.getOptionalText2());
					chatMessage.setOptionalText3(tempChatMessage.getOptionalText3());
					chatMessage.setOptionalText4(tempChatMessage.getOptionalText4());
					chatMessage.setMessage(tempChatMessage.getMessage());
					break;
			}
		}

		return chatMessage;
	}

	/**
	 * Reads each column by name. Integer flag columns count as true when they are at least 1,
	 * except from_web_chat, which must equal 1. isUnread is not stored on its own; it is true when
	 * the status column equals 1.
	 */
	public static ChatMessage parse(final Cursor cursor){
		ChatMessage chatMessage = new ChatMessage();

		chatMessage.setTargetUser(cursor.getString(cursor.getColumnIndex("target_user")));
		chatMessage.setSender(cursor.getString(cursor.getColumnIndex("sender")));
		chatMessage.setMessage(cursor.getString(cursor.getColumnIndex("message")));
		chatMessage.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		chatMessage.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
		chatMessage.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
		chatMessage.setSeq(cursor.getInt(cursor.getColumnIndex("seq")));
		chatMessage.setSourceId(cursor.getLong(cursor.getColumnIndex("source_id")));
		chatMessage.setGroupMessage(1 <= cursor.getInt(cursor.getColumnIndex("is_group")));
		chatMessage.setIsUnread(1 == cursor.getInt(cursor.getColumnIndex("status")));
		chatMessage.setMediaThumbUri(cursor.getString(cursor.getColumnIndex("media_thumb_uri")));
		chatMessage.setMediaUri(cursor.getString(cursor.getColumnIndex("media_uri")));
		chatMessage.setType(cursor.getInt(cursor.getColumnIndex("media_type")));
		chatMessage.setWasDownloaded(1 <= cursor.getInt(cursor.getColumnIndex("media_downloaded")));
		chatMessage.setRecorded(1 <= cursor.getInt(cursor.getColumnIndex("media_recorded")));
		chatMessage.setMediaDuration(cursor.getInt(cursor.getColumnIndex("media_duration")));
		chatMessage.setMediaSize(cursor.getInt(cursor.getColumnIndex("media_size")));
		chatMessage.setProposalHref(cursor.getString(cursor.getColumnIndex("proposal_href")));
		chatMessage.setProposalPrice(cursor.getString(cursor.getColumnIndex("proposal_price")));
		chatMessage.setOptionalText1(cursor.getString(cursor.getColumnIndex("optional_text_1")));
		chatMessage.setOptionalText2(cursor.getString(cursor.getColumnIndex("optional_text_2")));
		chatMessage.setOptionalText3(cursor.getString(cursor.getColumnIndex("optional_text_3")));
		chatMessage.setOptionalText4(cursor.getString(cursor.getColumnIndex("optional_text_4")));
		chatMessage.setOptionalText5(cursor.getString(cursor.getColumnIndex("optional_text_5")));
		chatMessage.setNotice(1 <= cursor.getInt(cursor.getColumnIndex("notice")));
		chatMessage.setFileId(cursor.getString(cursor.getColumnIndex("file_id")));
		chatMessage.setMediaOnlineUrl(cursor.getString(cursor.getColumnIndex("media_online_url")));
		chatMessage.setFromWebChat(1 == cursor.getInt(cursor.getColumnIndex("from_web_chat")));
		chatMessage.setWebCode(cursor.getString(cursor.getColumnIndex("web_code")));
		chatMessage.setWebPushSeq(cursor.getLong(cursor.getColumnIndex("web_push_seq")));

		return chatMessage;
	}

	/**
	 * Decodes the notification's body with parse(String) and writes the results onto the same
	 * notification object, which is then returned. The caller's object is changed in place.
	 */
	public static NotificationParams parse(NotificationParams notification){
		ChatMessage tmp = ChatMessage.parse(notification.getText());
		notification.setMediaType(NotificationParams.NotificationMediaType.fromInt(tmp.getType()));
		notification.setMediaUri(tmp.getMediaUri());
		notification.setMediaThumbUri(tmp.getMediaThumbUri());
		notification.setMediaDuration(tmp.getMediaDuration());
		notification.setRecorded(tmp.isRecorded());
		notification.setUploadRequired(tmp.isUploadRequired());
		// A timestamp of 0 counts as unset and is replaced with the current time.
		if(notification.getTimestamp() == 0){
			notification.setTimestamp(AppController.getInstance().getCurrentTimeMillis());
		}
		notification.setOptionalText1(tmp.getOptionalText1());
		notification.setOptionalText2(tmp.getOptionalText2());
		notification.setOptionalText3(tmp.getOptionalText3());
		notification.setOptionalText4(tmp.getOptionalText4());
		notification.setOptionalText5(tmp.getOptionalText5());
		notification.setFileId(tmp.getFileId());
		notification.setMediaOnlineUrl(tmp.getMediaOnlineUrl());
		notification.setFromWebChat(tmp.isFromWebChat());
		notification.setWebPushSeq(tmp.getWebPushSeq());
		notification.setWebCode(tmp.getWebCode());

		// Only proposal, file and link replace the text, because for those types parse(String)
		// derives the display text (the proposal name, file name or link text). Every other type
		// keeps the original prefixed body.
		if(tmp.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_PROPOSAL.ordinal()){
			notification.setProposalHref(tmp.getProposalHref());
			notification.setProposalPrice(tmp.getProposalPrice());
			notification.setMediaThumbUri(tmp.getMediaThumbUri());
			notification.setText(tmp.getMessage());
		}else if(tmp.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal()){
			notification.setText(tmp.getMessage());
		}else if(tmp.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LINK.ordinal()){
			notification.setText(tmp.getMessage());
		}

		return notification;
	}

	/**
	 * Decodes a prefixed body. Any input that is null, empty, has no known prefix or fails its
	 * checks comes back with type NONE. The prefix is matched case-insensitively after trimming,
	 * but the rest keeps its case, except contact ids, which are lowercased. Tokens are split on
	 * single spaces, so two spaces in a row produce an empty token.
	 */
	public static ChatMessage parse(String message){
		ChatMessage tmpChatMessage = new ChatMessage();
		tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_NONE.ordinal());
		if(message == null || message.isEmpty()){
			return tmpChatMessage;
		}

		message = message.trim();

		if(message.toLowerCase().startsWith("location=")){
			// only treated as a location if the coordinates can be parsed
			double[] location = LocationChatAttachment.parseLocationMessage(message);
			if(location.length == 2){
				tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LOCATION.ordinal());
			}

		}else if(message.toLowerCase().startsWith("contact=")){
			// For example "contact=UserA " gives the id "usera". If the database knows a name for
			// it, that name goes into mediaUri; otherwise mediaUri repeats the id.
			message = message.substring("contact=".length());
			if(!message.isEmpty()){
				message = message.toLowerCase().trim();
				String nick = MyDatabaseHelper.getInstance().getUserName(message);
				if(nick != null){
					tmpChatMessage.setMediaThumbUri(message);
					tmpChatMessage.setMediaUri(nick);
				}else{
					tmpChatMessage.setMediaThumbUri(message);
					tmpChatMessage.setMediaUri(message);
				}
				tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_CONTACT.ordinal());
			}


		}else if(message.toLowerCase().startsWith("image=")){
			message = message.substring("image=".length());
			if(!message.isEmpty()){
				message = message.trim();
				String[] imageSplit = message.split(" ");
				if(imageSplit.length >= 2){
					if(imageSplit[0].startsWith("http://") || imageSplit[0].startsWith("https://")){
						if(imageSplit.length == 2 && imageSplit[1] != null && imageSplit[1].equalsIgnoreCase("1")){
							tmpChatMessage.setRecorded(true);
						}
						tmpChatMessage.setMediaUri(imageSplit[0]);
						tmpChatMessage.setMediaOnlineUrl(imageSplit[0]);
						tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal());
					}
				}else{
					tmpChatMessage.setMediaUri(message);
					tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal());
				}

			}
		}else if(message.toLowerCase().startsWith("audio=")){
			message = message.substring("audio=".length());
			if(!message.isEmpty()){
				message = message.trim();
				String[] audioSplit = message.split(" ");
				// Audio needs at least a URL and a second token; a body with only a URL stays
				// NONE, unlike image and document.
				if(audioSplit.length >= 2){
					if(audioSplit[0].startsWith("http://") || audioSplit[0].startsWith("https://")){
						// The second token is the duration. If it is not a number, the error is
						// logged, the duration stays 0 and parsing goes on.
						if(audioSplit[1] != null && !audioSplit[1].isEmpty()){
							try {
								int duration = Integer.parseInt(audioSplit[1]);
								tmpChatMessage.setMediaDuration(duration);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if(audioSplit.length == 3 && audioSplit[2] != null && audioSplit[2].equalsIgnoreCase("1")){
							tmpChatMessage.setRecorded(true);
						}
						if(audioSplit.length == 3 && audioSplit[2] != null && audioSplit[2].equalsIgnoreCase("2")){
							tmpChatMessage.setOptionalText1("stream");
						}
						tmpChatMessage.setMediaUri(audioSplit[0]);
						tmpChatMessage.setMediaOnlineUrl(audioSplit[0]);
						tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal());
					}
				}
			}
		}else if(message.toLowerCase().startsWith("video=")) {
			message = message.substring("video=".length());
			if (!message.isEmpty()) {
				message = message.trim();
				String[] videoSplit = message.split(" ");
				// Uses the same token rules as audio: URL, duration, then an optional mode flag,
				// where "1" means recorded and "2" means stream.
				if (videoSplit.length >= 2) {
					if (videoSplit[0].startsWith("http://") || videoSplit[0].startsWith("https://")) {
						if (videoSplit[1] != null && !videoSplit[1].isEmpty()) {
							try {
								int duration = Integer.parseInt(videoSplit[1]);
								tmpChatMessage.setMediaDuration(duration);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (videoSplit.length == 3 && videoSplit[2] != null && videoSplit[2].equalsIgnoreCase("1")) {
							tmpChatMessage.setRecorded(true);
						}
						if (videoSplit.length == 3 && videoSplit[2] != null && videoSplit[2].equalsIgnoreCase("2")) {
							tmpChatMessage.setOptionalText1("stream");
						}
						tmpChatMessage.setMediaUri(videoSplit[0]);
						tmpChatMessage.setMediaOnlineUrl(videoSplit[0]);
						tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal());

					}
				}
			}
		}else if(message.toLowerCase().startsWith("document=")){
			message = message.substring("document=".length());
			if(!message.isEmpty()){
				message = message.trim();

				String[] documentSplit = message.split(" ");
				if(documentSplit.length >= 2){
					if(documentSplit[0].startsWith("http://") || documentSplit[0].startsWith("https://")){
						if(documentSplit.length == 2 && documentSplit[1] != null && documentSplit[1].equalsIgnoreCase("1")){
							tmpChatMessage.setRecorded(true);
						}
						tmpChatMessage.setMediaUri(documentSplit[0]);
						tmpChatMessage.setMediaOnlineUrl(documentSplit[0]);
						tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal());
						Uri uri = Uri.parse(documentSplit[0]);
						tmpChatMessage.setMessage(uri.getLastPathSegment());

					}
				}else{
					tmpChatMessage.setMediaUri(message);
					tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal());
					Uri uri = Uri.parse(message);
					tmpChatMessage.setMessage(uri.getLastPathSegment());
				}
			}
		}else if(message.toLowerCase().startsWith("proposal=")){
			message = message.substring("proposal=".length());
			if(!message.isEmpty()){
				message = message.trim();
				// href, price, image and name are all required. A missing key throws before the
				// type is set, so the result stays NONE, though fields read before the throw are
				// kept.
				try {
					JSONObject json = new JSONObject(message);
					tmpChatMessage.setProposalHref(json.getString("href"));
					tmpChatMessage.setProposalPrice(json.getString("price"));
					tmpChatMessage.setMediaThumbUri(json.getString("image"));
					tmpChatMessage.setMessage(json.getString("name"));
					tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_PROPOSAL.ordinal());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}else if(message.toLowerCase().startsWith("link=")){
			message = message.substring("link=".length());
			if (!message.isEmpty()) {
				message = message.trim();
				// href is required: it is always read for optionalText4 and serves as the
				// fallback. Without href the JSONException leaves the type at NONE.
				try {
					JSONObject json = new JSONObject(message);
					if(json.has("image")){
						tmpChatMessage.setMediaThumbUri(json.getString("image"));	
					}
					if(json.has("description")){
						tmpChatMessage.setOptionalText2(json.getString("description"));	
					}
					if(json.has("text")){
						tmpChatMessage.setMessage(json.getString("text"));
					}else{
						tmpChatMessage.setMessage(json.getString("href"));
					}
					// Missing title and name both fall back to the host part of href.
					if(json.has("title")){
						tmpChatMessage.setOptionalText1(json.getString("title"));
					}else{
						tmpChatMessage.setOptionalText1(Uri.parse(json.getString("href")).getHost());
					}
					if(json.has("name")){
						tmpChatMessage.setOptionalText3(json.getString("name"));
					}else{
						tmpChatMessage.setOptionalText3(Uri.parse(json.getString("href")).getHost());
					}
					tmpChatMessage.setOptionalText4(json.getString("href"));
					tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LINK.ordinal());

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}else if(message.toLowerCase().startsWith("input=")){
			message = message.substring("input=".length());
			if (!message.isEmpty()) {
				message = message.trim();
				try {
					JSONObject json = new JSONObject(message);
					// Only "choice" and "text" set an input type; any other value sets NONE, and
					// with no "type" key the result also stays NONE.
					if(json.has("type")){
						String type = json.getString("type");
						switch (type){
							case "choice":
								tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE.ordinal());
							break;
								case "text":
								tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_TEXT.ordinal());
								break;
							default:
								tmpChatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_NONE.ordinal());
						}
					}
					// body must be an array and options and context must be objects; any other
					// shape throws and stops the parsing of the fields after it.
					if(json.has("body")){
						tmpChatMessage.setOptionalText1(json.getJSONArray("body").toString());
					}
					if(json.has("options")){
						tmpChatMessage.setOptionalText2(json.getJSONObject("options").toString());
					}
					if(json.has("context")){
						tmpChatMessage.setOptionalText3(json.getJSONObject("context").toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return tmpChatMessage;
	}

	/**
	 * Copies only the content fields and sets the timestamp to now. seq, sourceId, sender,
	 * targetUser, direction, status and the group flags keep their defaults, so the copy has to be
	 * routed before it is sent or saved.
	 */
	public static ChatMessage createCopy(final ChatMessage chatMessage){
		ChatMessage copy = new ChatMessage();
		copy.message = chatMessage.message;
		copy.type = chatMessage.type;
		copy.mediaDuration = chatMessage.mediaDuration;
		copy.mediaSize = chatMessage.mediaSize;
		copy.mediaPlayerduration = chatMessage.mediaPlayerduration;
		copy.mediaThumbUri = chatMessage.mediaThumbUri;
		copy.mediaUri = chatMessage.mediaUri;
		copy.proposalHref = chatMessage.proposalHref;
		copy.proposalPrice = chatMessage.proposalPrice;
		copy.optionalText1 = chatMessage.optionalText1;
		copy.optionalText2 = chatMessage.optionalText2;
		copy.optionalText3 = chatMessage.optionalText3;
		copy.optionalText4 = chatMessage.optionalText4;
		copy.optionalText5 = chatMessage.optionalText5;
		copy.fileId = chatMessage.fileId;
		copy.mediaOnlineUrl = chatMessage.mediaOnlineUrl;
		copy.fromWebChat = chatMessage.fromWebChat;
		copy.webCode = chatMessage.webCode;
		copy.webPushSeq = chatMessage.webPushSeq;
		copy.timestamp = AppController.getInstance().getCurrentTimeMillis();
		return copy;
	}

	/**
	 * A new attachment is built on every call, and position, view and parent are passed through so
	 * the list can recycle views.
	 */
	public View getView(Context context, IChatFragment fragment, int position, View view, ViewGroup parent){
		return getChatAttachment(context, fragment).getView(position, view, parent);
	}

	private ChatAttachment getChatAttachment() {
		return getChatAttachment(null, null);
	}

	private ChatAttachment getChatAttachment(Context context) {
		return getChatAttachment(context, null);
	}

	/**
	 * Maps type to an attachment class. Values larger than the enum's value count go straight to
	 * the text attachment, and so does any enum case the switch does not list. INPUT_CHOICE and
	 * INPUT_TEXT share InputChoiceAttachment.
	 */
	public ChatAttachment getChatAttachment(Context context, IChatFragment fragment) {
		if(type >  NotificationParams.NotificationMediaType.values().length){
			return new TextChatAttachment(context, fragment, this);
		}else{

			switch (NotificationParams.NotificationMediaType.fromInt(type)){
				case NOTIFICATION_MEDIA_TYPE_NONE:
					return new TextChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_IMAGE:
					return new ImageChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_AUDIO:
					return new AudioChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_VIDEO:
					return new VideoChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_LOCATION:
					return new LocationChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_PROPOSAL:
					return new ProposalChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_CONTACT:
					return new ContactChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_FILE:
					return new DocumentChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_LINK:
					return new LinkChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL:
					return new ControlMessagesChatAttachment(context, fragment, this);
				case NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE:
				case NOTIFICATION_MEDIA_TYPE_INPUT_TEXT:
					return new InputChoiceAttachment(context, fragment, this);
			}

			return new TextChatAttachment(context, fragment, this);
		}
	}

	public void setFileId(String fileId) {
		setFileId(fileId, false);
	}

    /**
     * With save set to true, writes the file id column for this.seq; seq must already be filled.
     */
    public void setFileId(String fileId, boolean save) {
        this.fileId = fileId;
        if(save){
	        MyDatabaseHelper.getInstance().setMessageFileId(seq, fileId);
        }
    }

    public String getFileId() {
        return fileId;
    }

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setFailedDownload(boolean failedDownload) {
		this.failedDownload = failedDownload;
	}

	public boolean wasDownloadFailed() {
		return failedDownload;
	}

	public void setFromPendingMessages(boolean fromPendingMessages) {
		this.fromPendingMessages = fromPendingMessages;
	}

	public boolean isFromPendingMessages() {
		return fromPendingMessages;
	}

	/**
	 * A fresh attachment handles each click, so anything a click changes that must last beyond it
	 * has to be stored on this message, for example progress or mediaPlayerState.
	 */
	public void onClick(Context context, IChatFragment fragment, View view) {
		getChatAttachment(context, fragment).onClick(view);
	}

    public boolean isFromWebChat() {
        return fromWebChat;
    }

    public void setFromWebChat(boolean fromWebChat) {
        this.fromWebChat = fromWebChat;
    }

	public String getWebCode() {
		return webCode;
	}

	public void setWebCode(String webCode) {
		this.webCode = webCode;
	}

	public long getWebPushSeq() {
		return webPushSeq;
	}

	public void setWebPushSeq(long webPushSeq) {
		this.webPushSeq = webPushSeq;
	}

	/**
	 * Inserts this message and keeps the returned sequence. This must come before any setter
	 * called with save set to true, since those write by seq.
	 */
	public void save(){
		seq = MyDatabaseHelper.getInstance().addPrivateMessage(this);
	}

	/**
	 * Holds references to the views of one chat row; the class has only public fields and no
	 * logic.
	 */
	public static class ChatViewHolder{
		public View rootView;
	    public View selectionView;
	    public TextView txtDateHeader;
		public View viewAvatar;
		public SimpleDraweeView thumb;
		public View viewIcon;
		public TextView txtName;
		public View chatBalloon;
		public TextView txtTime;
		public ImageView imgFailed;
		public ImageView imgSending;
		public ImageView imgRead;
		public TextView txtStatus;
		public ImageView imgSrvReceived;
		public ImageView imgCliReceived;
		public View parentChatBalloon;
		public TextView txtLink;
		public TextView txtTitle;
		public TextView txtDescription;
		public AppCompatSeekBar progress;
		public TextView txtSize;
		public TextView duration;
	    public ImageButton btnPlay;
		public View downloadProgress;
		public ImageButton btnDownload;
		public View viewDownloadButtons;
		public View videoInfo;
		public View videoPlayView;
		public TextView txtMessage;
		public Button btnAction;
    }

	/**
	 * Serialises the message for the web chat. "ts" is in seconds, "sequence" is the offset seq
	 * from getSequence, "type" is converted to the web chat numbering and "mode" is always 0. A
	 * JSONException is logged and the partly filled object is still returned.
	 */
	@Override
	public JSONObject getWebJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("target", targetUser);
			jsonObject.put("group", groupMessage);
			jsonObject.put("source", sender);
			jsonObject.put("ts", timestamp / 1000);
			jsonObject.put("sequence", getSequence());
			jsonObject.put("direction", direction);
			jsonObject.put("status", status);
			jsonObject.put("type", NotificationParams.convertMediaTypeToWebChatType(type).getInt());
			jsonObject.put("mode", 0);

			jsonObject.put("text", toIrmMessage());
			jsonObject.put("file_url", mediaOnlineUrl);
			// Falls back to the raw sender id when the database has no name for it.
			String name = MyDatabaseHelper.getInstance().getUserName(sender);
			if(name == null){
				name = sender;
			}
			jsonObject.put("name", name);
			jsonObject.put("id", sourceId);

			// Removes every "link=" from the outgoing text, so for link messages "data" carries
			// only the bare JSON of the link= body.
			String data = toIrmMessage().replace("link=", "");

			jsonObject.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

    /**
     * Writes fields directly instead of going through the setters, so nothing is persisted.
     * build() returns the same instance every time, so calling a setter after build also changes
     * the message already returned.
     */
    public static class Builder {
    	private final ChatMessage chatMessage;

	    /**
	     * Defaults to the current time and the sent direction, which suits messages the local user
	     * composes; setDirection and setTimestamp override them.
	     */
	    public Builder(){
		    chatMessage = new ChatMessage();
		    chatMessage.timestamp = AppController.getInstance().getCurrentTimeMillis();
		    chatMessage.direction = NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal();
	    }

        public Builder setDirection(NotificationParams.NotificationDirection direction){
        	chatMessage.direction = direction.ordinal();
	        return this;
        }

        public Builder setMessage(String message){
	        chatMessage.message = message;
	        return this;
        }

        public Builder setTargetUser(String targetUser){
	        chatMessage.targetUser = targetUser;
	        return this;
        }

        public Builder setStatus(int status){
	        chatMessage.status = status;
	        return this;
        }

	    public Builder setType(int type) {
		    chatMessage.type = type;
		    return this;
	    }

	    public Builder setSender(String sender) {
		    chatMessage.sender = sender;
		    return this;
	    }

	    public Builder setTimestamp(long timestamp) {
		    chatMessage.timestamp = timestamp;
		    return this;
	    }

	    public Builder setChannelMessage(boolean channelMessage) {
		    chatMessage.channelMessage = channelMessage;
		    return this;
	    }

	    public Builder setGroupMessage(boolean groupMessage) {
		    chatMessage.groupMessage = groupMessage;
		    return this;
	    }

	    public Builder setProposalHref(String proposalHref) {
		    chatMessage.proposalHref = proposalHref;
		    return this;
	    }

	    public Builder setProposalPrice(String proposalPrice) {
		    chatMessage.proposalPrice = proposalPrice;
		    return this;
	    }

	    public Builder setMediaUri(String mediaUri) {
		    chatMessage.mediaUri = mediaUri;
		    return this;
	    }

	    public Builder setMediaThumbUri(String mediaThumbUri) {
		    chatMessage.mediaThumbUri = mediaThumbUri;
		    return this;
	    }

	    public Builder setWasDownloaded(boolean wasDownloaded) {
		    chatMessage.wasDownloaded = wasDownloaded;
		    return this;
	    }

	    public Builder setMediaSize(int mediaSize) {
		    chatMessage.mediaSize = mediaSize;
		    return this;
	    }

	    public Builder setMediaDuration(int mediaDuration) {
		    chatMessage.mediaDuration = mediaDuration;
		    return this;
	    }

	    public Builder setRecorded(boolean recorded) {
		    chatMessage.recorded = recorded;
		    return this;
	    }

	    public Builder setOptionalText1(String optionalText1) {
		    chatMessage.optionalText1 = optionalText1;
		    return this;
	    }

	    public Builder setOptionalText2(String optionalText2) {
		    chatMessage.optionalText2 = optionalText2;
		    return this;
	    }

	    public Builder setOptionalText3(String optionalText3) {
		    chatMessage.optionalText3 = optionalText3;
		    return this;
	    }

	    public Builder setOptionalText4(String optionalText4) {
		    chatMessage.optionalText4 = optionalText4;
		    return this;
	    }

	    public Builder setOptionalText5(String optionalText5) {
		    chatMessage.optionalText5 = optionalText5;
		    return this;
	    }

	    public Builder setFileId(String fileId) {
		    chatMessage.fileId = fileId;
		    return this;
	    }

	    public ChatMessage build(){
	    	return chatMessage;
	    }
    }
}
