package app.ui.listeners;

import android.view.View;

/**
 * Retracts the expanded chat and shows the video again.
 */
public class TitleExtraClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public TitleExtraClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Undoes TitleMenuClickListener field by field; keep the two in step.
        activity.closeOnBack = false;
        activity.leftContainer.setVisibility(View.VISIBLE);
        activity.closeButton.setVisibility(View.GONE);
        activity.expandChatButton.setVisibility(View.VISIBLE);
    }
}
