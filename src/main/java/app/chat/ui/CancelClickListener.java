/*
 * Dialog button listener that cancels its dialog for whichever button was pressed.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(BaseChatFragment chatFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
