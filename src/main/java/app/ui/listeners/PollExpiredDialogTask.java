/*
 * Runnable that shows a non-cancelable "poll expired" dialog on the video screen and locks it to
 * portrait. It sets dialogShowing while the dialog is up; the close button clears the flag,
 * returns orientation to the user's choice and dismisses. It also hides the keyboard of each chat
 * fragment that exists. It returns at once when the activity is finishing.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;

import app.chat.ui.BaseChatFragment;
import tv.ip.mano.R;

public class PollExpiredDialogTask implements Runnable {
    public final BaseVideoActivity host;
    public PollExpiredDialogTask(BaseVideoActivity host) {
        this.host = host;
    }
    @Override
    public void run() {
        if (host.isFinishing()) return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host, R.style.DialogTransparent);
        View dialogView = host.getLayoutInflater().inflate(R.layout.fragment_poll_expired_matches, null);
        Button btnClose = (Button) dialogView.findViewById(R.id.btn_close);

        dialogBuilder.setView(dialogView);
        // Not cancelable, so only the close button can clear dialogShowing and restore
        // orientation.
        dialogBuilder.setCancelable(false);

        try{
            final AlertDialog dialog = dialogBuilder.show();
            host.dialogShowing = true;

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.dialogShowing = false;
                    host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    dialog.dismiss();
                }
            });
        }
        catch (Exception e) {}
        // Runs after show, so the close button's SCREEN_ORIENTATION_USER undoes this lock.
        host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (host.chatFragment != null)
            ((BaseChatFragment) host.chatFragment).hideKeyboard();
        if (host.privateChatFragment != null)
            host.privateChatFragment.hideKeyboard();
    }
}
