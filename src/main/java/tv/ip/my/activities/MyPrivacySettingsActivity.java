/*
 * Shows and edits the user's privacy settings for five kinds of contact, plus three on/off
 * switches. onCreate first fills the five option values from ChatDatabase so the screen can draw
 * at once, wires each row to showOptionDialog and each switch to a local setting, and last calls
 * loadPrivacySettings. That request fetches the server's block list, overwrites the five values
 * and their stored copies, and redraws through refreshViews. Each value is an index into
 * optionLabels, and PrivacyOptionSelectListener receives the activity and the chosen PrivacyOption
 * when the user picks an item. Logout and account removal both go through unregisterDevice after a
 * confirmation dialog.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.call.audio.AppController;
import app.call.audio.JsonResponseCallback;
import app.call.audio.NotificationController;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.PrivacyOptionSelectListener;
import app.util.ChatNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;

public class MyPrivacySettingsActivity extends BaseActivity {

    public Toolbar toolbar;
    public View btnPrivateChat;
    public View btnVideoCall;
    public View btnAudioCall;
    public View btnChannelInvite;
    public View btnGroupAdd;
    public SwitchCompat switchAppearOnline;
    public SwitchCompat switchReadContacts;
    public SwitchCompat switchSecureMessages;
    public TextView txtPrivateChat;
    public TextView txtVideoCall;
    public TextView txtAudioCall;
    public TextView txtChannelInvite;
    public TextView txtGroupAdd;

    /**
     * Boxed so a null from getIntSetting can be told apart from a stored 0. After onCreate none is
     * null, and each must stay within 0..2 because refreshViews uses it directly as an
     * optionLabels index.
     */
    public Integer privateChatValue;
    public Integer videoCallValue;
    public Integer audioCallValue;
    public Integer channelInviteValue;
    public Integer groupAddValue;

    /**
     * Index used when nothing is stored for a key; with the label order below it selects the first
     * label.
     */
    public static final int DEFAULT_OPTION = 0;
    /**
     * Order is the stored value: index 0 from_all_users, 1 friends_only, 2 not_allow, matching the
     * 1/2 mapping in loadPrivacySettings.
     */
    public CharSequence[] optionLabels = new CharSequence[3];

    /**
     * Selects which of the five value fields showOptionDialog preselects and which one the
     * selection listener is told about.
     */
    public enum PrivacyOption {
        PRIVATE_CHAT, VIDEO_CALL, AUDIO_CALL, CHANNEL_INVITE, GROUP_ADD
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);

        toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(this.getString(R.string.privacy));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must be filled before refreshViews and showOptionDialog read them.
        optionLabels[0] = this.getString(R.string.from_all_users);
        optionLabels[1] = this.getString(R.string.friends_only);
        optionLabels[2] = this.getString(R.string.not_allow);

        // A value stored by an earlier server load is shown until the new response arrives; null
        // means the key was never written.
        this.privateChatValue = ChatDatabase.instance.getIntSetting("privacy_private_chat_key");
        if (this.privateChatValue == null)
            this.privateChatValue = DEFAULT_OPTION;

        this.videoCallValue = ChatDatabase.instance.getIntSetting("privacy_video_call_key");
        if (this.videoCallValue == null)
            this.videoCallValue = DEFAULT_OPTION;

        this.audioCallValue = ChatDatabase.instance.getIntSetting("privacy_audio_call_key");
        if (this.audioCallValue == null)
            this.audioCallValue = DEFAULT_OPTION;

        this.channelInviteValue = ChatDatabase.instance.getIntSetting("privacy_channel_invite_key");
        if (this.channelInviteValue == null)
            this.channelInviteValue = DEFAULT_OPTION;

        this.groupAddValue = ChatDatabase.instance.getIntSetting("privacy_group_add_key");
        if (this.groupAddValue == null)
            this.groupAddValue = DEFAULT_OPTION;

        this.btnPrivateChat = findViewById(R.id.btn_private_chat);
        this.btnVideoCall = findViewById(R.id.btn_video_call);
        this.btnAudioCall = findViewById(R.id.btn_audio_call);
        this.btnChannelInvite = findViewById(R.id.btn_channel_invite);
        this.btnGroupAdd = findViewById(R.id.btn_group_add);

        this.switchAppearOnline = findViewById(R.id.btn_switch_appear_online);
        this.switchReadContacts = findViewById(R.id.btn_switch_read_contacts);
        this.switchSecureMessages = findViewById(R.id.btn_switch_secure_messages);

        this.txtPrivateChat = findViewById(R.id.txt_private_chat);
        this.txtVideoCall = findViewById(R.id.txt_video_call);
        this.txtAudioCall = findViewById(R.id.txt_audio_call);
        this.txtChannelInvite = findViewById(R.id.txt_channel_invite);
        this.txtGroupAdd = findViewById(R.id.txt_group_add);

        this.btnPrivateChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.PRIVATE_CHAT);
            }
        });

        this.btnVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.VIDEO_CALL);
            }
        });

        this.btnAudioCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.AUDIO_CALL);
            }
        });

        this.btnChannelInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.CHANNEL_INVITE);
            }
        });

        this.btnGroupAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog(MyPrivacySettingsActivity.this, PrivacyOption.GROUP_ADD);
            }
        });

        // A click listener, not a checked-change one, so the setChecked call in refreshViews does
        // not fire this and republish the state.
        this.switchAppearOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the switch has already toggled, so isChecked is the
                // new state.
                boolean checked = MyPrivacySettingsActivity.this.switchAppearOnline.isChecked();
                ChatDatabase.instance.setBooleanSetting("privacy_appear_online_key", checked);
                // The controller flag is what refreshViews reads back, so it is set alongside the
                // stored setting before publishing.
                controller.appearOnline = checked;
                controller.publishAppearOnline(checked);
            }
        });

        this.switchReadContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The switch already shows checked while the dialog is open. Both buttons call
                // refreshViews, which resets the switch from the stored flag, so Cancel leaves it
                // unchecked unless the flag was already false.
                if (MyPrivacySettingsActivity.this.switchReadContacts.isChecked()) {

                    AlertDialog dialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this)
                            .setTitle(R.string.read_contect_dialog_title)
                            .setMessage(R.string.read_contect_dialog_message)
                            .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ChatDatabase.instance.setBooleanSetting("contacts_permission_denied_key", false);
                                    MyPrivacySettingsActivity.this.refreshViews();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MyPrivacySettingsActivity.this.refreshViews();
                                }
                            })
                            .create();

                    // Skipped when the activity is finishing, so no dialog is attached to a
                    // closing window.
                    if (!MyPrivacySettingsActivity.this.isFinishing())
                        dialog.show();

                } else {
                    // Turning the switch off stores the denial at once, with no confirmation.
                    ChatDatabase.instance.setBooleanSetting("contacts_permission_denied_key", true);
                }
            }
        });

        // A null result (never stored) counts as enabled, so the switch starts checked by default.
        Boolean secureOnly = ChatDatabase.instance.getBooleanSetting("send_secure_message_only_key");
        this.switchSecureMessages.setChecked(secureOnly == null || secureOnly);
        // The listener is attached after the initial setChecked, so loading the state does not
        // write it back.
        this.switchSecureMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ChatDatabase.instance.setBooleanSetting("send_secure_message_only_key", isChecked);
            }
        });

        // The first draw uses the local values; loadPrivacySettings redraws later if the server
        // answers.
        this.refreshViews();

        Button btnLogout = (Button) findViewById(R.id.btn_logout);
        Button btnRemoveAccount = (Button) findViewById(R.id.btn_remove_account);

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deprecatedDialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this)
                        .setTitle(R.string.logout_dialog_title)
                        .setMessage(R.string.logout_dialog_message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout passes false for both flags; the removal confirmation
                                // below passes true for both.
                                controller.notificationController.unregisterDevice(false, false);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .show();
            }
        });

        // A static switch on AppController decides whether the removal button is shown and usable
        // at all.
        if (AppController.removeAccountEnabled) {

            btnRemoveAccount.setVisibility(View.VISIBLE);
            btnRemoveAccount.setEnabled(true);

            btnRemoveAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deprecatedDialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this)
                            .setTitle(R.string.remove_account_dialog_title)
                            .setMessage(R.string.remove_account_dialog_message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    controller.notificationController.unregisterDevice(true, true);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .show();
                }
            });

        } else {
            btnRemoveAccount.setVisibility(View.GONE);
            btnRemoveAccount.setEnabled(false);
        }

        // Runs last, so the labels, text views and switches already exist when the success
        // callback calls refreshViews.
        loadPrivacySettings();
    }

    /**
     * Static, but works on the given activity: it reads that option's current value and passes it
     * to setSingleChoiceItems so the matching label is preselected. Unboxing is safe only after
     * onCreate has replaced any nulls.
     */
    public static void showOptionDialog(MyPrivacySettingsActivity instance, PrivacyOption option) {

        int value;

        switch (option) {
            case PRIVATE_CHAT:
                value = instance.privateChatValue;
                break;
            case VIDEO_CALL:
                value = instance.videoCallValue;
                break;
            case AUDIO_CALL:
                value = instance.audioCallValue;
                break;
            case CHANNEL_INVITE:
                value = instance.channelInviteValue;
                break;
            case GROUP_ADD:
                value = instance.groupAddValue;
                break;
            default:
                // Reached only for a constant not handled above; the dialog then preselects index
                // 0.
                value = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setTitle("Selecione")
                .setSingleChoiceItems(instance.optionLabels, value, new PrivacyOptionSelectListener(instance, option));
        builder.create();
        builder.show();
    }

    /**
     * Sends a GET for this device's block list and turns the reply into the five option values.
     * Nothing here changes the UI until the response arrives.
     */
    public final void loadPrivacySettings() {

        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onSuccess (Object response, ChatNotification.NotificationType type) throws JSONException {

                // Responses of any other notification type are ignored.
                if (type == ChatNotification.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS) {

                    JSONObject responseObj = (JSONObject) response;
                    JSONArray jsonArray = responseObj.getJSONArray("body");
                    Log.d("LOGPRIVACY", jsonArray.toString());

                    // Resetting first means any action missing from the body array counts as 0
                    // (all users). Example: a body of [{"action":"video","friends":true}] gives
                    // videoCallValue 1 and leaves the other four at 0.
                    privateChatValue = 0;
                    videoCallValue = 0;
                    audioCallValue = 0;
                    channelInviteValue = 0;
                    groupAddValue = 0;

                    for (int i=0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Actions are matched ignoring case, and unknown actions are skipped. A
                        // missing "friends" reads as false and so gives 2.
                        String action = obj.optString("action", "");
                        boolean friends = obj.optBoolean("friends", false);

                        if (action.equalsIgnoreCase("text"))
                            MyPrivacySettingsActivity.this.privateChatValue = friends ? 1 : 2;
                        else if (action.equalsIgnoreCase("video"))
                            MyPrivacySettingsActivity.this.videoCallValue = friends ? 1 : 2;
                        else if (action.equalsIgnoreCase("audio"))
                            MyPrivacySettingsActivity.this.audioCallValue = friends ? 1 : 2;
                        else if (action.equalsIgnoreCase("share"))
                            MyPrivacySettingsActivity.this.channelInviteValue = friends ? 1 : 2;
                        else if (action.equalsIgnoreCase("group-add"))
                            MyPrivacySettingsActivity.this.groupAddValue = friends ? 1 : 2;
                    }

                    // Stored so the next onCreate starts from the server's latest values before
                    // the new request returns.
                    ChatDatabase.instance.setIntSetting("privacy_private_chat_key", MyPrivacySettingsActivity.this.privateChatValue);
                    ChatDatabase.instance.setIntSetting("privacy_video_call_key", MyPrivacySettingsActivity.this.videoCallValue);
                    ChatDatabase.instance.setIntSetting("privacy_audio_call_key", MyPrivacySettingsActivity.this.audioCallValue);
                    ChatDatabase.instance.setIntSetting("privacy_channel_invite_key", MyPrivacySettingsActivity.this.channelInviteValue);
                    ChatDatabase.instance.setIntSetting("privacy_group_add_key", MyPrivacySettingsActivity.this.groupAddValue);

                    // refreshViews touches views, so it is posted with runOnUiThread instead of
                    // being called directly from the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshViews();
                        }
                    });
                }
            }
        };

        NotificationController notifications = controller.notificationController;
        String deviceId = notifications.deviceId2;
        // Without both a device id and an auth token no request is sent; the listener is told that
        // authentication is required instead.
        if (deviceId != null && notifications.authToken != null) {
            notifications.sendGet(String.format("/device/%s/block", deviceId), ChatNotification.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS, callback);
        } else {
            notifications.listener.onAuthRequired();
        }
    }

    /**
     * Copies the in-memory values and stored flags into the views without writing anything back.
     * Any value outside 0..2 would throw here.
     */
    public final void refreshViews() {

        this.txtPrivateChat.setText(optionLabels[this.privateChatValue]);
        this.txtVideoCall.setText(optionLabels[this.videoCallValue]);
        this.txtAudioCall.setText(optionLabels[this.audioCallValue]);
        this.txtChannelInvite.setText(optionLabels[this.channelInviteValue]);
        this.txtGroupAdd.setText(optionLabels[this.groupAddValue]);
        this.switchAppearOnline.setChecked(controller.appearOnline);

        Boolean permDenied = ChatDatabase.instance.getBooleanSetting("contacts_permission_denied_key");
        // Checked only when the denial flag is stored and false. A never-written flag (null) shows
        // unchecked.
        this.switchReadContacts.setChecked((permDenied != null && !permDenied) ? true : false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
