/*
 * Shows the "extra life" dialog from the profile navigation menu. Any dialog already held in
 * menu.dialog is dismissed first, and the new one is stored there, so the menu tracks one dialog
 * at a time. The close button only cancels. The share button closes the drawer and builds an
 * invite link from the stored invite_token. It then offers a plain-text share through the system
 * chooser.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.call.audio.AppController;
import app.storage.ChatDatabase;
import tv.ip.mano.R;
import tv.ip.my.activities.ProfileNavigationMenu;

public class ExtraLifeDialogListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public ExtraLifeDialogListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        if (menu.dialog != null) {
            menu.dialog.dismiss();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(menu.context);
        builder.setTitle(menu.context.getString(R.string.extra_life_title));
        // The message template is filled with the current user's own nick from AppController.
        builder.setMessage(String.format(menu.context.getString(R.string.extra_life_message), AppController.instance.getOwnNick()));
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProfileNavigationMenu.closeDrawer(menu);
                // The token is read from the local settings store when Share is pressed, not when
                // the dialog is built.
                String token = ChatDatabase.instance.getStringSetting(
                        "invite_token"
                );
                // The link is the invite_url resource with the token appended directly, without a
                // separator.
                String url = menu.context.getString(R.string.invite_url) +
                        token;
                // Four values fill the template in order: own nick, server userName, app name and
                // the link.
                String message = String.format(menu.context.getString(R.string.invite_to_quiz_msg2),
                        AppController.instance.getOwnNick(),
                        AppController.instance.settings.serverInfo.userName,
                        menu.getResources().getString(R.string.app_name),
                        url);
                String title = String.format(menu.context.getString(R.string.invite_to_quiz_subject),
                        menu.getResources().getString(R.string.app_name));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                // Going through createChooser lets the user pick the target app each time instead
                // of using a default.
                Intent chooser = Intent.createChooser(sendIntent, menu.context.getString(R.string.share_title));
                menu.context.startActivity(chooser);
                // The dialog is cancelled only after startActivity returns; if the launch throws,
                // the dialog stays open.
                dialog.cancel();
            }
        });
        try {
            // If show() throws, the exception is dropped and menu.dialog is not reassigned.
            menu.dialog = builder.show();
        } catch (RuntimeException e) {
        }
    }
}
