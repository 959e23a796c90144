/*
 * Lets the user choose which media kinds are downloaded automatically, with separate choices for
 * chats and channels on Wi-Fi and on mobile data. onCreate fills the four media names, finds four
 * buttons and four summary texts, writes the summaries from the stored flags, and wires each
 * button to a multi-choice dialog for its AutoDownloadType. The dialog edits a cloned flag array,
 * and the positive button's listener receives the activity, the type and that edited array.
 * updateSummaries reads the stored flags through getSelectedMediaNames, so it needs mediaTypeNames
 * and the four text views to be set first.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.call.audio.AppSettings.AutoDownloadType;
import app.ui.listeners.AutoDownloadSaveListener;
import app.ui.listeners.ChatSettingsDismissListener;
import app.ui.listeners.ChoiceListener;
import app.ui.listeners.BaseActivity;

import tv.ip.mano.R;

public class ChatSettingsActivity extends BaseActivity {
	public Toolbar toolbar;

	/**
	 * Indexed by flag position in getSelectedMediaNames: 0 images, 1 audio, 2 videos, 3 documents,
	 * so each stored flag array must have at most four entries.
	 */
	public CharSequence[] mediaTypeNames = new CharSequence[4];
	public TextView chatWifiText;
	public TextView channelWifiText;
	public TextView chatMobileText;
	public TextView channelMobileText;
	public final static int DEFAULT_VALUE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_settings);
		
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		if (toolbar != null) {
			toolbar.setTitle(getString(R.string.chat_settings));
			setSupportActionBar(toolbar);
			if(getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}	
		
		mediaTypeNames[0] = getString(R.string.images);
		mediaTypeNames[1] = getString(R.string.audio);
		mediaTypeNames[2] = getString(R.string.videos);
		mediaTypeNames[3] = getString(R.string.documents);

		Button chatWifiButton = (Button) findViewById(R.id.btn_chat_wifi);
		Button channelWifiButton = (Button) findViewById(R.id.btn_channel_wifi);
		Button chatMobileButton = (Button) findViewById(R.id.btn_chat_mobile);
		Button channelMobileButton = (Button) findViewById(R.id.btn_channel_mobile);

		chatWifiText = (TextView) findViewById(R.id.txt_chat_wifi);
		channelWifiText = (TextView) findViewById(R.id.txt_channel_wifi);
		chatMobileText = (TextView) findViewById(R.id.txt_chat_mobile);
		channelMobileText = (TextView) findViewById(R.id.txt_channel_mobile);

		// Must run after the names are filled and the text views are found, because it writes into
		// those views and reads those names.
		updateSummaries();

		chatWifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMediaSelectionDialog(ChatSettingsActivity.this, AutoDownloadType.CHAT_WIFI);
			}
		});

		channelWifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMediaSelectionDialog(ChatSettingsActivity.this, AutoDownloadType.CHANNEL_WIFI);
			}
		});

		chatMobileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMediaSelectionDialog(ChatSettingsActivity.this, AutoDownloadType.CHAT_MOBILE);
			}
		});

		channelMobileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMediaSelectionDialog(ChatSettingsActivity.this, AutoDownloadType.CHANNEL_MOBILE);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The toolbar's up arrow arrives as android.R.id.home and simply closes this
	        	// screen.
	        	ChatSettingsActivity.this.finish();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Static and given the activity explicitly; the dialog starts from the stored flags for the
	 * chosen type, and the cancel button's listener receives only the activity.
	 */
	public static void showMediaSelectionDialog(ChatSettingsActivity self, AutoDownloadType autoDownloadType) {
		// work on a copy so the stored flags only change when the choice is saved
		final boolean[] flags = self.controller.settings.getAutoDownloadSettings(autoDownloadType).clone(); 

		AlertDialog.Builder builder = new AlertDialog.Builder(self);

		// The same array object is both the dialog's initial checked state and the one handed to
		// ChoiceListener and the save listener, so all of them see the same edits.
		builder.setMultiChoiceItems(self.mediaTypeNames, flags, new ChoiceListener(self, flags));

		builder.setPositiveButton("Ok", new AutoDownloadSaveListener(self, autoDownloadType, flags));
		builder.setNegativeButton(R.string.cancel, new ChatSettingsDismissListener(self));

		builder.create();

		builder.show();
	}

	public final void updateSummaries() {
		channelMobileText.setText(getSelectedMediaNames(AutoDownloadType.CHANNEL_MOBILE));
		channelWifiText.setText(getSelectedMediaNames(AutoDownloadType.CHANNEL_WIFI));
		chatMobileText.setText(getSelectedMediaNames(AutoDownloadType.CHAT_MOBILE));
		chatWifiText.setText(getSelectedMediaNames(AutoDownloadType.CHAT_WIFI));
	}

	/**
	 * Builds a space-separated list of the names whose flag is set; for flags {true, false, true,
	 * false} it returns the names at 0 and 2, each followed by a space. When no flag is set the
	 * string stays empty and the no_media text is returned instead.
	 */
	public final String getSelectedMediaNames(AutoDownloadType autoDownloadType) {
		String str = "";
		boolean[] flags = controller.settings.getAutoDownloadSettings(autoDownloadType);
		for (int i = 0; i < flags.length; ++i) {
			if (flags[i])
				str += mediaTypeNames[i] + " ";
		}
		return str.isEmpty() ? getString(R.string.no_media) : str;
	}
}
