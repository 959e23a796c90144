/*
 * Click handler that closes the registration activity's current dialog, if one is open, and moves
 * the registration flow to the phone register step.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.view.View;

import tv.ip.my.activities.MyRegistrationActivity;

public class PhoneRegisterClickListener implements View.OnClickListener {

    final MyRegistrationActivity activity;

    public PhoneRegisterClickListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = this.activity.currentDialog;
        // currentDialog is null when no dialog has been stored.
        if (dialog != null) {
            dialog.dismiss();
        }
        this.activity.showStep(MyRegistrationActivity.RegistrationStep.PHONE_REGISTER);
    }
}
