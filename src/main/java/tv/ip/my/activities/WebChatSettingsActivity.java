package tv.ip.my.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;

import tv.ip.mano.R;

// Drawer item "web chat": turns the web chat mirror on or off and ends the paired web session
public class WebChatSettingsActivity extends BaseActivity {
	public SwitchCompat enabledSwitch;
	public Button disconnectButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_chat_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitle(getString(R.string.drawer_web_chat_settings));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		enabledSwitch = (SwitchCompat) findViewById(R.id.switch_web_chat);
		// The switch starts from the in-memory setting.
		enabledSwitch.setChecked(controller.settings.webchatEnabled);
		// The listener is attached after setChecked, so the initial state writes no setting and
		// does not disconnect.
		enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				controller.settings.webchatEnabled = isChecked;
				// The value is kept both in memory and in the database under
				// webchat_enabled_v2_key.
				ChatDatabase.instance.setBooleanSetting("webchat_enabled_v2_key", isChecked);
				if (!isChecked) {
					disconnect();
				}
			}
		});

		disconnectButton = (Button) findViewById(R.id.btn_web_chat_disconnect);
		// The button is enabled only when restoreSession() returns true.
		disconnectButton.setEnabled(controller.webChatController.restoreSession());
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				disconnect();
			}
		});
	}

	public void disconnect() {
		// logout(true) runs only when restoreSession() reports a session. The button is disabled
		// either way.
		if (controller.webChatController.restoreSession()) {
			controller.webChatController.logout(true);
		}
		disconnectButton.setEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
