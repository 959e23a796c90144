/*
 * Handles the lives-count reply for the profile menu. Unless the activity is finishing, it reads
 * "lifes" from the body, or from its nested data object when present, and saves it to settings. On
 * the UI thread it then shows the count and records the update time.
 */
package app.ui.listeners;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.JsonResponseCallback;
import app.util.ChatNotification;
import tv.ip.my.activities.ProfileNavigationMenu;

public class ProfileLivesHandler extends JsonResponseCallback {
	public final ProfileNavigationMenu menu;

	@Override
	public void onSuccess(Object response, ChatNotification.NotificationType type) throws JSONException {
		if (!((Activity) menu.context).isFinishing()) {
			JSONObject jsonResponse = (JSONObject) response;
			JSONObject body = jsonResponse.getJSONObject("body");
			if (body.has("data"))
				body = body.getJSONObject("data");

			// A missing field yields -1, which is still saved to settings but never displayed.
			final int lives = body.optInt("lifes", -1);
			menu.session.settings.setLivesCount(lives);

			((Activity) menu.context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (lives >= 0) {
                        menu.lifeCountText.setText(String.valueOf(lives));
                        menu.lastUpdate = System.currentTimeMillis();
					}
				}
			});
		}
	}

	public ProfileLivesHandler(ProfileNavigationMenu menu) {
		this.menu = menu;
	}
}
