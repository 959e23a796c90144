package app.chat.attachment;

import android.view.View;

/**
 * Click listener that toggles the selection state of the item at the given position.
 */
public class ToggleClickListener implements View.OnClickListener {

    /**
     * Reference to the attachment associated with the clicked item.
     */
    public final BaseChatAttachment attachment;
    /**
     * Position.
     */
    public final int position;

    /**
     * Input constructor.
     *
     * @param attachment attachment associated with the clicked item.
     * @param position clicked item position.
     */
    public ToggleClickListener(BaseChatAttachment attachment, int position) {
        // The position is fixed when the listener is created, so a view moved to another position
        // needs a new listener.
        this.attachment = attachment;
        this.position = position;
    }

    /**
     * Toggles the selection state of the clicked item.
     * @param v item view.
     */
    @Override
    public void onClick(View v) {
        // The new state is the inverse of handleRequest's result for this message. A true result
        // sets the state to false.
        attachment.listener.setState(this.position, !attachment.listener.handleRequest(attachment.message));
    }
}
