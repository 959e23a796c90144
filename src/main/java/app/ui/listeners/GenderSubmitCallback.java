package app.ui.listeners;

import app.call.audio.ApiException;
import app.call.audio.JsonResponseCallback;
import app.call.audio.UserAccount;
import app.util.ChatNotification;
import tv.ip.mano.R;
import tv.ip.my.activities.MyRegistrationActivity;

// Answer to the profile step of the registration (birth date and gender): both are kept in the
// account and the registration goes on to the invitation code
public class GenderSubmitCallback extends JsonResponseCallback {

    public final MyRegistrationActivity activity;

    public GenderSubmitCallback(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(ApiException error, Object response, ChatNotification.NotificationType type) {
        // Both answers are moved to the UI thread before touching dialogs or the registration
        // step.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // cancelPendingRequest runs first on both paths, before any dialog or step change.
                activity.cancelPendingRequest();
                activity.showMessageDialog("", activity.getString(R.string.unknow_error_103));
            }
        });
    }

    @Override
    public void onSuccess(Object response, ChatNotification.NotificationType type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.cancelPendingRequest();
                // Birth date and gender are read from the activity when the answer arrives and
                // saved before moving to INVITATION_CODE.
                UserAccount account = activity.controller.settings.serverInfo;
                account.setBirthDate(activity.birthDate, true);
                account.setGender(activity.gender, true);
                activity.showStep(MyRegistrationActivity.RegistrationStep.INVITATION_CODE);
            }
        });
    }
}
