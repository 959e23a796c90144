/*
 * Data holder for one chat or API event, with public mutable fields that ChatClient reads to
 * choose and fill listener callbacks. Its enums name media kinds, channel exits, directions,
 * delivery states and notification types. Two static helpers turn integers into enum values by
 * matching ordinals and fall back to a NONE value when nothing matches. Because those lookups
 * depend on declaration order, inserting, removing or reordering constants in
 * NotificationMediaType or NotificationType changes which integer maps to which constant.
 */
package app.util;

import app.call.audio.ApiException;

public class ChatNotification {

	/**
	 * App-side media kinds, each with an explicit code from 0 to 15 that does not follow
	 * NotificationMediaType's ordinals. For example, AUDIO has code 1 while
	 * NOTIFICATION_MEDIA_TYPE_AUDIO has ordinal 2.
	 */
	public enum MediaType {
		
		NONE		(0),
		AUDIO		(1),
		CONTACT		(2), 
		IMAGE		(3),
		LOCATION	(4),
		DOCUMENT	(5),
		TEXT		(6),
		VIDEO		(7),
		APPLICATION	(8),
		PROPOSAL	(9),
		GAME		(10),
		LINK		(11),
		BANNER		(12),
		QUESTION	(13),
		ANSWER		(14),
		GIF			(15);

		/**
		 * Fixed for each constant, so unlike the ordinal it stays the same if constants are
		 * reordered.
		 */
		public final int code;

		private MediaType(int value) {
			this.code = value;
		}
	}

	public enum ChannelLeftReason {

		CHANNEL_LEFT_REASON_NONE,
		CHANNEL_LEFT_REASON_PART,
		CHANNEL_LEFT_REASON_KICK,
		CHANNEL_LEFT_REASON_KILL,
		CHANNEL_LEFT_REASON_QUIT		
	}

	public enum NotificationDirection {

		NOTIFICATION_DIRECTION_NONE,
		NOTIFICATION_DIRECTION_SENT,
		NOTIFICATION_DIRECTION_RECEIVED
	}



	public enum NotificationMediaType {
		
		NOTIFICATION_MEDIA_TYPE_NONE,
		NOTIFICATION_MEDIA_TYPE_IMAGE,
		NOTIFICATION_MEDIA_TYPE_AUDIO,
		NOTIFICATION_MEDIA_TYPE_VIDEO,
		NOTIFICATION_MEDIA_TYPE_LOCATION,
		NOTIFICATION_MEDIA_TYPE_FILE,
		NOTIFICATION_MEDIA_TYPE_CONTACT,
		NOTIFICATION_MEDIA_TYPE_PROPOSAL,
		NOTIFICATION_MEDIA_TYPE_LINK,
		NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL,
		NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE,
		NOTIFICATION_MEDIA_TYPE_INPUT_TEXT,
		NOTIFICATION_MEDIA_TYPE_MESSAGE_GAME,
		NOTIFICATION_MEDIA_TYPE_STICKER;

		/**
		 * Scans values() for the constant whose ordinal equals n. Any n outside 0 to 13, negative
		 * values included, gives NOTIFICATION_MEDIA_TYPE_NONE.
		 */
		public static NotificationMediaType fromOrdinal(int n) {

			for (NotificationMediaType obj: values()) {				
				if (n == obj.ordinal()) {					
					return obj;
				}
			}

			return NotificationMediaType.NOTIFICATION_MEDIA_TYPE_NONE;
		}
	}

	/**
	 * Maps a media-type ordinal to a MediaType, folding several kinds together. For example, 13 is
	 * STICKER and becomes IMAGE, 12 is MESSAGE_GAME and becomes TEXT, and 10 is INPUT_CHOICE and
	 * becomes QUESTION. 0 and unknown values such as 99 stay NONE.
	 */
	public static MediaType toMediaType(int n) {
		
		MediaType ret = MediaType.NONE;
		NotificationMediaType type = NotificationMediaType.fromOrdinal(n);

		switch (type) {	

			case NOTIFICATION_MEDIA_TYPE_CONTACT:
				ret = MediaType.CONTACT;
				break;
			case NOTIFICATION_MEDIA_TYPE_LOCATION:
				ret = MediaType.LOCATION;
				break;
			case NOTIFICATION_MEDIA_TYPE_VIDEO:
				ret = MediaType.VIDEO;
				break;
			case NOTIFICATION_MEDIA_TYPE_LINK:
				ret = MediaType.LINK;
				break;
			case NOTIFICATION_MEDIA_TYPE_PROPOSAL:
				ret = MediaType.PROPOSAL;
				break;
			case NOTIFICATION_MEDIA_TYPE_IMAGE:
			case NOTIFICATION_MEDIA_TYPE_STICKER:
				ret = MediaType.IMAGE;
				break;
			case NOTIFICATION_MEDIA_TYPE_AUDIO:
				ret = MediaType.AUDIO;
				break;
			case NOTIFICATION_MEDIA_TYPE_FILE:
				ret = MediaType.DOCUMENT;
				break;
			case NOTIFICATION_MEDIA_TYPE_MESSAGE_CONTROL:
			case NOTIFICATION_MEDIA_TYPE_MESSAGE_GAME:
				ret = MediaType.TEXT;
				break;
			case NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE:
			case NOTIFICATION_MEDIA_TYPE_INPUT_TEXT:
				ret = MediaType.QUESTION;
				break;
			// Only NOTIFICATION_MEDIA_TYPE_NONE reaches here, since every other constant has a
			// case.
			default:
				break;
		};

	    return ret;
	  }

	public enum NotificationStatus {
		
		NOTIFICATION_STATUS_NONE,
		NOTIFICATION_STATUS_SNDERROR,
		NOTIFICATION_STATUS_SENDING,
		NOTIFICATION_STATUS_SRVRCV,
		NOTIFICATION_STATUS_CLIRCV,
		NOTIFICATION_STATUS_READ
	}
			
	public boolean senderAdmin;
	public boolean delivered;
	public boolean read;
	public boolean isGroup;
	public boolean mediaRecorded;
	public boolean mediaDownloaded;
	public boolean muted;
	public boolean flagged;
	public boolean fromWebChat;
	
	public NotificationDirection direction;
	public NotificationMediaType mediaType;
	public NotificationStatus status;

	/**
	 * ChatClient passes nick, password and deviceId to the registration callbacks. It passes
	 * userName, avatarId, email, phone, the terms fields and noAccountPassword to onMediaMessage.
	 */
	public String nick;	
	public String password;
	public String userName;
	public String avatarId;
	public String channelName;
	public String email;
	public String phone;
	public String termsRevision;
	public String newTermsRevision;
	public String newTermsUrl;
	public boolean noAccountPassword;
	public String mediaUrl;
	public String fileId;
	
	
	public String optionalText1;
	public String optionalText4;
		
	public String proposalPrice;

	public String senderNick;
	public boolean fromSelf;
	public String proposalHref;
	public String mediaUri;
	public int mediaDuration;
	public int mediaSize;	
	public String webCode;
	public String optionalText5;
	public String mediaThumbUri;
	

	public long sentAt;
	public long receivedAt;
	public long senderModes;	
	public long sourceId;	
	public long sequence;
	
	public String deviceId;

	/**
	 * Copied into ChatClient.lastNotice for NOTIFICATION_REG_IDENTIFY replies.
	 */
	public String messageText;
	
	public String sender;
	public String targetUser;
	public String channel;
	
	public String message;

	public Object payload;
	/**
	 * Forwarded by ChatClient as the exception argument of each callback it makes.
	 */
	public ApiException error;

	public long flags;
	public boolean ephemeral;
	public boolean senderBot;
	public boolean renderable;
	public long webPushSeq;
	
	/*
	 * Notifications
	 */
	
	public NotificationType notificationType;
		 
	/**
	 * Same ordinal scan as fromOrdinal. For example, 8 gives NOTIFICATION_REG_IDENTIFY and 9 gives
	 * NOTIFICATION_REG_ACTIVATE, while a negative or too large n gives NOTIFICATION_NONE.
	 */
	public static NotificationType toNotificationType(final int n) {
		
		NotificationType ret = NotificationType.NOTIFICATION_NONE;
		NotificationType[] notificationTypes = NotificationType.values();

		for (int i = 0; i < notificationTypes.length; i++){

		    if (notificationTypes[i].ordinal() == n) {
		        return notificationTypes[i];
		    }
		}
		

	    return ret;
	  }


	/*
	 * HTTP API
	 */
	
	public enum NotificationType {
		
		/**
		 * Declaration order is the integer encoding read by toNotificationType, so adding a
		 * constant anywhere but the end shifts the number of every later one.
		 */
		NOTIFICATION_NONE,
		N0TIFICATION_INVITE,
		NOTIFICATION_INVITE_CANCELLED,
		NOTIFICATION_CHAT,
		NOTIFICATION_CTCP,
		NOTIFICATION_AUDIO,
		NOTIFICATION_VIDEO,
		NOTIFICATION_LOCATION,
		NOTIFICATION_REG_IDENTIFY,
		NOTIFICATION_REG_ACTIVATE,
		NOTIFICATION_REG_CONFIRM,
		NOTIFICATION_REG_BEHALF,
		NOTIFICATION_REALMS,
		NOTIFICATION_CONFERENCE_SETUP,
		NOTIFICATION_SET_TOKEN,
		NOTIFICATION_SET_LOCATION,
		NOTIFICATION_ECHO,
		NOTIFICATION_FULL_MESSAGE,
		NOTIFICATION_SYNC_MESSAGES,
		NOTIFICATION_SYNC_CONTACTS,
		NOTIFICATION_SET_UNREGISTER,
		NOTIFICATION_WAS_UNREGISTERED,
		NOTIFICATION_SET_INVITE_SMS,
		NOTIFICATION_CONFIRM,
		NOTIFICATION_STATUS,		
		NOTIFICATION_SET_NICK,
		NOTIFICATION_REG_GUEST,
		NOTIFICATION_LIKE,
		NOTIFICATION_DISLIKE,
		NOTIFICATION_GET_CHANNEL_RATING,
		NOTIFICATION_GET_CHANNEL_WELCOME_MESSAGE,
		NOTIFICATION_SET_CHANNEL_WELCOME_MESSAGE,
		NOTIFICATION_GET_CHANNEL_BANNER,
		NOTIFICATION_SET_CHANNEL_BANNER,
		NOTIFICATION_CHANNEL_SETUP,
		NOTIFICATION_CHANNEL_ADS_SETUP,
		NOTIFICATION_REG_DESKTOP,
		NOTIFICATION_GET_USER_INFO,
		NOTIFICATION_SET_FOLLOW,
		NOTIFICATION_SET_UNFOLLOW,
		NOTIFICATION_SET_BLOCK,
		NOTIFICATION_SET_UNBLOCK,
		NOTIFICATION_GET_USER_PROFILE,
		NOTIFICATION_GET_USER_BASIC_PROFILE,
		NOTIFICATION_GET_USER_RELATIONS_FROM,
		NOTIFICATION_GET_USER_RELATIONS_TO,
		NOTIFICATION_INVITE_USERS,
		NOTIFICATION_INVITE_ALL_FOLLOWERS,
		NOTIFICATION_GET_MESSAGES,
		NOTIFICATION_CONFIRM_MESSAGES,
		NOTIFICATION_SET_AVATAR_ID,
		NOTIFICATION_SEND_REPORT,
		NOTIFICATION_GET_TERMS,
		NOTIFICATION_SET_TERMS_REVISION,
		NOTIFICATION_UPLOAD_FILE,
		NOTIFICATION_QUERY_USER,
		NOTIFICATION_SET_FRIEND,
		NOTIFICATION_GET_CHANNEL_PROFILE,
		NOTIFICATION_GET_GROUPS,
		NOTIFICATION_GET_GROUP_PROFILE,
		NOTIFICATION_GET_GROUP_BASIC_PROFILE,
		NOTIFICATION_SET_GROUP_AVATAR_ID,
		NOTIFICATION_CREATE_GROUP,
		NOTIFICATION_UPDATE_GROUP,
		NOTIFICATION_REMOVE_GROUP_MEMBER,
		NOTIFICATION_REMOVE_GROUP,
		NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY,
		NOTIFICATION_GET_CONTACTS,
		NOTIFICATION_SET_PRIVACY_SETTINGS,
		NOTIFICATION_GET_PRIVACY_SETTINGS,
		NOTIFICATION_DOWNLOAD_FILE,
		NOTIFICATION_GET_CHANNEL_CATEGORIES,
		NOTIFICATION_GET_SPONSOR_SETTINGS,
		NOTIFICATION_PLAYLIST_COMMAND,
		NOTIFICATION_WEBCHAT_COMMAND,
		NOTIFICATION_CREATE_GLASS_SESSION,
		NOTIFICATION_GET_FILE_META,
		NOTIFICATION_QUIZ,
		NOTIFICATION_GET_CHANNELS,
		NOTIFICATION_VERIFY_NICK,
		NOTIFICATION_GET_LIVES,
		NOTIFICATION_GET_CHANNEL_MESSAGES,
		NOTIFICATION_GET_CHANNEL_EVENT,
		NOTIFICATION_SET_CHANNEL_EVENT,
		NOTIFICATION_UPDATE_PROFILE,
		NOTIFICATION_POLL,
		NOTIFICATION_JOIN_GROUP,
		NOTIFICATION_REVOKE_GROUP_TOKEN,
		NOTIFICATION_WALLET,
		NOTIFICATION_REGISTRATION_THIRD_PART,
		NOTIFICATION_GET_CLASSES,
		NOTIFICATION_SEND_ROOM_MESSAGE,
		NOTIFICATION_REQUEST_SNS;
				
	}

}
