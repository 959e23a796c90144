/*
 * Main-thread handling of a successful upload. It calls onFileReady on each non-null listener and
 * tells the web chat controller the pending message is ready. When the message's target was
 * overridden and is the current chat, it asks the open channel screen to refresh. The last two
 * steps each run in their own try block, so a failure in one does not stop the other.
 */
package app.call.audio;

import app.chat.ui.ChannelChatFragment;
import app.model.ChatMessage;
import app.model.Contact;
import app.model.StateListener;

public class SuccessRunnable implements Runnable {
    public final UploadCallback owner;

    public SuccessRunnable(UploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Locking listeners keeps other threads that lock the same object from changing it during
        // iteration.
        synchronized (owner.controller.listeners) {
            if (owner.controller.listeners != null && !owner.controller.listeners.isEmpty()) {
                for (SyncListener l : owner.controller.listeners) {
                    if (l != null) l.onFileReady(owner.message);
                }
            }
        }
        try {
            if (owner.controller.webChatController != null) {
                owner.controller.webChatController.onPendingMessageReady(owner.message);
            }
        } catch (Exception ignored) {}
        try {
            // Both a missing channelInfo and a missing name skip the refresh quietly.
            if (owner.message.targetOverridden && owner.controller.chatRoomController != null
                    && owner.controller.isCurrentChat(owner.message.targetUser)) {
                ChatRoomController chatRoom = owner.controller.chatRoomController;
                ChatMessage message = owner.message;
                Contact contact = chatRoom.channelInfo;
                if (contact != null) {
                    String username = contact.name;
                    if (username != null && message != null) {
                        String targetUser = message.targetUser;
                        // only notify the chat screen when it belongs to the message's user
                        if (targetUser != null && username.equalsIgnoreCase(targetUser)) {
                            // The listener is cast to ChannelChatFragment. Any other listener type
                            // throws ClassCastException, which the catch below swallows, so no
                            // refresh happens.
                            StateListener stateListener = chatRoom.listener;
                            if (stateListener != null) {
                                ((ChannelChatFragment) stateListener).scheduleRefresh();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }
}
