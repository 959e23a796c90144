/*
 * Account settings screen offering three actions, each confirmed through an AlertDialog: log out,
 * clear cached data and restart, or change the password. onCreate sets up the toolbar with an up
 * arrow, then attaches click listeners that build their dialogs on demand. The logout and
 * clear-cache listeners store their dialog on the inherited deprecatedDialog field. The password
 * dialog is assembled in code from density-scaled layout params, and its buttons are wired only
 * after it is shown. Pressing the home arrow finishes the activity.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import app.ui.listeners.BaseActivity;
import app.util.AppHelper;
import app.ui.listeners.ChangePasswordClickListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import app.ui.listeners.PasswordToggleListener;
import app.ui.listeners.DismissDialogClickListener;


import tv.ip.analytics.Analytics;
import tv.ip.mano.R;

public class AccountOptionsActivity extends BaseActivity {

	public Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_options);

		// The toolbar and action bar are each null-checked, so a layout without app_bar just shows
		// no title or up arrow.
		this.toolbar = (Toolbar)findViewById(R.id.app_bar);
		if (toolbar != null) {
			toolbar.setTitle(getString(R.string.account));
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null)
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Button btnOut = (Button)findViewById(R.id.btn_logout);
		Button btnClearCache = (Button)findViewById(R.id.btn_clear_cache);
		Button btnChangePassword = (Button)findViewById(R.id.btn_change_password);

		// Logout asks for confirmation first; Cancel does nothing beyond closing the dialog.
		btnOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder zDialog = new AlertDialog.Builder(Objects.requireNonNull(AccountOptionsActivity.this));
				AccountOptionsActivity.this.deprecatedDialog = zDialog.setTitle(R.string.logout_dialog_title)
						.setMessage(R.string.logout_dialog_message)
						.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
		                                    int which) {

								try {
									// A missing Analytics instance is turned into an exception
									// that the empty catch swallows, as is any failure in logout
									// itself, so analytics problems never stop the logout.
									Analytics analytics = Analytics.instance;
									if (analytics == null) {
										throw new Exception("Analytics must be initialised by Analytics.init(ctx) at Application class");
									}
									analytics.logout();
								} catch (Exception ignored) {}

								// Device unregistration runs whether or not the analytics logout
								// succeeded.
								controller.notificationController.unregisterDevice(false, false);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});

		// Clearing cache wipes the cache directory, stored data, image caches and controller
		// state, then restarts the process so nothing held in memory survives.
		btnClearCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder zDialog = new AlertDialog.Builder(Objects.requireNonNull(AccountOptionsActivity.this));
				AccountOptionsActivity.this.deprecatedDialog = zDialog.setTitle(R.string.clear_cache_dialog_title)
						.setMessage(R.string.clear_cache__dialog_message)
						.setPositiveButton(R.string.clear_cache, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
		                                    int which) {
								AccountOptionsActivity activity = AccountOptionsActivity.this;

								try {
									// A failed directory delete is only printed; the remaining
									// steps still run.
									AppHelper.deleteDir(activity.getCacheDir());
								}
								catch (Exception e) {
									e.printStackTrace();
								}

								AppHelper.clearStoredData();

								// Fresco's image caches are cleared separately from the cache
								// directory, followed by controller.reset.
								Fresco.getImagePipeline().clearCaches();
								controller.reset();

								// The WebView may be absent; when present it is reloaded before
								// the restart.
								WebView webView = controller.webView;
								if (webView != null)
									webView.reload();

								// restart the app from its launch activity
								try {
									// makeRestartActivityTask starts the launch activity as the
									// root of a new, cleared task, and exit(0) then ends this
									// process so the app starts fresh. If the package has no
									// launch intent, getComponent throws, the catch prints it, and
									// the app keeps running without a restart.
									Intent mStartActivity = Intent.makeRestartActivityTask(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent());
									activity.startActivity(mStartActivity);
									Runtime.getRuntime().exit(0);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});

		// The password dialog is rebuilt on every click, so its fields start empty each time.
		btnChangePassword.setVisibility(View.VISIBLE);
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AppHelper database = AppHelper.instance;
				final AccountOptionsActivity owner = AccountOptionsActivity.this;

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(owner);
				alertDialog.setTitle(owner.getString(R.string.change_password));

				ScrollView scrollView = new ScrollView(owner);
				LinearLayout layout = new LinearLayout(owner);
				layout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Pixel sizes are dp values times screen density; at density 2.0 the fields get 48
				// px side margins and 6 px top and bottom margins.
				float scale = owner.getResources().getDisplayMetrics().density;
				int dpMargin = (int) (24.0F * scale);
				int dpVertical = (int) (3.0F * scale);
				editParams.setMargins(dpMargin, dpVertical, dpMargin, dpVertical);

				LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int dpLabelMarginTop = (int)(16.0F * scale);
				// A negative bottom margin on each label (-16 px at density 2.0) pulls the field
				// below it up toward the label.
				int dpLabelMarginBot = (int)(-8.0F * scale);
				labelParams.setMargins(dpMargin, dpLabelMarginTop, dpMargin, dpLabelMarginBot);

				LinearLayout.LayoutParams errParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int dpErrMargin = (int)(8.0F * scale);
				errParams.setMargins(dpMargin, dpErrMargin, dpMargin, dpErrMargin);

				RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// The eye buttons reuse the 16 dp label-top value as their right margin, placing
				// them inside the right edge of the field.
				buttonParams.setMargins(0, 0, dpLabelMarginTop, 0);

				final TextView txtPassword = new TextView(owner),
						txtNewPass = new TextView(owner),
						txtConfPass = new TextView(owner);

				final EditText editPassword = new EditText(owner),
						editNewPass = new EditText(owner),
						editConfPass = new EditText(owner);

				final ImageButton eyePassword = new ImageButton(owner),
						eyeNewPass = new ImageButton(owner),
						eyeConfPass = new ImageButton(owner);

				final TextView errorView = new TextView(owner);

				txtPassword.setText(R.string.current_password);
				txtNewPass.setText(R.string.new_password);
				txtConfPass.setText(R.string.confirm_password);

				// All three fields start with masked password input; the eye buttons get
				// PasswordToggleListener instances further down.
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editPassword.setLayoutParams(editParams);
				editNewPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editNewPass.setLayoutParams(editParams);
				editConfPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editConfPass.setLayoutParams(editParams);

				eyePassword.setImageDrawable(ContextCompat.getDrawable(owner, R.drawable.ic_visibility_grey_24dp));
				eyePassword.setBackgroundColor(ContextCompat.getColor(owner, R.color.transparent));
				eyePassword.setLayoutParams(buttonParams);
				eyeNewPass.setImageDrawable(ContextCompat.getDrawable(owner, R.drawable.ic_visibility_grey_24dp));
				eyeNewPass.setBackgroundColor(ContextCompat.getColor(owner, R.color.transparent));
				eyeNewPass.setLayoutParams(buttonParams);
				eyeConfPass.setImageDrawable(ContextCompat.getDrawable(owner, R.drawable.ic_visibility_grey_24dp));
				eyeConfPass.setBackgroundColor(ContextCompat.getColor(owner, R.color.transparent));
				eyeConfPass.setLayoutParams(buttonParams);

				// Each label is followed by a RelativeLayout holding its field with the eye button
				// aligned right over it, in the order current, new, then confirm password.
				layout.addView(txtPassword, labelParams);
				RelativeLayout editLayout = new RelativeLayout(owner);
				editLayout.addView(editPassword, editParams);
				editLayout.addView(eyePassword, buttonParams);
				layout.addView(editLayout);
				layout.addView(txtNewPass, labelParams);
				RelativeLayout editLayout2 = new RelativeLayout(owner);
				editLayout2.addView(editNewPass, editParams);
				editLayout2.addView(eyeNewPass, buttonParams);
				layout.addView(editLayout2);
				layout.addView(txtConfPass, labelParams);
				RelativeLayout editLayout3 = new RelativeLayout(owner);
				editLayout3.addView(editConfPass, editParams);
				editLayout3.addView(eyeConfPass, buttonParams);
				layout.addView(editLayout3);
				// The error line keeps a 48 dp minimum height, reserving room for a message below
				// the fields.
				int dpErrHeight = (int) (48.0F * scale);
				errorView.setMinHeight(dpErrHeight);
				layout.addView(errorView, errParams);

				scrollView.addView(layout);
				alertDialog.setView(scrollView);

				eyePassword.setOnClickListener(new PasswordToggleListener(database, editPassword, eyePassword, owner));
				eyeNewPass.setOnClickListener(new PasswordToggleListener(database, editNewPass, eyeNewPass, owner));
				eyeConfPass.setOnClickListener(new PasswordToggleListener(database, editConfPass, eyeConfPass, owner));

				// Buttons get null listeners here and are rewired after show, because getButton
				// returns them only once the dialog exists, and a listener set directly on the
				// button does not dismiss the dialog on its own.
				alertDialog.setPositiveButton(owner.getString(R.string.change_password), null);
				alertDialog.setNegativeButton(owner.getString(R.string.cancel), null);
				// Back presses and outside taps cannot close the dialog; only its two buttons can.
				alertDialog.setCancelable(false);

				try {
					final AlertDialog alert = alertDialog.create();
					alert.show();

					alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ChangePasswordClickListener(database, editPassword, editNewPass, editConfPass, owner, errorView, alert));
					alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DismissDialogClickListener(database, alert));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow reports android.R.id.home, which closes this screen; other items
		// go to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
