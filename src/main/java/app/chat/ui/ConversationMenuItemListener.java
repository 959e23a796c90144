/*
 * Opens a yes/cancel confirmation dialog when a conversation's menu item is clicked. The dialog's
 * wording is built from the action label. The confirm button gets a ConversationDeleteListener
 * holding this listener, which reads the fragment and conversation fields from it; cancel only
 * closes the dialog.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import app.model.ChatMessage2;

public class ConversationMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final ConversationListFragment fragment;
    public final String action;
    public final ChatMessage2 conversation;

    public ConversationMenuItemListener(ConversationListFragment fragment, String action, ChatMessage2 conversation) {
        this.fragment = fragment;
        this.action = action;
        this.conversation = conversation;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The title uses the action as given followed by " Conversa"; the question and the confirm
        // button use it lower-cased.
        AlertDialog dlg = new AlertDialog.Builder(fragment.getActivity()).setTitle(action + " Conversa").
                setMessage(
                        "Deseja realmente " + action.toLowerCase() + " a conversa selecionada?")
                .setPositiveButton("Sim, " + action.toLowerCase() + "!", new ConversationDeleteListener(this))
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dlg.show();
        // Returning false leaves the menu click unconsumed, as the menu listener contract defines.
        return false;
    }
}
