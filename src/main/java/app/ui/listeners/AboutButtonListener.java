/*
 * Handles a tap on the About entry of the profile navigation menu. It closes the drawer and then
 * opens AboutActivity from the menu's context.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.AboutActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class AboutButtonListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public AboutButtonListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // The drawer is closed before the launch, so it stays closed even when startActivity
        // throws.
        ProfileNavigationMenu.closeDrawer(menu);
        Intent intent = new Intent(menu.context, AboutActivity.class);
        try {
            menu.context.startActivity(intent);
        } catch (Exception e) {
            // silence
        }
    }
}
