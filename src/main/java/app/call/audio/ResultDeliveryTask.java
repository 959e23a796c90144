/*
 * Runnable that passes a received ChatNotification to the chat screen. The presenter's listener
 * must be a ChatRoomController, and that controller's StateListener must be a ChannelChatFragment.
 * Nothing happens when that StateListener is null.
 */
package app.call.audio;

import app.chat.ui.ChannelChatFragment;
import app.model.StateListener;
import app.util.ChatNotification;

public class ResultDeliveryTask implements Runnable {

    public final MyHeartController presenter;
    public final ChatNotification message;

    public ResultDeliveryTask(MyHeartController presenter, ChatNotification message) {
        this.presenter = presenter;
        this.message = message;
    }

    @Override
    public void run() {
        MyHeartController.Listener listener = presenter.listener;
        StateListener stateListener = ((ChatRoomController) listener).listener;
        if (stateListener != null) {
            ((ChannelChatFragment) stateListener).onMessageReceived(message);
        }
    }

}
