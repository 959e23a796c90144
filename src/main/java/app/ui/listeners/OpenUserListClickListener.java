package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

/**
 * A {@link View.OnClickListener} that opens the MyUserListActivity.
 */
public class OpenUserListClickListener implements View.OnClickListener {
    public final ProfileNavigationMenu menu;

    /**
     * Constructs a new listener with the provided menu instance.
     *
     * @param menu The {@link ProfileNavigationMenu} instance that owns this listener.
     */
    public OpenUserListClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    /**
     * Called when the item is clicked.
     * This method closes the navigation drawer and starts the MyUserListActivity.
     *
     * @param view the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Close the drawer using the static helper method.
        ProfileNavigationMenu.closeDrawer(menu);

        // Start the MyUserListActivity with the list type extra.
        Intent intent = new Intent(menu.context, MyUserListActivity.class);
        // The key and the value 2 must match what MyUserListActivity reads.
        intent.putExtra("EXTRA_TYPE", 2);

        // Unlike LabsOptionsClickListener, a failed start is not caught here. The drawer has
        // already been closed.
        menu.context.startActivity(intent);
    }
}
