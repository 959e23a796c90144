package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.CreateGlassSessionActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

/**
 * Drawer entry that closes the drawer, then starts CreateGlassSessionActivity from the menu's
 * context with no extras.
 */
public 
class ProfileMenuGlassSessionClick
  implements View.OnClickListener
{
  public final ProfileNavigationMenu menu;

  public ProfileMenuGlassSessionClick(ProfileNavigationMenu menu)
  {
    this.menu = menu;
  }

  @Override
  public
  void onClick(View v)
  {
    ProfileNavigationMenu.closeDrawer(this.menu);

    Intent createGlassSessionIntent = new Intent(this.menu.context, CreateGlassSessionActivity.class);

    this.menu.context.startActivity(createGlassSessionIntent);
  }
}
