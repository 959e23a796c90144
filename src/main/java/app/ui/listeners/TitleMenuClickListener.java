package app.ui.listeners;

import android.view.View;

/**
 * Expands the chat over the whole screen; the back key or the retract button bring the video back.
 */
public class TitleMenuClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public TitleMenuClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // closeOnBack lets the back key retract the chat. The expand and retract buttons swap so
        // that only one is ever shown.
        activity.closeOnBack = true;
        activity.leftContainer.setVisibility(View.GONE);
        activity.expandChatButton.setVisibility(View.GONE);
        activity.closeButton.setVisibility(View.VISIBLE);
    }
}
