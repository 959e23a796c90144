/*
 * Edits up to three welcome messages for the current channel. onCreateView sends a GET for the
 * channel with reqadmin=1. welcomeCallback, built in onCreate, then copies the first three entries
 * that have a text key from body.welcomeMessages into the three fields on the UI thread. The send
 * button collects the non-blank fields in order and PUTs them as
 * {"welcomeMessages":[{"text":...}]} to the channel's welcome-messages path, popping the back
 * stack on success. If deviceId2 or deviceKey is null, onAuthRequired is called instead of sending
 * either request.
 */
package app.chat.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.ApiClient;
import app.call.audio.ApiException;
import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.util.ChatNotification;
import androidx.fragment.app.Fragment;
import tv.ip.mano.R;

public class ChangeWelcomeFragment extends Fragment {

    // UI references
    public ImageButton btnBack;
    public ImageButton btnSend;
    public EditText welcomeField1, welcomeField2, welcomeField3;

    /**
     * Built in onCreate, before onCreateView reads it for the GET.
     */
    public JsonResponseCallback welcomeCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_change_welcome_message, container, false);

        btnBack = (ImageButton) view.findViewById(R.id.btn_back);
        btnSend = (ImageButton) view.findViewById(R.id.btn_send);

        welcomeField1 = (EditText) view.findViewById(R.id.txt_welcome_msg_1);
        welcomeField2 = (EditText) view.findViewById(R.id.txt_welcome_msg_2);
        welcomeField3 = (EditText) view.findViewById(R.id.txt_welcome_msg_3);

        // listener for back button
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception ignored) {}
            }
        });

        // listener for send button
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Holds the messages in field order with blank ones dropped. For example, if only
                // fields 1 and 3 are filled, the list has two entries.
                ArrayList<String> welcomeMessages = new ArrayList<>();

                // field 1
                String msg1 = welcomeField1.getText().toString();
                String msg2 = welcomeField2.getText().toString();
                String msg3 = welcomeField3.getText().toString();

                // Blankness is tested on the trimmed text, but the untrimmed text is sent, so
                // surrounding spaces are kept.
                if(!msg1.trim().isEmpty()) welcomeMessages.add(msg1);
                if(!msg2.trim().isEmpty()) welcomeMessages.add(msg2);
                if(!msg3.trim().isEmpty()) welcomeMessages.add(msg3);

                final NotificationController nc = AppController.instance.notificationController;

                // The channel is read at click time, not when the view was created.
                final String channelKey = AppController.instance.channelName;

                // create listener
                final JsonResponseCallback callback = new JsonResponseCallback(){

                    @Override
                    public void onSuccess(Object response, ChatNotification.NotificationType notification) {
                        // Ignores the exception thrown when getActivity is null after the fragment
                        // is detached. Errors below leave the screen as it is.
                        try {
                            getActivity().getSupportFragmentManager().popBackStack();
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onError(ApiException e, Object response, ChatNotification.NotificationType notification) {

                    }
                };

                String deviceId2 = nc.deviceId2;
                String deviceKey2 = nc.deviceKey;

                // verify if device is registered
                if(deviceId2 == null || deviceKey2 == null){
                    nc.listener.onAuthRequired();
                }
                else {
                    // send PUT request

                    if(channelKey == null) return;

                    // For example, device "d1" and channel "room" give
                    // "/device/d1/channel/room/welcome-messages".
                    final String api = String.format("/device/%s/channel/%s/welcome-messages", deviceId2, channelKey);
                    final JSONObject json = new JSONObject();

                    final JSONArray messagesArray = new JSONArray();

                    try {

                        // When all three fields are blank, this sends an empty array.
                        for(String w: welcomeMessages){
                            JSONObject msg = new JSONObject();
                            msg.put("text", w);
                            messagesArray.put(msg);
                        }
                        json.put("welcomeMessages", messagesArray);

                        // Tagged NOTIFICATION_SET_CHANNEL_WELCOME_MESSAGE, so the callback
                        // receives that type.
                        okhttp3.RequestBody body = okhttp3.RequestBody.create(ApiClient.jsonMediaType(), json.toString());
                        nc.sendPut(api, body, ChatNotification.NotificationType.NOTIFICATION_SET_CHANNEL_WELCOME_MESSAGE, callback);
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }

            }
        });

        final NotificationController nc = AppController.instance.notificationController;

        final String channelKey2 = AppController.instance.channelName;
        final JsonResponseCallback callback2 = welcomeCallback;

        String deviceId = nc.deviceId2;
        String deviceKey = nc.deviceKey;

        // verify if device is registered
        if (deviceId == null || deviceKey == null) {
            nc.listener.onAuthRequired();
        } else {

            final ChatNotification.NotificationType type = ChatNotification.NotificationType.NOTIFICATION_GET_CHANNEL_WELCOME_MESSAGE;

            // With no channel, the view is returned with empty fields and no request is made.
            if (channelKey2 == null) return view;

            // The read uses the channel path with reqadmin=1, not the welcome-messages path used
            // for saving.
            final String api = String.format("/device/%s/channel/%s?reqadmin=1", deviceId, channelKey2);

            nc.sendGet(api, type, callback2);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        welcomeCallback = new JsonResponseCallback(){
            @Override
            public void onSuccess(Object response, ChatNotification.NotificationType notification) {

                try {
                    // Only replies to the welcome-message GET are handled here.
                    if(notification == ChatNotification.NotificationType.NOTIFICATION_GET_CHANNEL_WELCOME_MESSAGE){

                        // Views are touched only inside runOnUiThread, because the callback may
                        // arrive on another thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    JSONObject resp = ((JSONObject) response);
                                    JSONObject bodyObj = resp.getJSONObject("body");

                                    // optJSONArray gives null when the key is missing or is not an
                                    // array, and the fields are then left unchanged.
                                    JSONArray pinnedMsgs = bodyObj.optJSONArray("welcomeMessages");

                                    if(pinnedMsgs != null){
                                        // count goes up only for entries that have text, so
                                        // entries without it do not use up a field. For example,
                                        // [{text:a},{},{text:b}] fills fields 1 and 2.
                                        int count = 0;

                                        for(int i = 0; i < pinnedMsgs.length(); i++){
                                            JSONObject obj = pinnedMsgs.getJSONObject(i);
                                            if(obj.has("text")){

                                                // Logs only when AppController.DEBUG is set.
                                                if(AppController.DEBUG){
                                                    Log.d("WELCOMEMSGLOG", obj.getString("text"));
                                                }

                                                // Once three fields are filled, the return ends the
                                                // Runnable and later entries are ignored.
                                                if(count >= 3) return;
                                                else if(count == 0){
                                                    welcomeField1.setText(obj.getString("text"));
                                                } else if(count == 1){
                                                    welcomeField2.setText(obj.getString("text"));
                                                } else if(count == 2){
                                                    welcomeField3.setText(obj.getString("text"));
                                                }

                                                count ++;
                                            }
                                        }
                                    }

                                } catch (Exception e){

                                }
                            }
                        });
                    }

                } catch (Exception e){

                }
            }

        };
    }

}
