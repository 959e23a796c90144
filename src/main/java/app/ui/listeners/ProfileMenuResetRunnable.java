/*
 * Resets the profile menu to its first tab and cancels its pending refresh.
 */
package app.ui.listeners;

import tv.ip.my.activities.ProfileNavigationMenu;

public class ProfileMenuResetRunnable implements Runnable {
    private final ProfileNavigationMenu menu;

    public ProfileMenuResetRunnable(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void run() {
        menu.tabIndex = 0;
        // Drops queued refreshRunnable posts so none runs after the reset.
        menu.handler.removeCallbacks(menu.refreshRunnable);
    }
}
