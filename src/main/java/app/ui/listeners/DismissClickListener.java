package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyUserListActivity;

/**
 * A {@link DialogInterface.OnClickListener} implementation that dismisses the dialog when clicked.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    /**
     * Constructs a new listener that will dismiss the dialog when clicked.
     *
     * @param activity the activity that owns this listener (unused).
     */
    public DismissClickListener(MyUserListActivity activity) {
    }

    /**
     * Called when a button of the dialog is clicked.
     *
     * @param dialog the dialog that received the click.
     * @param which  the button that was clicked (e.g., {@link DialogInterface#BUTTON_NEUTRAL}).
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every value of which is handled the same way. dismiss(), unlike cancel(), does not fire
        // the dialog's cancel listener.
        dialog.dismiss();
    }
}
