/*
 * Explains the phone-state permission and offers two buttons. Disable can save a setting so the
 * screen is not shown again, then closes with false; Continue closes with true. closeDialog pops
 * the screen. For true it calls the activity's onPermissionResult; otherwise it tells
 * AppController to disable phone state.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import tv.ip.mano.R;

public class PhoneStatePermissionFragment extends androidx.fragment.app.Fragment {

	public CheckBox notShowAgainBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_phone_state_permission,
				container, false);

		final Button btnDisable = (Button) v.findViewById(R.id.btn_disable);
		Button btnContinue = (Button) v.findViewById(R.id.btn_continue);
		notShowAgainBox = (CheckBox) v.findViewById(R.id.checkbox_not_show_again);
		
		btnDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The do-not-show setting is saved only on disable; continuing ignores the
				// checkbox.
				if(notShowAgainBox.isChecked())
					ChatDatabase.instance.setBooleanSetting("DISABLE_PHONE_STATE_PERMISSION", true);
				
				closeDialog(PhoneStatePermissionFragment.this, false);
			}
		});

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeDialog(PhoneStatePermissionFragment.this, true);
			}
		});

		return v;
	}

	public static void closeDialog(PhoneStatePermissionFragment ratingFragment,
			boolean isYesClicked) {
		// With no activity, or one that is finishing, nothing happens, including the callback or
		// the disable call.
		if (ratingFragment.getActivity() != null
				&& !ratingFragment.getActivity().isFinishing()) {
			try {
				// Errors from popping the back stack are ignored, so the result is still
				// delivered.
				ratingFragment.getActivity().getSupportFragmentManager().popBackStack();
			} catch (Exception e) {
			}
			if (isYesClicked) {
				// The activity must implement PermissionResultCallback; otherwise the cast fails
				// and the error is only printed.
				try {
					((PermissionResultCallback) ratingFragment
							.getActivity()).onPermissionResult();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				AppController.instance.disablePhoneState();
			}
		}
	}

	/**
	 * Implemented by the hosting activity to continue once the user chooses to proceed.
	 */
	public interface PermissionResultCallback {
		void onPermissionResult();
	}
}
