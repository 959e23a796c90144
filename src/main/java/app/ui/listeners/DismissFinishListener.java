/*
 * Dialog button listener that dismisses the dialog on any button and, when finishOnClick is set,
 * also finishes the owning activity.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class DismissFinishListener implements DialogInterface.OnClickListener {
	public final BaseActivity owner;
	public final boolean finishOnClick;

	@Override
	public void onClick(DialogInterface dlg, int btn) {
		dlg.dismiss();
		if (finishOnClick)
			owner.finish();
	}

	public DismissFinishListener(BaseActivity activity, boolean finishOnClick) {
		this.owner = activity;
		this.finishOnClick = finishOnClick;
	}
}
