/*
 * Lets the user report the channel named by controller.channelName by picking one of four answers,
 * the fourth of which requires free text. onRadioButtonClicked records the choice in
 * selectedAnswer and shows or hides the text field. The send button validates the choice, builds a
 * JSON body with the question, the answer, an optional custom_answer flag and the server time, and
 * posts it. It then opens a progress dialog with a 60-second timeout. The response callbacks close
 * that dialog and show the result, and onDismiss2 handles the timeout.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.call.audio.ApiClient;
import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification;
import app.util.ProgressDialogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class MyReportActivity extends BaseActivity {

    /**
     * Sent verbatim as "question" in the report body.
     */
    public String question;
    /**
     * Looked up at index selectedAnswer - 1. The fourth entry is never sent, because choice 4
     * sends the typed text instead.
     */
    public List<String> answers;
    /**
     * 0 means nothing chosen yet; 1 to 4 match the four radio buttons.
     */
    public int selectedAnswer = 0;
    public EditText customAnswerInput;

    /**
     * Reacts only to the report progress dialog. On timeout it shows a retry toast and closes the
     * dialog; a dismissal without timeout does nothing here.
     */
    @Override
    public void onDismiss2(ProgressDialogManager dialogHolder, boolean timeout) {

        if (dialogHolder.dialogType == ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST) {

            if (timeout) {
                Toast.makeText(this, R.string.failed_to_send_please_try_again, Toast.LENGTH_LONG).show();
                dismissAuthDialog();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.complaint);
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The question and answers come from string resources, so the report carries their text in
        // the current locale.
        this.question = getString(R.string.report_question);
        this.answers = new ArrayList<>();
        this.answers.add(getString(R.string.report_answer_1));
        this.answers.add(getString(R.string.report_answer_2));
        this.answers.add(getString(R.string.report_answer_3));
        this.answers.add(getString(R.string.report_answer_4));

        this.customAnswerInput = findViewById(R.id.txt_custom_answer);
        Button btnSend = findViewById(R.id.btn_send);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each validation failure closes any progress dialog first and shows a message,
                // and nothing is sent.
                if (MyReportActivity.this.selectedAnswer == 0) {

                    dismissAuthDialog();
                    deprecatedDialog = new AlertDialog.Builder(MyReportActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.you_need_to_choose_an_answer)
                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyReportActivity.this.deprecatedDialog.cancel();
                                }
                            })
                            .show();

                } else if (MyReportActivity.this.selectedAnswer == 4 && MyReportActivity.this.customAnswerInput.getText().toString().isEmpty()) {

                    dismissAuthDialog();
                    deprecatedDialog = new AlertDialog.Builder(MyReportActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.you_need_to_write_your_report)
                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyReportActivity.this.deprecatedDialog.cancel();
                                }
                            })
                            .show();

                } else {

                    // Both callbacks post their work with runOnUiThread because they close dialogs
                    // and show UI.
                    JsonResponseCallback callback = new JsonResponseCallback() {
                        @Override
                        public void onSuccess (Object response, ChatNotification.NotificationType type) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dismissAuthDialog();
                                    deprecatedDialog = new AlertDialog.Builder(MyReportActivity.this)
                                            .setTitle(R.string.app_name)
                                            .setMessage(R.string.report_successfully_completed)
                                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Closing the success dialog also finishes the
                                                    // activity.
                                                    deprecatedDialog.cancel();
                                                    finish();
                                                }
                                             })
                                            .show();
                                }
                            });
                        }

                        @Override
                        public void onError (ApiException error, Object response, ChatNotification.NotificationType type) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dismissAuthDialog();

                                    // A 404 means this channel cannot be reported, so the activity
                                    // closes after the message. Any other error, or a null error,
                                    // shows a toast and keeps the form open for a retry.
                                    if (error != null && error.code == 404) {

                                        deprecatedDialog = new AlertDialog.Builder(MyReportActivity.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.this_channel_cannot_be_reported)
                                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deprecatedDialog.cancel();
                                                        finish();
                                                    }
                                                 })
                                                .show();

                                    } else {
                                        Toast.makeText(MyReportActivity.this, R.string.failed_to_send_please_try_again, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    };

                    NotificationController notifications = MyReportActivity.this.controller.notificationController;
                    String channelId = MyReportActivity.this.controller.channelName;
                    String question = MyReportActivity.this.question;
                    String answer;
                    boolean customAnswer = false;

                    // Choice 4 sends the typed text and sets custom_answer. Otherwise the list
                    // index is one less than the choice: selectedAnswer 2 sends answers.get(1).
                    if (MyReportActivity.this.selectedAnswer == 4) {
                        answer = MyReportActivity.this.customAnswerInput.getText().toString();
                        customAnswer = true;
                    } else {
                        answer = MyReportActivity.this.answers.get(MyReportActivity.this.selectedAnswer - 1);
                    }

                    // Server time is used for the report date, not the device clock.
                    long date = AppController.instance.getServerTime();
                    String deviceId = notifications.deviceId2;
                    // Without both a device id and an auth token, onAuthRequired is called instead
                    // of sending.
                    if (deviceId != null && notifications.authToken != null) {
                        // If the channel, question or answer is null, nothing is posted. The
                        // progress dialog below still opens and is closed by its timeout.
                        if (channelId != null && question != null && answer != null) {
                            String path = String.format("/device/%s/channel/%s/report", deviceId, channelId);
                            JSONObject body = new JSONObject();
                            try {
                                body.put("question", question);
                                body.put("answer", answer);
                                if (customAnswer) {
                                    body.put("custom_answer", true);
                                }
                                body.put("date", date);
                                // The body is sent as JSON text, e.g.
                                // {"question":"…","answer":"…","date":…}, with custom_answer
                                // present only for choice 4.
                                notifications.post2(path, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), body.toString()), ChatNotification.NotificationType.NOTIFICATION_SEND_REPORT, callback);
                            } catch (JSONException e) {
                                // A JSONException only skips the post; the progress dialog still
                                // opens.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        notifications.listener.onAuthRequired();
                    }

                    // A 60000 ms (60-second) timeout. If no callback closes the dialog first,
                    // onDismiss2 receives timeout true and shows the retry toast.
                    MyReportActivity.this.authDialogHolder = ProgressDialogManager.create(MyReportActivity.this, MyReportActivity.this, ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
                    ProgressDialogManager.show(MyReportActivity.this.authDialogHolder, MyReportActivity.this);
                }
            }
        });
    }

    /**
     * Runs for each of the four radio buttons. It hides the text field first, so the field stays
     * visible only while answer 4 is checked.
     */
    public void onRadioButtonClicked(View view) {

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        this.customAnswerInput.setVisibility(View.GONE);

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.report_answer_1:
                if (checked)
                    selectedAnswer = 1;
                break;
            case R.id.report_answer_2:
                if (checked)
                    selectedAnswer = 2;
                break;
            case R.id.report_answer_3:
                if (checked)
                    selectedAnswer = 3;
                break;
            case R.id.report_answer_4:
                if (checked) {
                    // The only choice that reveals the text field; sending then requires non-empty
                    // text.
                    MyReportActivity.this.selectedAnswer = 4;
                    MyReportActivity.this.customAnswerInput.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
