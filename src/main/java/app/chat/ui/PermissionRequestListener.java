/*
 * Dialog handler that records the requester as the fragment's userName, then checks the
 * permissions a call needs and passes the result to the matching listener.
 */
package app.chat.ui;

import android.Manifest;
import android.content.DialogInterface;

import app.model.CallRequest;

public class PermissionRequestListener implements DialogInterface.OnClickListener {

	public final NotificationListFragment owner;
	public final CallRequest item;

	public PermissionRequestListener(NotificationListFragment incomingListFragment,
			CallRequest item) {
		this.owner = incomingListFragment;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		owner.userName = item.source;
		// Media type 2 needs only the microphone. Any other type also asks for the camera and uses
		// the video listener.
		if (item.mediaType == 2) {

			NotificationListFragment.checkPermissions(owner, owner.audioPermissionListener,
					new String[] { Manifest.permission.RECORD_AUDIO });
		} else {
			NotificationListFragment.checkPermissions(owner, owner.videoPermissionListener,
					new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA });
		}
	}
}
