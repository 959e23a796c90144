/*
 * Carries out the member action picked from the popup built by MemberOptionsClickListener, using
 * that listener's item key and AppController's current channel.
 */
package app.chat.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.call.audio.AppController;

public class MemberOptionsMenuListener implements PopupMenu.OnMenuItemClickListener {

    private final MemberOptionsClickListener clickListener;

    public MemberOptionsMenuListener(MemberOptionsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // When a collaboration notice exists the third argument is false; otherwise it is
                // true.
                if (AppController.instance.hasCollabNotice())
                	AppController.instance.setCollaborator(clickListener.item.key, true, false);
                else
                	AppController.instance.setCollaborator(clickListener.item.key, true, true);
                break;
            case 2:
                // The third argument is true only while the member is still a collaborator.
                if (AppController.instance.isCollaborator(clickListener.item.key))
                	AppController.instance.setCollaborator(clickListener.item.key, false, true);
                else
                	AppController.instance.setCollaborator(clickListener.item.key, false, false);
                break;
            case 3:
            	// Ids 3 and 4 grant or revoke operator mode for this member on the current
            	// channel.
            	AppController.instance.setChannelMode(AppController.instance.channelName, "+o", this.clickListener.item.key);
                break;
            case 4:
            	AppController.instance.setChannelMode(AppController.instance.channelName, "-o", this.clickListener.item.key);
                break;
            case 7:
            	AppController.instance.banUser(clickListener.item.key);
            	// falls through: a banned user is kicked as well
            case 6:
            	// Kick passes the key and an empty text to the fragment host's showMessage.
            	clickListener.adapter.fragment.host.showMessage(clickListener.item.key, "");
                break;
            case 5:
            	// Mute marks the member as banned in the current channel; the ban-list screen
            	// lifts this with false.
            	AppController.instance.setUserBanned(AppController.instance.channelName, clickListener.item.key, true);
            	break;
        }
        // Returning false leaves the click unconsumed by this listener.
        return false;
    }
}
