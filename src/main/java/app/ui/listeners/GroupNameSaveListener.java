/*
 * On dialog confirmation, writes the text field's value into the recording item's url and asks the
 * cloud stream controller to rename the library file. The call passes the item's title as the
 * current name and the new text, with null as the third argument. Both response branches are
 * empty, so the screen is not refreshed from this handler.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import app.cloud.command.CloudStreamController;
import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import app.model.RecordingItem;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class GroupNameSaveListener implements DialogInterface.OnClickListener {

    public final MyMediaLibraryListActivity activity;
    public final RecordingItem item;
    public final EditText input;

    public GroupNameSaveListener(MyMediaLibraryListActivity activity, RecordingItem item, EditText input) {
        this.activity = activity;
        this.item = item;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The item is updated locally before the request is sent, so a failed rename still leaves
        // the new text in item.url.
        item.url = input.getText().toString();
        CloudStreamController controller2 = activity.cloudStreamController;
        controller2.renameLibraryFile(item.title, item.url, null, new ResponseCallback<Void>() {
            @Override
            public void onSuccess(Void m) {
            }

            @Override
            public void onFailure(CommandResponse error) {
            }
        });
    }
}
