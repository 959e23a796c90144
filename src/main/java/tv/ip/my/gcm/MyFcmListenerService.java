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

import c.e.a;
import c.h.b.k_2;
import c.h.b.l;

import com.google.firebase.messaging.FirebaseMessagingService;

import e.e.b.v.v;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.call.audio.AppController;
import app.call.audio.SubmitJsonTask;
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
	void e()
	{
		Logger2.log("FIREBASELOG", "onDeletedMessages");
		AppController.instance.resyncAll(true);
	}

	@Override
	public
	void h(String token)
	{
		Logger2.log("FIREBASELOG", "onNewToken:" + token);

		String refreshedToken = token;
		Logger2.log("FIREBASELOG", "sendRegistrationToServer:" + refreshedToken);

		AppController appController = AppController.instance;
		if (appController.isLoggedIn()) {
			appController.ensureRegistered();

			appController.apiClient.registerPushToken(refreshedToken, new MasTokenCallback(MyFcmListenerService.this, refreshedToken));

			appController.apiClient.registerSnsToken(refreshedToken, new SnsTokenCallback(MyFcmListenerService.this, refreshedToken));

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
	void f(v message)
	{
		if (message.d == null) {
			Bundle data = message.c;
			a<String, String> dataCopy = new a<>();

			for (String key : data.keySet()) {
				Object value = data.get(key);

				if (!(value instanceof String)) {
					continue;
				}

				if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from") || key.equals("message_type")
					|| key.equals("collapse_key")) {
					continue;
				}

				dataCopy.put(key, (String) value);
			}

			message.d = dataCopy;
		}

		Map push = message.d;

		Logger2.log("FIREBASELOG", "onMessageReceived: push: " + push);

		String service = (push.containsKey("service")) ? (String) push.get("service") : null;
		if (service != null && service.equalsIgnoreCase("sns")) {
			AppController appController = AppController.instance;
			String tag = message.c.getString("google.message_id");
			if (tag == null) {
				tag = message.c.getString("message_id");
			}

			Object sent = message.c.get("google.sent_time");
			long sentTimeTs = 0L;
			if (sent instanceof Long) {
				sentTimeTs = ((Long) sent).longValue();
			} else if (sent instanceof String) {
				try {
					sentTimeTs = Long.parseLong((String) sent);
				} catch (NumberFormatException e) {
					String value = String.valueOf(sent);
					Log.w("FirebaseMessaging", new StringBuilder(19 + value.length()).append("Invalid sent time: ").append(value).toString());
				}
			}

			String topic = (String) push.get("topic");
			String source = (String) push.get("source");
			String action = (String) push.get("action");
			String type = (String) push.get("type");
			String realm = (String) push.get("realm");
			String channel = (String) push.get("target");
			String title = (String) push.get("title");
			String body = (String) push.get("text");
			String pwd = (String) push.get("password");

			if (AppController.debugEnabled) {
				StringBuilder sb = new StringBuilder();
				sb.append("onReceiveSnsPush: source: ").append(source);
				sb.append(", id: ").append(tag);
				sb.append(", topic: ");
				e.a.a.a.a.s(sb, topic, ", action: ", action, ", title: ");
				e.a.a.a.a.r(sb, title, "FIREBASELOG");
			}

			if (action != null) {
				if (action.equalsIgnoreCase("join")) {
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
						values.put("type", 6);
						values.put("timestamp", sentTimeTs);
						values.put("group_id", (String) null);
						values.put("is_group", false);

						db.insert("my_invite", null, values);
					}

					// Create intent to put into notification to allow MyUriActivity to pick it up
					Intent notificationIntent = new Intent(appController.context, MyUriActivity.class);
					notificationIntent.setData(Uri.parse(String.format(Locale.ENGLISH, "myiptv://sns_join/?channel=%s&pwd=%s&ts=%d&sns=1", channel, pwd, sentTimeTs)));

					Random rnd = new Random();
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
								manager.deleteNotificationChannel("invite_channel_notification_channel");
							}
							manager.createNotificationChannel(notificationChannel);
						}
					}

					k_2 bigTextStyle = new k_2();
					bigTextStyle.b = l.c(title);
					bigTextStyle.d(body);
					bigTextStyle.c_4 = l.c(body);
					bigTextStyle.d = true;

					l notificationBuilder = new l(appController.context, "invite_channel_notification_channel_v2");
					notificationBuilder.v.icon = R.drawable.ic_logo_white_36dp;
					notificationBuilder.q = AppController.resolveColor(appController.context, R.color.mainColor);
					notificationBuilder.g(16, true);
					notificationBuilder.j(bigTextStyle);
					notificationBuilder.r = 1;
					notificationBuilder.k = 1;
					notificationBuilder.v.when = sentTimeTs;
					notificationBuilder.l = true;
					notificationBuilder.e(title);
					notificationBuilder.d(body);
					notificationBuilder.f(Notification.DEFAULT_ALL);
					notificationBuilder.o = "event";
					notificationBuilder.g = pendingIntent;

					int id = rnd.nextInt();
					try {
						id = channel.hashCode();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (manager != null) {
						manager.notify(id, notificationBuilder.b());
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
						appController.notificationManager.createNotificationChannel(notificationChannel);
					}

					k_2 bigTextStyle = new k_2();
					bigTextStyle.b = l.c(title);
					bigTextStyle.d(body);
					bigTextStyle.c_4 = l.c(body);
					bigTextStyle.d = true;

					l notificationBuilder = new l(appController.context, "messages_notification_channel");
					notificationBuilder.v.icon = R.drawable.ic_logo_white_36dp;
					notificationBuilder.q = AppController.resolveColor(appController.context, R.color.mainColor);
					notificationBuilder.e(title);
					notificationBuilder.d(body);
					notificationBuilder.g(16, true);
					notificationBuilder.f(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
					notificationBuilder.j(bigTextStyle);
					notificationBuilder.k = 1;
					notificationBuilder.o = "msg";
					notificationBuilder.r = 1;
					notificationBuilder.g = pendingIntent;

					int id = rnd.nextInt();
					try {
						id = tag.hashCode();
					} catch (Exception e) {
						e.printStackTrace();
					}

					appController.notificationManager.notify(id, notificationBuilder.b());
				}
			}
			return;
		}

		try {
			// Create a JSON object hierarchy from the results
			JSONObject json = new JSONObject(push);

			// Body is already a JSON.
			if (json.has("push")) {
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
					json.put("ts", _body.getLong("ts"));
				}

				// Remove old body
				json.remove("push");

				if (_body.getString("type").equalsIgnoreCase("call")
					|| _body.getString("type").equalsIgnoreCase("cancel")
					|| _body.getString("type").equalsIgnoreCase("activity")) {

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
					synchronized (appController) {
						new Handler(appController.context.getMainLooper()).post(new SubmitJsonTask(appController, json, true));
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AppController.instance.resyncAll(true);
	}
}
