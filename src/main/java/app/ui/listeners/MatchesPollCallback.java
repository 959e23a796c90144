/*
 * Loads a matches poll response into the matches screen's lists and then shows the next entry.
 * Matches go to matchIds, with optional age and location kept per nick; dislikes go to matchTitles
 * and likes to candidateIds. A non-positive matches_max clears the channel's poll record and
 * closes the screen. Errors show a retry view and a connection toast on the UI thread. onSuccess
 * touches the activity directly, while onError posts to the UI thread.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.storage.ChatDatabase;
import app.util.ChatNotification.NotificationType;
import app.util.Logger2;
import tv.ip.my.activities.MatchesActivity;

public class MatchesPollCallback extends JsonResponseCallback {

    public final MatchesActivity activity;

    public MatchesPollCallback(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType logType) throws JSONException {
        // Logging runs inside a catch-all, so a result whose toString fails cannot stop parsing.
        try {
            int initialIndex = MatchesActivity.INITIAL_INDEX;
            Logger2.log("POLLLOG", result.toString());
        } catch (Exception e) {
        }
        JSONObject response = (JSONObject) result;

        // Missing body or data objects throw JSONException from onSuccess; the three arrays are
        // optional and null when absent.
        JSONObject body = response.getJSONObject("body");
        JSONObject data = body.getJSONObject("data");
        JSONArray matches_reply = data.optJSONArray("matches");    // match
        JSONArray dislike_reply = data.optJSONArray("dislikes"); // already dislikes
        JSONArray like_reply = data.optJSONArray("likes");    // you like

        // Absent matches_max defaults to 0, which takes the close path below.
        activity.pageIndex = data.optInt("matches_max", 0);
        if (activity.pageIndex <= 0) {
            // Resets the poll for the controller's channel to 0 with an empty string before
            // finishing.
            ChatDatabase.instance.setChannelPoll(activity.controller.channelName, 0, "");
            activity.finish();
            return;
        }

        if (matches_reply != null) {
            for (int i = 0; i < matches_reply.length(); i++) {
                JSONObject j = matches_reply.getJSONObject(i);
                // getString throws when an entry has no nick, ending parsing with a JSONException
                // and leaving earlier entries already added.
                String nick = j.getString("nick");
                AppController.cacheNick(nick);
                activity.matchIds.add(nick);
                if (j.has("age"))
                    activity.matchAges.put(nick, j.getInt("age"));
                if (j.has("location"))
                    activity.matchLocations.put(nick, j.getJSONArray("location").toString());
            }
        }

        if (dislike_reply != null) {
            for (int i = 0; i < dislike_reply.length(); i++) {
                activity.matchTitles.add(dislike_reply.getString(i));
            }
        }

        if (like_reply != null) {
            for (int i = 0; i < like_reply.length(); i++) {
                activity.candidateIds.add(like_reply.getString(i));
            }
        }

        // retryCount is set to the number of matches now held in matchIds, including any added
        // before this response.
        activity.retryCount = activity.matchIds.size();
        // Caps pageIndex at the match count: matches_max 5 with 3 matches gives 3.
        activity.pageIndex = Math.min(activity.pageIndex, activity.retryCount);

        // Starts at the number of entries already judged: 2 dislikes and 1 like give index 3.
        MatchesActivity.showMatchAt(activity, activity.matchTitles.size() + activity.candidateIds.size());
    }

    @Override
    public void onError(ApiException ex, Object error, NotificationType logType) {
        try {
            int init = MatchesActivity.INITIAL_INDEX;
            Logger2.log("POLLLOG", error.toString());
        } catch (Exception e) {

        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips UI updates once the activity is gone, since the response can arrive after
                // it closes.
                if (activity.isActivityGone()) return;

                activity.tryAgainView.setVisibility(View.VISIBLE);
                activity.loaderView.setVisibility(View.GONE);
                Toast.makeText(activity, "Verifique sua conexão com a internet e tente novamente", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
