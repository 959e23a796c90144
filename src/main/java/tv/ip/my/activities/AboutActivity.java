package tv.ip.my.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.listeners.BaseActivity;

import tv.ip.mano.R;

// Drawer item "about": the app's name and version
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitle(getString(R.string.drawer_about));
		setSupportActionBar(toolbar);
		// getSupportActionBar is non-null here only because setSupportActionBar ran just above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView versionText = (TextView) findViewById(R.id.txt_version);
		// Shows the version label, a colon, a space, then settings.appVersion.
		versionText.setText(getString(R.string.version).concat(": ").concat(String.valueOf(controller.settings.appVersion)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow simply finishes this screen, returning to whatever opened it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
