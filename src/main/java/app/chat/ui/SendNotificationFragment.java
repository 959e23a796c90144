/*
 * Form for sending a push notification about the current channel or room. The title field is
 * prefilled from the host activity. Sending builds a topic and a JSON payload from the
 * controller's channel name, app name, room mode and channel password, and hands both to the
 * notification controller. The send button is disabled during a send and re-enabled after a
 * validation alert or a reported error; on success the screen pops off the back stack.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.SwitchCompat;

import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.ui.listeners.ActivityCallbacks;
import app.util.ChatNotification.NotificationType;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class SendNotificationFragment extends androidx.fragment.app.Fragment {

    public EditText titleField;
    public EditText messageField;
    /**
     * When checked, the payload action is "join"; otherwise it is "read".
     */
    public SwitchCompat joinSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_notification, container, false);
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        final Button btnSend = view.findViewById(R.id.btn_send);
        titleField = view.findViewById(R.id.txt_title);
        messageField = view.findViewById(R.id.txt_message);
        joinSwitch = view.findViewById(R.id.switch_join_channel);

        // The label wording follows room mode, the same flag that chooses "room" or "channel" as
        // the payload type.
        if (AppController.getInstance().isRoomMode()) {
            joinSwitch.setText("Entrar na turma ao clicar na notificação");
        } else {
            joinSwitch.setText("Entrar no canal ao clicar na notificação");
        }

        String title = "";
        // If the activity does not implement ActivityCallbacks or the lookup throws, the title
        // stays empty.
        try {
            title = ((ActivityCallbacks)getActivity()).getChannelTitle();
        } catch (Exception e){}

        titleField.setText(title);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once to block repeat sends; it is re-enabled only after the
                // validation alert or a reported send error.
                view.setEnabled(false);
                String channelName = AppController.getInstance().channelName;
                // Without a channel name nothing is sent and the button stays disabled.
                if(channelName != null && !channelName.isEmpty()) {
                    String realm = AppController.getInstance().settings.appName;
                    String type = AppController.getInstance().isRoomMode() ? "room" : "channel";
                    // The topic has the form type.realm.channel; for example, channel "news" with
                    // app name "app" outside room mode gives "channel.app.news".
                    String topic = type.concat(".").concat(realm).concat(".").concat(channelName);
                    String action = joinSwitch.isChecked() ? "join" : "read";
                    String title = titleField.getText().toString();
                    String message = messageField.getText().toString();
                    // Both fields must be non-empty; text made only of spaces passes this check.
                    if (title.isEmpty() || message.isEmpty()) {
                        AlertDialog dlg = new AlertDialog.Builder(getContext()).setTitle(R.string.send_notification).setMessage("Verifique se os campos foram preenchidos corretamente")
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        dlg.show();
                        view.setEnabled(true);
                    } else {
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("type", type);
                            payload.put("action", action);
                            payload.put("realm", realm);
                            payload.put("title", title);
                            payload.put("text", message);
                            payload.put("target", channelName);
                            // The password is included only when the controller returns a
                            // non-empty one.
                            if(AppController.getInstance().getChannelPassword() != null && !AppController.getInstance().getChannelPassword().isEmpty()) {
                                payload.put("password", AppController.getInstance().getChannelPassword());
                            }

                            JsonResponseCallback callback = new JsonResponseCallback() {
                                @Override
                                public void onError(ApiException exception, Object context, NotificationType errorType) {

                                    // A null exception counts as status 0. Status 0 or 500 and
                                    // above adds a retry hint, 401 or 403 adds a permission note,
                                    // and any other code, such as 404, shows only the first
                                    // sentence.
                                    int statusCode = (exception != null) ? exception.code : 0;
                                    String errorMessage = "Falha no envio da notificação.";
                                    if(statusCode == 0 || statusCode >= 500) {
                                        errorMessage += "\n\nTente novamente mais tarde.";
                                    } else if (statusCode == 401 || statusCode == 403) {
                                        errorMessage += "\n\nVocê não tem permissão para enviar notificações neste canal";
                                    }

                                    // The alert is posted only while the activity exists and is
                                    // not finishing; otherwise the button is not re-enabled
                                    // either.
                                    if(getActivity() != null && !getActivity().isFinishing()) {
                                        final String msg = errorMessage;
                                        // The dialog and the button are touched on the UI thread,
                                        // and the activity is checked again because it may finish
                                        // before the runnable runs.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog dlg = new AlertDialog.Builder(getContext()).setTitle(R.string.send_notification)
                                                        .setMessage(msg).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).create();
                                                if(getActivity() != null && !getActivity().isFinishing()) {
                                                    dlg.show();
                                                }
                                                view.setEnabled(true);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onSuccess(Object json, NotificationType noType) {
                                    try {
                                        // On success the form closes; exceptions such as from a
                                        // detached fragment are ignored.
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } catch (Exception e) {
                                    }
                                }
                            };

                            // The callback above then either closes the form or, on error,
                            // re-enables the button.
                            AppController.getInstance().notificationController.notifySnsTopic(topic, payload, callback);
                        } catch (JSONException e) {
                            // A JSON error here is only printed and leaves the button disabled.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
