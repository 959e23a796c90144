/*
 * Handles the basic-profile reply for one winner. When the reply's "body" is a JSON object, it
 * parses that object into a User and copies its display name into the winner shown by the
 * fragment's list. It then asks the fragment's adapter to redraw on the UI thread, but only if the
 * activity is still alive. Any other body type is ignored and leaves the name unchanged.
 */
package app.quiz;

import android.util.Log;

import app.call.audio.JsonResponseCallback;
import app.model.User;
import app.util.ChatNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarLoadCallback extends JsonResponseCallback {
    public final QuizResultFragment fragment;
    public final User user;

    public AvatarLoadCallback(QuizResultFragment fragment, User user) {
        this.fragment = fragment;
        this.user = user;
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType notificationType) throws JSONException {
        Log.d("QUIZLOG", "loadUserAvatar: onSuccess" + user.nick);
        JSONObject contactObject = (JSONObject) response;

        // An exact class comparison: JSONObject.NULL or any other value type fails it, so the
        // winner keeps no name.
        if (contactObject.get("body").getClass() == JSONObject.class) {
            JSONObject userObject = contactObject.getJSONObject("body");
            User user1 = User.fromJsonBasic(userObject);
            user.name = user1.getDisplayName();
            Log.d("QUIZLOG", "loadUserAvatar: Name from Services: " + user.getDisplayName());
            try {
                // The callback may arrive after the screen is gone, so the redraw is skipped when
                // there is no activity or it is finishing.
                if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fragment.adapter.notifyDataSetChanged();
                            } catch (Exception ignore) {
                            }
                        }
                    });
                }
            } catch (Exception ignore) {
            }
        }
    }
}
