/*
 * Runs a one-to-one or group chat screen. onCreate reads the target nick and flags from the intent
 * extras and closes the screen when the target is empty or not found in ChatDatabase; otherwise it
 * builds the toolbar header and attaches a PrivateChatFragment under R.id.chat_fragment, reusing
 * one already there. Each onResume reloads the title, subtitle, avatar and call-button state from
 * the database, and sets the controller's current chat nick, which onPause clears. Controller
 * events arrive through the listener from createCallbackListener, which updates the header and
 * forwards messages, statuses and media events to the fragment. Call buttons ask for confirmation,
 * then permissions, then pass a one-element target list to the controller, and the proximity
 * methods blank and restore the content view while the device is held close.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.PrivateMessageCallback;
import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.chat.ui.PrivateChatFragment;
import app.chat.ui.ProfileFragment;
import app.model.ChatMessage;
import app.model.GroupInfo;
import app.model.User;
import app.storage.ChatDatabase;
import app.util.ChatNotification;

import tv.ip.mano.R;
import tv.ip.permission.PermissionListener;

/**
 * Implements SensorEventListener so this instance can be handed straight to SensorManager;
 * registerProximitySensor and stopProximitySensor add and remove this same object.
 */
public class MyPrivateMessageActivity extends BaseActivity implements SensorEventListener {

    public static final int DEFAULT_FLAGS = 0;

    public View toolBarView;

    public TextView titleView, subtitleView;
    public ImageView onlineBadge;
    public View titleContainer;
    public SimpleDraweeView avatarView;
    public ImageButton videoCallButton, audioCallButton;
    /**
     * Nick of the peer or group; it is also the key for group lookups in ChatDatabase and the
     * value passed to the fragment under "nick".
     */
    public String targetUser;
    /**
     * Starts from the EXTRA_IS_GROUP extra, but onCreate forces it to true whenever ChatDatabase
     * holds a group under targetUser, so the database overrides the intent.
     */
    public boolean isGroupChat;
    public String initialMessage, initialSendMessage;
    /**
     * Either the fragment built in onCreate or, after recreation, the instance the FragmentManager
     * already holds; every later callback talks to this reference.
     */
    public PrivateChatFragment chatFragment;
    /**
     * Stays null for one-to-one chats; for groups it is reloaded in onResume and in the onLogout
     * callback.
     */
    public GroupInfo groupInfo;
    public String title;

    public SensorManager sensorManager;
    /**
     * True while the screen is blanked by a near reading; both branches of onSensorChanged check
     * it, so repeated readings on the same side do nothing.
     */
    public boolean isNearProximity = false;
    public Sensor proximitySensor;
    /**
     * Set by registerProximitySensor and cleared when the next proximity event arrives.
     */
    public boolean awaitingFirstProximityEvent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On TV tuner setups the screen closes before extras or views are read, so none of the
        // fields below are set.
        if (controller.settings.isTvTuner) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            targetUser = extras.getString("EXTRA_TARGET_USER", null);
            isGroupChat = extras.getBoolean("EXTRA_IS_GROUP", false);
            initialMessage = extras.getString("EXTRA_MESSAGE", null);
            initialSendMessage = extras.getString("EXTRA_SEND_MESSAGE", null);
        }

        // Without a target there is nothing to look up, so the activity closes before any layout
        // is inflated.
        if (targetUser == null || targetUser.isEmpty()) {
            finish();
            return;
        }

        // A group match wins over the user table, and a nick found in neither closes the screen;
        // onResume later uses getUser's result for one-to-one chats without a null check, relying
        // on this step.
        ChatDatabase db = ChatDatabase.instance;
        groupInfo = db.getGroup(targetUser);
        if (groupInfo != null) {
            isGroupChat = true;
        } else if (db.getUser(targetUser) == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_private_message);

        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        titleView = (TextView) findViewById(R.id.txt_title);
        subtitleView = (TextView) findViewById(R.id.txt_subtitle);
        titleContainer = findViewById(R.id.title_container);
        onlineBadge = (ImageView) findViewById(R.id.img_online_badge);
        toolBarView = findViewById(R.id.tool_bar);

        // Presence is shown only for one-to-one chats. Typing is checked after online and
        // recording last, so when the peer is both typing and recording the subtitle reads
        // recording.
        if (!isGroupChat && AppController.instance.isUserOnline(targetUser)) {
            onlineBadge.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(getString(R.string.online));
            if(controller.isUserTyping(targetUser)) subtitleView.setText(getString(R.string.typing));
            if(controller.isUserRecording(targetUser)) subtitleView.setText(getString(R.string.recording));
        }

        // The title and the avatar both open the profile of targetUser through openProfile.
        titleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(targetUser);
            }
        });

        avatarView = (SimpleDraweeView) findViewById(R.id.listIcon);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(targetUser);
            }
        });

        // Two argument sets: when there is a message to send, the fragment gets only the nick and
        // that message, with neither is_group nor initial_message; otherwise it gets the group
        // flag and the optional initial message.
        if (initialSendMessage != null) {
            PrivateChatFragment fragment = new PrivateChatFragment();
            Bundle args = new Bundle();
            args.putString("nick", targetUser);
            args.putString("initial_send_message", initialSendMessage);
            fragment.setArguments(args);
            chatFragment = fragment;
        } else{
            PrivateChatFragment fragment = new PrivateChatFragment();
            Bundle args = new Bundle();
            args.putString("nick", targetUser);
            args.putBoolean("is_group", isGroupChat);
            args.putString("initial_message", initialMessage);
            fragment.setArguments(args);
            chatFragment = fragment;
        }
        // After a configuration change the FragmentManager restores the old fragment into
        // R.id.chat_fragment. The freshly built one is then dropped and the restored instance
        // kept, so the chat is not added twice.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.chat_fragment) != null) {
            chatFragment = (PrivateChatFragment) fragmentManager.findFragmentById(R.id.chat_fragment);
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.chat_fragment, chatFragment);
            transaction.commit();
        }

        // The back button is optional in the layout, hence the null check.
        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        videoCallButton = (ImageButton) findViewById(R.id.btn_video_call);
        audioCallButton = (ImageButton) findViewById(R.id.btn_audio_call);

        // Click handlers are wired for groups and for users where isIrmUser is false; for other
        // users both buttons are hidden. Archived groups also get both buttons hidden and no
        // handlers.
        if (isGroupChat || !ChatDatabase.instance.isIrmUser(targetUser)) {
            if (isGroupChat && groupInfo != null && groupInfo.isArchived) {
                hideAudioCallButton();
                hideVideoCallButton();
            } else {
                if (videoCallButton != null) {
                    videoCallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming only requests microphone and camera; the call starts in
                            // videoCallPermissionListener once both are granted. The dialog is
                            // kept in deprecatedDialog.
                            AlertDialog alertDialog = new AlertDialog.Builder(MyPrivateMessageActivity.this)
                                    .setMessage(getString(R.string.start_video_call_message))
                                    .setPositiveButton(getString(R.string.to_call), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestPermissions(videoCallPermissionListener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            deprecatedDialog = alertDialog;
                        }
                    });
                }

                if (audioCallButton != null) {
                    audioCallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The voice path needs only the microphone permission and continues in
                            // voiceCallPermissionListener.
                            AlertDialog alertDialog = new AlertDialog.Builder(MyPrivateMessageActivity.this)
                                    .setMessage(getString(R.string.start_voice_call_message))
                                    .setPositiveButton(getString(R.string.to_call), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestPermissions(voiceCallPermissionListener, Manifest.permission.RECORD_AUDIO);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            deprecatedDialog = alertDialog;
                        }
                    });
                }
            }
        } else {
            hideAudioCallButton();
            hideVideoCallButton();
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onResume() {
        super.onResume();
        // Runs first so that buttons hidden earlier come back if they are still enabled; the
        // checks further down may hide them again.
        showCallButtons();

        // Marks this nick as the chat in front; onPause sets it back to null.
        controller.currentChatNick = targetUser;

        ChatDatabase db = ChatDatabase.instance;
        if (!isGroupChat) {
            User user = db.getUser(targetUser);
            // A display name is used when it is non-null and non-empty, otherwise the raw nick;
            // e.g. display name "" with nick "bob" gives the title "bob".
            title = (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) ? user.getDisplayName() : user.nick;
            titleView.setText(title);
            // Non-bot users get a basic profile request with a PrivateMessageCallback bound to
            // this activity; bots skip the request and load the thumbnail URL built from their
            // nick directly.
            if(!user.isBot) {
                PrivateMessageCallback callback = new PrivateMessageCallback(this);
                controller.notificationController.getUserBasicProfile(targetUser, callback);
            }
            else{
                avatarView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(user.nick)));
            }
            if (controller.settings.isTvTuner) chatFragment.setSendEnabled(true);
        } else {
            groupInfo = db.getGroup(targetUser);
            title = groupInfo.name;
            titleView.setText(title);
            // Member names are joined with ", " and the separator is left out after the last
            // index; e.g. Ann, Bob, Cy gives "Ann, Bob, Cy". Unlike the title, an empty display
            // name is used as is and only null falls back to the nick.
            ArrayList<User> users = (ArrayList) db.getGroupMembers(targetUser);
            String txt = "";
            for (User contact : users) {
                txt = txt.concat((contact.getDisplayName() != null) ? contact.getDisplayName() : contact.nick);
                if (users.indexOf(contact) < (users.size() - 1))
                    txt = txt.concat(", ");
            }
            subtitleView.setText(txt);
            // An empty member list leaves the subtitle in whatever visibility it had.
            if(txt.length() > 0)
                subtitleView.setVisibility(View.VISIBLE);
            chatFragment.setSendEnabled(groupInfo.isLocked);
            if(groupInfo.isArchived){
                avatarView.setImageURI(Uri.parse(String.format("res:///%d", R.drawable.ic_broadcast_message)));
            }
            else{
                // The placeholder is set before the URI so the group icon shows while the
                // thumbnail loads.
                avatarView.getHierarchy().setPlaceholderImage(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_avatar_group_56dp, null));
                avatarView.setImageURI(Uri.parse(AppController.instance.settings.getGroupAvatarThumbUrl(groupInfo.avatarUrl)));
            }
            // Groups show call buttons only when neither locked nor archived.
            if ((!groupInfo.isLocked && !groupInfo.isArchived)) {
                showCallButtons();
            } else {
                hideAudioCallButton();
                hideVideoCallButton();
            }
        }
        // Optimized or tuner mode, or a transmission phase, disables and hides both buttons.
        // Disabling keeps them hidden later too, because showCallButtons reveals only enabled
        // buttons. The else branch re-enables them but leaves their visibility as set above.
        if ((controller.settings.isOptimizedOrTvTuner()) || (controller.phase == AppController.AppPhase.TRANSMISSION)) {
            videoCallButton.setEnabled(false);
            audioCallButton.setEnabled(false);
            hideAudioCallButton();
            hideVideoCallButton();
        } else {
            videoCallButton.setEnabled(true);
            audioCallButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the controller that no chat is in front while this screen is paused.
        controller.currentChatNick = null;
    }

    @Override
    public void onResumeHook() {
        // One-to-one chats reload the avatar from the thumbnail URL for targetUser; groups keep
        // the avatar onResume set.
        if (!isGroupChat){
            avatarView.setImageURI(Uri.parse(controller.settings.getUserAvatarThumbUrl(targetUser)));
        }
    }

    @Override
    public void onPauseHook() {
        // Restores the toolbar that hideToolbar removed; GONE in hideToolbar also frees its layout
        // space.
        toolBarView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideToolbar() {
        toolBarView.setVisibility(View.GONE);
    }

    @Override
    public EmptyCallbackListener createCallbackListener() {
        return new EmptyCallbackListener(this) {
            @Override
            public void onLogout() {
                // Repeats the group part of onResume: reloads the group, rebuilds the title,
                // member subtitle, avatar and send state, and shows call buttons only for a group
                // that is neither locked nor archived. One-to-one chats are left unchanged.
                if (isGroupChat) {
                    groupInfo = ChatDatabase.instance.getGroup(targetUser);
                    title = groupInfo.name;
                    titleView.setText(title);
                    ArrayList<User> users = (ArrayList) ChatDatabase.instance.getGroupMembers(targetUser);
                    String txt = "";
                    for (User contact : users) {
                        txt = txt.concat((contact.getDisplayName() != null) ? contact.getDisplayName() : contact.nick);
                        if (users.indexOf(contact) < (users.size() - 1))
                            txt = txt.concat(", ");
                    }
                    subtitleView.setText(txt);
                    if (txt.length() > 0)
                        subtitleView.setVisibility(View.VISIBLE);
                    chatFragment.setSendEnabled(groupInfo.isLocked);
                    if (groupInfo.isArchived) {
                        avatarView.setImageURI(Uri.parse(String.format("res:///%d", R.drawable.ic_broadcast_message)));
                    } else {
                        avatarView.getHierarchy().setPlaceholderImage(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_avatar_group_56dp, null));
                        avatarView.setImageURI(Uri.parse(AppController.instance.settings.getGroupAvatarThumbUrl(groupInfo.avatarUrl)));
                    }
                    if (groupInfo.isLocked || groupInfo.isArchived) {
                        hideAudioCallButton();
                        hideVideoCallButton();
                    } else {
                        showCallButtons();
                    }
                }
            }

            @Override
            public void onFolderChanged(String peerName) {
                // Applies only to the open one-to-one peer, compared case-insensitively. It hides
                // the online badge and subtitle, and turns input off only when isIrmUser holds.
                if (!isGroupChat && targetUser.equalsIgnoreCase(peerName)) {
                    ChatDatabase db = ChatDatabase.instance;
                    if (db.isIrmUser(targetUser)) chatFragment.updateInputState(false);
                    onlineBadge.setVisibility(View.GONE);
                    subtitleView.setVisibility(View.GONE);
                    db.getUser(targetUser);
                }
            }

            @Override
            public void onNameChanged(String peerName) {
                // Treats the event as the peer being back: input is turned on for isIrmUser peers,
                // any typing or recording in progress is announced again as the control messages
                // "TYPING START" or "RECORDING START", and the online state is shown.
                if (!isGroupChat && targetUser.equalsIgnoreCase(peerName)) {
                    ChatDatabase db = ChatDatabase.instance;
                    if (db.isIrmUser(targetUser)) chatFragment.updateInputState(true);
                    if (chatFragment.isTyping) {
                        String tmp2 = String.format("%s START", "TYPING");
                        controller.sendControlMessage(tmp2, targetUser, false);
                    }
                    if (chatFragment.recording) {
                        String tmp2 = String.format("%s START", "RECORDING");
                        controller.sendControlMessage(tmp2, targetUser, false);
                    }
                    onlineBadge.setVisibility(View.VISIBLE);
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.online));
                }
            }

            @Override
            public void onOpenGraphParsed(String title, String owner, String description, String image) {
                chatFragment.onOpenGraphParsed(title, owner, description, image);
            }

            @Override
            public void onSettingsChanged(boolean isRunning, boolean canTransmit, String activeAdvice) {
                // The last argument is passed as true every time.
                showPlayerFragment(isRunning, canTransmit, activeAdvice, true);
            }

            @Override
            public void onNetworkLost() {
                onMasAuthMissing();
            }

            @Override
            public void onItemSaved(ChatNotification item) {
                // Chat items with no channel reach the fragment only when they belong to this
                // chat: group items by targetUser, one-to-one items by sender, web-chat items by
                // targetUser. Every comparison ignores case.
                if (item.notificationType == ChatNotification.NotificationType.NOTIFICATION_CHAT &&
                        item.channel == null) {
                    if (item.isGroup && item.targetUser.equalsIgnoreCase(targetUser)) {
                        chatFragment.onIncomingMessage(item);
                    } else if (!item.isGroup && item.sender.equalsIgnoreCase(targetUser)) {
                        chatFragment.onIncomingMessage(item);
                    } else if (item.fromWebChat && item.targetUser != null && item.targetUser.equalsIgnoreCase(targetUser)) {
                        chatFragment.onIncomingMessage(item);
                    }
                }
                // Control items are matched by substring in the order PRIVMSGERROR, TYPING,
                // RECORDING, so a message containing several of them takes only the first branch.
                // An error marks the message with this item's sequence as status 1, not broadcast.
                if (item.notificationType == ChatNotification.NotificationType.NOTIFICATION_CTCP) {
                    if (item.message.contains("PRIVMSGERROR")) {
                        chatFragment.updateMessageStatus(item.sequence, 1, false);
                    } else if (item.message.contains("TYPING")) {
                        if (isGroupChat || !item.sender.equalsIgnoreCase(targetUser)) return;
                        // The word after the first space picks the state; e.g. "TYPING start"
                        // splits into "TYPING" and "start" and shows typing, while "TYPING stop"
                        // restores online and copies the badge's visibility, so the subtitle hides
                        // again when the peer is not shown as online.
                        String event[] = item.message.split(" ");
                        if (event[1].equalsIgnoreCase("start")) {
                            subtitleView.setVisibility(View.VISIBLE);
                            subtitleView.setText(getString(R.string.typing));
                        } else if (event[1].equalsIgnoreCase("stop")) {
                            subtitleView.setText(getString(R.string.online));
                            subtitleView.setVisibility(onlineBadge.getVisibility());
                        }
                    } else if (item.message.contains("RECORDING")) {
                        // Same handling as typing: ignored for groups and for senders other than
                        // the open peer.
                        if (isGroupChat || !item.sender.equalsIgnoreCase(targetUser)) return;
                        String event[] = item.message.split(" ");
                        if (event[1].equalsIgnoreCase("start")) {
                            subtitleView.setVisibility(View.VISIBLE);
                            subtitleView.setText(getString(R.string.recording));
                        } else if (event[1].equalsIgnoreCase("stop")) {
                            subtitleView.setText(getString(R.string.online));
                            subtitleView.setVisibility(onlineBadge.getVisibility());
                        }
                    }
                }
            }

            @Override
            public void onShareUpdated(GroupInfo groupInfo) {
                // Sending is turned off for either chat type. For groups, call buttons come back
                // unless the stored group is archived; this reads the activity's groupInfo, not
                // the parameter, which shadows it.
                chatFragment.setSendEnabled(false);
                if (isGroupChat) {
                    GroupInfo currentGroup = MyPrivateMessageActivity.this.groupInfo;
                    if(currentGroup != null && !currentGroup.isArchived)
                        showCallButtons();
                }
            }

            @Override
            public void onNamesLoaded(List<String> names) {
                // Input is enabled only when the loaded names contain targetUser; List.contains is
                // case-sensitive, unlike the other peer matches here.
                chatFragment.updateInputState(names.contains(targetUser));
            }

            @Override
            public void onSyncBegin() {
                // Clears the fragment's selection state when a sync begins.
                chatFragment.onSelectionUpdate(false, true);
            }

            @Override
            public void onFileReady(ChatMessage message) {
                chatFragment.onAudioDownloaded();
            }

            @Override
            public void onWaitStart() {
                // Shows the dialog kept in deprecatedDialog when the controller starts waiting.
                showDeprecatedDialog();
            }

            @Override
            public void onProfileLoaded(ChatNotification item) {
                // Delegates the loaded profile to the shared handler.
                handleMasRequestCompleted(item);
            }

            @Override
            public void onFileUpdated(ChatMessage message) {
                chatFragment.onAudioDownloaded();
                // extraFlag marks a missing file. The title follows mediaType: 1 image, 3 video, 5
                // document, any other value the generic file title.
                if (message.extraFlag) {
                    int missingTitleId = R.string.file_missing_dialog_title;
                    if (message.mediaType == 1)
                        missingTitleId = R.string.image_missing_dialog_title;
                    else if (message.mediaType == 3)
                        missingTitleId = R.string.video_missing_dialog_title;
                    else if (message.mediaType == 5)
                        missingTitleId = R.string.document_missing_dialog_title;
                    AlertDialog dialog = new AlertDialog.Builder(MyPrivateMessageActivity.this)
                            .setTitle(missingTitleId)
                            .setMessage(R.string.file_missing_dialog_text)
                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    // The dialog is created every time but shown only while isActivityGone is
                    // false, so no dialog opens for an activity that is gone.
                    if (!isActivityGone()) dialog.show();
                }
            }

            @Override
            public void onMessageReceived(String peerName) {
                // An incoming message turns sending on and hides both call buttons.
                chatFragment.setSendEnabled(true);
                hideAudioCallButton();
                hideVideoCallButton();
            }

            @Override
            public void onCallStatus(long timestamp, ChatNotification.NotificationStatus state, boolean isBroadcast) {
                // The status enum reaches the fragment as its ordinal.
                chatFragment.updateMessageStatus(timestamp, state.ordinal(), isBroadcast);
            }
        };
    }

    /**
     * Only reveals, never hides, and only buttons that are enabled; onResume disables them in
     * optimized, tuner or transmission states so they stay hidden there.
     */
    public final void showCallButtons(){
        if(videoCallButton.isEnabled()) videoCallButton.setVisibility(View.VISIBLE);
        if(audioCallButton.isEnabled()) audioCallButton.setVisibility(View.VISIBLE);
    }

    public final void hideAudioCallButton() {
        audioCallButton.setVisibility(View.GONE);
    }

    public final void hideVideoCallButton() { videoCallButton.setVisibility(View.GONE);
    }

    /**
     * Sets audioOnly before startCall so the controller starts a voice call. The target list holds
     * only targetUser, which for groups is the group nick. A denial is silently ignored.
     */
    public PermissionListener voiceCallPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            controller.audioOnly = true;
            String peerUser = targetUser;
            ArrayList<String> targetList = new ArrayList<String>();
            targetList.add(peerUser);
            controller.startCall(MyPrivateMessageActivity.this, targetList);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * Same flow as the voice listener, with audioOnly set to false for a video call.
     */
    public PermissionListener videoCallPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            controller.audioOnly = false;
            String peerUser = targetUser;
            ArrayList<String> targetList = new ArrayList<String>();
            targetList.add(peerUser);
            controller.startCall(MyPrivateMessageActivity.this, targetList);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    @Override
    public void onBackPressed() {
        // Back first clears a message selection, then pops a pushed fragment such as the profile
        // added by openProfile, and only then closes the screen.
        if(chatFragment.hasSelection) chatFragment.clearSelection();
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void openProfile(String nick) {
        // Groups open MyGroupProfileActivity unless the group is unknown or locked, passing
        // whether it is archived as the broadcast flag.
        if (isGroupChat) {
            if (groupInfo == null || groupInfo.isLocked) return;
            Intent intent = new Intent(this, MyGroupProfileActivity.class);
            intent.putExtra("EXTRA_TARGET_GROUP", nick);
            intent.putExtra("EXTRA_IS_BROADCAST", groupInfo.isArchived);
            startActivity(intent);
        } else {
            // One-to-one profiles are skipped while logged out or while the activity is finishing.
            if(!controller.isLoggedIn()) return;
            if (isFinishing()) return;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.root, ProfileFragment.newInstance(nick, true));
            // The profile is laid over R.id.root and put on the back stack under
            // "profile_fragment" so Back removes it.
            ft.addToBackStack("profile_fragment");
            // Allowing state loss lets the transaction run even after state was saved, at the
            // price of losing it if the activity is then restored.
            ft.commitAllowingStateLoss();
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard so it does not cover the profile.
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            awaitingFirstProximityEvent = false;
            Log.d("PROXIMITYLOG", "onSensorChanged: firstCallRegisterProximitySensor: " + awaitingFirstProximityEvent);
            // Readings at or above half the maximum range count as far, lower ones as near; e.g.
            // with a 5 cm range, 5 and 2.5 are far and 0 is near.
            if (sensorEvent.values[0] >= sensorEvent.sensor.getMaximumRange() / 2) {
                Log.d("PROXIMITYLOG", "onSensorChanged: FAR: " + isNearProximity);
                if (awaitingFirstProximityEvent) {
                    awaitingFirstProximityEvent = false;
                    return;
                }
                // A far reading restores the screen only when it was blanked, so far readings
                // while already far do nothing.
                if (!isNearProximity)
                    return;
                showScreenAfterProximity();
                isNearProximity = false;
                if (chatFragment != null) {
                    chatFragment.onProximityChanged(false);
                }
            } else {
                Log.d("PROXIMITYLOG", "onSensorChanged: NEAR: " + isNearProximity);
                // A second near reading while already blanked does nothing.
                if (isNearProximity)
                    return;
                // Blank the screen while the device is held close
                View decorView = getWindow().getDecorView();
                // The first child of android.R.id.content is the inflated layout root; it is made
                // invisible over a black window background, and the system bars are hidden.
                ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
                View view = contentView.getChildAt(0);
                View rootView = view.getRootView();
                rootView.setBackgroundColor(AppController.getColor(this, R.color.black));
                view.setVisibility(View.INVISIBLE);
                hideSystemUi();
                isNearProximity = true;
                if (chatFragment != null) {
                    chatFragment.onProximityChanged(true);
                }
            }
        }
    }

    /**
     * Undoes the blanking: system bars back, white window background, layout visible. It runs from
     * a far reading and from stopProximitySensor, so it also runs when the screen was never
     * blanked.
     */
    public final void showScreenAfterProximity() {
        showSystemUi();
        View decorView = getWindow().getDecorView();
        ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
        View view = contentView.getChildAt(0);
        View rootView = view.getRootView();
        rootView.setBackgroundColor(AppController.getColor(this, R.color.white));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * unregisterListener(this) removes this activity from every sensor it listens to, not only
     * proximity. The screen is restored even when sensorManager is null.
     */
    public void stopProximitySensor() {
        if (sensorManager != null) {
            Log.d("PROXIMITYLOG", "unregisterProximitySensor: firstCallRegisterProximitySensor: " + awaitingFirstProximityEvent);
            sensorManager.unregisterListener(this);
        }
        showScreenAfterProximity();
    }

    /**
     * Listens at the normal delay; sensorManager must already be set by onCreate, since it is used
     * here without a null check.
     */
    public void registerProximitySensor() {
        awaitingFirstProximityEvent = true;
        Log.d("PROXIMITYLOG", "registerProximitySensor: firstCallRegisterProximitySensor: " + awaitingFirstProximityEvent);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
