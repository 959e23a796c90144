/*
 * Response callback for the matches flow. On success it logs the response, adds currentMatch to
 * the candidate IDs and, for a non-empty ID, requests that user's basic profile with a
 * MatchesUserInfoCallback. On error it logs and, on the UI thread, restores the match view with a
 * connection toast.
 */
package app.ui.listeners;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import app.util.Logger2;

import tv.ip.my.activities.MatchesActivity;

public class MatchesAvatarLoadCallback extends JsonResponseCallback {
    public final MatchesActivity activity;

    public MatchesAvatarLoadCallback(MatchesActivity matchesActivity) {
        this.activity = matchesActivity;
    }

    @Override
    public void onSuccess(Object jsonObject, ChatNotification.NotificationType type) {
        // Logging is best effort; a null response or logger failure is caught and does not stop
        // the flow.
        try {
            Logger2.log("POLLLOG", jsonObject.toString());
        } catch (Exception e) {
            // Logging failures are ignored
        }

        // Add current match to candidates
        activity.candidateIds.add(activity.currentMatch);
        // An empty ID is still added to candidateIds, so it counts toward the limit, but no
        // profile request is made for it.
        if (!activity.currentMatch.isEmpty()) {
            Log.d("POLLLOG", "loadUserAvatar: " + activity.currentMatch);
            activity.controller.notificationController.getUserBasicProfile(activity.currentMatch, new MatchesUserInfoCallback(activity));
        }
    }

    @Override
    public void onError(ApiException error, Object response, ChatNotification.NotificationType type) {
        try {
            Logger2.log("POLLLOG", response.toString());
        } catch (Exception e) {
            // Logging failures are ignored
        }

        // View changes run on the UI thread and are skipped once the activity is gone.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Use 'activity' to access outer class members
                if (activity.isActivityGone()) {
                    return;
                }
                activity.loaderView.setVisibility(View.GONE);
                activity.matchView.setVisibility(View.VISIBLE);
                Toast.makeText(activity, "Verifique sua conexão com a internet e tente novamente", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
