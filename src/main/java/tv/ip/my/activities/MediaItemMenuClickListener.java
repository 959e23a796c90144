/*
 * Shows a popup menu of actions for one recording item when its view is clicked. The chosen entry
 * goes to MediaItemMenuItemListener, which reads the adapter and item fields kept here to reach
 * the activity and the recording.
 */
package tv.ip.my.activities;

import android.view.View;
import android.widget.PopupMenu;

import app.model.RecordingItem;

import tv.ip.mano.R;

public class MediaItemMenuClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(adapter.activity, v);
            popupMenu.setOnMenuItemClickListener(new MediaItemMenuItemListener(MediaItemMenuClickListener.this));
            // Item ids: 1 rename, 2 delete, 3 resend
            if (item.uploadState == RecordingItem.UploadState.UPLOAD_FAILED) {
                // The resend entry is offered only when the item's upload failed. It takes order
                // 0, so it sorts above rename and delete, which both use order 1.
                popupMenu.getMenu().add(0, 3, 0, R.string.resend_item);
            }
            popupMenu.getMenu().add(0, 1, 1, R.string.rename);
            popupMenu.getMenu().add(0, 2, 1, R.string.delete_library_item);
            popupMenu.show();

    }

        public MediaItemMenuClickListener(MyMediaLibraryListActivity.LibraryAdapter adapter, RecordingItem item) {
            this.adapter = adapter;
            this.item = item;
        }

        public final MyMediaLibraryListActivity.LibraryAdapter adapter;
        public final RecordingItem item;
    }
