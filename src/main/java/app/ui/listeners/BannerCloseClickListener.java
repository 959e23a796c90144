package app.ui.listeners;

import android.view.View;

/**
 * Closes the banner of a channel event.
 */
public class BannerCloseClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public BannerCloseClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Hides the banner and clears chatVisible. showControls then does not show it again, and
        // the next channel event can show a new banner.
        activity.overlayView.setVisibility(View.GONE);
        activity.chatVisible = false;
    }
}
