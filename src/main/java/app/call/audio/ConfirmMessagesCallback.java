/*
 * Tracks the outcome of a message-confirmation request on the controller's in-progress and pending
 * flags: an error clears both, while a success may trigger one deferred resend.
 */
package app.call.audio;

import app.util.ChatNotification;

public class ConfirmMessagesCallback extends JsonResponseCallback {
    public final AppController chatController;


    public ConfirmMessagesCallback(AppController chatController) {
        this.chatController = chatController;
    }


    @Override
    public void onError(ApiException error, Object data, ChatNotification.NotificationType type) {
        chatController.confirmInProgress = false;
        chatController.confirmPending = false;
    }


    @Override
    public void onSuccess(Object data, ChatNotification.NotificationType type) {
        if (type == ChatNotification.NotificationType.NOTIFICATION_CONFIRM_MESSAGES) {
            chatController.confirmInProgress = false;
            // Pending was recorded while this confirmation ran, so it is cleared before resending
            // and the resend happens once.
            if (chatController.confirmPending) {
                chatController.confirmPending = false;
                chatController.resendPending(true);
            }
        }
    }
}
