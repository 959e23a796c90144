/*
 * Runnable that refreshes the match screen: it swaps the loader for the match view, fills the
 * distance text and two counters, disables the match button once the candidate limit is reached,
 * and loads currentMatch's avatar.
 */
package app.ui.listeners;

import android.net.Uri;
import android.view.View;

import java.util.Locale;

import tv.ip.my.activities.MatchesActivity;

public class MatchesViewsUpdater implements Runnable {
    public final MatchesActivity activity;
    public MatchesViewsUpdater(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loaderView.setVisibility(View.GONE);
        activity.matchView.setVisibility(View.VISIBLE);
        activity.userInfoText.setText(this.activity.matchDistanceText);
        // Position is 1-based: currentIndex 0 with retryCount 5 shows 1/5.
        String matchCountString = String.format(Locale.ENGLISH, "%d/%d",
                activity.currentIndex + 1,
                activity.retryCount);
        activity.matchCountText.setText(matchCountString);

        // Shows candidates used against pageIndex, for example 3/10.
        String candidateCountString = String.format(Locale.ENGLISH, "%d/%d",
                activity.candidateIds.size(),
                activity.pageIndex);
        activity.matchNumText.setText(candidateCountString);

        // Disable/hide next button if we've reached the limit
        if (activity.candidateIds.size() >= activity.pageIndex) {
            activity.matchButton.setEnabled(false);
            activity.matchButton.setVisibility(View.GONE);
            activity.matchDisabledButton.setEnabled(false);
            activity.matchDisabledButton.setVisibility(View.VISIBLE);
        }

        String avatarUrl = activity.controller.settings.getUserAvatarUrl(activity.currentMatch);
        activity.imageView.setImageURI(Uri.parse(avatarUrl));
    }
}
