package tv.ip.my.model.chatAttachments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The balloon around a chat message (R.id.chat_balloon); glued when it follows a message from the same sender. */
public class ChatBubbleView extends FrameLayout {
    public boolean isGlue = false;

    public ChatBubbleView(Context context) {
        super(context);
    }

    public ChatBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * invalidate() redraws the balloon, so a change of glued state shows at once.
     */
    public void setIsGlue(boolean glue) {
        isGlue = glue;
        invalidate();
    }
}
