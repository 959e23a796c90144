/*
 * Edits the current channel's action banner, which is a text, a link and an enabled flag. When the
 * view is created it sends a GET for the channel. bannerCallback, built in onCreate, then fills
 * the three inputs on the UI thread from body.action_banner. The send button checks and normalizes
 * the link, then PUTs {"action_banner":{text,link,enabled}} to the same device/channel path and
 * pops the back stack on success. Both requests need deviceId2 and deviceKey from the
 * NotificationController; if either is null, onAuthRequired is called instead.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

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

public class ChangeBannerFragment extends Fragment {

    // UI references
    public ImageButton btnBack;
    public ImageButton btnSend;
    public EditText bannerTextField, bannerLinkField;
    public CheckBox enableCheckBox;

    /**
     * Created in onCreate, which runs before onCreateView, so it is already set when the GET is
     * sent.
     */
    public JsonResponseCallback bannerCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_change_banner, container, false);

        btnBack = (ImageButton) view.findViewById(R.id.btn_back);
        btnSend = (ImageButton) view.findViewById(R.id.btn_send);

        bannerTextField = (EditText) view.findViewById(R.id.txt_banner_txt);
        bannerLinkField = (EditText) view.findViewById(R.id.txt_banner_link);
        enableCheckBox = (CheckBox) view.findViewById(R.id.checkbox_enable_banner);


        // listener for back button
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Wrapped because getActivity can return null once the fragment is detached.
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception ignored) {}
            }
        });

        // listener for send button
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stays true unless a non-empty link fails the URL pattern below.
                boolean canSend = true;

                boolean enable = enableCheckBox.isChecked();
                String text = bannerTextField.getText().toString();
                String link = bannerLinkField.getText().toString();

                // An enabled banner needs both text and link. A disabled banner may be sent with
                // either one left empty.
                if(enable && (text.isEmpty() || link.isEmpty())){
                    Toast.makeText(getContext(), "Para ativar o banner é preciso preencher o texto e o link.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The link is trimmed only after the emptiness check, so a link of only spaces
                // passes that check and then becomes empty here.
                link = link.trim();

                if(!link.isEmpty()){
                    if(!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")){
                        link = "http://" + link;
                    }
                }

                // The field is updated with the normalized link before validation, so the user
                // sees the value that was checked even when it is rejected.
                bannerLinkField.setText(link);

                if(!link.isEmpty()){
                    if(!link.matches("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+")){
                        canSend = false;
                    }
                }

                if(!canSend){

                    String errorMsg = "O link digitado é inválido. Corrija o link e tente novamente";

                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    return;
                }

                final NotificationController nc = AppController.instance.notificationController;

                final String channelKey = AppController.instance.channelName;

                // create listener
                final JsonResponseCallback callback = new JsonResponseCallback(){

                    // Success only closes the screen, and errors leave it as it is.
                    @Override
                    public void onSuccess(Object response, ChatNotification.NotificationType notification) {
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

                    // For example, device "d1" and channel "room" give "/device/d1/channel/room".
                    final String api = String.format("/device/%s/channel/%s", deviceId2, channelKey);
                    final JSONObject json = new JSONObject();

                    final JSONObject bannerJSON = new JSONObject();

                    try {

                        bannerJSON.put("text", text);
                        bannerJSON.put("link", link);
                        bannerJSON.put("enabled", enable);
                        json.put("action_banner", bannerJSON);

                        // The JSON body uses ApiClient's media type. It is tagged
                        // NOTIFICATION_SET_CHANNEL_BANNER, so the callback receives that type.
                        okhttp3.RequestBody body = okhttp3.RequestBody.create(ApiClient.jsonMediaType(), json.toString());
                        nc.sendPut(api, body, ChatNotification.NotificationType.NOTIFICATION_SET_CHANNEL_BANNER, callback);
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }

            }
        });

        final NotificationController nc = AppController.instance.notificationController;

        final String channelKey2 = AppController.instance.channelName;
        // Uses the callback made in onCreate, which fills the form when the banner GET returns.
        final JsonResponseCallback callback2 = bannerCallback;

        String deviceId = nc.deviceId2;
        String deviceKey = nc.deviceKey;

        // verify if device is registered
        if (deviceId == null || deviceKey == null) {
            nc.listener.onAuthRequired();
        } else {

            final ChatNotification.NotificationType type = ChatNotification.NotificationType.NOTIFICATION_GET_CHANNEL_BANNER;

            // With no channel, the view is returned with empty fields and no request is made.
            if (channelKey2 == null) return view;

            final String api = String.format("/device/%s/channel/%s", deviceId, channelKey2);

            // Reads the banner from the same path the PUT writes to.
            nc.sendGet(api, type, callback2);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bannerCallback = new JsonResponseCallback(){
            @Override
            public void onSuccess(Object response, ChatNotification.NotificationType notification) {

                try {
                    if(notification == ChatNotification.NotificationType.NOTIFICATION_GET_CHANNEL_BANNER){

                        // Views are touched only inside runOnUiThread, because the callback may
                        // arrive on another thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    // getJSONObject throws if body or action_banner is missing.
                                    // The empty catch then leaves the fields unchanged.
                                    JSONObject json = ((JSONObject) response).getJSONObject("body").getJSONObject("action_banner");

                                    if(json != null){

                                        // Missing keys fall back to disabled, with empty text and
                                        // link.
                                        boolean enabled = json.optBoolean("enabled", false);
                                        String txt = json.optString("text", "");
                                        String link = json.optString("link", "");

                                        bannerTextField.setText(txt);
                                        bannerLinkField.setText(link);
                                        enableCheckBox.setChecked(enabled);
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
