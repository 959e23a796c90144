package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.call.audio.UserAccount;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.LocationSettingsClickListener;
import app.ui.listeners.SyncToggleListener;
import app.util.ChatNotification;
import tv.ip.permission.PermissionListener;

import tv.ip.mano.R;

// Edit profile (drawer, video screen; extra EXTRA_EDIT_PROFILE): own avatar (CropImageActivity) and location sharing;
// with EXTRA_EDIT_PROFILE the name and e-mail can be changed and are saved (POST /device/%s/set)
public class ProfileActivity extends BaseActivity {
	public SimpleDraweeView avatarView;
	public SwitchCompat locationSwitch;
	public EditText nameEdit;
	public EditText emailEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitle(getString(R.string.drawer_edit_profile));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		UserAccount account = controller.settings.serverInfo;
		TextView nameView = (TextView) findViewById(R.id.txt_name);
		nameView.setText(account.userName);
		((TextView) findViewById(R.id.txt_nick)).setText(controller.getOwnNick());

		nameEdit = (EditText) findViewById(R.id.edit_name);
		emailEdit = (EditText) findViewById(R.id.edit_email);
		// Only with EXTRA_EDIT_PROFILE set to true do the editable name, the e-mail and the save
		// button appear. Without it the name stays as read-only text and nothing can be saved.
		if (getIntent().getBooleanExtra("EXTRA_EDIT_PROFILE", false)) {
			nameView.setVisibility(View.GONE);
			nameEdit.setVisibility(View.VISIBLE);
			nameEdit.setText(account.userName);
			emailEdit.setVisibility(View.VISIBLE);
			emailEdit.setText(account.email);
			Button saveButton = (Button) findViewById(R.id.btn_save_profile);
			saveButton.setVisibility(View.VISIBLE);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveProfile();
				}
			});
		}

		avatarView = (SimpleDraweeView) findViewById(R.id.img_avatar);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ProfileActivity.this, CropImageActivity.class));
			}
		});

		locationSwitch = (SwitchCompat) findViewById(R.id.btn_switch_location);
		locationSwitch.setChecked(controller.isSharingLocation());
		locationSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In onClick the switch already holds its new state. Turning it on asks for both
				// location permissions first, and sharing changes only once they are granted.
				// Turning it off needs no permission.
				if (locationSwitch.isChecked()) {
					requestPermissions(locationPermissionListener, "android.permission.ACCESS_COARSE_LOCATION",
							"android.permission.ACCESS_FINE_LOCATION");
				} else {
					setLocationSharing();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The avatar is reloaded on every resume, so a picture set in CropImageActivity shows when
		// the user comes back.
		avatarView.setImageURI(controller.settings.getUserAvatarUrl(controller.getOwnNick()));
	}

	// sends the name and e-mail to the account (an empty e-mail is not sent); when the server takes them they are kept
	// in the saved account and the screen closes, else the error is shown
	public void saveProfile() {
		final String name = nameEdit.getText().toString().trim();
		final String email = emailEdit.getText().toString().trim();
		// The name is trimmed first, so one made only of spaces is refused like an empty one and
		// nothing is sent.
		if (name.isEmpty()) {
			nameEdit.setError(getString(R.string.invalid_name_message));
			return;
		}
		final UserAccount account = controller.settings.serverInfo;
		JSONObject profile = new JSONObject();
		try {
			profile.put("name", name);
			if (!email.isEmpty()) {
				profile.put("email", email);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		controller.notificationController.registerDevice(profile.toString(), account.userId, account.token, new JsonResponseCallback() {
			@Override
			public void onSuccess(Object data, ChatNotification.NotificationType type) {
				// The account update and finish() run on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						account.setUserName(name, false);
						// The e-mail is stored in the account even when empty, though an empty one
						// was left out of the request.
						account.setEmail(email, true);
						finish();
					}
				});
			}

			@Override
			public void onError(ApiException error, Object data, ChatNotification.NotificationType type) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ProfileActivity.this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	public void setLocationSharing() {
		boolean sharing = locationSwitch.isChecked();
		controller.settings.lastLocationTime = 0L;
		controller.settings.serverInfo.setSharingLocation(sharing, true);
		if (!sharing) {
			// Turning sharing off reports 0.0, 0.0 as the location.
			controller.updateLocation(0.0, 0.0);
		} else if (!controller.canEnableLocation()) {
			deprecatedDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage("Localização desabilitada, deseja habilitar?")
					.setPositiveButton("Ok", new LocationSettingsClickListener(this))
					.setNegativeButton("Cancelar", new SyncToggleListener(this))
					.show();
		}
	}

	public PermissionListener locationPermissionListener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			setLocationSharing();
		}

		@Override
		public void onPermissionDenied(ArrayList<String> deniedPermissions) {
			// A denial turns sharing off in the account and unchecks the switch, so screen and
			// account agree.
			controller.settings.serverInfo.setSharingLocation(false, true);
			locationSwitch.setChecked(false);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
