/*
 * Drawer menu click handler that closes the drawer and opens MyUserListActivity with EXTRA_TYPE 0;
 * UserListClickListener opens the same screen with 1.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class MyUsersClickListener implements View.OnClickListener {

    private final ProfileNavigationMenu menu;

    public MyUsersClickListener(ProfileNavigationMenu profileNavigationMenu) {
        this.menu = profileNavigationMenu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.closeDrawer(this.menu);
        Intent intent = new Intent(this.menu.context, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 0);
        this.menu.context.startActivity(intent);
    }
}
