/*
 * Applies a page result on the main thread, updating the room cache, the fragment's list and
 * paging flags, and then the UI.
 */
package app.chat.ui;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.ChatDatabase;
import app.util.Logger2;

public class LoadSuccessRunnable implements Runnable {

    public final ClassesPageCallback callback;
    public final JSONObject body;

    public LoadSuccessRunnable(ClassesPageCallback callback, JSONObject body) {
        this.callback = callback;
        this.body = body;
    }

    @Override
    public void run() {
        Logger2.info(ClassesListFragment.TAG, "loadClasses: onSuccess: page: " + callback.page);
        try {
            // Page 0 replaces the cached rooms and later pages append to them; a JSON error leaves
            // the cache as it was, and its rooms are still shown.
            if (callback.page == 0) {
                callback.fragment.controller.roomDataCache.fillData(body, false);
            } else {
                callback.fragment.controller.roomDataCache.appendData(body);
            }
        } catch (JSONException ignored) {
        }
        callback.fragment.classes = callback.fragment.controller.roomDataCache.getRooms();
        // A short result marks the end: page 1 with 87 rooms gives 100 > 87, so lastPage is set,
        // while 100 rooms would not set it. The flag is also stored as the cache completeness
        // setting.
        if ((callback.page + 1) * ClassesListFragment.LIMIT > callback.fragment.classes.size()) {
            callback.fragment.lastPage = true;
        }
        ChatDatabase.getInstance().setBooleanSetting("ROOM_CACHE_IS_COMPLETE",
            callback.fragment.lastPage);
        callback.fragment.loading = false;
        ClassesListFragment.onClassesLoaded(callback.fragment);
        if (!callback.fragment.classes.isEmpty()) {
            callback.fragment.emptyListView.setVisibility(View.GONE);
        }
        callback.fragment.adapter.notifyDataSetChanged();
        callback.fragment.swipeRefresh.setRefreshing(false);
        callback.fragment.bottomProgress.setVisibility(View.GONE);
    }
}
