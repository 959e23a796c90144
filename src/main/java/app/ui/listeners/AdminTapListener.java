/*
 * Counts taps on a view and reveals the menu's labsButton after ten of them. menu.tabIndex is the
 * counter shared with the menu, and menu.refreshRunnable is scheduled on menu.handler when the
 * first tap of a round arrives.
 */
package app.ui.listeners;

import android.view.View;

import app.cache.DefaultPageCache;
import tv.ip.my.activities.ProfileNavigationMenu;

public class AdminTapListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public AdminTapListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // A round starts only from zero, so the delayed runnable is posted once per round, 5000 ms
        // after the first tap.
        if (menu.tabIndex == 0) {
            menu.handler.postDelayed(menu.refreshRunnable, 5000);
        }
        menu.tabIndex++;
        // For example, taps one to nine raise tabIndex to 9, and the tenth tap reaches 10. That
        // shows the button, resets the counter and cancels the pending runnable.
        if (menu.tabIndex >= 10) {
            menu.labsButton.setVisibility(View.VISIBLE);
            DefaultPageCache.getInstance();
            menu.tabIndex = 0;
            menu.handler.removeCallbacks(menu.refreshRunnable);
        }
    }
}
