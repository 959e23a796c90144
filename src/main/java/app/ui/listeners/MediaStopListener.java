/*
 * Deletes a media library item in two requests after the user confirms. It first sends a STOP
 * player command. When that succeeds, it asks the controller to update the library file named by
 * the item title, with a MediaDeleteCallback that removes the item from the list. A failed stop
 * ends the chain with no message.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandResponse;
import app.cloud.command.CommandType;
import app.cloud.command.ResponseCallback;
import app.model.RecordingItem;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaStopListener implements DialogInterface.OnClickListener {

    /**
     * Public because MediaDeleteCallback reads activity and item from this listener.
     */
    public final MyMediaLibraryListActivity activity;
    public final RecordingItem item;

    public MediaStopListener(MyMediaLibraryListActivity activity, RecordingItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes at once, before any request has answered.
        dialog.dismiss();
        CloudStreamController controller2 = activity.cloudStreamController;
        CommandType type = CommandType.STOP;
        ResponseCallback<Void> c = new ResponseCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                activity.cloudStreamController.updateLibraryFile(item.title, new MediaDeleteCallback(MediaStopListener.this));
            }

            @Override
            public void onFailure(CommandResponse error) {
            }
        };
        controller2.sendPlayerCommand(type, c);
    }
}
