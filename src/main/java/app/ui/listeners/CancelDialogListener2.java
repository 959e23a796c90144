/*
 * Dialog button listener that cancels the dialog; the activity argument is not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class CancelDialogListener2 implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public CancelDialogListener2(BaseVideoActivity hostActivity2) {
	}

}
