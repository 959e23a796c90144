/*
 * Shows a channel's upcoming event, passed in as a JSON argument, with a live countdown, and lets
 * the user set or remove a device alarm for it. onCreate parses the arguments and asks to close
 * when they are missing, cannot be parsed, or name a channel other than the active one.
 * onCreateView skips wiring only when channel stayed null. The alarm is a one-shot broadcast
 * PendingIntent to ChannelEventAlarmReceiver keyed by the channel's hash, and the event row in
 * ChatDatabase mirrors whether it is armed: create writes the event and cancel writes a zeroed
 * one. close pops the back stack, and if popping throws it retries on the next resume.
 */
package app.chat.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Locale;

import app.ui.listeners.ActivityCallbacks;
import app.call.audio.AppController;
import app.storage.ChatDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.controller.ChannelEventAlarmReceiver;

public class ChannelEventFragment extends androidx.fragment.app.Fragment {

    public TextView titleView, descriptionView, eventTimeView, timerView;
    public Button createAlarmButton, removeAlarmButton;
    public ImageButton closeButton;

    /**
     * Kept so a rebuilt view can cancel the previous countdown and onDestroy can stop ticks that
     * would otherwise touch a destroyed view.
     */
    public CountDownTimer countDownTimer = null;

    public String channel, title, description;
    public long eventTime;

    public AlarmManager alarmManager;
    /**
     * Built in onCreateView before any button can be pressed; create and cancel both rely on it
     * using the same request code and receiver for a channel.
     */
    public PendingIntent alarmIntent;

    public ChannelEventFragment() { }

    @Override
    public void onCreate(Bundle saved) {

        super.onCreate(saved);
        // Each failing argument path calls close; when the JSON is missing, empty or unparseable,
        // channel stays null, which makes onCreateView return a bare layout.
        if (getArguments() != null) {

            if (getArguments().containsKey("json_str_cmd")) {
                String json = getArguments().getString("json_str_cmd");
                if (json == null || json.isEmpty()) {
                    close();
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(json);
                    channel = obj.optString("channel", "");
                    // The comparison ignores case, and an empty or missing channel also closes.
                    // channel already holds the parsed name here, so on a mismatch it stays
                    // non-null while eventTime stays 0, and onCreateView then closes again.
                    if (channel.isEmpty() || !channel.equalsIgnoreCase(AppController.instance.channelName)) {
                        close();
                        return;
                    }
                    title = obj.optString("title", "");
                    description = obj.optString("description", "");
                    eventTime = obj.optLong("time", 0L);
                    // Marks the active channel as having a reserved event and records its time in
                    // the shared settings before any view exists.
                    AppController.instance.channelSettings.reservedFlag = true;
                    AppController.instance.channelSettings.updatedAt = eventTime;
                }
                catch (JSONException ignored) {
                    close();
                    return;
                }
            }
            else {
                close();
            }
        }
        else {
            close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {

        View view = inflater.inflate(R.layout.fragment_channel_event, container, false);
        // channel is null only when the argument JSON was missing, empty or unparseable.
        if (channel == null) {
            return view;
        }

        closeButton = view.findViewById(R.id.btn_close);
        createAlarmButton = view.findViewById(R.id.btn_create_alarm);
        removeAlarmButton = view.findViewById(R.id.btn_remove_alarm);

        titleView = view.findViewById(R.id.txt_title);
        descriptionView = view.findViewById(R.id.txt_description);
        eventTimeView = view.findViewById(R.id.txt_event_time);
        timerView = view.findViewById(R.id.txt_event_timer);

        // Define title
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        // Define description
        if (description != null && !description.isEmpty()) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }

        // Close frame
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // Close frame
        view.findViewById(R.id.frame_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // Event time
        String dateText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(eventTime);
        String timeFormat;
        if (android.text.format.DateFormat.is24HourFormat(getContext())) {
            timeFormat = Build.VERSION.SDK_INT > 17 ? "HH:mm:ss" : "kk:mm:ss";
        }
        else {
            timeFormat = "hh:mm:ss a";
        }
        String eventTimeString = dateText.concat(" ").concat(android.text.format.DateFormat.format(timeFormat, eventTime).toString());
        eventTimeView.setText(eventTimeString);

        long now = System.currentTimeMillis();
        // A zero or past time closes at once and skips the countdown; otherwise the timer text is
        // filled now so it isn't blank until the first tick a second later.
        if (eventTime != 0L && eventTime > now) {

            long diff = eventTime - now;
            updateTimer(diff);

            // Cancels a timer left from an earlier view of this fragment so that two timers don't
            // update the same text.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            (countDownTimer = new CountDownTimer(diff, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateTimer(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    close();
                }
            }).cancel();
            countDownTimer.start();
        }
        else {
            close();
        }

        // Create alarm
        createAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Does nothing when detached or finishing, since getSystemService and the
                // reconnect callback need a live activity.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                // Picks the most exact wake-up alarm the API level offers: exact and allowed while
                // idle from 23, exact from 19, and plain set before that.
                if (Build.VERSION.SDK_INT >= 23) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, eventTime, alarmIntent);
                }
                else {
                    if (Build.VERSION.SDK_INT >= 19) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, eventTime, alarmIntent);
                    }
                    else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, eventTime, alarmIntent);
                    }
                }

                createAlarmButton.setVisibility(View.GONE);
                removeAlarmButton.setVisibility(View.VISIBLE);

                // The stored eventTime is what alarmIntentTime later compares against to show the
                // remove button on the next visit; the activity must implement ActivityCallbacks
                // or the cast throws.
                ChatDatabase.instance.setChannelEvent(channel, eventTime, title, description);
                ((ActivityCallbacks) getActivity()).reconnect();
            }
        });
        // Remove alarm
        removeAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAlarm();
            }
        });

        // The extras carry the event to the receiver; the request code from channel.hashCode()
        // ties create and cancel to the same pending intent for a channel.
        Intent i = new Intent(getContext(), ChannelEventAlarmReceiver.class);
        i.putExtra("channel", channel);
        i.putExtra("timestamp", eventTime);
        i.putExtra("title", title);
        i.putExtra("description", description);

        int intentId = channel.hashCode();
        alarmIntent = PendingIntent.getBroadcast(getContext(), intentId, i, PendingIntent.FLAG_ONE_SHOT);
        // Restores the button state: a stored event_ts equal to this eventTime means an alarm was
        // set for this exact event. Anything else, including no stored row (null), runs
        // cancelAlarm, which cancels the pending intent and writes a zeroed row.
        Long alarmTime = alarmIntentTime();
        if (alarmTime != null && alarmTime == eventTime) {
            createAlarmButton.setVisibility(View.GONE);
            removeAlarmButton.setVisibility(View.VISIBLE);
        }
        else {
            cancelAlarm();
        }

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stops further onTick calls once the fragment is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Set when popBackStack threw in close; the pop is retried here once the fragment is
        // resumed.
        if (closeOnResume) {
            close();
        }
    }

    /**
     * Formats a remaining duration as HH:MM:SS, with a day count in front once it reaches 24
     * hours. Example: 3723000 ms gives 01:02:03, and 90061000 ms splits into 1 day, 1 h, 1 min and
     * 1 s, giving 1d 01:01:01.
     */
    public final void updateTimer(long millis) {

        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        long hours = minutes / 60;
        minutes = minutes % 60;
        long days = hours / 24;
        hours = hours % 24;

        String human;
        // The test uses whole seconds, so exactly 86400 s already takes the day form.
        if (millis / 1000 < 60 * 60 * 24) {
            human = String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            human = String.format(Locale.ENGLISH,"%dd %02d:%02d:%02d", days, hours, minutes, seconds);
        }
        timerView.setText(human);
    }

    public boolean closeOnResume = false;
    public void close() {

        // There is nothing to pop without a live activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        catch (Exception ignored) {
            closeOnResume = true;
        }
    }

    // Cancel alarm
    public final void cancelAlarm() {

        // Needs a live activity for the system service. Any exception from cancel, the database
        // write or the view updates is swallowed, so a failure part way leaves the later steps
        // undone.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        try {
            alarmManager.cancel(alarmIntent);
            ChatDatabase.instance.setChannelEvent(channel, 0L, "", "");
            createAlarmButton.setVisibility(View.VISIBLE);
            removeAlarmButton.setVisibility(View.GONE);
        }
        catch (Exception ignored) { }
    }

    /**
     * Reads the stored event_ts for this channel from the my_channel table while locking on the
     * shared ChatDatabase instance. Returns 0 when channel is null, null when there is no row or
     * the query fails, and otherwise the first row's value.
     */
    private Long alarmIntentTime() {

        Long alarmTime = null;

        // Get alarm intent time
        String channel = this.channel;
        ChatDatabase dbHelper = ChatDatabase.instance;
        synchronized (dbHelper) {

            if (channel == null) {
                return 0L;
            }

            String sql = String.format("SELECT * FROM %s WHERE %s = ?", "my_channel", "channel");
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = null;
            try {

                c = db.rawQuery(sql, new String[] { channel });
                if (c != null) {
                    c.moveToFirst();
                }

                if (c != null && c.getCount() > 0) {
                    alarmTime = c.getLong(c.getColumnIndex("event_ts"));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return alarmTime;
    }
}
