/*
 * Click listener that closes the order form activity's info dialog; when no dialog is set the
 * click does nothing.
 */
package app.wallet;

import android.view.View;

import tv.ip.my.wallet.OrderFormActivity;

public class OrderFormDismissListener implements View.OnClickListener {

    public final OrderFormActivity activity;

    public OrderFormDismissListener(OrderFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.infoDialog != null) {
            activity.infoDialog.dismiss();
        }
    }
}
