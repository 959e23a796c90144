/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is sent through two
 * token-setting calls, but only while a user is logged in. Dropped messages trigger a full resync.
 * Each incoming message is tried against three formats in order: "sns" pushes for join or read
 * invites, stored in my_invite and shown as notifications; web-chat pushes, passed to
 * webChatController on the main thread; and "push" payloads of type call, cancel or activity,
 * flattened and posted as a SubmitJsonTask. A message that matches none of these, or fails to
 * parse, ends in resyncAll(true).
 */
package tv.ip.my.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.call.audio.AppController;
import app.call.audio.SubmitJsonTask;
import app.chat.ChatAction;
import app.push.token.MasTokenCallback;
import app.push.token.SnsTokenCallback;
import app.storage.ChatDatabase;
import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.activities.MyUriActivity;

public
class MyFcmListenerService
extends FirebaseMessagingService
{
	@Override
	public
	void onDeletedMessages()
	{
		Logger2.log("FIREBASELOG", "onDeletedMessages");
		// Firebase calls this when pending messages were dropped, so a full resync replaces
		// whatever they carried.
		AppController.instance.resyncAll(true);
	}

	@Override
	public
	void onNewToken(String token)
	{
		Logger2.log("FIREBASELOG", "onNewToken:" + token);

		String refreshedToken = token;
		Logger2.log("FIREBASELOG", "sendRegistrationToServer:" + refreshedToken);

		AppController appController = AppController.instance;
		// When logged out the token is not sent from here, so it must reach the server by another
		// path.
		if (appController.isLoggedIn()) {
			appController.ensureRegistered();

			// The token goes to two endpoints, each with its own callback holding the token.
			appController.notificationController.setToken(refreshedToken, new MasTokenCallback(MyFcmListenerService.this, refreshedToken));

			appController.notificationController.setSnsToken(refreshedToken, new SnsTokenCallback(MyFcmListenerService.this, refreshedToken));

			Logger2.log("FIREBASELOG", "setToken: " + refreshedToken);
		}
	}

	/**
	 * Called when message is received.
	 *
	 * @param message Object representing the message received from FCM.
	 */
	@Override
	public
	void onMessageReceived(RemoteMessage message)
	{
		// getData is used as a raw Map, so every value read below needs a cast to String.
		Map push = message.getData();

		Logger2.log("FIREBASELOG", "onMessageReceived: push: " + push);

		String service = (push.containsKey("service")) ? (String) push.get("service") : null;
		if (service != null && service.equalsIgnoreCase("sns")) {
			AppController appController = AppController.instance;
			// The message id becomes the stored row id and, for read pushes, the notification id's
			// source.
			String tag = message.getMessageId();

			long sentTimeTs = message.getSentTime();

			String topic = (String) push.get("topic");
			String source = (String) push.get("source");
			String action = (String) push.get("action");
			String type = (String) push.get("type");
			String realm = (String) push.get("realm");
			String channel = (String) push.get("target");
			String title = (String) push.get("title");
			String body = (String) push.get("text");
			String pwd = (String) push.get("password");

			if (AppController.DEBUG) {
				StringBuilder sb = new StringBuilder();
				sb.append("onReceiveSnsPush: source: ").append(source);
				sb.append(", id: ").append(tag);
				sb.append(", topic: ");
				sb.append(topic).append(", action: ").append(action).append(", title: ");
				sb.append(title);
				Log.d("FIREBASELOG", sb.toString());
			}

			// A null or unknown action stores and shows nothing, yet still returns below without a
			// resync.
			if (action != null) {
				if (action.equalsIgnoreCase("join")) {
					// Locking the shared ChatDatabase instance serializes this insert with other
					// code that locks the same object.
					synchronized (ChatDatabase.instance) {
						SQLiteDatabase db = ChatDatabase.instance.getWritableDatabase();

						ContentValues values = new ContentValues();

						values.put("id", tag);
						values.put("channel", channel);
						values.put("password", pwd);
						values.put("message", body);
						values.put("source", source);
						values.put("status", 0);
						values.put("topic", title);
						// Join invites are stored with type 6 and keep channel and password; read
						// pushes below use type 5 with both null.
						values.put("type", 6);
						values.put("timestamp", sentTimeTs);
						values.put("group_id", (String) null);
						values.put("is_group", false);

						// insert signals failure by returning -1 rather than throwing; the
						// notification is built whatever it returns.
						db.insert("my_invite", null, values);
					}

					// Create intent to put into notification to allow MyUriActivity to pick it up
					Intent notificationIntent = new Intent(appController.context, MyUriActivity.class);
					notificationIntent.setData(Uri.parse(String.format(Locale.ENGLISH, "myiptv://sns_join/?channel=%s&pwd=%s&ts=%d&sns=1", channel, pwd, sentTimeTs)));

					Random rnd = new Random();
					// A random request code keeps each notification's PendingIntent separate even
					// when two URIs match.
					PendingIntent pendingIntent = PendingIntent.getActivity(appController.context, rnd.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationManager manager = (NotificationManager) appController.context.getSystemService(Context.NOTIFICATION_SERVICE);

					if (Build.VERSION.SDK_INT >= 26) {
						String channelName = appController.context.getString(R.string.invite_channel_notification_channel_name);
						int importance = NotificationManager.IMPORTANCE_HIGH;

						NotificationChannel notificationChannel = new NotificationChannel("invite_channel_notification_channel_v2", channelName, importance);
						if (manager != null) {
							/*
							 * Delete the old channel if it still exists
							 */
							if (manager.getNotificationChannel("invite_channel_notification_channel") != null) {
								// Removes the older channel id so that only the v2 channel
								// remains.
								manager.deleteNotificationChannel("invite_channel_notification_channel");
							}
							manager.createNotificationChannel(notificationChannel);
						}
					}

					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.setBigContentTitle(title);
					bigTextStyle.bigText(body);
					bigTextStyle.setSummaryText(body);

					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appController.context, "invite_channel_notification_channel_v2");
					notificationBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp);
					notificationBuilder.setColor(AppController.getColor(appController.context, R.color.mainColor));
					notificationBuilder.setAutoCancel(true);
					notificationBuilder.setStyle(bigTextStyle);
					// Visibility 1 is public and priority 1 is high in NotificationCompat's
					// constants.
					notificationBuilder.setVisibility(1);
					notificationBuilder.setPriority(1);
					notificationBuilder.setWhen(sentTimeTs);
					notificationBuilder.setShowWhen(true);
					notificationBuilder.setContentTitle(title);
					notificationBuilder.setContentText(body);
					notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
					notificationBuilder.setCategory("event");
					notificationBuilder.setContentIntent(pendingIntent);

					int id = rnd.nextInt();
					try {
						// Notifications are keyed by channel, so a second invite to "news"
						// replaces the first; a null channel throws here and leaves the random id.
						id = channel.hashCode();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (manager != null) {
						manager.notify(id, notificationBuilder.build());
					}
				} else if (action.equalsIgnoreCase("read")) {
					synchronized (ChatDatabase.instance) {
						SQLiteDatabase db = ChatDatabase.instance.getWritableDatabase();

						ContentValues values = new ContentValues();

						values.put("id", tag);
						values.put("channel", (String) null);
						values.put("password", (String) null);
						values.put("message", body);
						values.put("source", source);
						values.put("status", 0);
						values.put("topic", title);
						values.put("type", 5);
						values.put("timestamp", sentTimeTs);
						values.put("group_id", (String) null);
						values.put("is_group", false);

						db.insert("my_invite", null, values);
					}

					// Create intent to put into notification to allow MyUriActivity to pick it up
					Intent notificationIntent = new Intent(appController.context, MyUriActivity.class);
					notificationIntent.setData(Uri.parse(String.format(Locale.ENGLISH, "myiptv://sns_read/?ts=%d&sns=1", sentTimeTs)));

					Random rnd = new Random();
					PendingIntent pendingIntent = PendingIntent.getActivity(appController.context, rnd.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					if (Build.VERSION.SDK_INT >= 26) {
						String channelName = appController.context.getString(R.string.messages_notification_channel);
						int importance = NotificationManager.IMPORTANCE_HIGH;

						NotificationChannel notificationChannel = new NotificationChannel("messages_notification_channel", channelName, importance);
						// This branch creates the messages channel through AppController's shared
						// manager rather than a fresh lookup.
						appController.notificationManager.createNotificationChannel(notificationChannel);
					}

					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.setBigContentTitle(title);
					bigTextStyle.bigText(body);
					bigTextStyle.setSummaryText(body);

					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appController.context, "messages_notification_channel");
					notificationBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp);
					notificationBuilder.setColor(AppController.getColor(appController.context, R.color.mainColor));
					notificationBuilder.setContentTitle(title);
					notificationBuilder.setContentText(body);
					notificationBuilder.setAutoCancel(true);
					// Sound and lights only; vibration is left out of the defaults.
					notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
					notificationBuilder.setStyle(bigTextStyle);
					notificationBuilder.setPriority(1);
					notificationBuilder.setCategory("msg");
					notificationBuilder.setVisibility(1);
					notificationBuilder.setContentIntent(pendingIntent);

					int id = rnd.nextInt();
					try {
						// Keyed by message id, so repeated delivery of one message replaces its
						// notification; a null id keeps the random value.
						id = tag.hashCode();
					} catch (Exception e) {
						e.printStackTrace();
					}

					appController.notificationManager.notify(id, notificationBuilder.build());
				}
			}
			// sns pushes never reach the resync at the end, whatever their action.
			return;
		}

		// A web-chat mirror push: its "data" carries one of the web-chat actions that WebChatController reads.
		if (push.containsKey("data")) {
			try {
				// A "data" value that is not valid JSON throws, is caught, and the message
				// continues to the generic path.
				JSONObject data = new JSONObject((String) push.get("data"));
				for (ChatAction action : ChatAction.values()) {
					// Actions match enum names ignoring case; if none matches, the message falls
					// through to the generic path.
					if (action.name.equalsIgnoreCase(data.optString("action"))) {
						// the web chat's switch in the settings (WebChatSettingsActivity) turns its pushes away
						if (!AppController.instance.settings.webchatEnabled) return;
						// With web chat disabled the push is consumed here, with no resync.
						final JSONObject json = new JSONObject();
						json.put("data", data);
						final AppController appController = AppController.instance;
						// onMessageReceived runs off the main thread, so the controller call is
						// posted to the main looper.
						new Handler(appController.context.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								appController.webChatController.onReceivePush(json);
							}
						});
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			// Create a JSON object hierarchy from the results
			JSONObject json = new JSONObject(push);

			// Body is already a JSON.
			if (json.has("push")) {
				// The "push" value is itself a JSON string; its sequence, id, type and ts are
				// copied to the top level.
				JSONObject _body = new JSONObject(json.getString("push"));

				if (_body.has("sequence")) {
					json.put("sequence", _body.getString("sequence"));
				}

				if (_body.has("id")) {
					json.put("id", _body.getString("id"));
				}

				if (_body.has("type")) {
					json.put("type", _body.getString("type"));
				}

				if (_body.has("ts")) {
					// A non-numeric ts throws and sends the message to the resync.
					json.put("ts", _body.getLong("ts"));
				}

				// Remove old body
				json.remove("push");

				// A body without type throws here; other types skip submission and also end in the
				// resync.
				if (_body.getString("type").equalsIgnoreCase("call")
					|| _body.getString("type").equalsIgnoreCase("cancel")
					|| _body.getString("type").equalsIgnoreCase("activity")) {

					// These fields arrive as JSON text; each is re-parsed into a nested object, or
					// an array for location and members, before submission.
					if (json.has("contact")) {
						String contactStr = json.getString("contact");
						JSONObject contact = new JSONObject(contactStr);
						json.remove("contact");
						json.put("contact", contact);
					}

					if (json.has("proposal")) {
						String proposalStr = json.getString("proposal");
						JSONObject proposal = new JSONObject(proposalStr);
						json.remove("proposal");
						json.put("proposal", proposal);
					}

					if (json.has("link")) {
						String linkStr = json.getString("link");
						JSONObject link = new JSONObject(linkStr);
						json.remove("link");
						json.put("link", link);
					}

					if (json.has("location")) {
						String locationsStr = json.getString("location");
						JSONArray locations = new JSONArray(locationsStr);
						json.remove("location");
						json.put("location", locations);
					}

					if (json.has("members")) {
						String membersStr = json.getString("members");
						JSONArray members = new JSONArray(membersStr);
						json.remove("members");
						json.put("members", members);
					}

					AppController appController = AppController.instance;
					// The lock covers only the posting; the task itself runs later on the main
					// thread, outside it.
					synchronized (appController) {
						new Handler(appController.context.getMainLooper()).post(new SubmitJsonTask(appController, json, true));
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Catch-all for unhandled or unparsable messages: a full resync fetches whatever the push
		// was about.
		AppController.instance.resyncAll(true);
	}
}
