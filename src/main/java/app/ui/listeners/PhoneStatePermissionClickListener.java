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
		this.menu.session.phoneStateDisabled = true;
		
		if (((c.b.c.k_2) this.menu.context).getSupportFragmentManager().J() > 0) {
			((c.b.c.k_2) this.menu.context).getSupportFragmentManager().X();
		}
		
		c.l.b.c0 fm = ((c.b.c.k_2) this.menu.context).getSupportFragmentManager();
        c.l.b.a transaction = new c.l.b.a(fm);
        transaction.b(R.id.root, new PhoneStatePermissionFragment());
        transaction.d("phone_state_fragment");
        transaction.f();
	}
}
