/*
 * Asks the user to confirm and then requests a glass session for the current device from the
 * server. The button opens a confirmation dialog kept in deprecatedDialog; its positive button
 * calls createGlassSession, which replaces any open dialog with a progress dialog held in
 * authDialogHolder and posts an empty JSON object through the notification controller with a
 * GlassSessionCallback. Without a device id or auth token the controller's listener is told that
 * authentication is required instead.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.call.audio.NotificationController;
import app.call.audio.NotificationController;
import app.ui.listeners.GlassSessionCallback;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification.NotificationType;
import app.util.ProgressDialogManager;
import app.util.ProgressDialogManager.DialogType;

import okhttp3.RequestBody;

import org.json.JSONObject;

import tv.ip.mano.R;

public class CreateGlassSessionActivity extends BaseActivity {
	public Toolbar toolbar;
	public ImageView qrCodeImage;
	public TextView messageText;
	public Button createSessionButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_viewer);

		qrCodeImage = (ImageView) findViewById(R.id.qr_code);
		messageText = (TextView) findViewById(R.id.txt_message);
		createSessionButton = (Button) findViewById(R.id.btn_create_session);

		toolbar = (Toolbar) findViewById(R.id.app_bar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.mano_glass);
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
			setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CreateGlassSessionActivity.this.finish();
				}
			});
		}

		messageText.setText(R.string.create_glass_session_message_1);

		createSessionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes any dialog still open before deprecatedDialog is pointed at the new
				// confirmation dialog.
				dismissAuthDialog();
				deprecatedDialog = new AlertDialog.Builder(CreateGlassSessionActivity.this)
						.setMessage(R.string.create_glass_session_dialog_confirm_message)
						.setPositiveButton(R.string.create_glass_session_dialog_confirm_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Any exception from building or sending the request is only
								// printed; the confirmation dialog is already dismissed by then.
								try {
									createGlassSession(CreateGlassSessionActivity.this);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		});
	}

	public static void createGlassSession(CreateGlassSessionActivity self) {
		self.dismissAuthDialog();
		// The progress dialog is created with the value 60 * 1000 = 60000 and shown before the
		// credentials are checked.
		self.authDialogHolder = ProgressDialogManager.create(self, self, DialogType.DIALOG_TYPE_MAS_REQUEST, 60 * 1000);
		ProgressDialogManager.show(self.authDialogHolder, self);
		NotificationController notificationController = self.controller.notificationController;
		GlassSessionCallback callback = new GlassSessionCallback(self);
		String deviceId = notificationController.deviceId2;
		// Both the device id and the auth token are required; in the else branch the progress
		// dialog shown above stays open.
		if (deviceId != null && notificationController.authToken != null) {
			// A device id of abc gives the path /device/abc/glass.
			String path = String.format("/device/%s/glass", deviceId);
			// The request body is an empty JSON object, {}.
			JSONObject body = new JSONObject();
			notificationController.post2(path, RequestBody.create(NotificationController.jsonMediaType(), body.toString()), NotificationType.NOTIFICATION_CREATE_GLASS_SESSION, callback);
		} else {
			notificationController.listener.onAuthRequired();
		}
	}
}
