package app.chat.ui;

import android.content.DialogInterface;

public class ConfirmActionListener implements DialogInterface.OnClickListener {

    public final WebViewFragment owner;
    public final String firstArg;
    public final String secondArg;

    public ConfirmActionListener(WebViewFragment arg0, String arg2, String arg3) {
        owner = arg0;
        firstArg = arg2;
        secondArg = arg3;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        dialog.dismiss();
        owner.startDownload(firstArg, secondArg);
    }
}
