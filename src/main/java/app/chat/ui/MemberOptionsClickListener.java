/*
 * Builds and shows the options popup for one audience member. Each item gets a numeric id that
 * MemberOptionsMenuListener switches on; it receives this listener to reach the item and adapter.
 * Which items appear depends on the current user's role and on who the target is.
 */
package app.chat.ui;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import app.call.audio.AppController;
import app.model.ChannelListItem;
import tv.ip.mano.R;

public class MemberOptionsClickListener implements View.OnClickListener {

    public final AudienceFragment.PersonListAdapter adapter;
    public final ChannelListItem item;

    public MemberOptionsClickListener(AudienceFragment.PersonListAdapter adapter, ChannelListItem item) {
        this.adapter = adapter;
        this.item = item;
	}

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(adapter.fragment.getActivity() , v);
        popup.setOnMenuItemClickListener(new MemberOptionsMenuListener(
        		MemberOptionsClickListener.this));
        
        // The collaboration toggle, ids 1 and 2, is offered only to non-guest moderators, even on
        // their own row.
        if (!AppController.instance.isGuest() &&
        		AppController.instance.canModerate()) {
    		if(!AppController.instance.isCollaborator(item.key)) {
                popup.getMenu().add(Menu.NONE, 1, 1, R.string.give_collaboration);
    		} else {
                popup.getMenu().add(Menu.NONE, 2, 1,
                			R.string.remove_collaboration);
    		}
    	}
        
        // The remaining items need an unrestricted user and a target other than oneself, with
        // names compared ignoring case.
        if (!AppController.instance.isRestricted() &&
        		!item.key.equalsIgnoreCase(AppController.instance.getOwnNick())) {
        	
            if (!AppController.instance.isGuest() &&
            		AppController.instance.canModerate()) {
            	// Ids 3 or 4 toggle admin status and id 7 bans. Like the collaboration items, they
            	// need a non-guest moderator.
            	if (!AppController.instance.isAdminName(item.key)) {
            		popup.getMenu().add(Menu.NONE, 3, 1, R.string.promote_admin);
                    
            	} else {
            		popup.getMenu().add(Menu.NONE, 4, 1, R.string.remove_admin);
                    
            	}
                popup.getMenu().add(Menu.NONE, 7, 1, R.string.ban);
        	
            }
            
            // Id 5 mutes the member and is offered to any non-guest.
            if (!AppController.instance.isGuest())
            	popup.getMenu().add(Menu.NONE, 5, 1, "Silenciar");
    
            // Id 6, kick, is offered to everyone who reaches this block.
            popup.getMenu().add(Menu.NONE, 6, 1, R.string.kick);
        }

        // The menu can be empty; for example, a guest opening their own row gets no items.
        popup.show();
    }
}
