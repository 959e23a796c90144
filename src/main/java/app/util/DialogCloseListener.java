/*
 * Button handler that dismisses its dialog on click; the task passed to the constructor is not
 * kept.
 */
package app.util;

import android.content.DialogInterface;
import android.os.AsyncTask;

public class DialogCloseListener implements DialogInterface.OnClickListener {
    public DialogCloseListener( AsyncTask<String, Integer, String> task ) {}

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        dialog.dismiss();
    }
}
