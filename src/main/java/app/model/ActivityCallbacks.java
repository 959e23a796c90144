/*
 * Declares the callbacks a screen gives the model layer: refreshing messages, toast, message and
 * alert text, request handling, call state, playback listener, activity check and opening chats.
 */
package app.model;

import app.util.AudioPlayer;

public interface ActivityCallbacks {
    void refreshMessages();

    void showToast(String message);

    void showMessage(String message);

    void showAlert(String message);

    boolean handleRequest(ChatMessage msg);

    void setState(int icon, boolean inCall);

    AudioPlayer.PlayerListener getAdapter();

    boolean isActive();

    void openChat(String userId);
}
