/*
 * Combines the date picked earlier with the picked time into the setup fragment's eventTime, turns
 * the event switch on and refreshes the shown date-time.
 */
package app.chat.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

public class EventTimePickerListener implements TimePickerDialog.OnTimeSetListener {

    public final ChannelEventSetupFragment fragment;

    public EventTimePickerListener(ChannelEventSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

        fragment.hour = hour;
        fragment.minute = minute;

        Calendar c = Calendar.getInstance();
        c.set(fragment.year, fragment.month, fragment.day, fragment.hour, fragment.minute, 0);

        // Drop milliseconds
        fragment.eventTime = (c.getTimeInMillis() / 1000) * 1000;
        fragment.enableSwitch.setChecked(true);

        ChannelEventSetupFragment.updateDateTimeText(fragment, fragment.eventTime);
    }
}
