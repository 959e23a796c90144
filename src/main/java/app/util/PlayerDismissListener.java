/*
 * Forwards a dialog's dismissal to the owning AudioPlayer's listener as onCompleted, so closing
 * the missing-audio dialog counts as completion.
 */
package app.util;

import android.content.DialogInterface;

public class PlayerDismissListener
    implements DialogInterface.OnDismissListener
{
    public final AudioPlayer owner;

    public PlayerDismissListener(final AudioPlayer owner)
    {
        this.owner = owner;
    }

    @Override
    public void onDismiss( DialogInterface dialog )
    {
        owner.listener.onCompleted();
    }
}
