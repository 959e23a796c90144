/*
 * Each click builds a fresh confirmation dialog from the menu's context; Yes closes the navigation
 * drawer before launching LabsActivity, and Cancel only dismisses.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import tv.ip.mano.R;
import tv.ip.my.activities.LabsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

/**
 * A {@link View.OnClickListener} that asks for confirmation and then opens the LabsActivity.
 */
public class LabsOptionsClickListener implements View.OnClickListener {
    /**
     * Supplies both the context used for the dialog and intent and the drawer closed on
     * confirmation.
     */
    public final ProfileNavigationMenu menu;

    public LabsOptionsClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(menu.context)
                .setTitle(R.string.btn_labs)
                .setMessage(R.string.advanced_options_alert_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The drawer is closed first, so it stays closed even if starting the
                        // activity fails.
                        ProfileNavigationMenu.closeDrawer(menu);
                        Intent intent = new Intent(menu.context, LabsActivity.class);
                        // Any failure to start the activity is swallowed, leaving the user on the
                        // current screen.
                        try {
                            menu.context.startActivity(intent);
                        } catch (Exception e) {
                            // No-op
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // A new dialog is created per click and no reference to it is kept.
        dialogBuilder.create().show();
    }
}
