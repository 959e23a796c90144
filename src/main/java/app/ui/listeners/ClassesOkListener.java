/*
 * Dialog button handler that starts a media request on the classes screen by calling
 * requestMediaTx2, whichever button was pressed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity2;

public class ClassesOkListener implements DialogInterface.OnClickListener {

    public final ClassesActivity2 activity;

    public ClassesOkListener(ClassesActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestMediaTx2();
    }
}
