/*
 * Closes the dialog on any button click; the fragment given to the constructor is not kept.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(BaseChatFragment baseChatFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
