/*
 * Builds and runs the channel options screen. onCreateView inflates the layout and looks up each
 * control. It seeds switches and spinners from AppController.instance and wires listeners that
 * send channel-mode strings, quality requests and host-activity callbacks. refreshRunnable later
 * re-reads the shared controller state and sets visibility, enabled state, labels and selections
 * by role (owner, operator, chat operator, admin, restricted); scheduleRefresh is the debounced
 * way to run it. A hidden tap counter on the setup container toggles a statistics panel, which
 * updateStatistics refreshes once a second on statsHandler; onResume and onPause start and stop
 * that loop. Most channel state lives in the singleton AppController.instance, so the fragment
 * itself keeps little beyond view references and a few flags.
 */
package app.chat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.ui.listeners.ActivityCallbacks;
import app.ui.listeners.BaseVideoActivity;
import app.storage.ChatDatabase;
import app.util.Logger2;
import app.stream.BitrateProfiles;

import tv.ip.mano.R;
import tv.ip.my.activities.LabsActivity;
import tv.ip.my.activities.MyReportActivity;

/**
 * Registers itself with the host activity through attachView in onAttach. Any holder of that
 * reference can reach the public view fields and call scheduleRefresh, so those fields must stay
 * non-private.
 */
public class ChannelOptionsFragment
        extends Fragment
        implements BaseVideoActivity.ChatUiListener
{
    /**
     * View references are bound in onCreateView and stay null until then. refreshRunnable and
     * updateStatistics run through them, so they must not run before the view exists
     * (updateStatistics null-checks only connectionInfoText).
     */
    public TextView connectionInfoText, channelModesText;
    public View selfVoiceView, channelEventView;
    public TextView currentBitrateText;
    /**
     * Role-gated groups: refreshRunnable shows or hides each one on every run, based on the
     * current owner, operator, chat-operator and transmitting state.
     */
    public ViewGroup connectionInfoContainer, ownerOptionsContainer,
            ownerOptionsContainer2, chatOpOptionsContainer, viewerOptionsContainer, txOptionsContainer;
    public EditText bufferTimeInput;
    public Button chatActivityButton, selfCollaborationButton, channelEventButton, exitButton, complaintButton;
    public Button viewModesButton;

    /**
     * The channel-mode switches use click listeners rather than checked-change listeners. Because
     * of that, refreshRunnable can call setChecked to mirror server state without echoing a mode
     * change back to the server.
     */
    public SwitchCompat audioOutputSwitch, persistentSwitch, chatHistorySwitch, moderateSwitch, freeChatSwitch, interactiveSwitch, selfCollaborationSwitch, showUserListSwitch;
    public AppCompatSpinner rxQualitySpinner, txQualitySpinner, visibilitySpinner, voiceMaskSpinner;
    /**
     * Backing lists for the four spinner adapters. The index of each item is the position passed
     * to the matching onItemSelected, so order is a contract: rx positions 0 and 1 map to original
     * and low quality, and visibility positions 0 and 1 map to public and private.
     */
    public List<String> rxQualityItems  = new ArrayList<>();
    public List<String> txProfileItems  = new ArrayList<>();
    public List<String> visibilityItems = new ArrayList<>();
    public List<String> voiceMaskItems  = new ArrayList<>();

    /**
     * Both are created in onCreate. onResume, onPause and the tap toggle use them, so they depend
     * on onCreate having run first.
     */
    public Runnable statsUpdater;
    public Handler statsHandler;

    /**
     * Fills the rx and visibility labels once per instance. onCreateView does not clear these two
     * lists, unlike the tx and voice-mask lists, which it rebuilds each time.
     */
    public ChannelOptionsFragment() {
        rxQualityItems.add("Original");
        rxQualityItems.add("Baixa");

        visibilityItems.add("Transmissão pública");
        visibilityItems.add("Transmissão privada");
    }

    public static final int DEFAULT_MODE = 0;
    /**
     * Tap target for the hidden statistics toggle; it is bound in onCreateView.
     */
    private ViewGroup setupContainer;

    /**
     * Taps counted in the current window. hideRunnable resets it to zero when the five-second
     * window expires, and the toggle resets it when it reaches ten.
     */
    public int clickCount = 0;
    /**
     * Kept as a field, so it survives view recreation; onCreateView re-shows the statistics
     * container when it is already true.
     */
    public boolean statsVisible = false;
    /**
     * hideHandler delays hideRunnable, which closes the tap window. The runnable is assigned after
     * the click listener is installed, but clicks cannot arrive before onCreateView returns, so
     * the field is set by then.
     */
    public Handler hideHandler;
    public Runnable hideRunnable;

    /**
     * Gate for the visibility spinner: false means the next onItemSelected is a layout-time or
     * programmatic selection and must not change the channel. The listener sets it back to true
     * after each callback.
     */
    public boolean visibilityReady = false;

    /**
     * The host activity must implement ActivityCallbacks, otherwise the cast throws
     * ClassCastException during attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((ActivityCallbacks) getActivity()).attachView(this);
    }

    /**
     * Builds the statistics loop objects before any view exists. The Runnable only delegates to
     * updateStatistics, which reposts itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "onCreate");

        this.statsUpdater = new Runnable() {
            public void run() {
                updateStatistics();
            }
        };
        // Handler() binds to the looper of the calling thread, which for a lifecycle callback is
        // the main thread, so updateStatistics runs on the UI thread.
        this.statsHandler = new Handler();
    }

    /**
     * Binds every control, seeds it from controller state and installs listeners. Restricted mode
     * hides a fixed set of rows at the end, after all listeners are set, so hidden controls are
     * still wired.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View myView = inflater.inflate(R.layout.fragment_channel_options, container, false);

        setupContainer = (ViewGroup) myView.findViewById(R.id.setup_container);

        connectionInfoText = (TextView) myView.findViewById(R.id.txt_connection_info);
        connectionInfoContainer = (ViewGroup) myView.findViewById(R.id.connection_info);

        bufferTimeInput = (EditText) myView.findViewById(R.id.txt_buffer_time);
        Button setBufferTimeButton = (Button) myView.findViewById(R.id.btn_buffer_time);
        Button editAVButton = (Button) myView.findViewById(R.id.btn_set_av);
        Button editQualityPresetButton = (Button) myView.findViewById(R.id.btn_advanced_settings);
        Button editTopicButton = (Button) myView.findViewById(R.id.btn_edit_topic);
        Button editWelcomeMessageButton = (Button) myView.findViewById(R.id.btn_edit_welcome_msg);
        Button sendNotificationButton = (Button) myView.findViewById(R.id.btn_send_notification);
        Button editBannerButton = (Button) myView.findViewById(R.id.btn_edit_banner);
        Button openBanListButton = (Button) myView.findViewById(R.id.btn_ban_list);
        Button openMuteListButton = (Button) myView.findViewById(R.id.btn_chat_muted_list);
        this.chatActivityButton = (Button) myView.findViewById(R.id.btn_set_chat_activity);
        this.selfCollaborationButton = (Button) myView.findViewById(R.id.btn_self_colaboration);
        this.selfCollaborationSwitch = (SwitchCompat) myView.findViewById(R.id.switch_self_collaboration);
        this.selfVoiceView = myView.findViewById(R.id.self_voice_view);
        View banListView = myView.findViewById(R.id.ban_list_view);
        View muteListView = myView.findViewById(R.id.chat_muted_list_view);
        View editPlaylistView = myView.findViewById(R.id.view_edit_yt_playlist);
        Button editPlaylistButton = (Button) myView.findViewById(R.id.btn_edit_yt_playlist);
        View editWindowFocusView = myView.findViewById(R.id.view_edit_window_focus);
        Button editWindowFocusButton = (Button) myView.findViewById(R.id.btn_edit_window_focus);
        this.channelEventButton = (Button) myView.findViewById(R.id.btn_channel_event);
        this.channelEventView = myView.findViewById(R.id.channel_event_view);
        this.channelModesText = (TextView) myView.findViewById(R.id.txt_channel_modes);
        this.viewModesButton = (Button) myView.findViewById(R.id.btn_view_modes);

        // Starts empty; the modes dump only appears after viewModesButton is tapped, and that
        // button is shown only to admins and testers.
        channelModesText.setText("");
        viewModesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh text dump of channelSettings on each tap. Each flag is printed
                // with its bracketed mode letter, and a null channelName prints as an empty
                // string. The list fields are rendered with toString, so they must not be null
                // here.
                channelModesText.setText("" +
                        "\n\n" + "channel: " + (AppController.instance.channelSettings.channelName == null ? "" : AppController.instance.channelSettings.channelName) +
                        "\n\n" + "[o] opUsers: " + AppController.instance.channelSettings.opUsers.toString() +
                        "\n\n" + "[g] chatOpUsers: " + AppController.instance.channelSettings.chatOpUsers.toString() +
                        "\n\n" + "[v] voiceUsers: " + AppController.instance.channelSettings.voiceUsers.toString() +
                        "\n\n" + "[w] owner: " + AppController.instance.channelSettings.owner +

                        "\n\n" + "[M] mobileEnabled: " + AppController.instance.channelSettings.mobileEnabled +

                        "\n\n" + "[k] keyEnabled: " + AppController.instance.channelSettings.keyEnabled +
                        "\n" + "[k] keyValue: " + AppController.instance.channelSettings.keyValue +

                        "\n\n" + "[s] secretEnabled: " + AppController.instance.channelSettings.secretEnabled +

                        "\n\n" + "[z] audioOnlyEnabled: " + AppController.instance.channelSettings.audioOnlyEnabled +

                        "\n\n" + "[A] autoVoiceEnabled: " + AppController.instance.channelSettings.autoVoiceEnabled +

                        "\n\n" + "[P] persistentEnabled: " + AppController.instance.channelSettings.persistentEnabled +
                        "\n\n" + "[m] moderatedEnabled: " + AppController.instance.channelSettings.moderatedEnabled +
                        "\n\n" + "[T] textOnlyEnabled: " + AppController.instance.channelSettings.textOnlyEnabled +

                        "\n\n" + "[f] selfVoiceEnabled: " + AppController.instance.channelSettings.selfVoiceEnabled +
                        "\n" + "[f] selfVoiceValue: " + AppController.instance.channelSettings.selfVoiceValue +

                        "\n\n" + "[q] voiceRxEnabled: " + AppController.instance.channelSettings.voiceRxEnabled +

                        "\n\n" + "[U] showUserList: " + AppController.instance.channelSettings.showUserList +
                        "\n\n" + "[G] chatHistoryEnabled: " + AppController.instance.channelSettings.chatHistoryEnabled +

                        "\n\n" + "[V] multiVoiceEnabled: " + AppController.instance.channelSettings.multiVoiceEnabled +
                        "\n\n" + "[u] voiceLimitEnabled: " + AppController.instance.channelSettings.voiceLimitEnabled +
                        "\n" + "[u] voiceLimitValue: " + AppController.instance.channelSettings.voiceLimitValue +

                        "\n\n" + "[H] mediaVoiceRxEnabled: " + AppController.instance.channelSettings.mediaVoiceRxEnabled +

                        "\n\n" + "[I] interactiveEnabled: " + AppController.instance.channelSettings.interactiveEnabled +
                        "\n\n" + "[N] freeChatEnabled: " + AppController.instance.channelSettings.freeChatEnabled +
                        "\n\n" + "[c] closureEnabled: " + AppController.instance.channelSettings.closureEnabled +

                        "\n\n" + "[X] channelBitrate: " + AppController.instance.channelSettings.channelBitrate +
                        "\n" + "[x] userTxBitrate: " + AppController.instance.channelSettings.userTxBitrate +

                        "\n\n" + "[C] playlist: " + AppController.instance.channelSettings.playlistEnabled +
                        "\n" + "[C] playlistData: " + AppController.instance.channelSettings.playlistData +

                        "\n\n" + "notificationEnabled: " + AppController.instance.channelSettings.notificationEnabled +
                        "\n" + "notificationPeriod: " + AppController.instance.channelSettings.notificationPeriod +

                        "\n\n" + "tribuneEnabled: " + AppController.instance.channelSettings.reservedToggle +
                        "\n" + "tribuneDuration: " + AppController.instance.channelSettings.reservedLevel +

                "");
            }
        });

        // Each of these buttons only forwards to a host callback; what the callback does is
        // defined by the activity.
        chatActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityCallbacks) getActivity()).showNotifications();
            }
        });

        selfCollaborationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityCallbacks) getActivity()).clearSelection();
            }
        });


        // By the time onClick runs, the click has already flipped the checked state. Unchecked
        // means the user turned it off, so disableSelfVoice is called; checked means the user
        // asked to turn it on, which is handed to the host.
        selfCollaborationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selfCollaborationSwitch.isChecked()) {
                    AppController.instance.disableSelfVoice();
                } else {
                    ((ActivityCallbacks) getActivity()).clearSelection();
                }
                // The switch is always forced back to unchecked. Its real state is set later by
                // refreshRunnable from reservedToggle and reservedLevel.
                selfCollaborationSwitch.setChecked(false);
            }
        });

        channelEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityCallbacks) getActivity()).close();
            }
        });

        audioOutputSwitch = myView.findViewById(R.id.btn_switch_audio_output);
        persistentSwitch = myView.findViewById(R.id.btn_switch_persistent_channel);
        chatHistorySwitch = myView.findViewById(R.id.btn_switch_chat_history);
        moderateSwitch = myView.findViewById(R.id.btn_switch_moderate);
        freeChatSwitch = myView.findViewById(R.id.btn_switch_free_chat);
        interactiveSwitch = myView.findViewById(R.id.btn_switch_interactive);
        showUserListSwitch = myView.findViewById(R.id.btn_switch_show_user_list);
        rxQualitySpinner = myView.findViewById(R.id.list_rx_quality);
        txQualitySpinner = myView.findViewById(R.id.list_tx_quality);
        this.ownerOptionsContainer = (ViewGroup) myView.findViewById(R.id.owner_options_container);
        this.ownerOptionsContainer2 = (ViewGroup) myView.findViewById(R.id.owner_options_container2);
        this.chatOpOptionsContainer = (ViewGroup) myView.findViewById(R.id.chat_op_options_container);
        this.viewerOptionsContainer = (ViewGroup) myView.findViewById(R.id.viewer_options_container);
        this.txOptionsContainer = (ViewGroup) myView.findViewById(R.id.tx_options_container);
        this.currentBitrateText = (TextView) myView.findViewById(R.id.txt_current_bitrate);
        visibilitySpinner = myView.findViewById(R.id.list_visibility);
        voiceMaskSpinner = myView.findViewById(R.id.list_voice_mask);

        //RX QUALITY
        View rxQualityRow = myView.findViewById(R.id.rx_quality_row);
        // Visibility set here from DEBUG is overwritten further down by the admin check, which
        // decides what the user finally sees.
        if (AppController.DEBUG) {
            rxQualityRow.setVisibility(View.VISIBLE);
        }
        else {
            rxQualityRow.setVisibility(View.GONE);
        }

        editAVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The try/catch swallows any exception, such as a null activity or a host that is
                // not the expected type, so the tap simply does nothing.
                try {
                    ((ActivityCallbacks) getActivity()).updateTitle();
                } catch (Exception e) {
                }
            }
        });

        editQualityPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first; LabsActivity opens only on the positive button, and
                // a failure to start it is swallowed.
                new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.btn_labs)
                    .setMessage(R.string.advanced_options_alert_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(requireContext(), LabsActivity.class);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                .create().show();
            }
        });

        sendNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((ActivityCallbacks) getActivity()).notifyChanged();
                } catch (Exception e) {
                }
            }
        });

        editWelcomeMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((ActivityCallbacks) getActivity()).resumeMedia();
                } catch (Exception e) {
                }
            }
        });

        editPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This cast is to BaseVideoActivity rather than ActivityCallbacks. A host of
                // another type throws ClassCastException, which the catch swallows.
                try {
                    ((BaseVideoActivity) getActivity()).showSetupYtPlaylist();
                } catch (Exception e) {
                }
            }
        });
        // The playlist row is hidden by default and shown only when the controller is not
        // restricted.
        editPlaylistView.setVisibility(View.GONE);
        if (!AppController.instance.isRestricted())
        editPlaylistView.setVisibility(View.VISIBLE);

        editWindowFocusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((ActivityCallbacks) getActivity()).hideDialog();
                } catch (Exception e) {
                }
            }
        });
        // The inverse pattern of the playlist row: shown by default, then hidden in restricted
        // mode; both end in the same state for the same flag.
        editWindowFocusView.setVisibility(View.VISIBLE);
        if (AppController.instance.isRestricted()) editWindowFocusView.setVisibility(View.GONE);

        editBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((ActivityCallbacks) getActivity()).retry();
                } catch (Exception e) {
                }
            }
        });

        openBanListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((ActivityCallbacks) getActivity()).reloadList();
                } catch (Exception e) {
                }
            }
        });

        openMuteListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((ActivityCallbacks) getActivity()).showError();
                } catch (Exception e) {
                }
            }
        });

        editTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((BaseVideoActivity) getActivity()).showEditTopicDialog();
                } catch (Exception e) {
                }
            }
        });

        audioOutputSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // Seeded from channelSettings before the listener is attached. Each toggle sends "+" plus
        // the mode letter when it is now checked and "-" plus the letter when unchecked, always
        // with an empty argument string and AppController.instance.channelName as the target.
        persistentSwitch.setChecked(AppController.instance.channelSettings.persistentEnabled);
        persistentSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (persistentSwitch.isChecked()) {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "+P", "");
                } else {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "-P", "");
                }
            }
        });

        chatHistorySwitch.setChecked(AppController.instance.channelSettings.chatHistoryEnabled);
        chatHistorySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chatHistorySwitch.isChecked()) {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "+G", "");
                } else {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "-G", "");
                }
            }
        });

        moderateSwitch.setChecked(AppController.instance.channelSettings.moderatedEnabled);
        moderateSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moderateSwitch.isChecked()) {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "+m", "");
                } else {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "-m", "");
                }
            }
        });

        freeChatSwitch.setChecked(AppController.instance.channelSettings.freeChatEnabled);
        freeChatSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (freeChatSwitch.isChecked()) {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "+N", "");
                } else {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "-N", "");
                }
            }
        });

        interactiveSwitch.setChecked(AppController.instance.channelSettings.interactiveEnabled);
        interactiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interactiveSwitch.isChecked()) {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "+I", "");
                } else {
                    AppController.instance.setChannelMode(AppController.instance.channelName, "-I", "");
                }
            }
        });

        // Only admins and higher get the show-user-list switch and the modes dump button. The
        // listener is installed only in this branch, so for other users the switch stays hidden
        // and unwired.
        if (AppController.instance.settings.isAdminOrHigher()) {
            showUserListSwitch.setVisibility(View.VISIBLE);
            showUserListSwitch.setChecked(AppController.instance.channelSettings.canShowUserList());
            showUserListSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (showUserListSwitch.isChecked()) {
                        AppController.instance.setChannelMode(AppController.instance.channelName, "+U", "");
                    }
                    else {
                        AppController.instance.setChannelMode(AppController.instance.channelName, "-U", "");
                    }
                }
            });

            viewModesButton.setVisibility(View.VISIBLE);
        }
        else {
            // Testers who are not admins still get the modes dump, but not the user-list switch.
            if (AppController.instance.settings.isTester()) viewModesButton.setVisibility(View.VISIBLE);
            else viewModesButton.setVisibility(View.GONE);

            showUserListSwitch.setVisibility(View.GONE);
        }

        //RX QUALITY
        ArrayAdapter<String> rxQualityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, this.rxQualityItems);
        rxQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rxQualitySpinner.setAdapter(rxQualityAdapter);
        int current_rx_quality_id;
        // The enum ordinal is used as the spinner position, so the enum order must match the item
        // order.
        current_rx_quality_id = AppController.instance.rxQuality.ordinal();

        if (AppController.instance.settings.isAdminOrHigher()) rxQualityRow.setVisibility(View.VISIBLE);
        else rxQualityRow.setVisibility(View.GONE);

        // Clamps the ordinal to the last item. For example, an ordinal of 3 with two items selects
        // position 1, so the spinner never gets an out-of-range selection.
        rxQualitySpinner.setSelection(current_rx_quality_id > this.rxQualityItems.size() - 1 ? this.rxQualityItems.size() - 1 : current_rx_quality_id);
        rxQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "onItemSelected RX: " + position);
                int current_rx_quality_id;
                current_rx_quality_id = AppController.instance.rxQuality.ordinal();
                if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "currentRxQualityId RX: " + current_rx_quality_id);
                // Returns early when the selection already matches the current quality. This
                // covers the callback fired by setAdapter, setSelection and refreshRunnable, so no
                // redundant request goes to the channel core.
                if (current_rx_quality_id == position) return;
                // Only positions 0 and 1 are handled; any other position returns without changing
                // rxQuality. For each handled case, the local field is updated first and then the
                // matching request is sent.
                switch (position) {
                    default:
                        return;
                    case 0:
                        AppController.instance.rxQuality = AppController.QualityLevel.DOWNLOAD_QUALITY_ORIGINAL;
                        AppController.instance.channelCore().requestRxQuality(0); // original
                        break;
                    case 1:
                        AppController.instance.rxQuality = AppController.QualityLevel.DOWNLOAD_QUALITY_LOW;
                        AppController.instance.channelCore().requestRxQuality(1); // low
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //TX QUALITY
        this.txProfileItems.clear();
        for (BitrateProfiles.BitrateProfile profile : AppController.instance.bitrateProfiles.loadProfiles(AppController.instance.settings.useHdProfiles)) {
            // Label format example: bitrate 800 with a resolution height of 480 gives "800kbps
            // (480p)". Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
            String s = String.format(Locale.ENGLISH, "%dkbps (%dp)", profile.bitrate, profile.getResolution(profile.qualityLevel).y);
            BitrateProfiles bitrateProfiles = AppController.instance.bitrateProfiles;
            int index = profile.index;
            boolean useHdProfiles = AppController.instance.settings.useHdProfiles;
            // load the profile list first so the label can be stored on it
            if (bitrateProfiles.profiles.isEmpty()) {
                bitrateProfiles.loadProfiles(useHdProfiles);
            }
            // The bounds check skips storing the label when the stored profile list is shorter
            // than the index.
            if (index < bitrateProfiles.profiles.size()) {
                bitrateProfiles.profiles.get(index).label = s;
            }
            // add(index, element) throws IndexOutOfBoundsException when index exceeds the current
            // size. The loop therefore relies on loadProfiles returning profiles whose indexes
            // fill 0, 1, 2… in ascending order.
            this.txProfileItems.add(profile.index, s);
        }

        ArrayAdapter<String> txProfileAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, this.txProfileItems);
        txProfileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txQualitySpinner.setAdapter(txProfileAdapter);

        // The tx spinner is enabled only while transmitting; refreshRunnable re-applies the same
        // rule on each refresh.
        if (AppController.instance.isTransmitting()) {
            txQualitySpinner.setEnabled(true);
        } else {
            txQualitySpinner.setEnabled(false);
        }

        // Swallows the case where there is no current tx profile or its index is out of range,
        // leaving the spinner at its default position.
        try {
            BitrateProfiles.BitrateProfile currentProfile = AppController.instance.getCurrentTxProfile();
            txQualitySpinner.setSelection(currentProfile.index);
        } catch (Exception e) {
        }
        txQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppController.DEBUG) Log.d("LOGTXPROFILE", "onItemSelected TX: " + position);
                try {
                    // The profile list is reloaded on every selection, so the position is checked
                    // against its size before it is used as an index.
                    List<BitrateProfiles.BitrateProfile> txProfiles = AppController.instance.bitrateProfiles.loadProfiles(AppController.instance.settings.useHdProfiles);
                    BitrateProfiles.BitrateProfile currentProfile = AppController.instance.bitrateProfiles.getCurrentProfile(AppController.instance.settings.useHdProfiles);
                    // Ignores reselection of the current profile, which includes the callback from
                    // setAdapter and the programmatic setSelection in refreshRunnable. Any
                    // exception along the path is swallowed.
                    if ((position != currentProfile.index) && (position < txProfiles.size())) {
                        BitrateProfiles.BitrateProfile selectedProfile = txProfiles.get(position);
                        String infoText = "Idx: %d (%d kbps @ %d fps)";
                        infoText = String.format(Locale.ENGLISH, infoText, selectedProfile.index, selectedProfile.bitrate, selectedProfile.fps);
                        Logger2.log("LOGTXPROFILE", "onItemSelected: selectedProfile: " + infoText);
                        // Persists the chosen index before applying it, then updates the
                        // controller and asks the host to apply the preset.
                        ChatDatabase.instance.setIntSetting("default_tx_profile_isx_key", selectedProfile.index);
                        AppController.instance.setTxProfile(selectedProfile);
                        ((ActivityCallbacks) getActivity()).applyPreset(selectedProfile, true);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //VISIBILITY
        ArrayAdapter<String> visibilityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, this.visibilityItems);
        visibilityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visibilitySpinner.setAdapter(visibilityAdapter);
        visibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback after setAdapter and any selection made while visibilityReady
                // is false are skipped. The flag is then set to true, so only later user
                // selections act.
                if (visibilityReady) {
                    if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "onItemSelected Visibility: " + position);
                    // Non-owners who are also not operators return without acting, but the early
                    // return skips the line that sets visibilityReady, so the flag keeps its
                    // current value.
                    if ((!AppController.instance.isOwner()) && (!AppController.instance.isOperator())) return;
                    switch (position) {
                        case 0:
                            AppController.instance.setPrivateChannel(false);
                            break;
                        case 1:
                            AppController.instance.setPrivateChannel(true);
                            // After switching to private, stores the channel password in shared
                            // preferences under last_password.
                            SharedPreferences settings = getActivity().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("last_password", AppController.instance.getChannelPassword());
                            editor.apply();
                            break;
                    }
                }
                visibilityReady = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                visibilityReady = true;
            }
        });

        //VOICE MASK
        voiceMaskItems.clear();
        voiceMaskItems.add(getString(R.string.disabled));
        voiceMaskItems.add(getString(R.string.audio_mask_1));
        voiceMaskItems.add(getString(R.string.audio_mask_2));
        voiceMaskItems.add(getString(R.string.audio_mask_3));
        voiceMaskItems.add(getString(R.string.audio_mask_4));
        voiceMaskItems.add(getString(R.string.audio_mask_5));
        voiceMaskItems.add(getString(R.string.audio_mask_6));
        ArrayAdapter<String> voiceMaskAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, this.voiceMaskItems);
        voiceMaskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceMaskSpinner.setAdapter(voiceMaskAdapter);
        voiceMaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "onItemSelected VoiceMask: " + position);
                AppController.instance.bitrateProfiles.engine.setMaskVoicePreset(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ten taps on the setup area within five seconds toggle the statistics view
        this.hideHandler = new Handler();
        setupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap of a round starts the five-second window; when hideRunnable fires,
                // the count goes back to zero.
                if (clickCount == 0) {
                    hideHandler.postDelayed(hideRunnable, 5000);
                }

                clickCount++;

                // From the fifth tap on, a toast counts down the taps still needed. action and
                // status are chosen from the current statsVisible value, before the toggle below
                // flips it.
                if (clickCount >= 5) {
                    String action = statsVisible ? "ocultar" : "exibir";
                    String status = statsVisible ? "Desabilitada" : "Habilitada";

                    // Singular and plural forms are chosen from the remaining count. For example,
                    // clickCount 9 leaves 1, giving "Falta 1 clique", while clickCount 6 leaves 4,
                    // giving "Faltam 4 cliques".
                    String s1 = (10 - clickCount) == 1 ? "" : "m";
                    String s2 = (10 - clickCount) == 1 ? "" : "s";

                    String text = "Falta" + s1 + " " + (10 - clickCount) + " clique" + s2 + " para " + action + " estatisticas.";
                    if (clickCount >= 10) {
                        text = status + " tela de estatísticas.";
                    }

                    // Cancels the previous toast so the messages do not queue. At exactly five
                    // taps there is no earlier toast in this round, so cancel is skipped.
                    if (clickCount > 5) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT);
                    toast.show();
                }
                // At ten taps the panel is toggled. Hiding removes the pending updater; showing
                // starts the one-second loop. The count is reset, the host is told the new state
                // through setEnabledFlag, and the window timer is cancelled so it cannot reset a
                // later round early.
                if (clickCount >= 10) {
                    if (statsVisible) {
                        connectionInfoContainer.setVisibility(View.GONE);
                        statsVisible = false;
                        statsHandler.removeCallbacks(statsUpdater);
                    }
                    else {
                        connectionInfoContainer.setVisibility(View.VISIBLE);
                        statsVisible = true;
                        statsHandler.postDelayed(statsUpdater, 1000);
                    }
                    clickCount = 0;

                    try {
                        ((ActivityCallbacks) getActivity()).setEnabledFlag(statsVisible);
                    }
                    catch (Exception e) {}

                    hideHandler.removeCallbacks(hideRunnable);
                }
            }
        });

        // Resets the tap count when the five-second window ends without reaching ten taps.
        this.hideRunnable = new Runnable() {
            public void run() {
                clickCount = 0;
                hideHandler.removeCallbacks(hideRunnable);
            }
        };

        // Restores the panel after view recreation when statistics were already on; the update
        // loop itself is restarted by onResume.
        if (statsVisible) {
            connectionInfoContainer.setVisibility(View.VISIBLE);
        }

        // Shows the current buffer time from settings as plain digits.
        this.bufferTimeInput.setText(String.valueOf(AppController.instance.settings.bufferTime));

        setBufferTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text that is not a valid integer, such as "abc" or an empty field, returns with
                // nothing changed. Valid input is stored and written back in normalized form, so
                // "0250" becomes 250 and the field shows "250".
                int milli;
                try {
                    milli = Integer.parseInt(String.valueOf(bufferTimeInput.getText()));
                } catch (NumberFormatException e) {
                    return;
                }
                AppController.instance.settings.bufferTime = milli;
                bufferTimeInput.setText(String.valueOf(milli));
                // The keyboard is hidden only when some view has focus, because
                // hideSoftInputFromWindow needs that view's window token.
                View view0 = getActivity().getCurrentFocus();
                if (view0 != null) {  // hide keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view0.getWindowToken(), 0);
                }
                Toast.makeText(requireContext(), "Alterando tamanho de buffer. Aguarde uns instantes.", Toast.LENGTH_LONG).show();
            }
        });

        this.exitButton = (Button) myView.findViewById(R.id.btn_exit);
        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only owners or operators of a channel that is neither persistent nor restricted
                // get the confirm-and-close path. Everyone else just leaves fullscreen.
                // refreshRunnable labels the button with the same condition.
                if ((AppController.instance.isOwner() || AppController.instance.isOperator()) && !AppController.instance.channelSettings.persistentEnabled && !AppController.instance.isRestricted()) {
                    new AlertDialog.Builder(requireContext())
                            .setTitle("Encerrar transmissão")
                            .setMessage("Todos os usuários serão expulsos do canal e todo o histórico do chat será excluído. Confirma?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clears the stored password before closing, so a closed
                                    // channel's password is not left in shared preferences.
                                    SharedPreferences settings = getActivity().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("last_password", null);
                                    editor.apply();

                                    ((ActivityCallbacks) getActivity()).setFullscreen(false);
                                    AppController.instance.closeChannel();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                } else {
                    ((ActivityCallbacks) getActivity()).setFullscreen(false);
                }
            }
        });

        this.complaintButton = (Button) myView.findViewById(R.id.btn_complaint);
        this.complaintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report screen opens unconditionally; for viewers, refreshRunnable may hide
                // the whole report row.
                Intent intent = new Intent(requireContext(), MyReportActivity.class);
                startActivity(intent);
            }
        });

        // Restricted mode hides a fixed set of rows and switches after they have all been wired,
        // so these controls keep listeners but cannot be reached by the user.
        if (AppController.instance.isRestricted()) {
            final View welcomeRootView = myView.findViewById(R.id.root_welcome_message);
            final View voiceMaskRootView = myView.findViewById(R.id.root_voice_mask);
            final View visibilityRootView = myView.findViewById(R.id.root_visibility);
            final View bannerRootView = myView.findViewById(R.id.root_banner);
            final View reportRootView = myView.findViewById(R.id.root_report);
            final View editTopicView = myView.findViewById(R.id.root_edit_topic);

            welcomeRootView.setVisibility(View.GONE);
            voiceMaskRootView.setVisibility(View.GONE);
            visibilityRootView.setVisibility(View.GONE);
            bannerRootView.setVisibility(View.GONE);
            reportRootView.setVisibility(View.GONE);
            editTopicView.setVisibility(View.GONE);

            moderateSwitch.setVisibility(View.GONE);
            freeChatSwitch.setVisibility(View.GONE);
            interactiveSwitch.setVisibility(View.GONE);

            showUserListSwitch.setVisibility(View.GONE);
            chatHistorySwitch.setVisibility(View.GONE);
            persistentSwitch.setVisibility(View.GONE);

            channelEventView.setVisibility(View.GONE);
            selfVoiceView.setVisibility(View.GONE);

            banListView.setVisibility(View.GONE);
        }

        return myView;
    }

    /**
     * Restarts the statistics loop only when the panel is on; the one-second delay matches the
     * loop's own period.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "onResume");
        if (this.statsVisible) this.statsHandler.postDelayed(this.statsUpdater, 1000);
    }

    /**
     * Stops the loop so updateStatistics does not keep running while the fragment is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "onPause");
        this.statsHandler.removeCallbacks(this.statsUpdater);
    }

    /**
     * Shows the current server as host:port, a blank line, then the statistics text from
     * statisticsLog, and reposts itself. currentServer must be non-null, since it is dereferenced
     * without a check.
     */
    private void updateStatistics() {
        if (AppController.DEBUG) Log.d("LOGSTATS", "updateStatistics");
        if (connectionInfoText != null) {
            String s = AppController.instance.sponsorController.currentServer.host + ":" + AppController.instance.sponsorController.currentServer.port;
            s = s + "\n\n";
            s = s + AppController.instance.statisticsLog.getStatsText(-1L);
            connectionInfoText.setText(s);
        }

        // Removing any pending callback before posting keeps at most one update queued, even when
        // onResume and the tap toggle have both posted one.
        statsHandler.removeCallbacks(statsUpdater);
        statsHandler.postDelayed(statsUpdater, 1000);
    }

    /**
     * Shared across taps so the next tap can cancel the toast still on screen.
     */
    public Toast toast;

    /**
     * Re-syncs every control with controller state. Run it through scheduleRefresh so that bursts
     * of calls collapse into a single run.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) {
                Log.d("ChannelOptionsFragment", "updateSwitches");
            }
            // The whole body sits inside one try: the first exception, such as a view that is
            // still null, skips every later step of this refresh and is only printed.
            try {
                int current_rx_quality_id = AppController.instance.rxQuality.ordinal();
                if (AppController.DEBUG) Log.d("ChannelOptionsFragment", "onSignedIn - currentRxQualityId: " + current_rx_quality_id);
                // Uses the same clamp as onCreateView, so an ordinal past the last item selects
                // the last item.
                rxQualitySpinner.setSelection(current_rx_quality_id > rxQualityItems.size() - 1 ? rxQualityItems.size() - 1 : current_rx_quality_id);

                if (AppController.instance.isTransmitting()) {
                    txQualitySpinner.setEnabled(true);
                    try {
                        // Shows the bitrate of the current profile and selects the current tx
                        // profile, independently of each other. A failure in either one skips the
                        // rest of that inner block only.
                        BitrateProfiles.BitrateProfile currentProfile = AppController.instance.bitrateProfiles.getCurrentProfile(AppController.instance.settings.useHdProfiles);
                        currentBitrateText.setText(String.valueOf(currentProfile.bitrate));

                        BitrateProfiles.BitrateProfile currentProfile2 = AppController.instance.getCurrentTxProfile();
                        txQualitySpinner.setSelection(currentProfile2.index);
                    } catch (Exception e) {
                    }
                    voiceMaskSpinner.setEnabled(true);
                } else {
                    txQualitySpinner.setEnabled(false);
                    voiceMaskSpinner.setEnabled(false);
                }

                // Uses the same condition as the exit click handler, so the button label always
                // matches the action a tap will take.
                if ((AppController.instance.isOwner() || AppController.instance.isOperator()) && !AppController.instance.channelSettings.persistentEnabled && !AppController.instance.isRestricted()) {
                    exitButton.setText("Encerrar esta transmissão");
                } else {
                    exitButton.setText(R.string.menu_exit_live_stream);
                }

                if (AppController.instance.isTransmitting()) {
                    txOptionsContainer.setVisibility(View.VISIBLE);
                } else {
                    txOptionsContainer.setVisibility(View.GONE);
                }

                if (AppController.instance.isChatOperator()) {
                    chatOpOptionsContainer.setVisibility(View.VISIBLE);
                } else {
                    chatOpOptionsContainer.setVisibility(View.GONE);
                }

                // Owners and operators get both owner containers and the mode switches re-seeded
                // from channelSettings. The click listeners do not fire on setChecked, so this
                // sends nothing to the server.
                if (AppController.instance.isOwner() || AppController.instance.isOperator()) {
                    ownerOptionsContainer.setVisibility(View.VISIBLE);
                    ownerOptionsContainer2.setVisibility(View.VISIBLE);

                    persistentSwitch.setChecked(AppController.instance.channelSettings.persistentEnabled);
                    chatHistorySwitch.setChecked(AppController.instance.channelSettings.chatHistoryEnabled);
                    moderateSwitch.setChecked(AppController.instance.channelSettings.moderatedEnabled);
                    freeChatSwitch.setChecked(AppController.instance.channelSettings.freeChatEnabled);
                    interactiveSwitch.setChecked(AppController.instance.channelSettings.interactiveEnabled);

                    //showUserListSwitch
                    int limit = AppController.instance.channelSettings.reservedCount;
                    if (showUserListSwitch.isChecked()) {
                        showUserListSwitch.setEnabled(true);
                    }
                    else if (limit >= 100) {
                        showUserListSwitch.setEnabled(false);
                    }
                    else {
                        showUserListSwitch.setEnabled(true);
                    }

                    // The checked state is re-read from canShowUserList only after the enabled
                    // decision above. That decision therefore uses the checked state from before
                    // this refresh.
                    if (AppController.instance.settings.isAdminOrHigher()) {
                        showUserListSwitch.setVisibility(View.VISIBLE);
                        showUserListSwitch.setChecked(AppController.instance.channelSettings.canShowUserList());
                    }
                    else showUserListSwitch.setVisibility(View.GONE);

                    visibilitySpinner.setEnabled(true);
                }
                else {
                    ownerOptionsContainer.setVisibility(View.GONE);
                    ownerOptionsContainer2.setVisibility(View.GONE);
                    visibilitySpinner.setEnabled(false);

                    viewerOptionsContainer.setVisibility(View.VISIBLE);
                    try {
                        // For viewers, the report row is hidden unless the channel name ends with
                        // "-p". A null name throws inside this try and leaves the row as it is.
                        if (!AppController.instance.channelName.endsWith("-p")) {
                            View reportOptionsLayout = (View) complaintButton.getParent();
                            reportOptionsLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }
                }

                // visibilityReady is cleared before the programmatic setSelection, so the
                // resulting onItemSelected is skipped and does not send a visibility change back.
                if (AppController.instance.privateChannel) {
                    if (visibilitySpinner.getSelectedItemPosition() != 1) {
                        visibilityReady = false;
                        visibilitySpinner.setSelection(1);
                    }
                } else {
                    if (visibilitySpinner.getSelectedItemPosition() != 0) {
                        visibilityReady = false;
                        visibilitySpinner.setSelection(0);
                    }
                }

                // The tribune and event rows are only computed for owners, operators and admins.
                // For any other role, both rows are hidden and their controls disabled.
                if (AppController.instance.channelSettings != null) {
                    if (AppController.instance.isOwner() || AppController.instance.isOperator() || AppController.instance.settings.isAdminOrHigher()) {
                        int tributeSecs = AppController.instance.channelSettings.reservedLevel;
                        // Splits reservedLevel seconds into parts. For example, 3725 gives hours
                        // 1, minutes (3725 − 3600) / 60 = 2 and seconds 3725 − 3720 = 5, shown as
                        // "1h 2m 5s"; 75 gives "1m 15s" and 42 gives "42s".
                        int hours = tributeSecs / 3600;
                        int minutes = (tributeSecs - (hours * 3600)) / 60;
                        int seconds = (tributeSecs - ((hours * 3600) + (minutes * 60)));

                        // A countdown label and a checked switch appear only when reservedToggle
                        // is set and reservedLevel is above zero. Otherwise both read as disabled.
                        if (AppController.instance.channelSettings.reservedToggle) {
                            if (tributeSecs > 0) {
                                String countdownString = "";
                                if (tributeSecs < 60) {
                                    countdownString = String.format(Locale.getDefault(), "%ds", seconds);
                                } else {
                                    if (tributeSecs < 3600) {
                                        countdownString = String.format(Locale.getDefault(), "%dm %ds", minutes, seconds);
                                    } else {
                                        countdownString = String.format(Locale.getDefault(), "%dh %dm %ds", hours, minutes, seconds);
                                    }
                                }

                                selfCollaborationButton.setText(countdownString);
                                selfCollaborationSwitch.setChecked(true);
                            } else {
                                selfCollaborationButton.setText(R.string.disabled);
                                selfCollaborationSwitch.setChecked(false);
                            }
                        } else {
                            selfCollaborationButton.setText(R.string.disabled);
                            selfCollaborationSwitch.setChecked(false);
                        }

                        // When reservedFlag is set, the event button shows updatedAt as the
                        // locale's short date plus a time. The time pattern is "hh:mm:ss a" on a
                        // 12-hour device and "HH:mm:ss" on a 24-hour one, or "kk:mm:ss" on API 17
                        // and below.
                        long updatedAt = AppController.instance.channelSettings.updatedAt;
                        if (AppController.instance.channelSettings.reservedFlag) {
                            String timeFormat = "";
                            timeFormat = "hh:mm:ss a";
                            if (android.text.format.DateFormat.is24HourFormat(requireContext())) {
                                timeFormat = "HH:mm:ss";
                                if (Build.VERSION.SDK_INT <= 17) {
                                    timeFormat = "kk:mm:ss";
                                }
                            }

                            String secs = android.text.format.DateFormat.format(timeFormat, updatedAt).toString();
                            String countdownString = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(updatedAt) + " " + secs;

                            channelEventButton.setText(countdownString);
                        } else {
                            channelEventButton.setText(R.string.disabled);
                        }

                        // Admins who are neither owner nor operator can see these values but
                        // cannot change them.
                        if (AppController.instance.isOwner() || AppController.instance.isOperator()) {
                            selfCollaborationButton.setEnabled(true);
                            selfCollaborationSwitch.setEnabled(true);
                            channelEventButton.setEnabled(true);
                        }
                        else {
                            selfCollaborationButton.setEnabled(false);
                            selfCollaborationSwitch.setEnabled(false);
                            channelEventButton.setEnabled(false);
                        }

                        // The rows are only made visible here when not restricted, matching the
                        // rows hidden at the end of onCreateView.
                        if (!AppController.instance.isRestricted()) {
                            selfVoiceView.setVisibility(View.VISIBLE);
                            channelEventView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        selfVoiceView.setVisibility(View.GONE);
                        selfCollaborationButton.setEnabled(false);
                        selfCollaborationSwitch.setEnabled(false);
                        channelEventView.setVisibility(View.GONE);
                        channelEventButton.setEnabled(false);
                    }
                }

                // Default label is never receive. It is replaced only when notifications are
                // enabled and the period is zero or more, in minutes. For example, 0 gives always,
                // 1 gives "every 1 minute", 45 gives "every 45 minutes", 60 gives "every 1 hour",
                // 150 gives "every 2 hours" (toHours truncates) and 1440 or more gives once a day.
                String label = getString(R.string.never_receive);
                if ((AppController.instance.channelSettings != null) && (AppController.instance.channelSettings.notificationEnabled) && (AppController.instance.channelSettings.notificationPeriod >= 0)) {
                    int minutes = AppController.instance.channelSettings.notificationPeriod;
                    if (minutes == 0) {
                        label = getString(R.string.allways_receive);
                    }
                    else if (minutes == 1) {
                        label =  String.format("%s %d %s", getString(R.string.every), minutes, getString(R.string.minute));
                    }
                    else if (minutes < 60) {
                        label = String.format("%s %d %s", getString(R.string.every), minutes, getString(R.string.minutes));
                    }
                    else if (minutes == TimeUnit.HOURS.toMinutes(1)) {
                        label = String.format("%s %d %s", getString(R.string.every), TimeUnit.MINUTES.toHours(minutes), getString(R.string.hour));
                    } else if (minutes < TimeUnit.DAYS.toMinutes(1)) {
                        label = String.format("%s %d %s", getString(R.string.every), TimeUnit.MINUTES.toHours(minutes), getString(R.string.hours));
                    }
                    else {
                        label = getString(R.string.once_a_day);
                    }
                }
                chatActivityButton.setText(label);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created in the field initializer, so it binds to the looper of the thread that constructs
     * the fragment.
     */
    public Handler uiHandler = new Handler();
    /**
     * Debounces refreshes: each call drops any pending run and reschedules it 500 ms later, so
     * several calls inside that window produce a single refresh.
     */
    public void scheduleRefresh() {
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.postDelayed(refreshRunnable, 500);
    }

}
