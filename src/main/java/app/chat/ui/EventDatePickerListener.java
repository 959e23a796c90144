/*
 * Receives the picked date and stores it on the setup fragment. It then opens a time picker preset
 * to the existing event's hour and minute, or to the current time, and that picker's
 * EventTimePickerListener completes the event time.
 */
package app.chat.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;

import java.util.Calendar;

public class EventDatePickerListener implements DatePickerDialog.OnDateSetListener {

    public final ChannelEventSetupFragment fragment;

    public EventDatePickerListener(ChannelEventSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        fragment.year = year;
        fragment.month = month;
        fragment.day = day;

        // Calendar
        Calendar c = Calendar.getInstance();
        if (fragment.eventTime != 0L) {
            c.setTimeInMillis(fragment.eventTime);
        }
        fragment.hour = c.get(Calendar.HOUR_OF_DAY);
        fragment.minute = c.get(Calendar.MINUTE);

        TimePickerDialog picker = new TimePickerDialog(fragment.getContext(), new EventTimePickerListener(fragment), fragment.hour, fragment.minute, DateFormat.is24HourFormat(fragment.getContext()));
        picker.show();
    }
}
