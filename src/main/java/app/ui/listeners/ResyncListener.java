/*
 * Dialog button handler that cancels the dialog and then calls the controller's resync. It passes
 * the user's own nick, false, and the negation of isSyncEnabled().
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class ResyncListener implements DialogInterface.OnClickListener {

    public final BaseVideoActivity owner;

    public ResyncListener(BaseVideoActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // The third argument is read at click time, so it reflects the sync state at that moment.
        owner.controller.resync(
                owner.controller.getOwnNick(),
                false,
                !owner.controller.isSyncEnabled()
        );
    }
}
