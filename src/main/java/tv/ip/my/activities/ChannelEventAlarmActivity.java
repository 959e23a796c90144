package tv.ip.my.activities;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Locale;

import app.ui.listeners.BaseActivity;

import tv.ip.mano.R;

// Full-screen alarm of a channel event (ChannelEventAlarmReceiver): extras channel, timestamp, title, description
public class ChannelEventAlarmActivity extends BaseActivity {
	public String channel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the alarm appear over the lock screen and switch the display on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_channel_event_alarm);

		channel = getIntent().getStringExtra("channel");
		// A missing timestamp becomes 0, the epoch, and is shown as that date.
		long timestamp = getIntent().getLongExtra("timestamp", 0);

		((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.txt_description)).setText(getIntent().getStringExtra("description"));

		String dateText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(timestamp);
		// Follows the device's 12/24-hour setting, e.g. 14:05 or 02:05 PM.
		String timeFormat = android.text.format.DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm a";
		((TextView) findViewById(R.id.txt_time)).setText(dateText.concat(" ").concat(android.text.format.DateFormat.format(timeFormat, timestamp).toString()));

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// Clears this app's notification with id 4 once the alarm is on screen.
			notificationManager.cancel(4);
		}

		Button openButton = (Button) findViewById(R.id.btn_open_channel);
		// With no channel, the button is hidden. Its listener is still set but cannot be clicked.
		if (channel == null || channel.isEmpty()) {
			openButton.setVisibility(View.GONE);
		}
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openChannel(channel);
				finish();
			}
		});

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
