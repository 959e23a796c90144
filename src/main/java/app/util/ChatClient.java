/*
 * Wraps a NotificationController that makes the network calls and turns its replies into typed
 * callbacks on a ChatListener. The controller is created in the constructor with this object as
 * its ApiListener, so replies arrive in onResponse. onResponse picks the listener method from the
 * notification type and passes the reply's fields to it by position. register and sendMessage only
 * start requests, and their results come back later along the same path.
 */
package app.util;

import android.content.Context;

import app.call.audio.ApiClient;
import app.call.audio.ApiException;
import app.call.audio.NotificationController;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatClient implements ApiClient.ApiListener {
	
	public NotificationController client;
	
	/**
	 * Receives every callback made from onResponse; set once in the constructor.
	 */
	public ChatListener listener;
	/**
	 * Holds the message text of the last NOTIFICATION_REG_IDENTIFY reply.
	 */
	public String lastNotice;
	
	public interface ChatListener {
		
		void onNotificationReceived(ChatNotification notification,
									ApiException exception);

		void onMediaMessage(String fromId, String toId, String groupId,
							String contactName, String contactPhone,
							String mediaUrl, String thumbnailUrl,
							boolean editable,
							ChatNotification notification,
							ApiException exception);
				
		void onMessageNotification(ChatNotification notification,
								   ApiException exception);

		void onRegistrationActivated(String fromId, String toId, String groupId,
									 ChatNotification notification,
									 ApiException exception);
		
		void onGuestRegistered(String fromId, String toId, String groupId,
							   ChatNotification notification,
							   ApiException exception);

		void onThirdPartyRegistration(String fromId, String toId, String groupId,
									  ChatNotification notification,
									  ApiException exception);
		
		void onRegistrationConfirmed(String fromId, String toId, String groupId,
									 ChatNotification notification,
									 ApiException exception);
	}
	
	/**
	 * Posts a JSON body with nick and password to /device/, tagged NOTIFICATION_REG_ACTIVATE. If
	 * building the JSON fails, the error is only printed and nothing is sent.
	 */
	public void register(String nick, String passwordMd5) {
		
		JSONObject object = new JSONObject();
		
		try {
			object.put("nick", nick);
			object.put("password", passwordMd5);
			
			client.sendPost(null, "/device/", RequestBody.create(ApiClient.jsonMediaType(), object.toString()),
								  ChatNotification.NotificationType.NOTIFICATION_REG_ACTIVATE, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	public void sendMessage(String nick, String phone, String email,
							String name, String firstName, String lastName) {
				
		// The 0 and the empty string fill two account fields that this method does not take from
		// the caller.
		client.updateAccount(nick, phone, email, name, 0, "", firstName, lastName);
	}
	
	public ChatClient(Context context, ChatListener listener,
					  String appName, String appVersion, String mainApiUrl) {
		
		this.listener = listener;
		
		client = new NotificationController(context, this, appName, appVersion, mainApiUrl);
	}

	@Override
	public void onAuthRequired() {
		
	}

	@Override
	public void onResponse(ChatNotification n) {

		switch (n.notificationType) {
			
			case NOTIFICATION_REG_IDENTIFY:
				
				// Stored before forwarding, so lastNotice already holds the new text while the
				// listener runs.
				lastNotice = n.messageText;
				
				listener.onMessageNotification(n, n.error);

				break;
				
			case NOTIFICATION_REG_ACTIVATE:
			case NOTIFICATION_REG_CONFIRM:
			case NOTIFICATION_REG_GUEST:
			case NOTIFICATION_REGISTRATION_THIRD_PART:
								
				if (listener != null) {
					
					if (n.notificationType == ChatNotification.NotificationType.NOTIFICATION_REG_CONFIRM) {
					
						// All four registration types pass nick, password and deviceId in the
						// fromId, toId and groupId slots.
						listener.onRegistrationConfirmed(n.nick, n.password, n.deviceId, n, n.error);
					}
					else if (n.notificationType == ChatNotification.NotificationType.NOTIFICATION_REG_ACTIVATE) {
						
						listener.onRegistrationActivated(n.nick, n.password, n.deviceId, n, n.error);
					}
					else if (n.notificationType == ChatNotification.NotificationType.NOTIFICATION_REG_GUEST) {
						
						listener.onGuestRegistered(n.nick, n.password, n.deviceId, n, n.error);
					}	
					else if (n.notificationType == ChatNotification.NotificationType.NOTIFICATION_REGISTRATION_THIRD_PART) {
						
						listener.onThirdPartyRegistration(n.nick, n.password, n.deviceId, n, n.error);
					}					
				}
					
				break;
				
			case NOTIFICATION_GET_USER_INFO:
				
				if (listener != null) {
					// User info fills the media-message slots in order. userName goes to fromId,
					// avatarId to toId, email to groupId and phone to contactName. The two terms
					// revisions go to contactPhone and mediaUrl, newTermsUrl to thumbnailUrl, and
					// noAccountPassword to editable.
					listener.onMediaMessage(n.userName, n.avatarId, n.email, n.phone,
											n.termsRevision, n.newTermsRevision, n.newTermsUrl, n.noAccountPassword, n, n.error);
				}	
	
				break;

			case NOTIFICATION_SET_NICK: {

				if (listener != null) {
					listener.onNotificationReceived(n, n.error);
				}

				break;
			}

			// Any other notification type is dropped without a callback.
			default:
				break;
		}
	
	}	

}
