/*
 * Lets the user pick a duration in hours, minutes and seconds, prefilled from the controller's
 * channelSettings.reservedLevel. On save, a zero duration turns the time limit off. Any other
 * duration sends a TRIBUNE_ENABLE command for the current channel and adjusts channel modes. The
 * controller instance is captured in onCreate and used by the save handler. Save, cancel and a tap
 * on the surrounding frame all close the fragment by popping the back stack.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.Locale;

import app.call.audio.AppController;
import app.model.ChannelSettings;
import androidx.fragment.app.Fragment;
import tv.ip.mano.R;

public class TimePickerFragment extends Fragment {
    public AppController mainActivity;
    public NumberPicker minutesPicker;
    public NumberPicker hourPicker;
    public NumberPicker secondsPicker;

    public TimePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = AppController.instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_time_picker, container, false);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        View frame = view.findViewById(R.id.frame_view);
        Button save = (Button) view.findViewById(R.id.btn_save);

        hourPicker = view.findViewById(R.id.hour_picker);
        minutesPicker = view.findViewById(R.id.minutes_picker);
        secondsPicker = view.findViewById(R.id.seconds_picker);

        // Hours range only over 0 and 1, so the largest duration that can be entered is 1:59:59,
        // or 7199 seconds.
        hourPicker.setMaxValue(1);
        hourPicker.setMinValue(0);

        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);

        secondsPicker.setMaxValue(59);
        secondsPicker.setMinValue(0);

        final int level = mainActivity.channelSettings.reservedLevel;
        // Splits the stored seconds into h:m:s; for example 3725 gives hour 1, minutes (3725 -
        // 3600) / 60 = 2 and seconds 3725 - 3600 - 120 = 5.
        final int hour =  level / 3600;
        final int minutes = (level - hour * 3600) / 60;
        final int seconds = level - hour * 3600 - minutes * 60;

        hourPicker.setValue(hour);
        minutesPicker.setValue(minutes);
        secondsPicker.setValue(seconds);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // total duration in seconds; zero turns the limit off
                int time = hourPicker.getValue() * 3600 + minutesPicker.getValue() * 60 + secondsPicker.getValue();
                if (time == 0) {
                    mainActivity.disableTimeLimit();
                } else {
                    AppController controller = mainActivity;
                    String channel = controller.channelName;
                    // With no current channel name, a nonzero time sends nothing and the fragment
                    // just closes.
                    if (channel != null && !channel.isEmpty()) {
                        // The counter is incremented before use so each command gets a new number,
                        // and the time goes out in milliseconds: 1:02:05 is sent as 3725000.
                        controller.sendCommand(String.format(Locale.ENGLISH, "TRIBUNE_ENABLE %d #%s %d",
                                Integer.valueOf(++controller.commandCounter), controller.channelName,
                                Integer.valueOf(time * 1000)), controller.settings.cssService, false);
                        // After enabling, up to three mode changes follow: -f when self voice is
                        // on, +u with 7 when the voice limit is off or below 2, and +V when multi
                        // voice is off.
                        if (controller.channelSettings.selfVoiceEnabled) {
                            String current = controller.channelName;
                            controller.setChannelMode(current, "-f", "");
                        }
                        ChannelSettings channelSettings = controller.channelSettings;
                        if (!channelSettings.voiceLimitEnabled || channelSettings.voiceLimitValue < 2) {
                            String current = controller.channelName;
                            controller.setChannelMode(current, "+u", "7");
                        }
                        if (!controller.channelSettings.multiVoiceEnabled) {
                            String current = controller.channelName;
                            controller.setChannelMode(current, "+V", "");
                        }
                    }
                }
                // Closes whether or not a command was sent.
                close();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        return view;
    }

    public void close() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
