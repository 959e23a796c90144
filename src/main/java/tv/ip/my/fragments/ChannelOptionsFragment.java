/*
 * Builds the in-call channel options panel: it inflates the layout, fills the speaker,
 * channel-mode, quality, visibility and voice-mask controls from AppController, and turns user
 * actions on them into AppController, transmissor or host-activity calls. The host activity must
 * implement VideoActivityInterface. onAttach registers the fragment with it, and the activity then
 * calls updateSwitches, onHeadsetPlugged and setSelectionTxSpinner to push state back in.
 * updateSwitches is debounced through a handler and re-applies role-dependent visibility and
 * labels, so the panel can be refreshed repeatedly without resending commands. A hidden tap
 * gesture toggles a statistics panel that polls once per second while it is visible and the
 * fragment is resumed.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import tv.ip.my.R;
import tv.ip.my.activities.LabsActivity;
import tv.ip.my.activities.MyReportActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.Logger;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.platform.NotificationParams;

public class ChannelOptionsFragment extends Fragment
        implements MyVideoActivity.ChannelOptionsInterface {

    private final static String TAG = "ChannelOptionsFragment";
    /**
     * Preferences file where the channel password is saved under last_password when the channel is
     * made private, and cleared when the owner closes the channel.
     */
    private static final String PREFS_NAME = "MyIPTVPrefsFile";

    private ResponseListener mResponseListener;


    private TextView txtConnetionInfo;
    private ViewGroup connetionInfoContainer;
    private ViewGroup ownerOptionsContainer;
    private ViewGroup ownerOptionsContainer2;
    private ViewGroup viewerOptionsContainer;
    private Button btnComplaint;

    /**
     * Taps counted toward the statistics toggle. infoRunnable resets it to zero five seconds after
     * the first tap, and the tenth tap resets it too.
     */
    private int infoClickCount = 0;

    private Button btnClose;
    /**
     * Whether the statistics panel is shown. It is a fragment field rather than view state, so
     * onCreateView and onResume restore the panel and its polling after the view is recreated.
     */
    private boolean infoVisible = false;
    private Handler infoHandler;
    private Runnable infoRunnable;
    private String mConnetionInfo;
    /**
     * Last countdown toast from the tap gesture, kept so the next tap can cancel it before showing
     * a new one.
     */
    private Toast toast;
    private SwitchCompat switchSpeaker;
    private SwitchCompat switchPersistentChannel;
    private SwitchCompat switchChatHistory;
    private AppCompatSpinner rxSpinner;
    /**
     * Receive-quality labels. A position in this list corresponds to the ordinal of
     * AppController.DownloadQuality that the rx spinner reads, and the listener writes position 0
     * as original and 1 as medium.
     */
    private List<String> rxQualityList = new ArrayList<>();


    private AppCompatSpinner voiceMaskSpinner;
    private List<String> voiceMaskList;

    private AppCompatSpinner visibilitySpinner;
    private List<String> visibilityList;
    private AppCompatSpinner txSpinner;
    /**
     * Transmit-quality labels, filled in onCreateView. Entry i is the label shown for transmissor
     * profile index i.
     */
    private List<String> txQualityList;

    private EditText txtBufferTime;

    private Button btnSetChannelActivity;
    private Button btnSelfCollaboration;
    private View selfCollaborationView;

    private Handler updadeStatisticsHandler;
    private Runnable updadeStatisticsRunnable;

    /**
     * Stays false until the visibility spinner has delivered one callback. updateSwitches resets
     * it to false before a programmatic setSelection, so only callbacks caused by the user change
     * channel visibility.
     */
    private boolean visibilitySpinnerUserSelection = false;

    /**
     * Fills only the label lists that need no Context. The transmit and voice-mask lists need
     * getString, so they are refilled in onCreateView each time the view is built.
     */
    public ChannelOptionsFragment() {
        rxQualityList.add("Original");
        rxQualityList.add("Baixa");

        txQualityList = new ArrayList<>();

        visibilityList = new ArrayList<>();

        visibilityList.add("Transmissão pública");
        visibilityList.add("Transmissão privada");

        voiceMaskList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppController.DEBUG) Log.d(TAG, "onCreate");
        // Statistics refresh task. updateStatistics re-posts it, forming a one-second polling loop
        // that onPause and the tap toggle stop.
        updadeStatisticsRunnable = new Runnable() {
            @Override
            public void run() {
                updateStatistics();
            }
        };

        // Created while onCreate runs on the main thread, so the posted statistics runnable
        // updates views on the UI thread.
        updadeStatisticsHandler = new Handler();

        mResponseListener = new ResponseListener() {
            @Override
            public void onSuccess(Object object, NotificationParams.NotificationType notificationType) throws JSONException {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppController.DEBUG) Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_channel_options, container, false);

        // The setup container is also the hidden tap target for the statistics toggle further
        // down.
        ViewGroup mainContainer = (ViewGroup) view.findViewById(R.id.setup_container);
        txtConnetionInfo = (TextView) view.findViewById(R.id.txt_connection_info);
        connetionInfoContainer = (ViewGroup) view.findViewById(R.id.connection_info);
        ownerOptionsContainer = (ViewGroup) view.findViewById(R.id.owner_options_container);
        ownerOptionsContainer2 = (ViewGroup) view.findViewById(R.id.owner_options_container2);
        viewerOptionsContainer = (ViewGroup) view.findViewById(R.id.viewer_options_container);
        txtBufferTime = (EditText) view.findViewById(R.id.txt_buffer_time);
        Button btnBufferTime = (Button) view.findViewById(R.id.btn_buffer_time);
        Button btnSetAv = (Button) view.findViewById(R.id.btn_set_av);
        Button btnAdvSettings = (Button) view.findViewById(R.id.btn_advanced_settings);
        Button btnEditTopic = (Button) view.findViewById(R.id.btn_edit_topic);
        Button btnEditWlcomeMsg = (Button) view.findViewById(R.id.btn_edit_welcome_msg);
        Button btnEditBanner = (Button) view.findViewById(R.id.btn_edit_banner);
        Button btnBanlist = (Button) view.findViewById(R.id.btn_ban_list);
        btnSetChannelActivity = (Button) view.findViewById(R.id.btn_set_chat_activity);
        btnSelfCollaboration = (Button) view.findViewById(R.id.btn_self_colaboration);
        selfCollaborationView = (View) view.findViewById(R.id.self_voice_view);

        btnSetChannelActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoActivityInterface) getActivity()).showSelectActivityPeriodFragment();
            }
        });

        btnSelfCollaboration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoActivityInterface) getActivity()).showDatePicker();
            }
        });

        switchSpeaker = (SwitchCompat) view.findViewById(R.id.btn_switch_audio_output);
        switchPersistentChannel = (SwitchCompat) view.findViewById(R.id.btn_switch_persistent_channel);
        switchChatHistory = (SwitchCompat) view.findViewById(R.id.btn_switch_chat_history);

        rxSpinner = (AppCompatSpinner) view.findViewById(R.id.list_rx_quality);
        txSpinner = (AppCompatSpinner) view.findViewById(R.id.list_tx_quality);
        visibilitySpinner = (AppCompatSpinner) view.findViewById(R.id.list_visibility);
        voiceMaskSpinner = (AppCompatSpinner) view.findViewById(R.id.list_voice_mask);

        btnSetAv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Host callbacks are wrapped so that any exception, including a null activity or
                // one that is not a VideoActivityInterface, is swallowed instead of crashing the
                // click.
                try {
                    ((VideoActivityInterface) getActivity()).showAVSettings();
                } catch (Exception e) {
                }
            }
        });

        btnAdvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Labs opens only after the user confirms in the dialog. A failure to start the
                // activity is swallowed.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.btn_labs)
                        .setMessage(R.string.advanced_options_alert_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent i = new Intent(getContext(), LabsActivity.class);
                                try {
                                    startActivity(i);
                                } catch (Exception e) {
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });

        btnEditWlcomeMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((VideoActivityInterface) getActivity()).showWelcomeMessageSetupFragment();
                } catch (Exception e) {
                }
            }
        });

        btnEditBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((VideoActivityInterface) getActivity()).showBannerSetupFragment();
                } catch (Exception e) {
                }
            }
        });
        btnBanlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((VideoActivityInterface) getActivity()).showBanListFragment();
                } catch (Exception e) {
                }
            }
        });

        btnEditTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((VideoActivityInterface) getActivity()).editTopic();
                } catch (Exception e) {
                }
            }
        });

        // The switch starts checked only when no headset is connected and speaker mode is on, so a
        // connected headset shows it off whatever the stored mode is.
        switchSpeaker.setChecked(!AppController.getInstance().isHeadesetConnected() && AppController.getInstance().isSpeakerModeOn());
        switchSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (AppController.DEBUG) Log.d(TAG, "switchSpeaker: " + checked);
                // The listener toggles the mode rather than setting it, then re-syncs the switch
                // to the controller's actual state. OnCheckedChangeListener also fires for
                // programmatic setChecked calls that change the state.
                AppController.getInstance().toggleSpeakerMode();
                switchSpeaker.setChecked(AppController.getInstance().isSpeakerModeOn());
            }
        });


        switchPersistentChannel.setChecked(AppController.getInstance().getChannelData().isPersistentEnabled());
        // This is a click listener rather than a checked-change listener, so the setChecked calls
        // in updateSwitches refresh the switch without sending a mode change. By click time
        // isChecked already holds the new state: checked sends +P and unchecked sends -P for the
        // current channel.
        switchPersistentChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchPersistentChannel.isChecked()) {
                    AppController.getInstance().setChannelMode("+P", AppController.getInstance().getChannel(), "");
                } else {
                    AppController.getInstance().setChannelMode("-P", AppController.getInstance().getChannel(), "");
                }
            }
        });

        switchChatHistory.setChecked(AppController.getInstance().getChannelData().isChatHistoryEnabled());
        // Same click pattern as the persistent switch, but it sends +G or -G to turn chat history
        // on or off.
        switchChatHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchChatHistory.isChecked()) {
                    AppController.getInstance().setChannelMode("+G", AppController.getInstance().getChannel(), "");
                } else {
                    AppController.getInstance().setChannelMode("-G", AppController.getInstance().getChannel(), "");
                }
            }
        });


        ArrayAdapter<String> rxQualityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, rxQualityList);
        rxQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rxSpinner.setAdapter(rxQualityAdapter);
        int currentRxQuality = AppController.getInstance().getDownloadQuality().ordinal();
        // Clamps the stored ordinal to the last label. With two labels, an ordinal of 2 or more
        // selects position 1.
        rxSpinner.setSelection(currentRxQuality > rxQualityList.size() - 1 ? rxQualityList.size() - 1 : currentRxQuality);
        rxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppController.DEBUG) Log.d(TAG, "onItemSelected RX: " + position);
                int currentRxQualityId = AppController.getInstance().getDownloadQuality().ordinal();
                if (AppController.DEBUG) Log.d(TAG, "currentRxQualityId RX: " + currentRxQualityId);

                // The spinner also fires this callback for the selection made above. Returning
                // when the position already matches the stored quality keeps that echo from
                // re-applying the setting.
                if (currentRxQualityId == position)
                    return;

                // Any position other than 0 or 1 falls through without a change.
                switch (position) {
                    case 0:
                        AppController.getInstance().setDownloadQuality(AppController.DownloadQuality.DOWNLOAD_QUALITY_ORIGINAL);
                        break;
                    case 1:
                        AppController.getInstance().setDownloadQuality(AppController.DownloadQuality.DOWNLOAD_QUALITY_MEDIUM);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txQualityList.clear();
        txQualityList.add(getString(R.string.channel_settings_tx_quality_very_low));
        txQualityList.add(getString(R.string.channel_settings_tx_quality_low));
        txQualityList.add(getString(R.string.channel_settings_tx_quality_economy));
        txQualityList.add(getString(R.string.channel_settings_tx_quality_average));
        txQualityList.add(getString(R.string.channel_settings_tx_quality_average_plus));

        // The list length depends on the API level: five entries below 19, six on 19 and 20, and
        // nine on 21 and up. On older devices, higher profile indexes therefore have no label.
        if (Build.VERSION.SDK_INT >= 19) {
            txQualityList.add(getString(R.string.channel_settings_tx_quality_good));
        }

        if (Build.VERSION.SDK_INT >= 21) {
            txQualityList.add(getString(R.string.channel_settings_tx_quality_high));
            txQualityList.add(getString(R.string.channel_settings_tx_quality_very_high));
            txQualityList.add(getString(R.string.channel_settings_tx_quality_ultra));
        }

        List<MyHeartTransmissor.Profile> profiles = AppController.getInstance().getEngine().getTransmissor().getProfiles();
        for (MyHeartTransmissor.Profile profile : profiles) {
            // Only profiles whose index has a label are renamed. The bitrate is appended to the
            // label, so index 2 at 300 kbps becomes the economy label followed by " (300k)". The
            // same text is stored back as that profile's name on the transmissor.
            if (profile.getIndex() < txQualityList.size()) {
                String profileName = String.format(Locale.ENGLISH, "%s (%dk)", txQualityList.get(profile.getIndex()), profile.getBitrateKbps());
                AppController.getInstance().getEngine().getTransmissor().setProfileName(profile.getIndex(), profileName);
                txQualityList.set(profile.getIndex(), profileName);
            }
        }

        ArrayAdapter<String> txQualityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, txQualityList);
        txQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        txSpinner.setAdapter(txQualityAdapter);
        // Transmit quality can be changed only while transmission is running. updateSwitches
        // re-evaluates this later.
        if (AppController.getInstance().isTxRunning()) {
            txSpinner.setEnabled(true);
        } else {
            txSpinner.setEnabled(false);
        }

        // If looking up the selected profile throws, the spinner keeps its default position 0.
        try {
            MyHeartTransmissor.Profile selectedProfile = AppController.getInstance().getEngine().getTransmissor().getSelectedProfile();
            int selecteProfileIndex = selectedProfile.getIndex();
            txSpinner.setSelection(selecteProfileIndex);
        } catch (Exception e) {

        }
        txSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppController.DEBUG) Log.d("LOGTXPROFILE", "onItemSelected TX: " + position);

                try {
                    // The spinner position is used both as an index into the profiles list and as
                    // a value compared with getIndex of the selected profile, so the two agree
                    // only when the list is ordered by profile index. A position equal to the
                    // current profile, or at or beyond the profile count, does nothing.
                    List<MyHeartTransmissor.Profile> profiles = AppController.getInstance().getEngine().getTransmissor().getProfiles();

                    int selectedProfileIndex = AppController.getInstance().getEngine().getTransmissor().getSelectedProfile().getIndex();
                    if (position != selectedProfileIndex && position < profiles.size()) {
                        MyHeartTransmissor.Profile selectedProfile = profiles.get(position);

                        Logger.log("LOGTXPROFILE", "onItemSelected: selectedProfile: " + selectedProfile.description());
                        // Applies the profile on the controller first, then asks the host activity
                        // to reconfigure the camera for it. An exception in either step is
                        // swallowed.
                        AppController.getInstance().setVideoTxProfile(selectedProfile);

                        ((VideoActivityInterface) getActivity()).changeCameraProfile(selectedProfile);
                    }

                } catch (Exception e) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Position 0 is the public label and position 1 the private one, matching
        // setChannelVisibility(false) and setChannelVisibility(true) below.
        ArrayAdapter<String> visibilityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, visibilityList);
        visibilityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visibilitySpinner.setAdapter(visibilityAdapter);
        visibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Two kinds of callback arrive with the flag false and are skipped: the first one
                // after setAdapter, and those caused by updateSwitches selecting a position in
                // code.
                if (visibilitySpinnerUserSelection) {
                    if (AppController.DEBUG) Log.d(TAG, "onItemSelected Visibility: " + position);

                    // Only the channel owner or an operator may change visibility; for anyone else
                    // the pick is ignored here.
                    if (!AppController.getInstance().isMyChannelOrCall() && !AppController.getInstance().isIAmOperator())
                        return;

                    switch (position) {
                        case 0: {
                            AppController.getInstance().setChannelVisibility(false);
                            break;
                        }
                        // Going private also saves the channel's current password under
                        // last_password. The close-channel confirmation clears that entry again.
                        case 1: {
                            AppController.getInstance().setChannelVisibility(true);
                            SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("last_password", AppController.getInstance().getChannelPwd());
                            editor.apply();
                            break;
                        }
                    }
                }

                // Set after the check, so every later callback, including the first real user
                // pick, counts as a user action until updateSwitches clears the flag.
                visibilitySpinnerUserSelection = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                visibilitySpinnerUserSelection = true;
            }
        });

        // Seven entries. The spinner position is passed unchanged as the voice-mask preset number,
        // with 0 meaning disabled.
        voiceMaskList.clear();
        voiceMaskList.add(getString(R.string.disabled));
        voiceMaskList.add(getString(R.string.audio_mask_1));
        voiceMaskList.add(getString(R.string.audio_mask_2));
        voiceMaskList.add(getString(R.string.audio_mask_3));
        voiceMaskList.add(getString(R.string.audio_mask_4));
        voiceMaskList.add(getString(R.string.audio_mask_5));
        voiceMaskList.add(getString(R.string.audio_mask_6));

        final ArrayAdapter<String> voiceMaskAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, voiceMaskList);
        voiceMaskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceMaskSpinner.setAdapter(voiceMaskAdapter);

        voiceMaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppController.DEBUG) Log.d(TAG, "onItemSelected VoiceMask: " + position);
                // There is no guard for an unchanged position, so the callback for the spinner's
                // initial selection also calls setMaskVoicePreset with position 0.
                AppController.getInstance().setMaskVoicePreset(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs infoRunnable, which resets the tap counter. It is created on the UI thread
        // alongside the view.
        infoHandler = new Handler();

        // Ten taps within five seconds toggle the statistics panel
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the first tap of a sequence arms the five-second reset. Later taps do not
                // re-arm it, so the window is measured from the first tap.
                if (infoClickCount == 0) {
                    infoHandler.postDelayed(infoRunnable, 5 * 1000);
                }

                infoClickCount++;

                // From the fifth tap on, a toast counts down the remaining taps. Tap 5 shows 5
                // remaining, tap 9 switches the m and s endings off for the singular "1", and tap
                // 10 reports the new panel state instead.
                if (infoClickCount >= 5) {
                    String nextAction = "exibir";
                    String nextStatus = "Habilitada";

                    String m = "m";
                    String s = "s";

                    if (10 - infoClickCount == 1) {
                        m = "";
                        s = "";
                    }

                    if (infoVisible) {
                        nextAction = "ocultar";
                        nextStatus = "Desabilitada";
                    }

                    String message = "Falta" + m + " " + (10 - infoClickCount) + " clique" + s + " para " + nextAction + " estatisticas.";

                    if (infoClickCount >= 10) {
                        message = nextStatus + " tela de estatísticas.";
                    }

                    // Tap 5 shows the first toast, so only from tap 6 is there an earlier toast to
                    // cancel. Cancelling it stops countdown toasts from queuing behind each other.
                    if (infoClickCount > 5) {
                        toast.cancel();
                    }

                    toast = Toast
                            .makeText(getContext(), message, Toast.LENGTH_SHORT);
                    toast.show();

                }

                // The tenth tap flips the panel, starts or stops the one-second statistics loop,
                // and resets the counter. It also cancels the pending reset and tells the host
                // activity whether to show media ids in the conference list.
                if (infoClickCount >= 10) {
                    if (infoVisible) {
                        connetionInfoContainer.setVisibility(View.GONE);
                        infoVisible = false;
                        updadeStatisticsHandler.removeCallbacks(updadeStatisticsRunnable);
                    } else {
                        connetionInfoContainer.setVisibility(View.VISIBLE);
                        infoVisible = true;
                        updadeStatisticsHandler.postDelayed(updadeStatisticsRunnable, 1000);
                    }
                    infoClickCount = 0;
                    try {
                        ((VideoActivityInterface) getActivity()).showMediaIdOnConfernceList(infoVisible);
                    } catch (Exception e) {
                    }
                    infoHandler.removeCallbacks(infoRunnable);
                }
                return;
            }
        });

        // Assigned after the click listener is set. This works because the listener reads the
        // field only when a tap happens, by which point the field is set.
        infoRunnable = new Runnable() {
            @Override
            public void run() {
                infoClickCount = 0;
                infoHandler.removeCallbacks(infoRunnable);
            }
        };


        // Restores the panel if it was visible before the view was recreated. Polling is restarted
        // separately in onResume.
        if (infoVisible)
            connetionInfoContainer.setVisibility(View.VISIBLE);

        txtBufferTime.setText(String.valueOf(AppController.getInstance().getAppSettings().getJitterBufferTime()));

        btnBufferTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue;
                try {
                    // Empty or non-numeric input returns here without any message and without
                    // changing the setting.
                    newValue = Integer.parseInt(String.valueOf(txtBufferTime.getText()));
                } catch (NumberFormatException e) {
                    return;
                }
                AppController.getInstance().getAppSettings().setJitterBufferTime(newValue);
                // Re-reads the setting instead of echoing the typed text, so the field shows
                // whatever value the settings object actually kept.
                txtBufferTime.setText(String.valueOf(AppController.getInstance().getAppSettings().getJitterBufferTime()));

                // Hides the keyboard using the window token of the focused view. Nothing is hidden
                // when no view has focus.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                Toast.makeText(getContext(), "Alterando tamanho de buffer. Aguarde uns instantes.", Toast.LENGTH_LONG).show();
            }
        });

        // Kept in a field because updateSwitches relabels the button according to the user's role.
        btnClose = (Button) view.findViewById(R.id.btn_exit);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Owners and operators close the channel for everyone, but only after confirming.
                // Other users just leave, with no dialog.
                if (AppController.getInstance().isMyChannelOrCall() || AppController.getInstance().isIAmOperator()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Encerrar transmissão")
                            .setMessage("Todos os usuários serão expulsos do canal e todo o histórico do chat será excluído. Confirma?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clears the password saved when the channel went private,
                                    // then requests the close and finishes the activity.
                                    SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("last_password", null);
                                    editor.apply();

                                    AppController.getInstance().requestCloseChannel();
                                    getActivity().finish();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                } else {
                    // Leaving needs no confirmation, and the activity finishes right after the
                    // request is made.
                    AppController.getInstance().requestLeaveChannel(false);
                    getActivity().finish();
                }
            }
        });

        // Kept in a field so updateSwitches can hide this button's parent row for some viewers.
        btnComplaint = (Button) view.findViewById(R.id.btn_complaint);
        btnComplaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), MyReportActivity.class);
                startActivity(i);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppController.DEBUG) Log.d(TAG, "onPause");
        // Stops the statistics loop while the fragment is paused. onResume restarts it if the
        // panel is shown.
        updadeStatisticsHandler.removeCallbacks(updadeStatisticsRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppController.DEBUG) Log.d(TAG, "onResume");

        // Restarts polling one second after resume, but only when the panel is visible, matching
        // the tap toggle.
        if (infoVisible)
            updadeStatisticsHandler.postDelayed(updadeStatisticsRunnable, 1000);
    }

    /**
     * Registers this fragment with the host so it can push updates. The cast throws if the
     * activity does not implement VideoActivityInterface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((VideoActivityInterface) getActivity()).onChannelOptionsFragmentAttach(this);
    }

    /**
     * Writes the current statistics text, then re-posts itself one second later. Removing pending
     * callbacks first keeps a single loop even when onResume or the tap toggle has also posted the
     * runnable.
     */
    private void updateStatistics() {
        if (AppController.DEBUG) Log.d("LOGSTATS", "updateStatistics");
        if (txtConnetionInfo != null)
            txtConnetionInfo.setText(AppController.getInstance().getStatistics().getStatsText());

        updadeStatisticsHandler.removeCallbacks(updadeStatisticsRunnable);
        updadeStatisticsHandler.postDelayed(updadeStatisticsRunnable, 1 * 1000);
    }

    @Override
    public void onHeadsetPlugged(boolean isPlugged) {
        // A plugged headset unchecks the speaker switch, and an unplugged one checks it. When this
        // changes the state, the switch's change listener toggles the speaker mode as well.
        if (switchSpeaker != null) {
            switchSpeaker.setChecked(!isPlugged);
        }

    }

    /**
     * Debounced refresh: each call cancels the pending run and schedules a new one 500 ms later.
     * Three calls within 200 ms therefore produce a single refresh, 500 ms after the last call.
     */
    @Override
    public void updateSwitches() {
        updateSwitchesHandler.removeCallbacks(updateSwitchesRunnable);
        updateSwitchesHandler.postDelayed(updateSwitchesRunnable, 500);
    }

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler updateSwitchesHandler = new Handler();
    private Runnable updateSwitchesRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) Log.d(TAG, "updateSwitches");
            // Everything runs in one try block. Any exception, such as a view field still null
            // before onCreateView has run, is printed and ends the refresh early, skipping the
            // remaining steps.
            try {
                // Unlike onCreateView, this mirrors the stored speaker mode directly and ignores
                // headset state.
                switchSpeaker.setChecked(AppController.getInstance().isSpeakerModeOn());

                int currentRxQualityId = AppController.getInstance().getDownloadQuality().ordinal();
                if (AppController.DEBUG)
                    Log.d(TAG, "onSignedIn - currentRxQualityId: " + currentRxQualityId);
                rxSpinner.setSelection(currentRxQualityId > rxQualityList.size() - 1 ? rxQualityList.size() - 1 : currentRxQualityId);

                // Transmit quality and voice mask are enabled only while transmission runs. While
                // it runs, the tx spinner is also moved to the selected profile.
                if (AppController.getInstance().isTxRunning()) {
                    txSpinner.setEnabled(true);
                    try {
                        MyHeartTransmissor.Profile selectedProfile = AppController.getInstance().getEngine().getTransmissor().getSelectedProfile();
                        int selecteProfileIndex = selectedProfile.getIndex();
                        txSpinner.setSelection(selecteProfileIndex);
                    } catch (Exception e) {

                    }
                    voiceMaskSpinner.setEnabled(true);
                } else {
                    txSpinner.setEnabled(false);
                    voiceMaskSpinner.setEnabled(false);
                }

                // Users who are neither owner nor operator get the viewer layout: the owner
                // sections are hidden and the visibility spinner is locked.
                if (!AppController.getInstance().isMyChannelOrCall() && !AppController.getInstance().isIAmOperator()) {
                    btnClose.setText(R.string.menu_exit_live_stream);

                    ownerOptionsContainer.setVisibility(View.GONE);
                    ownerOptionsContainer2.setVisibility(View.GONE);
                    visibilitySpinner.setEnabled(false);

                    viewerOptionsContainer.setVisibility(View.VISIBLE);

                    try {
                        // For these viewers, the report button's row is hidden unless the channel
                        // name ends with the user channel suffix from app settings.
                        if (!AppController.getInstance().getChannel().endsWith(AppController.getInstance().getAppSettings().getUserChannelSuffix())) {
                            ((View) btnComplaint.getParent()).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }

                } else {
                    // Owners and operators see the owner sections with fresh values in the
                    // persistent and chat-history switches. Those switches use click listeners, so
                    // these setChecked calls send no mode changes.
                    btnClose.setText("Encerrar esta transmissão");

                    ownerOptionsContainer.setVisibility(View.VISIBLE);
                    ownerOptionsContainer2.setVisibility(View.VISIBLE);

                    switchPersistentChannel.setChecked(AppController.getInstance().getChannelData().isPersistentEnabled());
                    switchChatHistory.setChecked(AppController.getInstance().getChannelData().isChatHistoryEnabled());

                    visibilitySpinner.setEnabled(true);

                }

                // Syncs the visibility spinner to the channel's private flag, and only when it
                // differs. A setSelection to the current position fires no callback, so clearing
                // the flag for it would swallow the user's next pick.
                if (AppController.getInstance().isChannelPrivate()) {
                    if (visibilitySpinner.getSelectedItemPosition() != 1) {
                        visibilitySpinnerUserSelection = false;
                        visibilitySpinner.setSelection(1);
                    }
                } else {
                    if (visibilitySpinner.getSelectedItemPosition() != 0) {
                        visibilitySpinnerUserSelection = false;
                        visibilitySpinner.setSelection(0);
                    }
                }

                if (AppController.getInstance().getChannelData() != null) {

                    // Users with the plain USER role who are neither owner nor operator do not see
                    // the self-collaboration row. Everyone else sees it, but only owners and
                    // operators can press the button.
                    if (!AppController.getInstance().isMyChannelOrCall() && !AppController.getInstance().isIAmOperator() && AppController.getInstance().getUserRole() == AppController.UserRole.USER) {
                        selfCollaborationView.setVisibility(View.GONE);
                        btnSelfCollaboration.setEnabled(false);
                    } else {
                        selfCollaborationView.setVisibility(View.VISIBLE);
                        int selfVoiceValue = AppController.getInstance().getChannelData().getSelfVoiceValue();
                        if (AppController.getInstance().getChannelData().isSelfVoiceEnabled() && selfVoiceValue > 0) {
                            String text;
                            // The value is formatted as seconds: 45 gives 45s, 120 gives 2m, 125
                            // gives 2m 5s and 3600 gives 1h. Anything above 3600 shows the
                            // no-limit text.
                            if (selfVoiceValue < 60) {
                                text = String.format(Locale.getDefault(), "%ds", selfVoiceValue);
                            } else if (((selfVoiceValue % 60) == 0) && selfVoiceValue < 3600) {
                                text = String.format(Locale.getDefault(), "%dm", selfVoiceValue / 60);
                            } else if (selfVoiceValue < 3600) {
                                text = String.format(Locale.getDefault(), "%dm %ds", selfVoiceValue / 60, selfVoiceValue % 60);
                            } else if (selfVoiceValue == 3600) {
                                text = String.format(Locale.getDefault(), "%dh", selfVoiceValue / 3600);
                            } else {
                                text = getString(R.string.no_limit);
                            }
                            btnSelfCollaboration.setText(text);
                        } else {
                            btnSelfCollaboration.setText(R.string.disabled);
                        }

                        if (AppController.getInstance().isMyChannelOrCall() || AppController.getInstance().isIAmOperator()) {
                            btnSelfCollaboration.setEnabled(true);
                        } else {
                            btnSelfCollaboration.setEnabled(false);
                        }

                    }
                }


                if (AppController.getInstance().getChannelData() != null && AppController.getInstance().getChannelData().isNotificationEnabled()) {

                    // The period is compared in minutes. Negative shows never and 0 shows always;
                    // 1 to 59 show every N minute(s) and 60 shows every 1 hour. From 61 to 1439 it
                    // shows whole hours truncated by MINUTES.toHours with the plural label (90
                    // shows 1, 150 shows 2), and 1440 or more shows once a day.
                    int period = AppController.getInstance().getChannelData().getNotificationPeriod();

                    if (period < 0) {
                        btnSetChannelActivity.setText(getString(R.string.never_receive));

                    } else if (period == 0) {
                        btnSetChannelActivity.setText(getString(R.string.allways_receive));

                    } else if (period == 1) {
                        btnSetChannelActivity.setText(String.format("%s %d %s", getString(R.string.every), period, getString(R.string.minute)));

                    } else if (period < 60) {
                        btnSetChannelActivity.setText(String.format("%s %d %s", getString(R.string.every), period, getString(R.string.minutes)));

                    } else if (period == TimeUnit.HOURS.toMinutes(1)) {
                        btnSetChannelActivity.setText(String.format("%s %d %s", getString(R.string.every), TimeUnit.MINUTES.toHours(period), getString(R.string.hour)));

                    } else if (period < TimeUnit.DAYS.toMinutes(1)) {
                        btnSetChannelActivity.setText(String.format("%s %d %s", getString(R.string.every), TimeUnit.MINUTES.toHours(period), getString(R.string.hours)));

                    } else {
                        btnSetChannelActivity.setText(getString(R.string.once_a_day));
                    }
                } else {
                    // Missing channel data or disabled notifications also show the never label.
                    btnSetChannelActivity.setText(getString(R.string.never_receive));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Lets the host move the tx spinner. The resulting item callback changes the profile only when
     * the position differs from the currently selected profile, so echoing the engine's current
     * profile does nothing.
     */
    @Override
    public void setSelectionTxSpinner(int position) {
        txSpinner.setSelection(position);
    }
}
