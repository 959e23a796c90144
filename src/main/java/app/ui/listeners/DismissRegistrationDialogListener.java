/*
 * Click listener that closes the registration activity's current dialog if one is set, then calls
 * submitPhoneRegistration(false) on that activity in every case.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyRegistrationActivity;

public class DismissRegistrationDialogListener implements View.OnClickListener {

	public final MyRegistrationActivity activity;

	public DismissRegistrationDialogListener(MyRegistrationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (this.activity.currentDialog != null) {
			this.activity.currentDialog.dismiss();
		}
		this.activity.submitPhoneRegistration(false);
	}
}
