/*
 * Shows one stored invite, found by the EXTRA_ID intent extra, with its key as title and its
 * message as body, and closes at once if no invite is found. Only invites of mediaType 6 get an
 * action button, which may save the invite's password to shared preferences and then opens the
 * invite's channel and closes.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.model.CallRequest;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;

import tv.ip.mano.R;

public class NotificationActivity extends BaseActivity
{
	/**
	 * Stays null when the intent is missing or the id has no stored invite, which makes onCreate
	 * finish.
	 */
	public CallRequest notification = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);

		Intent intent = getIntent();
		if(intent != null)
		{
			String noteId = intent.getStringExtra("EXTRA_ID");
			notification = ChatDatabase.instance.getInvite(noteId);
		}

		if(notification == null)
		{
			finish();
			return;
		}

		Toolbar appBar = (Toolbar)findViewById(R.id.app_bar);
		if(appBar != null)
		{
			appBar.setTitle(R.string.notifications);
			appBar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
			setSupportActionBar(appBar);
			appBar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
		}

		TextView title = (TextView)findViewById(R.id.txt_title);
		TextView message = (TextView)findViewById(R.id.txt_message);
		TextView channelName = (TextView)findViewById(R.id.txt_channel);
		title.setText(notification.key);
		message.setText(notification.message);

		View actionView = findViewById(R.id.action_view);
		Button actionButton = (Button)findViewById(R.id.action_btn);

		// Channel label and action area start hidden and are shown only for mediaType 6.
		actionView.setVisibility(View.GONE);
		channelName.setVisibility(View.GONE);

		if(notification.mediaType == 6)
		{
			// The channel title is shown only when the controller knows the channel's name.
			if(controller.hasChannelName(notification.channel))
			{
				String name = controller.getChannelTitle(notification.channel);
				channelName.setVisibility(View.VISIBLE);
				channelName.setText(name);
			}

			actionView.setVisibility(View.VISIBLE);
			// The button text depends on whether the channel id is a room id.
			actionButton.setText(controller.isRoomId(notification.channel) ? "Acessar turma" : "Acessar canal");
			actionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(notification.password != null)
					{
						// Saved under last_password with apply(), which updates memory at once and
						// writes to disk in the background, before openChannel runs.
						SharedPreferences.Editor editor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
						editor.putString("last_password", notification.password);
						editor.apply();
					}

					openChannel(notification.channel);
					finish();
				}
			});
		}
	}
}
