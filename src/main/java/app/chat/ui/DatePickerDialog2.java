/*
 * Shows a fragment-based date picker made of three NumberPickers for day, month and year, and
 * reports the chosen date in milliseconds to the attached context. newInstance packs the start
 * time, year bounds and title into the fragment arguments, onCreate reads them back, and
 * onCreateView wires up the pickers and buttons. Save, cancel and a tap on the surrounding frame
 * all pop the back stack.
 */
package app.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import tv.ip.mano.R;

public class DatePickerDialog2 extends androidx.fragment.app.Fragment {
    public NumberPicker dayPicker;
    public int day;
    public NumberPicker monthPicker;
    public int month;
    /**
     * Set in onAttach only when the context implements OnDateSetListener; otherwise it stays null
     * and saving reports nothing.
     */
    public OnDateSetListener listener = null;
    public long startDateMillis           = 0L;
    public int maxYear             = 0;
    public int minYear             = 0;
    public String title = "";
    public TextView titleView;
    public NumberPicker yearPicker;
    public int year;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement the interface throws here; the exception is
            // printed and the listener stays null.
            listener = (OnDateSetListener) context;
        } catch (ClassCastException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // Defaults apply per missing key; with no arguments at all the exception is swallowed
            // and the field initialisers (zero years, empty title) remain.
            this.startDateMillis = getArguments().getLong("start_date_ts", 0L);
            this.maxYear = getArguments().getInt("max_year", 2019);
            this.minYear = getArguments().getInt("min_year", 1900);
            this.title = getArguments().getString("title", "");
        } catch (Exception unused) {
        }
    }

    public static DatePickerDialog2 newInstance(long startDateMillis, int maxYear, int minYear, String title) {
        DatePickerDialog2 datePickerDialog2 = new DatePickerDialog2();
        Bundle bundle = new Bundle();
        bundle.putLong("start_date_ts", startDateMillis);
        bundle.putInt("min_year", minYear);
        bundle.putInt("max_year", maxYear);
        if (title == null) {
            title = "";
        }
        bundle.putString("title", title);
        datePickerDialog2.setArguments(bundle);
        return datePickerDialog2;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_date_picker, viewGroup, false);
        Button button = (Button) inflate.findViewById(R.id.btn_cancel);
        View findViewById = inflate.findViewById(R.id.frame_view);
        Button button2 = (Button) inflate.findViewById(R.id.btn_save);
        this.dayPicker = (NumberPicker) inflate.findViewById(R.id.day_picker);
        this.monthPicker = (NumberPicker) inflate.findViewById(R.id.month_picker);
        this.yearPicker = (NumberPicker) inflate.findViewById(R.id.year_picker);
        this.titleView = (TextView) inflate.findViewById(R.id.txt_title);
        // Day and month are shown zero-padded to two digits and the year to four, always with
        // English digits.
        this.dayPicker.setFormatter(new NumberPicker.Formatter() {
            public String format(int i2) {
                return String.format(Locale.ENGLISH, "%02d", Integer.valueOf(i2));
            }
        });
        this.dayPicker.setDescendantFocusability(393216);
        this.monthPicker.setFormatter(new NumberPicker.Formatter() {
            public String format(int i2) {
                return String.format(Locale.ENGLISH, "%02d", Integer.valueOf(i2));
            }
        });
        this.monthPicker.setDescendantFocusability(393216);
        this.yearPicker.setFormatter(new NumberPicker.Formatter() {
            public String format(int i2) {
                return String.format(Locale.ENGLISH, "%04d", Integer.valueOf(i2));
            }
        });
        this.yearPicker.setDescendantFocusability(393216);
        // An empty title hides the title view entirely instead of leaving blank space.
        if (this.title.isEmpty()) {
            this.titleView.setVisibility(8);
        } else {
            this.titleView.setVisibility(0);
        }
        this.titleView.setText(this.title);
        // The day range is 1..31 for every month; days past the month's end are clamped when
        // saving.
        this.dayPicker.setMinValue(1);
        this.dayPicker.setMaxValue(31);
        this.monthPicker.setMinValue(1);
        this.monthPicker.setMaxValue(12);
        this.yearPicker.setMinValue(this.minYear);
        this.yearPicker.setMaxValue(this.maxYear);
        Calendar instance = Calendar.getInstance();
        if (this.startDateMillis != 0) {
            instance.setTimeInMillis(this.startDateMillis);
        }
        this.year = instance.get(1);
        // Calendar months are zero-based, so month holds 0..11 and is shown as month + 1.
        this.month = instance.get(2);
        this.day = instance.get(5);
        // Only the year is clamped into [minYear, maxYear]; a start date in 2024 with maxYear 2019
        // opens on 2019 with the same day and month.
        if (this.year > this.maxYear) {
            this.year = this.maxYear;
        }
        if (this.year < this.minYear) {
            this.year = this.minYear;
        }
        this.dayPicker.setValue(this.day);
        this.monthPicker.setValue(this.month + 1);
        this.yearPicker.setValue(this.year);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value = dayPicker.getValue();
                int value2 = monthPicker.getValue() - 1;
                int value3 = yearPicker.getValue();
                Calendar instance = Calendar.getInstance();
                // Starting at day 1 fixes the month before the day is chosen; setting the picked
                // day directly could roll over, e.g. 31 February becoming early March.
                instance.set(value3, value2, 1, 0, 0, 0);
                // Clamps the picked day to the month's length: 31 in February 2021 becomes 28, and
                // in 2020 becomes 29.
                instance.set(5, Math.min(value, instance.getActualMaximum(5)));
                // Integer division drops the milliseconds left over from Calendar.getInstance,
                // leaving local midnight on a whole second.
                long timeInMillis = (instance.getTimeInMillis() / 1000) * 1000;
                startDateMillis = timeInMillis;
                OnDateSetListener onDateSetListener = listener;
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(timeInMillis);
                }
                close();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        findViewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        return inflate;
    }

    /**
     * Pops the top entry of the hosting activity's fragment back stack, so the fragment must still
     * be attached.
     */
    public void close() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public interface OnDateSetListener {
        void onDateSet(long startDateMillis);
    }


}
