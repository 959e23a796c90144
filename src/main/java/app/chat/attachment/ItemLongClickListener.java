package app.chat.attachment;

import android.view.View;

/**
 * Long click listener that selects the item at the given position.
 */
public class ItemLongClickListener implements View.OnLongClickListener {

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
     * @param attachment attachment associated with the clicked item.
     * @param position clicked item position.
     */
    public ItemLongClickListener(BaseChatAttachment attachment, int position) {
        // The position is fixed when the listener is created, so a view moved to another position
        // needs a new listener.
        this.attachment = attachment;
        this.position = position;
    }

    /**
     * Selects the clicked item.
     * @param v item view.
     * @return false, the long click is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {

        // Selects the item through the listener. Returning false leaves the long click unconsumed
        // for other handling.
        attachment.listener.setState(this.position, true);
        return false;
    }
}
