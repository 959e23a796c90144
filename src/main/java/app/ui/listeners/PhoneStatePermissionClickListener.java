/*
 * Menu click handler that reopens the phone-state permission screen. It closes the drawer, deletes
 * the stored DISABLE_PHONE_STATE_PERMISSION setting and sets the sponsor controller's
 * phoneStatePermissionDenied flag. It then adds PhoneStatePermissionFragment over R.id.root on the
 * back stack.
 */
package app.ui.listeners;

import android.view.View;

import app.chat.ui.PhoneStatePermissionFragment;
import app.storage.ChatDatabase;
import tv.ip.mano.R;
import tv.ip.my.activities.ProfileNavigationMenu;

public class PhoneStatePermissionClickListener implements View.OnClickListener {

	public final ProfileNavigationMenu menu;

	public PhoneStatePermissionClickListener(ProfileNavigationMenu menu) {
		this.menu = menu;
	}

	@Override
	public void onClick(View v) {
		ProfileNavigationMenu.closeDrawer(this.menu);
		ChatDatabase.instance.deleteSetting("DISABLE_PHONE_STATE_PERMISSION");
		this.menu.session.sponsorController.phoneStatePermissionDenied = true;
		
		// Pops only the top back-stack entry, so at most one earlier fragment is removed before
		// the new one is added.
		if (((androidx.appcompat.app.AppCompatActivity) this.menu.context).getSupportFragmentManager().getBackStackEntryCount() > 0) {
			((androidx.appcompat.app.AppCompatActivity) this.menu.context).getSupportFragmentManager().popBackStack();
		}
		
		// menu.context must be an AppCompatActivity, or these casts throw ClassCastException.
		androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) this.menu.context).getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.root, new PhoneStatePermissionFragment());
        transaction.addToBackStack("phone_state_fragment");
        // commitAllowingStateLoss commits even after the activity's state was saved, accepting
        // that the transaction may be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
	}
}
