package app.ui.listeners;

import android.view.View;

/**
 * The edit-topic button of the channel bar.
 */
public class TitleActionClickListener implements View.OnClickListener {
    public final BaseVideoActivity activity;

    public TitleActionClickListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // All of the dialog's work happens in the activity.
        activity.showEditTopicDialog();
    }
}
