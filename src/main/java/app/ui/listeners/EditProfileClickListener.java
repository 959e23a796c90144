/*
 * Opens the profile screen in edit mode from the profile navigation menu: it closes the menu's
 * drawer, then starts ProfileActivity from the menu's context.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ProfileActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class EditProfileClickListener implements View.OnClickListener {
    private final ProfileNavigationMenu menu;

    public EditProfileClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.closeDrawer(menu);
        Intent intent = new Intent(menu.context, ProfileActivity.class);
        // The boolean extra is set to true, and the activity reads it under this exact key.
        intent.putExtra("EXTRA_EDIT_PROFILE", true);
        menu.context.startActivity(intent);
    }
}
