/*
 * On success it unlocks the controls, stops elapsed-time updates and renames the returned library
 * file with a date, time and channel title, handing the result to a RecordingFinishedCallback. On
 * failure it only unlocks the controls.
 */
package app.ui.listeners;

import android.os.Build;

import app.cloud.command.CommandResponse;
import app.cloud.command.ResponseCallback;

import java.text.DateFormat;
import java.util.Locale;

public class DateFormatCallback implements ResponseCallback<String> {
    public final BaseVideoActivity owner;
    public DateFormatCallback(BaseVideoActivity baseVideoActivity) {
        this.owner = baseVideoActivity;
    }
    @Override
    public void onSuccess(String url) {
        this.owner.unlockClsControls(false);
        this.owner.elapsedHandler.removeCallbacks(this.owner.elapsedTimeRunnable);
        BaseVideoActivity baseVideoActivity = this.owner;
        // Style 3 is DateFormat.SHORT, giving a short locale date.
        DateFormat dateInstance = DateFormat.getDateInstance(3, Locale.getDefault());
        // 24-hour devices use kk on API 17 and older and HH on newer ones; others get hh with an
        // AM/PM marker, e.g. 03:04:05 PM.
        String timePattern = android.text.format.DateFormat.is24HourFormat(baseVideoActivity)
                ? Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "kk:mm:ss" : "HH:mm:ss" : "hh:mm:ss a";
        // Example title: the short date, then 15:04:05, then the channel title, separated by
        // single spaces.
        String title = String.format("%s %s %s", dateInstance.format(Long.valueOf(System.currentTimeMillis())),
                android.text.format.DateFormat.format(timePattern, System.currentTimeMillis()), baseVideoActivity.channelTitle);
        baseVideoActivity.clsController.renameLibraryFile(url, title, baseVideoActivity.elapsedSeconds, new RecordingFinishedCallback(baseVideoActivity, url));
        // Reset happens only after the rename call has already received the old value.
        this.owner.elapsedSeconds = 0;
    }

    @Override
    public void onFailure(CommandResponse commandResponse) {
        this.owner.unlockClsControls(false);
    }

}
