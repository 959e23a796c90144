package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.AccountOptionsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

// Account item of the drawer: opens the account options (logout, clear cache, change password)
public class AccountOptionsClickListener implements View.OnClickListener {
    private final ProfileNavigationMenu menu;

    public AccountOptionsClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    /**
     * The drawer closes before the account options open.
     */
    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.closeDrawer(menu);
        menu.context.startActivity(new Intent(menu.context, AccountOptionsActivity.class));
    }
}
