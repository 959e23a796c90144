package app.ui.listeners;

import android.content.DialogInterface;

public class ResyncListener implements DialogInterface.OnClickListener {

    public final HostActivity owner;

    public ResyncListener(HostActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        owner.controller.resync(
                owner.controller.getNickname(),
                false,
                !owner.controller.isSyncEnabled()
        );
    }
}
