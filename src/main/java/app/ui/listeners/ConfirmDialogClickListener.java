/*
 * Dialog confirm handler that closes the dialog and then passes the stored channel, flag and text
 * to the host's confirm method.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    final String channel;
    private final ChannelHost host;
    final boolean flag;
    final String text;

    public ConfirmDialogClickListener(ChannelHost host, String channel, boolean flag, String text) {
        this.host = host;
        this.channel = channel;
        this.flag = flag;
        this.text = text;
    }

    public void onClick(DialogInterface dialog, int id) {
        // The dialog is dismissed first, so it is already closed when the host acts.
        dialog.dismiss();
        this.host.confirm(this.channel, this.flag, this.text);
    }
}
