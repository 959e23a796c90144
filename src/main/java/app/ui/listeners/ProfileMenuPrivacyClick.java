package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyPrivacySettingsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

/**
 * Drawer entry that closes the drawer, then starts MyPrivacySettingsActivity from the menu's
 * context with no extras.
 */
public
class ProfileMenuPrivacyClick
  implements View.OnClickListener
{
  public final ProfileNavigationMenu menu;

  public ProfileMenuPrivacyClick(ProfileNavigationMenu menu)
  {
    this.menu = menu;
  }

  @Override
  public
  void onClick(View v)
  {
    ProfileNavigationMenu.closeDrawer(this.menu);

    Intent myChannelsIntent = new Intent(this.menu.context, MyPrivacySettingsActivity.class);

    this.menu.context.startActivity(myChannelsIntent);
  }
}
