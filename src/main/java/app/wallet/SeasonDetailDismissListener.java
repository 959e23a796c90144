/*
 * Click listener that dismisses the season detail activity's dialog, and does nothing when that
 * dialog is null.
 */
package app.wallet;

import android.view.View;

import tv.ip.my.wallet.SeasonDetailActivity;

public class SeasonDetailDismissListener implements View.OnClickListener {

    public final SeasonDetailActivity activity;

    public SeasonDetailDismissListener(SeasonDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.dialog != null) {
            activity.dialog.dismiss();
        }
    }
}
