/*
 * Handles the reply to a profile lookup for one channel list entry. On success it copies the
 * parsed user's display name and avatar id into that entry and has the owning BanListFragment's
 * adapter redraw on the UI thread. On failure it hands the error to the app controller together
 * with the entry.
 */
package app.chat.ui;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.model.ChannelListItem;
import app.model.Contact;
import app.model.User;
import app.util.ChatNotification.NotificationType;

public class ProfileResponseHandler extends JsonResponseCallback {
    public final BanListFragment adapter;
    public final ChannelListItem profile;

    public ProfileResponseHandler(BanListFragment adapter, ChannelListItem contact) {
        this.adapter = adapter;
        this.profile = contact;
    }

    @Override
    public void onSuccess(Object response, NotificationType type) throws JSONException {
        JSONObject jsonResponse = (JSONObject) response;

        // Acts only when body is exactly a JSONObject; any other body type leaves the entry
        // unchanged and nothing is redrawn.
        if (jsonResponse.get("body").getClass() == JSONObject.class) {
            JSONObject data = jsonResponse.getJSONObject("body");
            Contact user = User.fromJsonBasic(data);
            profile.displayName = user.getDisplayName();
            // The entry's subtitle field receives the avatar id, not a text line.
            profile.subtitle = user.avatarId;
            try {
                // Skips the redraw when the fragment is detached or its activity is finishing; any
                // exception on the way is printed rather than thrown to the caller.
                if (adapter.getActivity() != null) {
                    if (!adapter.getActivity().isFinishing()) {
                        adapter.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(ApiException bootstrapException, Object response, NotificationType notify) {
        AppController.instance.handleError(bootstrapException, notify, profile);
    }
}
