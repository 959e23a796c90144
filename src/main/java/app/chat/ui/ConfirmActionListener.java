/*
 * Dialog confirm handler that closes the dialog, then asks the WebViewFragment to download the
 * stored URL with the stored MIME type.
 */
package app.chat.ui;

import android.content.DialogInterface;

public class ConfirmActionListener implements DialogInterface.OnClickListener {

    public final WebViewFragment owner;
    public final String downloadUrl;
    public final String mimeType;

    public ConfirmActionListener(WebViewFragment owner, String downloadUrl, String mimeType) {
        this.owner = owner;
        this.downloadUrl = downloadUrl;
        this.mimeType = mimeType;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        // Dismissed first, so the dialog is gone before the download starts.
        dialog.dismiss();
        owner.startDownload(downloadUrl, mimeType);
    }
}
