package tv.ip.my.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ServerSelectListener;
import app.ui.listeners.ServerSettingsSaveListener;

import tv.ip.mano.R;

// Advanced options: the servers (automatic or chosen by hand) and the service nicks the app connects to
public class LabsActivity extends BaseActivity {
	public Spinner serverList;
	public EditText sipServerInput;
	public EditText sipPortInput;
	public EditText masServerInput;
	public EditText quizServerInput;
	public EditText contentServerInput;
	public EditText cssNickInput;
	public EditText ppcsNickInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_labs);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitle(getString(R.string.btn_labs));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		serverList = (Spinner) findViewById(R.id.list_servers);
		sipServerInput = (EditText) findViewById(R.id.txt_sip_server);
		sipPortInput = (EditText) findViewById(R.id.txt_sip_port);
		masServerInput = (EditText) findViewById(R.id.txt_mas_server);
		quizServerInput = (EditText) findViewById(R.id.txt_quiz_server);
		contentServerInput = (EditText) findViewById(R.id.txt_content_server);
		cssNickInput = (EditText) findViewById(R.id.txt_css_nick);
		ppcsNickInput = (EditText) findViewById(R.id.txt_ppcs_nick);

		// These entries fill the server spinner, and the last entry stands for the user-defined
		// server.
		List<String> entries = controller.settings.audioInputOptions;
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverList.setAdapter(adapter);
		// Null when never saved, which leaves the spinner on its first entry.
		Long serverType = ChatDatabase.instance.getLongSetting("server_type_key");
		// The setting stores a ServerType ordinal, so reordering that enum changes what saved
		// values mean.
		if (serverType != null && serverType.intValue() == AppController.ServerType.USER_DEFINED.ordinal()) {
			// The user-defined option must stay the last entry of the list.
			serverList.setSelection(entries.size() - 1);
		}
		serverList.setOnItemSelectedListener(new ServerSelectListener(this, sipServerInput, sipPortInput, masServerInput,
				quizServerInput, contentServerInput, cssNickInput, ppcsNickInput, entries));

		findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing is saved until the user confirms. Cancel only dismisses the dialog.
				deprecatedDialog = new AlertDialog.Builder(LabsActivity.this)
						.setTitle(R.string.change_environment)
						.setMessage(R.string.change_environment_message)
						.setPositiveButton(R.string.apply, new ServerSettingsSaveListener(LabsActivity.this, sipServerInput,
								sipPortInput, masServerInput, quizServerInput, contentServerInput, cssNickInput, ppcsNickInput))
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		});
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
