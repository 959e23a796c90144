/*
 * Dialog button handler that calls requestTxPermissions on the owning BaseVideoActivity. It does
 * this whichever button was pressed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class FragmentActionListener implements DialogInterface.OnClickListener {

    public final BaseVideoActivity owner;

    public FragmentActionListener(BaseVideoActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.requestTxPermissions();
    }
}
