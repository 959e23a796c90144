/*
 * Dialog button handler that only dismisses its dialog; the WebViewFragment passed to the
 * constructor is not kept.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class CloseDialogListener implements DialogInterface.OnClickListener {

    public CloseDialogListener(WebViewFragment arg0) {
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        dialog.dismiss();
    }
}
