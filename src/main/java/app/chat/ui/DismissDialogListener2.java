/*
 * Dismisses the dialog whichever button was pressed. The fragment passed to the constructor is not
 * kept.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class DismissDialogListener2 implements DialogInterface.OnClickListener {
    public DismissDialogListener2(SetupYtPlaylistFragment fragment) {}

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
