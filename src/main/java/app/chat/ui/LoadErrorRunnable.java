/*
 * Ends a failed page load on the main thread by stopping both spinners; an exception, such as a
 * view not yet created, is ignored.
 */
package app.chat.ui;

import android.view.View;

public class LoadErrorRunnable implements Runnable {

    public final ClassesPageCallback callback;

    public LoadErrorRunnable(ClassesPageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.fragment.swipeRefresh.setRefreshing(false);
            callback.fragment.bottomProgress.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }
}
