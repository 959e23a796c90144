/*
 * Positive action of a confirmation dialog. It closes the dialog and asks the host's clsController
 * to add value to the playlist. When the controller reports success, the host reloads its room
 * info.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import app.model.RecordingItem;

public class ConfirmSubmitListener implements DialogInterface.OnClickListener {

    /**
     * host supplies both the controller that performs the add and the room reload that runs
     * afterwards.
     */
    public final BaseVideoActivity host;
    /**
     * value is the string handed unchanged to addFileToPlaylist.
     */
    public final String value;

    public ConfirmSubmitListener(BaseVideoActivity host, String value) {
        this.host = host;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is cancelled first, so it is gone before the asynchronous response arrives.
        dialog.cancel();
        host.clsController.addFileToPlaylist(value, new ResponseCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                final RecordingItem item = (RecordingItem)responseObject;
                host.loadRoomInfo();
            }

            @Override
            public void onFailure(CommandResponse response) {
            }
        });
    }
}
