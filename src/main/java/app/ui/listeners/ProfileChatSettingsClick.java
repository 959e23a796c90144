package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ChatSettingsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

/**
 * Drawer entry for chat settings. It closes the drawer, then starts ChatSettingsActivity from the
 * menu's context with no extras.
 */
public
class ProfileChatSettingsClick
  implements View.OnClickListener
{
  public final ProfileNavigationMenu menu;

  public ProfileChatSettingsClick(ProfileNavigationMenu menu)
  {
    this.menu = menu;
  }

  @Override
  public void onClick(View v)
  {
    ProfileNavigationMenu.closeDrawer(this.menu);

    Intent webChatSettingsIntent = new Intent(this.menu.context, ChatSettingsActivity.class);

    this.menu.context.startActivity(webChatSettingsIntent);
  }
}
