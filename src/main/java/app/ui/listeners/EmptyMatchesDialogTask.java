/*
 * Runnable that, unless the MatchesActivity is finishing, hides its loader and shows a
 * non-cancelable dialog from the empty-matches layout, whose close button finishes the activity.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import tv.ip.mano.R;
import tv.ip.my.activities.MatchesActivity;

public class EmptyMatchesDialogTask implements Runnable {
    public final MatchesActivity activity;

    public EmptyMatchesDialogTask(MatchesActivity matchesActivity) {
        this.activity = matchesActivity;
    }

    @Override
    public void run() {
        // Avoids showing a dialog on an activity that is already closing.
        if (activity.isFinishing()) {
            return;
        }

        activity.loaderView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity,
                R.style.DialogTransparent);

        View view = activity.getLayoutInflater().inflate(
                R.layout.fragment_poll_empty_matches,
                null);
        Button closeButton = (Button) view.findViewById(R.id.btn_close);
        builder.setView(view);
        // Back presses and outside touches do not close it, leaving the close button, which
        // finishes the activity.
        builder.setCancelable(false);

        // If show() throws, the exception is swallowed and the close listener is never set.
        try {
            builder.show();
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Use 'activity' to access outer class members
                    activity.finish();
                }
            });
        } catch (Exception e) {
            // Ignore dialog creation errors
        }
    }
}
