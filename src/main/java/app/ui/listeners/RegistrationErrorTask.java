/*
 * Runnable that shows the registration screen's message dialog with an empty title and the
 * unknown-error string.
 */
package app.ui.listeners;

import tv.ip.mano.R;
import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationErrorTask implements Runnable {

    public final MyRegistrationActivity activity;

    public RegistrationErrorTask(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int i = MyRegistrationActivity.defaultFlag;
        activity.showMessageDialog("", activity.getString(R.string.unknow_error_102));
    }
}
