/*
 * Dialog button handler that asks the video activity to request its Tx permissions again,
 * whichever button was pressed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class ReloadClickListener implements DialogInterface.OnClickListener {
    private final BaseVideoActivity activity;

    public ReloadClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestTxPermissions();
    }
}
