/*
 * Carries out the popup menu choice for a recording item, using the ids set by
 * MediaItemMenuClickListener: 1 opens the rename dialog, 2 the delete dialog, and 3 starts the
 * upload again through the adapter's activity.
 */
package tv.ip.my.activities;

import android.view.MenuItem;
import android.widget.PopupMenu;

public class MediaItemMenuItemListener implements PopupMenu.OnMenuItemClickListener {

        public MediaItemMenuItemListener(MediaItemMenuClickListener clickListener) {
            _clickListener = clickListener;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                MyMediaLibraryListActivity.showRenameDialog(_clickListener.adapter.activity, _clickListener.item);
                break;
                case 2:
                MyMediaLibraryListActivity.showDeleteDialog(_clickListener.adapter.activity, _clickListener.item);
                break;
                case 3:
                _clickListener.adapter.activity.uploadItem(_clickListener.item);
            }
                // Every id, listed or not, returns false here, so the menu item is reported as not
                // consumed.
                return false;
        }

        public final MediaItemMenuClickListener _clickListener;
    }
