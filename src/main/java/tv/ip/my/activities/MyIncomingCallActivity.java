/*
 * Shows the incoming-call screen for a stored invite named by the "EXTRA_INVITE_ID" extra, rings,
 * and settles the call one of two ways. Answering goes through tryAnswer, a permission request and
 * then answerCall. Ending goes through endCall, which is reached from the reject button, back
 * press, the 30-second timeout, a "CALL_CANCEL" local broadcast, a USERBUSY notification from the
 * caller, or a denied permission. The shared callHandled flag lets only the first of these
 * proceed, except that a denial clears it so endCall can still run. onCreate starts the ringtone,
 * audio focus, timeout and receiver, and onDestroy releases them.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.util.ArrayList;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.JsonResponseCallback;
import app.model.CallRequest;
import app.model.GroupInfo;
import app.model.User;
import app.storage.ChatDatabase;
import app.ui.listeners.CallEventListener;
import app.ui.listeners.BaseActivity;
import app.util.ChatNotification;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

public class MyIncomingCallActivity extends BaseActivity {

    public static final int flagNone = 0;

    /* ==============================
     * UI
     * ============================== */

    public ImageButton answerCallButton;

    public ImageButton answerAudioButton;

    public TextView nameView;

    public TextView infoView;

    public ImageButton rejectButton;

    public SimpleDraweeView avatarView;

    public TextView groupNameView;

    public SimpleDraweeView groupAvatarView;

    public View groupAvatarHolder;

    /* ==============================
     * DATA
     * ============================== */

    public CallRequest callInfo;

    /**
     * Looked up by callInfo.source, or a bare User built from that source when the database has
     * none, so it is non-null once onCreate gets past the action dispatch.
     */
    public User contact;
    /**
     * Key used to load callInfo from ChatDatabase.
     */
    public String inviteId;


    /* ==============================
     * RUNTIME
     * ============================== */

    public boolean callHandled = false;



    /* ==============================
     * SOUNDS
     * ============================== */

    public MediaPlayer ringtonePlayer;
    /**
     * Stays null until onCreate gets this far, so endCall and answerCall wrap abandonAudioFocus in
     * try blocks; an early "close" action would otherwise throw.
     */
    public AudioManager audioManager = null;
    /**
     * Does nothing on focus changes, but the same instance must be handed to abandonAudioFocus for
     * the earlier request to be released.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Cancelled in onDestroy when the device reports a vibrator.
     */
    public Vibrator vibrator;

    /* ==============================
     * TIMEOUT
     * ============================== */

    public Handler timeoutHandler;
    /**
     * Posted 30000 ms after onCreate. When it fires, it ends the call without declining or
     * signalling and reports a missed call to the caller. endCall and answerCall remove it, so it
     * never fires after the call is settled.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            MyIncomingCallActivity.this.endCall(false,false);
            MyIncomingCallActivity.this.controller.notifyCallMissed(callInfo.source);
        }
    };

    /**
     * Handles "CALL_CANCEL" broadcasts. "EXTRA_CANCEL", false by default, becomes the declined
     * flag, and sendSignal is always true on this path. Exceptions are caught so a failing endCall
     * does not escape onReceive.
     */
    public BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean local = intent.getBooleanExtra("EXTRA_CANCEL", false);
                MyIncomingCallActivity.this.endCall(local, true);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so both values are already in place while BaseActivity's
        // onCreate runs.
        autoUpdateLocation = false;
        keepAliveOnDestroy = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_incoming_call);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppController.getColor(this, R.color.black));
        }


        /* ================================
         * RECEIVE INTENT DATA
         * ================================ */
        Intent intent = getIntent();
        intent.getData();
        inviteId = intent.getStringExtra("EXTRA_INVITE_ID");

        // Returns null for an unknown invite id, which finishes the screen before any sound, timer
        // or receiver is set up.
        callInfo = ChatDatabase.instance.getInvite(inviteId);

        // no information about this invite
        if(callInfo == null){
            finish();
            return;
        }


        // The screen is lifted over the lock screen and kept on only when the needed permissions
        // are already held: the microphone always, and also the camera for media type 3.
        boolean hasRequiredPermissions = Permission.hasPermission(this, Manifest.permission.RECORD_AUDIO);

        if(callInfo.mediaType == 3){
            hasRequiredPermissions = hasRequiredPermissions &&
                Permission.hasPermission(this, Manifest.permission.CAMERA);
        }

        if(hasRequiredPermissions) {
            /* ================================
             * SHOW OVER LOCKSCREEN AND KEEP SCREEN ON
             * ================================ */
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }


        // An "answer" or "close" action settles the call at once and returns, so views, ringtone,
        // timeout and receiver are never set up on that path. tryAnswer and endCall tolerate the
        // resulting null fields through their null checks and try blocks.
        String parameter = getIntent().getAction();
        if(parameter != null){
            if (parameter.equals("answer")) {
                tryAnswer();
                return;
            } else if (parameter.equals("close")) {
                endCall(true,false);
                return;
            }
        }

        contact = ChatDatabase.instance.getUser(callInfo.source);

        if(contact == null){
            contact = new User(callInfo.source);
        }

        answerCallButton = findViewById(R.id.btn_answer_call);
        answerAudioButton = findViewById(R.id.btn_answer_call_audio_only);
        rejectButton = findViewById(R.id.btn_reject_call);
        nameView = findViewById(R.id.txt_name);
        infoView = findViewById(R.id.txt_info);
        avatarView = findViewById(R.id.img_avatar);
        groupAvatarView = findViewById(R.id.img_group_avatar);
        groupAvatarHolder = findViewById(R.id.img_group_avatar_holder);
        groupNameView = findViewById(R.id.txt_group_name);
        TextView callLabelView = findViewById(R.id.txt_label);

        // Media type 2 shows the audio label, type 3 the video label, and any other value hides
        // the label.
        if (callInfo.mediaType == 2) {
            callLabelView.setText(R.string.audio_call_label);
        } else if (callInfo.mediaType == 3) {
            callLabelView.setText(R.string.video_call_label);
        } else {
            callLabelView.setVisibility(View.GONE);
        }

        avatarView.setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(this.contact.nick)));

        // A group call first shows the cached group avatar and name, then asks the server for the
        // profile and replaces the name when it arrives.
        if (callInfo.isGroup) {
            // load cached group avatar
            groupAvatarView.setImageURI(Uri.parse(AppController.instance.settings.getGroupAvatarThumbUrl(callInfo.groupId)));
            groupAvatarHolder.setVisibility(View.VISIBLE);
            groupAvatarView.setVisibility(View.VISIBLE);

            // use group name from cache
            GroupInfo groupInfo = ChatDatabase.instance.getGroup(callInfo.groupId);
            if(groupInfo != null){
                groupNameView.setText(String.format("%s: %s", this.getString(R.string.Group), groupInfo.name));
                groupNameView.setVisibility(View.VISIBLE);
            }

            // update group info from server
            controller.notificationController.getGroupProfile(callInfo.groupId, false, new JsonResponseCallback() {
                @Override
                public void onSuccess(Object response, ChatNotification.NotificationType type) throws JSONException {
                    // getString throws JSONException when "name" is missing, which onSuccess
                    // declares. The name is applied only when the body also carries an "id", and
                    // runOnUiThread moves the view update onto the main thread whatever thread
                    // delivers the callback.
                    JSONObject jsonBody = ((JSONObject) response).getJSONObject("body");
                    final String name = jsonBody.getString("name");

                    if (jsonBody.has("id") && jsonBody.getString("id") != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                groupNameView.setText(String.format("%s: %s", getString(R.string.Group), name));
                                groupNameView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }

        // Falls back to the nick when the display name is null or empty.
        nameView.setText(contact.getDisplayName() != null && !contact.getDisplayName().isEmpty() ? contact.getDisplayName() : contact.nick);
        // The video button is wired only for type 3 and the audio button only for type 2, so any
        // other type shows neither and leaves only reject. The null checks cover layouts without
        // these buttons.
        if (answerCallButton != null) {
            if (callInfo.mediaType == 3) {
                answerCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tryAnswer();
                    }
                });
            } else {
                answerCallButton.setVisibility(View.GONE);
            }
        }
        if (answerAudioButton != null) {
            if (callInfo.mediaType == 2) {
                answerAudioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tryAnswer();
                    }
                });
            } else {
                answerAudioButton.setVisibility(View.GONE);
            }
        }
        if (rejectButton != null) {
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endCall(true,false);
                }
            });
        }

        // A stale contact is refreshed from the server, and CallEventListener receives the
        // profile.
        if(contact.isStale()) {
            CallEventListener listener = new CallEventListener(this);
            AppController.instance.notificationController.getUserBasicProfile(contact.nick, listener);
        }

        /* ================================
         * SETUP TIMEOUT
         * ================================ */
        timeoutHandler = new Handler();
        // Uses the main-looper Handler created during onCreate, so timeoutRunnable runs on the UI
        // thread.
        timeoutHandler.postDelayed(timeoutRunnable,30000L);
        
        /* ================================
         * SETUP VIBRATOR
         * ================================ */
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        /* ================================
         * REQUEST AUDIO FOCUS
         * ================================ */
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };

        // clear if there's a notification
        NotificationManager nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels any notification posted under id 997; the channel-based notification is cleared
        // separately in onDestroy and answerCall.
        int ringId = 997;
        if(nManager != null) nManager.cancel(ringId);

        // request audio focus
        try {
            // Requests transient focus on the ring stream. A failure is only logged, and ringing
            // continues.
            audioManager.requestAudioFocus(audioFocusListener,AudioManager.STREAM_RING,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        /* ================================
         * PLAY RINGTONE
         * ================================ */
        Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Plays the default ringtone on a loop until onDestroy releases the player. An IOException
        // while preparing leaves the screen up but silent.
        ringtonePlayer = new MediaPlayer();
        try {
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringtonePlayer.setDataSource(this,alarmTone);
            ringtonePlayer.prepare();
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // register broadcast listener
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver,new IntentFilter("CALL_CANCEL"));
    }


    @Override
    public void onDestroy() {
        // Each release step has its own try so one failure does not skip the rest. For example,
        // after an early finish for a missing invite, vibrator and callInfo are null, and those
        // steps just log.
        super.onDestroy();
        try {
            if(timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            if(ringtonePlayer != null) {
                try {
                    ringtonePlayer.release();
                }
                catch (Exception e2){
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            // clear active notification for this channel
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same channel hashCode id that answerCall cancels.
            notificationManager.cancel(callInfo.channel.hashCode());
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // unregister broadcast receiver
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    /* ================================
     * HANDLE NEW NOTIFICATION
     * ================================ */
    @Override
    public void onNewIntent(Intent intent) {
        // Applies the same "answer" and "close" dispatch as onCreate to a relaunch of this already
        // running screen; an intent with no action is ignored.
        super.onNewIntent(intent);
        String parameter = intent.getAction();
        if(parameter == null) return;
        if (parameter.equals("answer")) {
            tryAnswer();
        } else if (parameter.equals("close")) {
            endCall(true,false);
        }
    }

    /* ================================
     * METHODS
     * ================================ */

    public final void endCall(boolean declined, final boolean sendSignal) {
        if (callHandled) return;
        callHandled = true;

        // cancel timeout
        try {
            // timeoutHandler is null when endCall comes from a "close" action in onCreate; the
            // exception is logged and the remaining teardown still runs.
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // clear focus audio
        try{
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // hang up call
        AppController.instance.hangUp(declined, sendSignal);

        // Undoes the lock-screen and screen-on flags that onCreate may have added, so the window
        // stops showing over the keyguard.
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // Only a decline updates the invite status. Timeouts, busy notices and permission denials
        // pass declined as false and leave it unchanged.
        if (declined) {
            // update status
            try {
                ChatDatabase.instance.setInviteStatus(callInfo.id, 3);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // After finishing, an UNKNOW controller phase is reset and MyInitActivity is launched as a
        // launcher MAIN intent with CLEAR_TOP to rebuild the app.
        finish();
        // if controller state is UNKNOW restart through MyInitActivity
        if(controller.phase == AppController.AppPhase.UNKNOW){
            controller.resetApp(this);
            Intent activity = new Intent(this, MyInitActivity.class);
            activity.addCategory(Intent.CATEGORY_LAUNCHER);
            activity.setAction(Intent.ACTION_MAIN);
            activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activity);
        }
    }

    /**
     * callHandled is set before the permission request, so taps made while the dialog is up are
     * ignored. Type 2 asks only for the microphone and answers audio-only; every other type asks
     * for the microphone and camera and answers with video.
     */
    public final void tryAnswer() {
        if (callHandled) return;
        callHandled = true;

        if(callInfo.mediaType == 2){
            requestPermissions(audioPermissionListener,
                Manifest.permission.RECORD_AUDIO);
            return;
        }

        requestPermissions(videoPermissionListener,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    public PermissionListener audioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            answerCall(MyIncomingCallActivity.this,true);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // Cleared first so endCall's guard lets the teardown run; the missed-call notice then
            // goes to the caller.
            callHandled = false;
            endCall(false,false);
            MyIncomingCallActivity.this.controller.notifyCallMissed(callInfo.source);
        }
    };

    public PermissionListener videoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            MyIncomingCallActivity.answerCall(MyIncomingCallActivity.this,false);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            callHandled = false;
            endCall(false, false);
            controller.notifyCallMissed(callInfo.source);
        }
    };

    /**
     * Static, and it acts only through the given activity. It silences ringing, sets the global
     * audio and video flags, clears notification, timeout and focus, stores the invite password,
     * marks the invite, and answers it. It then clears the call channel and opens it, in that
     * order, before finishing.
     */
    public static void answerCall(final MyIncomingCallActivity activity, boolean audioOnly){

        Log.d("CALLLOGCLOSE", "MyIncomingCallActivity.answerCall()");

        // stop ringing
        activity.controller.stopRinging();

        // update global settings
        AppController.instance.audioOnly = audioOnly;
        AppController.instance.videoEnabled = !audioOnly;

        // clear if there's a notification
        NotificationManager nManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches the id onDestroy cancels. Unlike onCreate, nManager is not null-checked here.
        int notificationId = activity.callInfo.channel.hashCode();

        nManager.cancel(notificationId);

        // cancel timeout
        try {
            // Answering from an "answer" action in onCreate leaves infoView null. The text update
            // then throws inside this try, after the timeout has already been removed.
            if(activity.timeoutHandler != null) {
                activity.timeoutHandler.removeCallbacks(activity.timeoutRunnable);
            }
            // update info view
            activity.infoView.setText("Aguarde...");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // clear focus audio
        try{
            activity.audioManager.abandonAudioFocus(activity.audioFocusListener);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // hang up call
        AppController.instance.hangUp(false,false);

        // store the invite's password as the last used password
        SharedPreferences prefs = activity.getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
        // Saves the invite's password under "last_password" in the private preferences file; apply
        // writes it asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_password", activity.callInfo.password);
        editor.apply();

        // reset application
        if(activity.controller.phase == AppController.AppPhase.UNKNOW) {
            activity.controller.resetApp(activity);
        }

        // answer invite
        try {
            // Uses the same status value, 3, that endCall writes on a decline.
            ChatDatabase.instance.setInviteStatus(
                    activity.callInfo.id, 3);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        activity.controller.webChatController.answerCall(activity.callInfo);
        activity.controller.clearCallChannel(activity.callInfo.channel);

        // enter in invited channel
        activity.openChannel(activity.callInfo.channel);

        activity.finish();
    }

    /**
     * super is not called, so the default back handling does not finish the screen on its own;
     * endCall declines the call and finishes it.
     */
    @Override
    public void onBackPressed() {
        /* ===============================
         * SAME AS HANG UP
         * =============================== */
        endCall(true,false);
    }

    @Override
    public EmptyCallbackListener createCallbackListener(){
        // A saved notification whose message starts with "USERBUSY", ignoring case, ends the call
        // without declining or signalling, but only when its sender matches callInfo.source, also
        // ignoring case. A null message or sender throws a NullPointerException, which is caught
        // and logged.
        return new EmptyCallbackListener(this) {

            @Override
            public void onItemSaved(ChatNotification notification) {
                try {
                    if (!notification.message.toLowerCase().startsWith(
                                    "USERBUSY".toLowerCase())) return;
                    if (notification.sender.equalsIgnoreCase(callInfo.source)) {
                        MyIncomingCallActivity.this.endCall(false,false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSettingsChanged(boolean audioOnly, boolean videoEnabled, String cameraFacing) {
                // Settings changes are forwarded to showPlayerFragment, with true always passed as
                // the last argument.
                MyIncomingCallActivity.this.showPlayerFragment(audioOnly, videoEnabled, cameraFacing,true);
            }
        };
    }

    /**
     * Both lifecycle overrides only add a log line under "CALLNTOTIFICATIONLOG" to the default
     * behaviour.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("CALLNTOTIFICATIONLOG", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CALLNTOTIFICATIONLOG", "onResume");
    }
}
