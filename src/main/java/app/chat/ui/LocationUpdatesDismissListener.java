/*
 * Aborts a pending location request when its dialog button is clicked. The fragment is flagged as
 * cancelled, stops receiving location updates, and has its pending timeout callback removed.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class LocationUpdatesDismissListener implements DialogInterface.OnClickListener {
    public final BaseChatFragment fragment;

    public LocationUpdatesDismissListener(BaseChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.locationCancelled = true;
        fragment.locationManager.removeUpdates(fragment);
        fragment.locationHandler.removeCallbacks(fragment.locationTimeout);
    }
}
