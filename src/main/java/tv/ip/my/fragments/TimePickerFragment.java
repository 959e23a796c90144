/*
 * Edits a channel interval stored in seconds, using three number pickers for hours, minutes and
 * seconds. onCreateView sets the picker ranges, splits the stored value across them, and wires the
 * save, cancel and backdrop taps. Save recombines the pickers into seconds and sends the result as
 * a channel mode change, and every path ends by popping the back stack.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;

public class TimePickerFragment extends Fragment {

    private static final String TAG = "TimePickerFragment";

    private NumberPicker minutesPicker, secondsPicker, hourPicker;
    private AppController mAppController;

    public static TimePickerFragment newInstance() {
        return new TimePickerFragment();
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppController  = AppController.getInstance();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_time_picker, container, false);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        View frameView      = view.findViewById(R.id.frame_view);
        Button saveButton   = view.findViewById(R.id.btn_save);
        hourPicker          = view.findViewById(R.id.hour_picker);
        minutesPicker       = view.findViewById(R.id.minutes_picker);
        secondsPicker       = view.findViewById(R.id.seconds_picker);


        // Hours span only 0 to 1 and the other pickers 0 to 59, so together they express 0 to 7199
        // seconds.
        hourPicker.setMaxValue(1);
        hourPicker.setMinValue(0);

        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);

        secondsPicker.setMaxValue(59);
        secondsPicker.setMinValue(0);

        // split the interval value into hours, minutes and seconds
        int progressInterval = mAppController.getChannelData().getSelfVoiceValue();

        // Worked example: 3725 seconds gives hours 1, remaining 125, minutes 2 and seconds 5.
        int hours = (progressInterval / 3600);
        int totalMinutes = progressInterval - 3600*hours;
        int minutes = totalMinutes / 60;
        int seconds = totalMinutes - 60*minutes;

        hourPicker.setValue(hours);
        minutesPicker.setValue(minutes);
        secondsPicker.setValue(seconds);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverses the split: 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
                int totalSeconds = hourPicker.getValue()*3600 + minutesPicker.getValue()*60 + secondsPicker.getValue();

                // A total of zero sends "-f" with an empty argument; any other total sends "+f"
                // with the seconds, formatted with Locale.ENGLISH so the digits are always ASCII.
                if (totalSeconds == 0)
                    mAppController.setChannelMode("-f", mAppController.getChannel(), "");
                else
                    mAppController.setChannelMode("+f", mAppController.getChannel(), String.format(Locale.ENGLISH, "%d", totalSeconds));

                // Closes right after issuing the mode change, without waiting for any result.
                close();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });


        frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        setupButons();

        return view;
    }

    private void setupButons() {

    }

    /**
     * Pops the host's back stack to dismiss; save, cancel and backdrop taps all end here.
     */
    public void close() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
