/*
 * Shows cached classes on the main thread: it fills the room cache from stored data, points the
 * fragment's list at the cached rooms, runs the shared loaded hook, then refreshes the adapter and
 * stops the refresh spinner.
 */
package app.chat.ui;

import android.view.View;

import org.json.JSONException;

public class CacheLoadRunnable implements Runnable {

    public final ClassesListFragment fragment;

    public CacheLoadRunnable(ClassesListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            // A JSON error is ignored, so whatever the cache already holds is still shown.
            fragment.controller.roomDataCache.fillDataWithCache(false);
        } catch (JSONException ignored) {
        }
        fragment.classes = fragment.controller.roomDataCache.getRooms();
        fragment.loading = true;
        ClassesListFragment.onClassesLoaded(fragment);
        if (!fragment.classes.isEmpty()) {
            fragment.emptyListView.setVisibility(View.GONE);
        }
        fragment.adapter.notifyDataSetChanged();
        fragment.swipeRefresh.setRefreshing(false);
    }
}
