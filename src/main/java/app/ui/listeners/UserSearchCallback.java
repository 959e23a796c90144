/*
 * Adds one page of user search results to the search screen. onSuccess parses the body array into
 * User objects on the calling thread, then updates the list on the UI thread. An empty reply pads
 * the list bottom, and on page 0 also shows the no-results background. The keyboard and both
 * progress views are hidden either way. Both steps check searchCleared, so results that arrive
 * after the search was cleared are not added.
 */
package app.ui.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.JsonResponseCallback;
import app.model.Contact;
import app.model.User;
import app.util.ChatNotification.NotificationType;
import tv.ip.mano.R;
import tv.ip.my.activities.MySearchUserList;

public class UserSearchCallback extends JsonResponseCallback {

    public final MySearchUserList activity;

    public UserSearchCallback(MySearchUserList activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType logType) throws JSONException {
        // getJSONArray throws JSONException when the body is missing or is not an array, so
        // parsing stops before any UI update.
        final JSONArray body = ((JSONObject) result).getJSONArray("body");
        final List<User> found = new ArrayList<>();
        if (body != null) {
            for (int i = 0; i < body.length(); i++) {
                try {
                    JSONObject o = body.getJSONObject(i);
                    if (o != null) {
                        // An entry without a nick throws; the catch below logs it and moves on to
                        // the next entry.
                        User u = new User(o.getString("nick"));

                        // Name falls back to the nick when absent; avatar id stays unset when
                        // absent.
                        u.name = o.has("name") ? o.getString("name") : u.nick;
                        if (o.has("avatar_id")) {
                            u.avatarId = o.getString("avatar_id");
                        }
                        // Checked here and again on the UI thread, since a clear can happen
                        // between parsing and posting.
                        if (!activity.searchCleared) {
                            found.add(u);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("EARCHLOG", "requestUserQuery: onSuccess: response != null");

            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.searchCleared) {
                        activity.users.addAll(found);
                    }
                    // Uses the raw reply length, so a reply whose entries all failed to parse does
                    // not count as empty.
                    if(body.length() == 0){
                        Log.d("EARCHLOG","requestUserQuery: onSuccess: length == 0");
                        // Pads the bottom by 16 dp in pixels: at density 2.0 that is 32 px.
                        activity.listView.setPadding(0,0,0,(int)(activity.getResources().getDisplayMetrics().density * 16.0f));
                        // Only the first page shows the no-results background; an empty later page
                        // just marks the list end with the padding.
                        if(activity.page == 0){
                            Log.d("EARCHLOG","requestUserQuery: onSuccess: length == 0 && page == 0");
                            activity.searchBackground.setVisibility(View.VISIBLE);
                            activity.searchBackgroundText.setText(activity.getResources().getString(R.string.search_view_no_result));
                            activity.searchBackgroundImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity,
                                    R.drawable.ic_error_outline_black_big));
                        }
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
                    // The adapter is refreshed even when nothing was added, so the list matches
                    // users after each reply.
                    activity.adapter.notifyDataSetChanged();
                    activity.progress.setVisibility(View.GONE);
                    activity.progressBottom.setVisibility(View.GONE);
                }
            });
        }
    }
}
