/*
 * Dialog button handler whose only action is to dismiss the dialog; the activity argument is not
 * stored.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyRegistrationActivity;

public class DismissListener implements DialogInterface.OnClickListener {

    public DismissListener(MyRegistrationActivity activity) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
