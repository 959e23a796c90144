/*
 * Runnable that, unless the MatchesActivity is finishing, hides its loader and shows a
 * non-cancelable dialog with the current match's avatar, nick and name. Closing the dialog shows
 * the loader again, hides the match view and asks the activity to show the match at the next
 * index, so each close advances one step.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.ip.mano.R;
import tv.ip.my.activities.MatchesActivity;

public class AddedMatchDialogTask implements Runnable {
    public final MatchesActivity activity;

    public AddedMatchDialogTask(MatchesActivity matchesActivity) {
        this.activity = matchesActivity;
    }

    @Override
    public void run() {
        // Skips all UI work on a closing activity, so no dialog is attached to a dying window.
        if (activity.isFinishing()) {
            return;
        }

        activity.loaderView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity,
                R.style.DialogTransparent);

        View view = activity.getLayoutInflater().inflate(
                R.layout.fragment_poll_added_matches,
                null);
        Button closeButton = (Button) view.findViewById(R.id.btn_close);
        SimpleDraweeView avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
        TextView displayNameText = (TextView) view.findViewById(R.id.name);
        TextView usernameText = (TextView) view.findViewById(R.id.nick);

        // The avatar URL is built from currentMatch, the same value shown as the nick below.
        avatarView.setImageURI(Uri.parse(activity.controller.settings.getUserAvatarUrl(
                activity.currentMatch)));

        usernameText.setText(activity.currentMatch);
        displayNameText.setText(activity.lastMatch);

        builder.setView(view);
        // Back presses and outside touches do not dismiss it, so the close button drives the
        // advance.
        builder.setCancelable(false);

        // If show() throws, the exception is swallowed and the close listener is never attached.
        try {
            final AlertDialog dialog = builder.show();
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Use 'activity' to access outer class members
                    dialog.dismiss();
                    activity.loaderView.setVisibility(View.VISIBLE);
                    activity.matchView.setVisibility(View.GONE);
                    // Example: with currentIndex 2 the activity is asked for the match at index 3.
                    MatchesActivity.showMatchAt(activity, activity.currentIndex + 1);
                }
            });
        } catch (Exception e) {
            // Ignore dialog creation errors
        }
    }
}
