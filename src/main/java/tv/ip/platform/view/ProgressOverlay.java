/*
 * Non-cancelable dialog with the dialog_progress layout and no window background; show does
 * nothing once the owning activity is finishing.
 */
package tv.ip.platform.view;

import android.app.Activity;
import android.app.Dialog;

import tv.ip.platform.R;

public class ProgressOverlay extends Dialog {

	private final Activity activity;

	public ProgressOverlay(Activity activity) {
		super(activity);
		this.activity = activity;
		setContentView(R.layout.dialog_progress);
		getWindow().setBackgroundDrawable(null);
		setCancelable(false);
	}

	@Override
	public void show() {
		if (!activity.isFinishing()) {
			super.show();
		}
	}

}
