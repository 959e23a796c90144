/*
 * Drawer menu click handler that closes the navigation drawer and then starts GetExtraLifeActivity
 * from the menu's context, using an explicit intent with no extras.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.GetExtraLifeActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class ExtraLifeClickListener implements View.OnClickListener {

    private final ProfileNavigationMenu menu;

    public ExtraLifeClickListener(ProfileNavigationMenu profileNavigationMenu) {
        this.menu = profileNavigationMenu;
    }

    public void onClick(View v) {
        ProfileNavigationMenu.closeDrawer(this.menu);
        Intent intent = new Intent(this.menu.context, GetExtraLifeActivity.class);
        this.menu.context.startActivity(intent);
    }
}
