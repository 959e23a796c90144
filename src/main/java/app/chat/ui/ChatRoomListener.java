/*
 * Keeps the AV settings fragment's buttons current by calling its setupButtons whenever an error
 * message or a public/moderated mode change arrives, and inherits all other callbacks unchanged.
 */
package app.chat.ui;

import app.call.audio.EmptyCallbackListener;

public class ChatRoomListener extends EmptyCallbackListener {
    public final AVSettingsFragment fragment;

    public ChatRoomListener(AVSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorMessage(final String text) {
        fragment.setupButtons();
    }

    @Override
    public void onModeChanged(boolean isPublic, boolean isModerated) {
        fragment.setupButtons();
    }
}
