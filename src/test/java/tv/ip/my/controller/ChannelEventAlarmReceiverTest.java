package tv.ip.my.controller;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import app.storage.ChatDatabase;

import tv.ip.my.activities.ChannelEventAlarmActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelEventAlarmReceiverTest {

    @Test
    public void eventAlarmPostsTheNotificationAndOpensTheAlarmScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // the alarm ChannelEventFragment arms
        Intent alarm = new Intent(app, ChannelEventAlarmReceiver.class);
        // The extras carry the names the receiver reads. Channel and timestamp must reach the
        // alarm screen unchanged, as checked below.
        alarm.putExtra("channel", "show-p");
        alarm.putExtra("timestamp", 1234L);
        alarm.putExtra("title", "Show");
        alarm.putExtra("description", "Starts now");

        new ChannelEventAlarmReceiver().onReceive(app, alarm);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver posts under the fixed notification id 4. Under another id this gives null
        // and the next line throws.
        Notification notification = Shadows.shadowOf(manager).getNotification(4);
        assertEquals("Show", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channel_event_alarm", notification.getChannelId());
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelEventAlarmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("show-p", next.getStringExtra("channel"));
        assertEquals(1234L, next.getLongExtra("timestamp", 0));
    }

    @Test
    public void bootReArmsUpcomingEventsAndDropsPastOnes() {
        Application app = RuntimeEnvironment.getApplication();
        long soon = System.currentTimeMillis() + 3600000L;
        // One event an hour ahead and one at 1000 ms after the epoch, long past, so the boot pass
        // sees one of each.
        ChatDatabase.instance.setChannelEvent("show-p", soon, "Show", "Starts soon");
        ChatDatabase.instance.setChannelEvent("old-p", 1000L, "Old", "Long gone");

        new ChannelEventAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = Shadows.shadowOf(alarms).getScheduledAlarms();
        // Only the future event is armed, at its own timestamp. The past one is also dropped from
        // the stored events, which leaves one.
        assertEquals(1, scheduled.size());
        assertEquals(soon, scheduled.get(0).getTriggerAtMs());
        assertEquals(1, ChatDatabase.instance.getEventChannels().size());
    }
}
