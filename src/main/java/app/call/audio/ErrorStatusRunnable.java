/*
 * Main-thread handling of an upload reply with a non-200 status. It tells each non-null listener
 * the file was updated and notifies the web chat controller that the pending message is ready. It
 * also marks the message sent in the open chat room when its target was overridden and is the
 * current chat. Exceptions from the last two steps are swallowed.
 */
package app.call.audio;

public class ErrorStatusRunnable implements Runnable {
    public final UploadCallback owner;

    public ErrorStatusRunnable(UploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Locking listeners keeps other threads that lock the same object from changing it during
        // iteration.
        synchronized (owner.controller.listeners) {
            if (owner.controller.listeners != null && !owner.controller.listeners.isEmpty()) {
                for (SyncListener l : owner.controller.listeners) {
                    if (l != null) l.onFileUpdated(owner.message);
                }
            }
        }
        try {
            if (owner.controller.webChatController != null) {
                owner.controller.webChatController.onPendingMessageReady(owner.message);
            }
        } catch (Exception ignored) {}
        try {
            if (owner.message.targetOverridden && owner.controller.chatRoomController != null
                    && owner.controller.isCurrentChat(owner.message.targetUser)) {
                owner.controller.chatRoomController.markMessageSent(owner.message);
            }
        } catch (Exception ignored) {}
    }
}
