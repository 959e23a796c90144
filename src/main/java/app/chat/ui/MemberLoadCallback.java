/*
 * Receives a basic user profile requested for one ban-list row and copies its display name and
 * avatar id onto that row's item. It then redraws the owning fragment's list. Errors go to
 * AppController's shared handler along with the item.
 */
package app.chat.ui;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.model.ChannelListItem;
import app.model.Contact;
import app.model.User;
import app.util.ChatNotification.NotificationType;
import app.call.audio.AppController;

public class MemberLoadCallback extends JsonResponseCallback {
	public MemberLoadCallback(ChannelBanListFragment owner,
			ChannelListItem member) {
		this.owner = owner;
		this.member = member;
	}
	public final ChannelBanListFragment owner;
	public final ChannelListItem member;
	@Override
	public void onError(ApiException error, Object results,
			NotificationType what) {
		AppController.instance.handleError(error, what, member);
	}

	@Override
	public void onSuccess(Object object, NotificationType what)
			throws JSONException {
		JSONObject results = (JSONObject)object;
		Object temp = results.get("body");
		// Exact class check: a body that is not a JSONObject, such as an array or a string, is
		// ignored and the row is not updated.
		if (temp.getClass() == JSONObject.class) {
			Contact user = User.fromJsonBasic(results.getJSONObject("body"));
			member.displayName = user.getDisplayName();
			// The avatar id is kept in the item's subtitle field.
			member.subtitle = user.avatarId;
			try {
				// The redraw is posted to the activity's UI thread. It is skipped when the
				// fragment has no activity or that activity is finishing.
				if (owner.getActivity() != null
						&& !owner.getActivity().isFinishing()) {
					owner.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							owner.adapter.notifyDataSetChanged();
						}
					});
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
