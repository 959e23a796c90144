/*
 * Lets the user view and edit the active channel's event (title, description, date-time and an
 * enabled switch) against a server endpoint. onCreateView sends a GET for the current event. The
 * shared responseCallback fills the fields from that reply, and after a PUT from saveEvent it
 * updates the shared channel settings and leaves the screen. Picking a time runs showDateDialog,
 * then EventDatePickerListener, then EventTimePickerListener, which write year, month, day, hour,
 * minute and eventTime back into this fragment. Both requests need deviceId2 and deviceKey on the
 * NotificationController; without them the listener is asked to authenticate instead.
 */
package app.chat.ui;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.ui.listeners.ActivityCallbacks;
import app.call.audio.ApiClient;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.util.ChatNotification;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class ChannelEventSetupFragment extends androidx.fragment.app.Fragment {

    public ImageButton backButton, sendButton;
    public Button confirmButton;
    public TextView dateTimeView;
    public EditText titleEdit, descriptionEdit;
    public SwitchCompat enableSwitch;

    /**
     * Date and time parts picked in the dialogs; eventTime is the resulting epoch milliseconds,
     * and 0 means no event.
     */
    public int year, month, day, hour, minute;
    public long eventTime = 0L;

    public ChannelEventSetupFragment() {}

    /**
     * Created in onCreate and passed to both the GET and the PUT request, which are told apart by
     * notification type.
     */
    public JsonResponseCallback responseCallback;

    @Override
    public void onCreate(Bundle saved) {

        super.onCreate(saved);
        responseCallback = new JsonResponseCallback() {
            @Override
            public void onSuccess(final Object result, final ChatNotification.NotificationType type) {
                // The reply may arrive off the main thread, so all view and settings work is
                // posted to the UI thread; if the fragment is detached, getActivity() is null and
                // the resulting exception is swallowed.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                if (type == ChatNotification.NotificationType.NOTIFICATION_SET_CHANNEL_EVENT) {
                                    // A save with a past or zero time clears the reserved flag;
                                    // the activity callbacks then clear history and the back stack
                                    // is popped.
                                    AppController.instance.channelSettings.reservedFlag = eventTime > System.currentTimeMillis();
                                    AppController.instance.channelSettings.updatedAt = eventTime;
                                    ((ActivityCallbacks) getActivity()).clearHistory();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                                else if (type == ChatNotification.NotificationType.NOTIFICATION_GET_CHANNEL_EVENT) {

                                    // In the reply, the event sits under body with time, title and
                                    // description, each taking a default when absent.
                                    JSONObject body = ((JSONObject)result).getJSONObject("body");
                                    if (body != null) {

                                        eventTime = body.optLong("time", 0);
                                        String title = body.optString("title", "");
                                        String description = body.optString("description", "");
                                        titleEdit.setText(title);
                                        descriptionEdit.setText(description);
                                        updateDateTimeText(ChannelEventSetupFragment.this, eventTime);

                                        // The switch reflects only whether the stored time is
                                        // still in the future, so an expired event loads as
                                        // disabled.
                                        enableSwitch.setChecked(eventTime > System.currentTimeMillis());

                                        AppController.instance.channelSettings.reservedFlag = eventTime > System.currentTimeMillis();
                                        AppController.instance.channelSettings.updatedAt = eventTime;
                                    }
                                }
                            }
                            catch (Exception ignored) { }
                        }
                    });
                } catch (Exception ignored) {}
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {

        View view = inflater.inflate(R.layout.fragment_channel_event_setup, container, false);

        backButton = view.findViewById(R.id.btn_back);
        confirmButton = view.findViewById(R.id.btn_confirm);
        sendButton = view.findViewById(R.id.btn_send);

        titleEdit = view.findViewById(R.id.txt_title);
        descriptionEdit = view.findViewById(R.id.txt_description);
        dateTimeView = view.findViewById(R.id.txt_date_time);

        enableSwitch = view.findViewById(R.id.switch_enable_event);

        // Back button
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Leaving does the same history clear and pop as a successful save; a missing
                // activity or callback interface makes it do nothing.
                try {
                    ((ActivityCallbacks) getActivity()).clearHistory();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                catch (Exception ignored) { }
            }
        });

        // Show dialog
        dateTimeView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showDateDialog();
            }
        });

        // Save
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEvent(ChannelEventSetupFragment.this);
            }
        });

        // Save
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEvent(ChannelEventSetupFragment.this);
            }
        });


        // Get channel event
        NotificationController notificationController = AppController.instance.notificationController;
        String channel = AppController.instance.channelName;
        JsonResponseCallback callback = responseCallback;
        if (notificationController.deviceId2 == null || notificationController.deviceKey == null) {
            notificationController.listener.onAuthRequired();
        }
        else {
            if (channel != null) {
                String url = String.format("/device/%s/channel/%s/event", notificationController.deviceId2, channel);
                notificationController.sendGet(url, ChatNotification.NotificationType.NOTIFICATION_GET_CHANNEL_EVENT, callback);
            }
        }

        return view;
    }

    /**
     * Opens the date picker at the stored event's date, or at today when none is set; its listener
     * then chains to the time picker.
     */
    private void showDateDialog() {

        // Calendar
        Calendar c = Calendar.getInstance();
        if (eventTime != 0L) {
            c.setTimeInMillis(eventTime);
        }
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(getContext(), new EventDatePickerListener(this), year, month, day);
        picker.show();
    }

    /**
     * Shows the time as the locale's short date plus a time pattern that follows the 12/24-hour
     * setting; a time of 0 clears the text.
     */
    public static void updateDateTimeText(ChannelEventSetupFragment f, long time) {

        String timeText;
        if (time == 0L) {
            timeText = "";
            f.dateTimeView.setText(timeText);
            return;
        }

        String dateText = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(time);
        String fmt;
        if (android.text.format.DateFormat.is24HourFormat(f.getContext())) {
            fmt = Build.VERSION.SDK_INT > 17 ? "HH:mm:ss" : "kk:mm:ss";
        }
        else {
            fmt = "hh:mm:ss a";
        }
        timeText = dateText.concat(" ").concat(android.text.format.DateFormat.format(fmt, time).toString());
        f.dateTimeView.setText(timeText);
    }

    /**
     * Validates the form and sends it as a PUT. With the switch on, title, description and a
     * picked time are all required; otherwise a toast is shown and nothing is sent. With the
     * switch off, eventTime is reset to 0 and the current texts are sent with time 0, which the
     * success callback turns into a cleared reserved flag.
     */
    public static void saveEvent(ChannelEventSetupFragment fragment) {

        boolean isChecked = fragment.enableSwitch.isChecked();
        String title = fragment.titleEdit.getText().toString();
        String description = fragment.descriptionEdit.getText().toString();
        if (isChecked) {
            if (title.isEmpty() || description.isEmpty() || fragment.eventTime == 0L) {
                Toast.makeText(fragment.getContext(), "Para ativar o evento é preciso preencher todos os campos.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            fragment.eventTime = 0L;
        }

        NotificationController notificationController = AppController.instance.notificationController;
        String channel = AppController.instance.channelName;
        long event_ts = fragment.eventTime;
        JsonResponseCallback callback = fragment.responseCallback;

        if (notificationController.deviceId2 == null || notificationController.deviceKey == null) {
            notificationController.listener.onAuthRequired();
        }
        else {
            if (channel != null) {
                String url = String.format("/device/%s/channel/%s/event", notificationController.deviceId2, channel);
                JSONObject json = new JSONObject();
                try {
                    json.put("title", title);
                    json.put("description", description);
                    json.put("time", event_ts);
                    // The body is a JSON object of title, description and time, sent with the API
                    // client's JSON media type.
                    okhttp3.RequestBody body = okhttp3.RequestBody.create(ApiClient.jsonMediaType(), json.toString());
                    notificationController.sendPut(url, body, ChatNotification.NotificationType.NOTIFICATION_SET_CHANNEL_EVENT, callback);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
