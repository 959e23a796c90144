/*
 * Shows version details for the profile open in ProfileFragment when an account update arrives,
 * but only when settings report support level or higher. The details are written into
 * userVersionText as "[serverPbx] app (sdk)".
 */
package app.chat.ui;

import android.view.View;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.util.Logger2;

import java.util.Locale;

public class UserVersionListener extends EmptyCallbackListener {

    public final ProfileFragment settingsView;

    public UserVersionListener(ProfileFragment profileFragment) {
        this.settingsView = profileFragment;
    }

    @Override
    public void onAccountUpdated(String user, String serverPbx, String app, String sdk) {
        if(!AppController.instance.settings.isSupportOrHigher()) {
            return;
        }
        Logger2.log("USERVERSIONLOG", "onUserVersion: " + user + " - " + serverPbx + " - " + app + " - " + sdk);
        // Matches the nick case-insensitively; an empty app or sdk is shown as the word empty, so
        // an empty app gives "[pbx] empty (sdk)".
        if (user.equalsIgnoreCase(settingsView.nick)) {
            settingsView.userVersionText.setVisibility(View.VISIBLE);
            settingsView.userVersionText.setText(String.format(Locale.ENGLISH, "[%s] %s (%s)", serverPbx,
                    app.isEmpty() ? "empty" : app, sdk.isEmpty() ? "empty" : sdk));
        }
    }
}
