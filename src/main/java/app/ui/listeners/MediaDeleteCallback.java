/*
 * Finishes deleting a media library item after the file update request returns, reading the
 * activity and item through the MediaStopListener that created it. Success removes the item and
 * refreshes the list.
 */
package app.ui.listeners;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaDeleteCallback implements ResponseCallback<Void> {

    public final MediaStopListener parent;

    public MediaDeleteCallback(MediaStopListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Void nothing) {
        parent.activity.libraryItems.remove(parent.item);
        parent.activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(CommandResponse error) {
        // Only a reason of "player error", ignoring case, shows the delete error dialog; other
        // failures are silent. error.reason must be non-null here.
        if (error.reason.equalsIgnoreCase("player error")) {
            MyMediaLibraryListActivity.showDeleteErrorDialog(parent.activity, parent.item);
        }
    }
}
