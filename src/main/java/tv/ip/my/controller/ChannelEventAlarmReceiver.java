/*
 * Keeps scheduled channel-event alarms alive and turns a fired alarm into a full-screen alert. On
 * the boot broadcast it reads each stored event channel from ChatDatabase. It clears events more
 * than ten minutes past and re-arms an alarm for the rest; that alarm targets this same receiver
 * and carries the event's channel, timestamp, title and description as extras. When such an alarm
 * fires, the extras are copied onto an intent for ChannelEventAlarmActivity, which is offered
 * through a high-importance notification and also launched directly. Any exception is caught and
 * logged, which ends the remaining work for that broadcast.
 */
package tv.ip.my.controller;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import app.call.audio.AppController;
import app.model.CachedChannel;
import app.storage.ChatDatabase;

import tv.ip.mano.R;
import tv.ip.my.activities.ChannelEventAlarmActivity;

public
class ChannelEventAlarmReceiver
extends BroadcastReceiver
{
	@Override
	public
	void onReceive(Context context, Intent intent) {
		try {
			long curr = System.currentTimeMillis();
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Log.d("CHANNELEVENTLOG", "ChannelEventAlarmReceiver:onReceive " + intent.getAction());

			// Alarms set with AlarmManager do not survive a reboot, so this branch rebuilds them
			// from the database.
			if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
				Log.d("CHANNELEVENTLOG", "ChannelEventAlarmReceiver:onReceive FROM BOOT");

				// The cast requires getEventChannels to hand back an ArrayList; any other list
				// type throws here and lands in the outer catch.
				ArrayList<CachedChannel> channels = (ArrayList<CachedChannel>) ChatDatabase.instance.getEventChannels();
				Log.d("CHANNELEVENTLOG", "ChannelEventAlarmReceiver:onReceive alarms count: " + channels.size());

				for (CachedChannel cch : channels) {
					Log.d("CHANNELEVENTLOG", "has alarm in channel: " + cch.channelName);

					/*
					 * Get info:
					 */
					String channel = cch.channelName;
					long timestamp = cch.eventTime;
					String title = cch.eventTitle;
					String description = cch.description;

					/*
					 * If too old, remove info from database:
					 */
					long tenMins = 1000 * 60 * 10;
					// Grace window of 600000 ms: for an event at T, a boot at T+5 min re-arms it,
					// and an alarm time already past fires at once, while a boot at T+11 min
					// clears it.
					long maxTimestamp = timestamp + tenMins;
					if (curr > maxTimestamp) {
						Log.d("CHANNELEVENTLOG", "very old, removing from DB...");
						ChatDatabase.instance.setChannelEvent(channel, 0L, "", "");
					} else {
						/*
						 * Re-create alarm:
						 */
						Log.d("CHANNELEVENTLOG", "recreating alarm");

						Intent alarmIntent = new Intent(context, ChannelEventAlarmReceiver.class);
						alarmIntent.putExtra("channel", channel);
						alarmIntent.putExtra("timestamp", timestamp);
						alarmIntent.putExtra("title", title);
						alarmIntent.putExtra("description", description);

						// The request code is the channel name's hash, so each channel gets its
						// own PendingIntent, and FLAG_ONE_SHOT lets it be used only once.
						PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, channel.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
						// API 23+ needs the while-idle variant to fire during Doze, and from API
						// 19 plain set() may be delayed, hence setExact there.
						if (Build.VERSION.SDK_INT >= 23) {
							alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cch.eventTime, alarmPendingIntent);
						} else if (Build.VERSION.SDK_INT >= 19) {
							alarmMgr.setExact(AlarmManager.RTC_WAKEUP, cch.eventTime, alarmPendingIntent);
						} else {
							alarmMgr.set(AlarmManager.RTC_WAKEUP, cch.eventTime, alarmPendingIntent);
						}
					}
				}
				// Stops the boot broadcast from falling through to the alert code, which expects
				// alarm extras.
				return;
			}

			/*
			 * If not BOOT_COMPLETE:
			 */
			Intent alarmIntent = new Intent(context, ChannelEventAlarmActivity.class);

			String channel = intent.getStringExtra("channel");
			// A missing timestamp reads as 0.
			long timestamp = intent.getLongExtra("timestamp", 0);
			String title = intent.getStringExtra("title");
			String description = intent.getStringExtra("description");

			alarmIntent.putExtra("channel", channel);
			alarmIntent.putExtra("timestamp", timestamp);
			alarmIntent.putExtra("title", title);
			alarmIntent.putExtra("description", description);
			// NEW_TASK is required to start an activity from a receiver's context.
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Request code 0 with FLAG_UPDATE_CURRENT means a later alarm overwrites the extras of
			// the previous pending intent.
			PendingIntent alarmPendingIntent = PendingIntent.getActivity(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelName = context.getString(R.string.channel_event_alarm);
				int importance = NotificationManager.IMPORTANCE_HIGH;

				NotificationChannel notificationChannel = new NotificationChannel("channel_event_alarm", channelName, importance);
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_event_alarm");
			notificationBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp);
			notificationBuilder.setColor(AppController.getColor(context, R.color.mainColor));
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(description);
			notificationBuilder.setPriority(1);
			notificationBuilder.setCategory("alarm");
			notificationBuilder.setFullScreenIntent(alarmPendingIntent, true);

			if (notificationManager != null) {
				// The fixed id 4 makes each new alarm replace the previous alarm notification.
				notificationManager.notify(4, notificationBuilder.build());
			}

			context.startActivity(alarmIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("CHANNELEVENTLOG", e.getMessage());
		}
	}
}
