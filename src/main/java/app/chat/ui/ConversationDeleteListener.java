/*
 * Runs when the user confirms the conversation dialog. It clears the stored messages for the
 * selected target, and also clears group data when the target is a group. It then marks the target
 * as no longer chatting, unregisters it from the controller and confirms its pending messages.
 * Finally it refreshes the badge and the list and closes the dialog.
 */
package app.chat.ui;

import android.content.DialogInterface;

import app.storage.ChatDatabase;
import app.util.MessageActions;

public class ConversationDeleteListener implements DialogInterface.OnClickListener {
    public final ConversationMenuItemListener menuListener;

    public ConversationDeleteListener(ConversationMenuItemListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MessageActions.clearConversation(menuListener.fragment.getActivity(), menuListener.conversation.target);
        if(menuListener.conversation.isGroup) {
            ChatDatabase.getInstance().clearGroup(menuListener.conversation.target);
        }
        ChatDatabase.getInstance().setUserChatting(menuListener.conversation.target, false);
        menuListener.fragment.controller.unregisterChatUser(menuListener.conversation.target);

        // Group and direct conversations confirm their messages through different controller
        // calls, chosen by the same isGroup flag as above.
        if(menuListener.conversation.isGroup) {
            menuListener.fragment.controller.confirmGroupMessages(menuListener.conversation.target, null);
        }
        else {
            menuListener.fragment.controller.confirmMessages(menuListener.conversation.target, null);
        }

        // The badge and list are refreshed only after all storage and controller changes above, so
        // they show the cleared conversation.
        menuListener.fragment.controller.refreshBadge();
        menuListener.fragment.loadConversationList();
        dialog.dismiss();
    }
}
