package app.ui.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.util.AppHelper;
import app.util.ChatNotification;
import tv.ip.mano.R;

// Confirm button of the change password dialog (AccountOptionsActivity): the new password (typed twice, at least
// 4 characters like on sign-up) goes to the account with POST /device/%s/set; the dialog closes when the server
// takes it (the account and the requests then use the new one) and shows the error otherwise.
public class ChangePasswordClickListener implements View.OnClickListener {
    public final AppHelper helper;
    public final EditText passwordEdit;
    public final EditText newPasswordEdit;
    public final EditText confirmEdit;
    public final Activity owner;
    public final TextView errorView;
    public final AlertDialog dialog;

    public ChangePasswordClickListener(AppHelper helper, EditText passwordEdit, EditText newPasswordEdit, EditText confirmEdit,
                                       Activity owner, TextView errorView, AlertDialog dialog) {
        this.helper = helper;
        this.passwordEdit = passwordEdit;
        this.newPasswordEdit = newPasswordEdit;
        this.confirmEdit = confirmEdit;
        this.owner = owner;
        this.errorView = errorView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Neither field is trimmed, so leading or trailing spaces are part of the password.
        String password = passwordEdit.getText().toString();
        final String newPassword = newPasswordEdit.getText().toString();
        // The current password must not be empty; the new one needs at least 4 characters and must
        // equal the confirmation exactly.
        if (password.isEmpty() || newPassword.length() < 4 || !newPassword.equals(confirmEdit.getText().toString())) {
            errorView.setText(R.string.invalid_password_message);
            return;
        }
        // Clears an earlier error before the request goes out.
        errorView.setText("");
        final AppController controller = AppController.instance;
        JSONObject profile = new JSONObject();
        try {
            profile.put("password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // signed with the typed current password (SHA1, as setAuthToken signs), so the server refuses a wrong one;
        // the requests after it are signed with the saved one again
        controller.notificationController.setAuthToken(password);
        controller.notificationController.registerDevice(profile.toString(), controller.getLoginUser(), controller.getLoginPassword(),
                new JsonResponseCallback() {
                    @Override
                    public void onSuccess(Object data, ChatNotification.NotificationType type) {
                        // later requests are signed with the new password, and the saved account keeps it
                        controller.settings.serverInfo.setToken(newPassword, true);
                        controller.notificationController.deviceKey = newPassword;
                        controller.notificationController.setAuthToken(newPassword);
                        owner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog closes only on success, so the user can retry after
                                // an error without typing everything again.
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError(ApiException error, Object data, ChatNotification.NotificationType type) {
                        owner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A wrong current password and any other failure show the same
                                // message, and the dialog stays open.
                                errorView.setText(R.string.invalid_password_message);
                            }
                        });
                    }
                });
        // Put back right after registerDevice is called, not after the answer; on success the
        // callback switches it to the new password.
        controller.notificationController.setAuthToken(controller.getLoginPassword());
    }
}
