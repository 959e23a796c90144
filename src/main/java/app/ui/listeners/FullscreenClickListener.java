package app.ui.listeners;

import android.view.View;

/**
 * Shows the video alone, or the video and the tabs again.
 */
public class FullscreenClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public FullscreenClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // bottomHidden picks the action, so each tap switches between the two layouts.
        if (activity.bottomHidden) {
            activity.showBottomView();
        } else {
            activity.hideBottomView(false);
        }
    }
}
