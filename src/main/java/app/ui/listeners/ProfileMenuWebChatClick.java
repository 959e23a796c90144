package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ProfileNavigationMenu;
import tv.ip.my.activities.WebChatSettingsActivity;

/**
 * Drawer entry that closes the drawer, then starts WebChatSettingsActivity from the menu's context
 * with no extras.
 */
public 
class ProfileMenuWebChatClick
  implements View.OnClickListener
{
  public final ProfileNavigationMenu menu;

  public ProfileMenuWebChatClick(ProfileNavigationMenu menu)
  {
    this.menu = menu;
  }

  @Override
  public
  void onClick(View v)
  {
    ProfileNavigationMenu.closeDrawer(this.menu);

    Intent webChatSettingsIntent = new Intent(this.menu.context, WebChatSettingsActivity.class);

    this.menu.context.startActivity(webChatSettingsIntent);
  }
}
