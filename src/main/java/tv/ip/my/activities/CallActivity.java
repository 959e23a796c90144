/*
 * Runs the full-screen screen for one audio or video call on a chat channel, from ringing through
 * hang-up. onResume reads the channel from the launch extras and joins it through
 * requestEnterChannel. The listener built by createCallbackListener then drives the call:
 * onEnterChannel runs setupCall once, mode and transmit events go through startTx, a permission
 * listener and initTx, and onMediaStateChange switches to the connected layout once two or more
 * users have media. The synchronized userList, mediaUsers and pendingUsers lists are handed to the
 * audience fragment on each change. Several Handlers schedule delayed work: begin the call after 3
 * s, give up after 60 s of ringing, retry transmission every 5 s, and auto-hide the controls.
 * onDestroy cancels that work and either hangs up and resets, or hands the channel on, depending
 * on replacedCall and retainChannelData.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.ui.listeners.ActivityCallbacks;
import app.ui.listeners.BaseVideoActivity;
import app.ui.listeners.CallEndRunnable;
import app.ui.listeners.CallUiRunnable;
import app.ui.listeners.BaseActivity;
import app.call.audio.AppController;
import app.call.audio.AudioController;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.JsonResponseCallback;
import app.chat.ui.AudienceFragment;
import app.chat.ui.VideoFragment;
import app.model.ChannelListItem;
import app.model.ChannelSettings;
import app.model.GroupInfo;
import app.model.Selectable;
import app.model.StateListener;
import app.storage.ChatDatabase;
import app.util.AnalyticsTracker;
import app.util.ChatNotification;
import app.stream.ApiClient;
import app.stream.BitrateProfiles;
import app.stream.ChatMessage;

import org.json.JSONArray;
import org.json.JSONException;

import tv.ip.mano.R;
import tv.ip.permission.PermissionListener;

/**
 * Also acts as the proximity SensorEventListener and as the ActivityCallbacks host for the call
 * fragments. Most interface methods here are empty or return constants. The ones with bodies
 * toggle the controls, forward events to the pendingObjects listeners, or keep the request
 * handler.
 */
public class CallActivity extends BaseActivity implements SensorEventListener, ActivityCallbacks {
    public static final int NO_FLAGS = 0;

    /**
     * Runs callEndRunnable once a showControls animation ends. hideControls and onDestroy remove
     * the pending post, so only one auto-hide is queued at a time.
     */
    public Handler hideHandler = new Handler();
    /**
     * When true, onDestroy leaves the channel keeping its data, skips mAppController.reset(),
     * clears audioOnly and broadcasts REQUEST_ENTER_CHANNEL for the current channel. It is set
     * when another channel replaces this call and in onNeedClose.
     */
    public boolean retainChannelData = false;
    /**
     * Set together with an immediate leaveChannel call. onDestroy then skips its own hangUp or
     * leaveChannel, because the channel was already left when the replacement happened.
     */
    public boolean replacedCall = false;
    /**
     * Largest media-user count seen by onMediaStateChange. It only grows: updates of 2, 4 and then
     * 3 users leave it at 4. onDestroy logs it as member_count.
     */
    public int memberCount = 0;
    /**
     * Channel members. onUserList replaces the whole list, onUserJoin appends a nick only when no
     * case-insensitive match exists, and onUserLeave removes the first match. The hang-up button
     * uses these keys to cancel invites.
     */
    public List<ChannelListItem> userList = Collections.synchronizedList(new ArrayList<ChannelListItem>());
    /**
     * Users from the latest media-state update. Its size picks the header layout in
     * updateCallHeader: one user, exactly two, or more than two.
     */
    public List<ChannelListItem> mediaUsers = Collections.synchronizedList(new ArrayList<ChannelListItem>());
    /**
     * Handed to the audience fragment together with userList and mediaUsers on every list update.
     */
    public List<ChannelListItem> pendingUsers = Collections.synchronizedList(new ArrayList<ChannelListItem>());
    /**
     * Set by setRequestHandler and cleared by finishLoad. Every list update casts it to
     * AudienceFragment, so any handler stored here must be that fragment type.
     */
    public BaseVideoActivity.ChatAdapterHolder requestHandler;

    /**
     * Fetched lazily in onResume and again in onDestroy, because either may be the first to need
     * it.
     */
    public NotificationManager notificationManager = null;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Set at the very start of showNotification, so even an attempt that throws counts as shown.
     * setupCall checks this flag; updateCallHeader reposts regardless.
     */
    public boolean notificationShown = false;
    /**
     * Channel that was current when setupCall ran. onResume and onNewIntent compare the
     * controller's channel with it, ignoring case, to detect that another call has taken over. It
     * stays null until setupCall runs, so no takeover is detected before the first successful
     * join.
     */
    public String lastChannel = null;

    /**
     * Guards the one-time intent parsing and layout in onResume, so later resumes, for example
     * after returning from the chat list, do not add the video fragment again.
     */
    public boolean uiSetupDone = false;
    public PowerManager powerManager;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    /**
     * Proximity screen-off wake lock. It is acquired only on API 21 and later, released in
     * turnOffProximitySensor and dropped in onDestroy.
     */
    public PowerManager.WakeLock screenLock;
    /**
     * Becomes true the first time a media-state update lists at least two users. Nothing in this
     * class sets it back, so the timer and connected layout start only once.
     */
    public boolean multiUser = false;
    /**
     * Read from EXTRA_GROUP_CALL and EXTRA_MY_GROUP_CALL. When both are true, setupCall places an
     * outgoing group call, and updateCallHeader shows the group name and avatar.
     */
    public boolean groupCall = false;
    public boolean myGroupCall = false;
    /**
     * Makes setupCall run only once, even if onEnterChannel reports success again after a rejoin.
     */
    public boolean callSetupDone;
    /**
     * Until this turns true, the single-user branch of updateCallHeader leaves the name and avatar
     * as they are.
     */
    public boolean delayElapsed = false;
    public Handler delayHandler = new Handler();
    /**
     * Posted 3000 ms after setupCall. It tells the controller to begin the call, then marks the
     * delay as elapsed and fills in the header. closeActivity and onDestroy remove it, so it
     * cannot fire after the screen starts closing.
     */
    public Runnable delayedSetupRunnable = new Runnable() {
        @Override
        public void run() {
            mAppController.beginCall();
            delayElapsed = true;
            updateCallHeader(CallActivity.this);
        }
    };

    /**
     * Looping ringback player created by startCallingTone. stopCallingTone or busyCall stop and
     * release it.
     */
    public MediaPlayer callingTone;

    public View conferenceView;
    public View videoContentFrame;
    public View cameraView;
    public View audioButtons;
    public View videoButtons;
    public View topView;
    public View buttonsView;
    /**
     * toneHandler carries the 60-second busyRunnable queued by startCallingTone. stopCallingTone
     * removes it again.
     */
    public Handler toneHandler;
    public Handler closeHandler;

    public ImageButton bluetoothButton;
    public ImageButton bluetoothVideoButton;
    public ImageButton speakerButton;

    public TextView labelText;
    public TextView statusText;
    public TextView nameText;
    public SimpleDraweeView avatarView;
    public Chronometer callTimer;
    public View audioMargin;

    /**
     * CallEndRunnable built in onResume for this activity. showControls posts it on hideHandler
     * after the requested delay.
     */
    public Runnable callEndRunnable;
    /**
     * Set true at the end of the show animation and false at the end of the hide animation.
     * pauseMedia uses it to toggle between the two.
     */
    public boolean controlsVisible;

    public Handler txHandler = new Handler();
    public VideoFragment videoFragment;
    /**
     * Wall-clock time in milliseconds taken in onCreate. onDestroy turns the elapsed time into
     * whole seconds: 125,700 ms is logged as 125.
     */
    public long callStartTime;

    /**
     * Retry for starting transmission. initTx posts it 5000 ms later whenever the own nick is not
     * yet a media voice user, and running it calls initTx again. It repeats every 5 s until
     * onMediaStateChange sees the own nick as a media voice user, or onDestroy removes it.
     */
    public Runnable startTxRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppController.DEBUG) {
                Log.d("CallActivity", "CALLLOG: startTxRunnable run()");
            }
            if (AppController.DEBUG) {
                Log.d("CallActivity", "CALLLOG: onMediaStateChange remove callbacks startTxHandler");
            }
            txHandler.removeCallbacks(startTxRunnable);

            initTx();
        }
    };

    /**
     * Closes the screen through closeActivity, so it is ignored once the activity is already gone.
     * stopCallingTone removes any pending post of it.
     */
    public Runnable closeRunnable = new Runnable() {

        @Override
        public void run() {
            closeActivity();
        }
    };

    /**
     * Queued 60 s after the calling tone starts. If no one answers by then, busyCall releases the
     * tone and closes the call.
     */
    public Runnable busyRunnable = new Runnable() {

        @Override
        public void run() {
            busyCall(CallActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "onCreate()");
        }
        // Field from BaseActivity, set before super.onCreate runs.
        keepAliveOnDestroy = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // Keeps the screen on and lets the call screen show and wake the device over the lock
        // screen, so the call is visible without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // on API level >= 21 make the status bar black
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Device's proximity sensor
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        ImageButton chatButton = (ImageButton)findViewById(R.id.btn_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the conversation list on top of the call. The call activity stays in the
                // back stack and keeps running.
                Intent conversationIntent = new Intent(CallActivity.this, MyConversationListActivity.class);
                startActivity(conversationIntent);
            }
        });

        conferenceView = findViewById(R.id.conference_view);
        videoContentFrame = findViewById(R.id.video_content_frame);
        cameraView = findViewById(R.id.cameraview);
        audioButtons = findViewById(R.id.audio_call_buttons);
        videoButtons = findViewById(R.id.video_call_buttons);
        buttonsView = findViewById(R.id.buttons_view);
        topView = findViewById(R.id.top_view);

        ImageButton openButton = (ImageButton)findViewById(R.id.btn_open_conference_view);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The conference view is an overlay over the call layout. onBackPressed also hides
                // it.
                conferenceView.setVisibility(View.VISIBLE);
            }
        });
        ImageButton closeButton = (ImageButton)findViewById(R.id.btn_close_conference_view);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conferenceView.setVisibility(View.GONE);
            }
        });

        ImageButton shareButton = (ImageButton)findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.shareChannel(CallActivity.this);
            }
        });

        ImageButton inviteButton = (ImageButton)findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.inviteToCall();
            }
        });

        bluetoothButton = (ImageButton)findViewById(R.id.btn_bluetooth);

        speakerButton = (ImageButton)findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After toggling the audio route, refreshCallUi posts a CallUiRunnable to the UI
                // thread so the buttons show the new state.
                AudioController c = mAppController.audioController;
                c.toggleSpeakerState();
                refreshCallUi(CallActivity.this);
            }
        });

        // Both Bluetooth buttons start hidden, and nothing in onCreate makes them visible. The
        // audio-layout button passes false and the video-layout button passes true to
        // toggleBluetoothState.
        bluetoothButton.setVisibility(View.GONE);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioController c = mAppController.audioController;
                c.toggleBluetoothState(false);
                refreshCallUi(CallActivity.this);
            }
        });

        ImageButton audioMuteButton = (ImageButton)findViewById(R.id.btn_mute);
        audioMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute works only while transmitting. Otherwise the click changes neither the
                // microphone nor the button's selected state. A muted microphone shows as selected
                // with a transparent color filter.
                if (mAppController.isTransmitting()) {
                    if (mAppController.micMuted) {
                        mAppController.unmuteMic();
                        setToggleState(CallActivity.this, (ImageButton)v, false);
                    } else {
                        mAppController.muteMic();
                        setToggleState(CallActivity.this, (ImageButton)v, true);
                    }
                }
            }

        });

        bluetoothVideoButton = (ImageButton)findViewById(R.id.btn_bluetooth_videocall);
        bluetoothVideoButton.setVisibility(View.GONE);
        bluetoothVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioController c = mAppController.audioController;
                c.toggleBluetoothState(true);
                refreshCallUi(CallActivity.this);
            }
        });

        ImageButton cameraButton = (ImageButton)findViewById(R.id.btn_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored unless transmitting on a video call. isLoading reports whether the video
                // fragment's stream is playing. If it is, the camera is paused and dismissAll
                // sends onClose to the listeners; if not, the camera resumes and onStop2 sends
                // onOpen. With no video fragment, isLoading is false, so the click always takes
                // the resume branch.
                if (mAppController.isTransmitting() && !mAppController.audioOnly) {
                    boolean loading = isLoading();
                    try {
                        if (loading) {
                            mAppController.cameraPaused = true;
                            dismissAll();
                        } else {
                            mAppController.cameraPaused = false;
                            onStop2();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the try block, so the icon follows cameraPaused even when a
                    // listener threw.
                    setToggleIcon(CallActivity.this, (ImageButton)v, mAppController.cameraPaused, R.drawable.ic_videocam_off_48dp, R.drawable.ic_videocall_48dp);

                }
            }
        });

        ImageButton speakerMuteButton = (ImageButton)findViewById(R.id.btn_speaker_mute);
        speakerMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen from speakerOn, not speakerMuted. speakerMuted only records
                // the user's choice for the icon, and onDestroy clears it.
                if (mAppController.speakerOn) {
                    mAppController.speakerMuted = true;
                    mAppController.setSpeakerOn(false);
                } else {
                    mAppController.speakerMuted = false;
                    mAppController.setSpeakerOn(true);
                }
                setToggleIcon(CallActivity.this, (ImageButton)v, mAppController.speakerMuted,
                        R.drawable.ic_speaker_off_48dp, R.drawable.ic_speaker_48dp);
            }
        });

        ImageButton micMuteButton = (ImageButton)findViewById(R.id.btn_mic_mute);
        micMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the audio mute button, but this button swaps its icon instead of
                // setting a selected state.
                if (mAppController.isTransmitting()) {
                    if (mAppController.micMuted) {
                        mAppController.unmuteMic();
                    } else {
                        mAppController.muteMic();
                    }
                    setToggleIcon(CallActivity.this, (ImageButton)v, mAppController.micMuted,
                            R.drawable.ic_mic_off_48dp, R.drawable.ic_mic_48dp);
                }
            }
        });

        ImageButton hangoutButton = (ImageButton)findViewById(R.id.btn_hangout);
        hangoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Multi-user case: unless settings are restricted, cancel the invite for every key
                // in userList and send USERBUSY to each. The call is then closed whatever the
                // branch.
                if (multiUser) {
                    AppController c = mAppController;
                    List<ChannelListItem> userList = CallActivity.this.userList;
                    if (!c.settings.isRestricted()) {
                        ArrayList<String> call_users = new ArrayList<String>();
                        for (ChannelListItem user : userList) {
                            call_users.add(user.key);
                        }
                        if (call_users.size()>0) {
                            c.notificationController.cancelInvite(call_users, false, null);
                            for (String user : call_users) {
                                c.sendControlMessage("USERBUSY", user, false);
                            }
                        }
                    }
                } else {
                    AppController c = mAppController;
                    if (!c.settings.isRestricted()) {
                        if (c.callUsers.size() > 0) {
                            // This local shadows the field. It is true only when the first call
                            // user's id names a group in ChatDatabase. For a group, the invite is
                            // cancelled as a group invite and no USERBUSY messages are sent.
                            boolean groupCall = ChatDatabase.instance.getGroup(c.callUsers.get(0)) != null;
                            c.notificationController.cancelInvite(c.callUsers, groupCall, null);
                            if (!groupCall) {
                                for (String callUser : c.callUsers) {
                                    c.sendControlMessage("USERBUSY", callUser, false);
                                }
                            }
                        }
                    }
                }
                // Reached even when settings are restricted or there were no users to notify, so
                // the hang-up button always closes the screen.
                closeActivity();
            }
        });

        labelText = (TextView)findViewById(R.id.txt_label);
        statusText = (TextView)findViewById(R.id.txt_status);
        nameText = (TextView)findViewById(R.id.txt_nick);
        avatarView = (SimpleDraweeView)findViewById(R.id.img_avatar);
        callTimer = (Chronometer)findViewById(R.id.chronometer);
        audioMargin = findViewById(R.id.audio_call_margin);
        toneHandler = new Handler();
        closeHandler = new Handler();

        // The audience fragment goes into the conference overlay's container. It later receives
        // list updates through requestHandler.
        AudienceFragment audienceFragment = new AudienceFragment();
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.conference_fragment, audienceFragment);
        fragmentTransaction.commit();

        callStartTime = System.currentTimeMillis();
        // In restricted mode, invite, share and chat are hidden, matching the hang-up path that
        // skips invite cancellation.
        if (mAppController.settings.isRestricted()) {
            inviteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "onResume()");
        }
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: setupActivity()");
        }

        // Runs once per activity instance. With extras, the controller's channel is set and the
        // join starts. Without extras, the phase goes to EXIT_TRANSMISSION and finish() is called,
        // but the rest of this block still runs in the same pass.
        if (!uiSetupDone) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String channel = extras.getString("EXTRA_CHANNEL");
                groupCall = extras.getBoolean("EXTRA_GROUP_CALL", false);
                myGroupCall = extras.getBoolean("EXTRA_MY_GROUP_CALL", false);
                mAppController.setChannel(channel);
                requestEnterChannel();
            } else {
                mAppController.phase = AppController.AppPhase.EXIT_TRANSMISSION;
                if (AppController.DEBUG) {
                    Log.d("CALLLOGCLOSE", "CallActivity.setupActivity()");
                }
                finish();
            }
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            // NotificationChannel exists only from API 26. Creating a channel with an id that
            // already exists does not add a second one, so repeating this on each new activity is
            // harmless.
            if (Build.VERSION.SDK_INT >= 26) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationChannel mChannel = new NotificationChannel(
                        "inside_channel_notification_channel",
                        getString(R.string.inside_channel_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
            // Initial state before any engine callback arrives. onStartingEngine,
            // onStartingSignedIn and onTimeout later overwrite this text.
            statusText.setText(R.string.outgoing_call_ringing);

            avatarView.setVisibility(View.VISIBLE);
            videoContentFrame.setVisibility(View.GONE);
            cameraView.setVisibility(View.GONE);
            audioMargin.setVisibility(View.VISIBLE);
            // The audio layout shows only the audio buttons. The video layout adds the
            // VideoFragment, reused if one already exists, into video_content_frame and shows that
            // frame. The avatar stays visible in both until transmission or a second media user
            // hides it.
            if (mAppController.audioOnly) {
                audioButtons.setVisibility(View.VISIBLE);
                videoButtons.setVisibility(View.GONE);
                labelText.setText(R.string.audio_call_label);

            } else {
                if (videoFragment == null) {
                    videoFragment = new VideoFragment();
                }
                androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.video_content_frame, videoFragment);
                fragmentTransaction.commit();

                audioButtons.setVisibility(View.GONE);
                videoButtons.setVisibility(View.VISIBLE);
                labelText.setText(R.string.video_call_label);
                videoContentFrame.setVisibility(View.VISIBLE);
            }
            // Set even on the finish path without extras, so a second resume cannot repeat the
            // setup.
            uiSetupDone = true;
            callEndRunnable = new CallEndRunnable(this);
        }
        // Runs on every resume, not only the first. The phase goes back to TRANSMISSION, the
        // speaker is switched on and the session is refreshed.
        mAppController.phase = AppController.AppPhase.TRANSMISSION;
        super.onResume();
        mAppController.setSpeakerOn(true);
        mAppController.refreshSession();
        // Takeover check. lastChannel is non-null only after setupCall, and the controller's
        // channel may have been changed by another launch. For example, "Room1" against "room1"
        // counts as the same call, while "Room1" against "Room2" leaves Room1 keeping its data,
        // marks the call as replaced, stops the call UI and finishes.
        if (mAppController.channelName != null && lastChannel!= null && !mAppController.channelName.equalsIgnoreCase(lastChannel)) {
            if (AppController.DEBUG) {
                Log.d("CallActivity", "CALLLOG: onResume: mAppController.getChannel() != null");
            }
            retainChannelData = true;
            mAppController.leaveChannel(true, false);
            replacedCall = true;
            if (AppController.DEBUG) {
                Log.d("CallActivity", "CALLLOG: onResume != channel -> finish");
            }
            if (AppController.DEBUG) {
                Log.d("CALLLOGCLOSE", "CallActivity.onResume()");
            }
            mAppController.stopCallUi(this);
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "onNewIntent()");
        }
        super.onNewIntent(intent);
        // The new extras set the controller's channel first, so the comparison below sees the
        // incoming channel. EXTRA_INSIDE_CHANNEL is passed through to leaveChannel. Unlike
        // onResume, this path does not call stopCallUi.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String channel = extras.getString("EXTRA_CHANNEL");
            mAppController.setChannel(channel);
            boolean inside = extras.getBoolean("EXTRA_INSIDE_CHANNEL", false);
            if (mAppController.channelName != null && lastChannel != null && !mAppController.channelName.equalsIgnoreCase(lastChannel)) {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onNewIntent: mAppController.getChannel() != null");
                }
                retainChannelData = true;
                mAppController.leaveChannel(true, inside);
                replacedCall = true;
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onNewIntent != channel -> finish");
                }
                if (AppController.DEBUG) {
                    Log.d("CALLLOGCLOSE", "CallActivity.onNewIntent()");
                }
                finish();
                return;
            }
        }

        // The notification's exit action arrives here with the action "close". Tapping the
        // notification body uses no action, so it only brings this single-top activity to the
        // front.
        String action = intent.getAction();
        intent.getBooleanExtra("FORCE", false);
        if (action == null) {
            return;
        }

        if (action.equals("close")) {
            closeActivity();
        }
    }

    /**
     * Returns the current channel name.
     */
    @Override
    public String getLastMessage() {
        return mAppController.channelName;
    }

    /**
     * Does nothing when no channel is set. Passwords are tried in this order: the last_password
     * preference, where the text "null" in any letter case counts as absent; then the controller's
     * channel password; otherwise requestJoin without a password. A password taken from the
     * preference is also saved to the controller.
     */
    public final void requestEnterChannel(){
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: requestEnterChannel()");
        }
        if (mAppController.channelName != null) {
            SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
            String password = prefs.getString("last_password", null);
            if (password!= null && !password.equalsIgnoreCase("null")) {
                mAppController.joinChannel(mAppController.channelName, password);
                mAppController.savePassword(password);
            } else {
                String password1 = mAppController.getChannelPassword();
                if (password1 != null) {
                    mAppController.joinChannel(mAppController.channelName, mAppController.getChannelPassword());
                }else{
                    mAppController.requestJoin(mAppController.channelName);
                }
            }
        }
    }

    /**
     * An outgoing call is placed only when this device owns the group call or the controller
     * reports it as its own call. A joined incoming call skips this and just gathers state. Both
     * paths request the user list and media state and record lastChannel.
     */
    private void setupCall() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: setupCall()");
        }
        if (groupCall && myGroupCall) {
            mAppController.startOutgoingCall(mAppController.getOwnNick(), true, true);
            statusText.setText(R.string.outgoing_call_ringing);
            startCallingTone();
        } else if (mAppController.isMyCall()) {
            if (AppController.DEBUG) {
                Log.d("CallActivity", "CALLLOG: setupCall isMyCall");
            }
            mAppController.startOutgoingCall(mAppController.getOwnNick(), true, true);
            statusText.setText(R.string.outgoing_call_ringing);
            startCallingTone();
        }
        ApiClient apiClient = mAppController.engine.client;
        String channel = mAppController.channelName;
        if (channel != null) {
            apiClient.engine.requestUserList(channel);
        }
        requestMediaState();
        mAppController.pendingUser = null;
        // Recording the channel here enables the takeover check in onResume and onNewIntent.
        lastChannel = mAppController.channelName;
        // Posts the ongoing notification only once from here. The 3000 ms delay gives the call
        // time to start before delayedSetupRunnable begins it and fills in the header.
        if (!notificationShown) {
            showNotification();
        }
        turnOnProximitySensor();
        delayHandler.postDelayed(delayedSetupRunnable, 3000);
    }

    /**
     * Request code 1 and the "users" result extra connect this to onActivityResult. The picker is
     * asked to allow several contacts.
     */
    private void inviteToCall() {
        Intent intent = new Intent(CallActivity.this, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 1);
        intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        String title = getString(R.string.contacts);
        intent.putExtra("EXTRA_TITLE", title);
        startActivityForResult(intent, 1);
    }

    /**
     * Posts ongoing notification 3 on the low-importance channel. Tapping it brings back this
     * single-top activity; the exit action sends "close" through onNewIntent. The text is whatever
     * nameText shows at that moment, which is why updateCallHeader reposts after changing the
     * name. Any exception is swallowed.
     */
    public final void showNotification() {
        try {
            notificationShown = true;
            Intent notificationIntent = new Intent(this, CallActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 10,
                    notificationIntent, 0);

            Intent exitIntent = new Intent(this, CallActivity.class);
            exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            exitIntent.setAction("close");
            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 10,
                    exitIntent, 0);
            String text = String.format("%s", nameText.getText().toString());
            notificationBuilder = new NotificationCompat.Builder(this, "inside_channel_notification_channel");
            notificationBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp);
            notificationBuilder.setColor(AppController.getColor(this, R.color.mainColor));
            notificationBuilder.setCategory("service");
            // 1 is NotificationCompat.VISIBILITY_PUBLIC and -1 is PRIORITY_LOW. The low priority
            // matches the channel's IMPORTANCE_LOW on older platforms.
            notificationBuilder.setVisibility(1);
            notificationBuilder.setPriority(-1);
            notificationBuilder.setWhen(AppController.instance.getServerTime());
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setTicker(text);
            notificationBuilder.setContentText(text);
            notificationBuilder.setOngoing(true);

            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_exit_call), pendingIntent2);
            int labelRes = mAppController.audioOnly ? R.string.audio_call_label : R.string.video_call_label;
            notificationBuilder.setContentTitle(String.format("%s", getText(labelRes)));
            if (notificationManager != null) {
                // onDestroy reuses id 3: it replaces this notification on API 26 and later and
                // cancels it below that.
                notificationManager.notify(3, notificationBuilder.build());
            }
        }catch (Exception e) {
        }
    }

    /**
     * Most handlers return early once the activity is gone. onMessage, onNeedClose,
     * onNotificationReceived, onUiRefresh and the empty onConnectionChanged do not check this.
     */
    @Override
    public EmptyCallbackListener createCallbackListener() {
        return new EmptyCallbackListener(this) {

            // Treated like a busy line: the tone is released and the call closed.
            @Override
            public void onSyncResumed() {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onConnectionFailed()");
                }
                if (isActivityGone()) {
                    return;
                }
                busyCall(CallActivity.this);
            }
            /**
             * An user leaves the current channel
             */
            @Override
            public void onUserLeave(String user, ChatNotification.ChannelLeftReason reason) {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onUserLeave()" + " nick: " + user + ", reason: " + reason.name());
                }
                if (isActivityGone()) {
                    return;
                }

                // The user is removed from both the member list and the media list. Only the first
                // case-insensitive match is removed from each.
                removeUserFromList(CallActivity.this, user, userList);
                removeUserFromList(CallActivity.this, user, mediaUsers);
                if (requestHandler != null) {
                    ((AudienceFragment)requestHandler).updateItems(mediaUsers, pendingUsers, userList);
                }
            }

            /**
             * An user is joining the current channel
             */
            @Override
            public void onUserJoin(String user) {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onUserJoin() nick: " + user);
                }
                if (isActivityGone()) {
                    return;
                }

                // Duplicate check ignores case: "Alice" is not added when "alice" is already
                // listed, and the existing entry is kept.
                List<ChannelListItem> list = userList;
                ChannelListItem newUser = new ChannelListItem(user);
                ChannelListItem oldUser = null;
                for (ChannelListItem u : list) {
                    if (u.key.toLowerCase().equals(user.toLowerCase())) {
                        oldUser = u;
                        break;
                    }
                }
                if (oldUser == null) {
                    list.add(newUser);
                }
                if (requestHandler != null) {
                    ((AudienceFragment)requestHandler).updateItems(mediaUsers, pendingUsers, userList);
                }

            }

            /**
             * The channel is changing mode.
             */
            @Override
            public void onChannelMode(boolean added, boolean removed, String lastModeCode, String lastModeParam) {
                if (AppController.DEBUG)  {
                    if (AppController.DEBUG) {
                        Log.d("CallActivity", "CALLLOG: onChannelMode()"
                                + " added: " + added + ", removed: " + removed
                                + ", lastModeCode: " + lastModeCode
                                + ", lastModeParam: " + lastModeParam);
                    }
                }
                if (isActivityGone()) {
                    return;
                }
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: updateModes: " + (added ? "+" : "") + (removed ? "-" : "")
                            + " lastMode: " + lastModeCode + " | " + lastModeParam);
                }
                // A channel counts as private only when both the secret and key modes are on. Its
                // key then goes to the last_password preference and to the controller, which is
                // where requestEnterChannel looks first on the next join. Otherwise the
                // controller's password is cleared; the preference is left untouched.
                ChannelSettings channelSettings = mAppController.channelSettings;
                if (channelSettings.secretEnabled && channelSettings.keyEnabled) {
                    if (AppController.DEBUG) {
                        Log.d("CallActivity", "updateModes: private channel ");
                    }
                    mAppController.privateChannel = true;
                    SharedPreferences.Editor editor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                    editor.putString("last_password", mAppController.channelSettings.keyValue);
                    editor.apply();
                    mAppController.savePassword(mAppController.channelSettings.keyValue);
                } else {
                    if (AppController.DEBUG) {
                        Log.d("CallActivity", "updateModes: public channel ");
                    }
                    mAppController.privateChannel = false;
                    mAppController.clearPassword();
                }
                // An audio-only channel forces audio-only mode and disables video. Nothing in this
                // handler switches them back.
                if (mAppController.channelSettings.audioOnlyEnabled) {
                    if (AppController.DEBUG) {
                        Log.d("CallActivity", "CALLLOG: updateModes: audio conference ");
                    }
                    mAppController.audioOnly = true;
                    mAppController.videoEnabled = false;
                }
                // A voice mode added for another user is only logged.
                if (added && lastModeCode!= null && lastModeParam!= null && lastModeCode.equalsIgnoreCase("v")
                        && !lastModeParam.equalsIgnoreCase(mAppController.getOwnNick())) {
                    if (AppController.DEBUG) {
                        Log.d("CallActivity", "CALLLOG: updateModes +v");
                    }
                }
                String localNick = mAppController.getOwnNick();
                // When the own nick holds voice and is not yet transmitting, transmission starts
                // (after the permission check) and media state is requested. Repeated mode events
                // while already transmitting change nothing.
                if (mAppController.channelSettings.voiceUsers.contains(localNick)) {
                    if (!mAppController.isTransmitting()) {
                        if (AppController.DEBUG) {
                            Log.d("CallActivity", "CALLLOG: updateModes receive +v mode and not started tx");
                        }
                        startTx();
                        requestMediaState();
                    }else{
                        if (AppController.DEBUG) {
                            Log.d("CallActivity", "CALLLOG: updateModes receive +v mode and tx already started");
                        }
                    }
                }

            }

            @Override
            public void onEnterChannel(String channel, int joinCode, int userCount, int pendingUserCount) {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onEnterChannel()" + " channel: " + channel +
                            ", code: " + joinCode + ", voiceUsersCount: " + userCount);
                }
                if (isActivityGone()) {
                    return;
                }

                // Codes 0 and 100 are accepted; any other code shows the formatted error and
                // closes the call. With 0, any transmission is stopped. With 100, the channel
                // modes are requested instead, and onChannelMode can then start transmission if
                // the own nick has voice.
                if (joinCode == 0 || joinCode == 100) {
                    if (!callSetupDone) {
                        setupCall();
                        callSetupDone = true;
                    }
                    if (joinCode != 100) {
                        stopTx(CallActivity.this);
                    }
                    if (joinCode == 100) {
                        mAppController.engine.client.engine.requestChannelModes();
                    }
                }else{
                    String error = getString(R.string.dialog_enter_channel_error);
                    error = String.format(error, mAppController.getEnterErrorDetail());
                    Toast.makeText(CallActivity.this, error, Toast.LENGTH_LONG).show();
                    closeActivity();
                }
                // Recorded for both success and error codes whenever a channel name is given.
                if (channel != null) {
                    mAppController.setLastChannel(channel);
                }

            }


            @Override
            public void onKicked(String channel, String nick) {
                if (AppController.DEBUG) {
                    Log.d("CALLLOGCLOSE", "CallActivity.onKicked()");
                }
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onKicked()"
                            + " channel: " + channel
                            + ", kickedBy: " + nick
                    );
                }
                if (isActivityGone()) {
                    return;
                }
                // The saved password is cleared so the next join does not reuse it. finish() is
                // called directly rather than closeActivity, so the delayed begin-call runnable
                // stays queued until onDestroy removes it.
                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_password", null);
                editor.apply();
                Toast.makeText(CallActivity.this, R.string.action_kicked, Toast.LENGTH_LONG).show();
                mAppController.phase = AppController.AppPhase.EXIT_TRANSMISSION;
                finish();

            }

            /**
             * The app went to the background
             */
            @Override
            public void onAppInBackground() {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onAppInBackground()");
                }
                if (isActivityGone()) {
                    return;
                }
                // In the background, proximity blanking is switched off and every conference
                // listener gets onClose. Returning to the foreground reverses this, except that
                // the camera view reopens only if the user had not paused the camera.
                turnOffProximitySensor();
                dismissAll();

            }

            /**
             * The app came back to the foreground
             */
            @Override
            public void onAppInForeground() {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onAppInForeground()");
                }
                if (isActivityGone()) {
                    return;
                }
                turnOnProximitySensor();
                if (!mAppController.cameraPaused) {
                    onStop2();
                }
            }

            /**
             * Forwards a chat message to the conference listeners
             */
            @Override
            public void onMessage(ChatMessage msg) {
                // Each non-null entry of pendingObjects is cast to ConferenceListener, so every
                // object placed there must implement it. The same holds for every other loop over
                // pendingObjects in this class.
                if (pendingObjects != null && !pendingObjects.isEmpty()) {
                    for (Object pendingObject : pendingObjects) {
                        if (pendingObject != null) {
                            ((BaseVideoActivity.ConferenceListener) pendingObject).onMessage(msg);
                        }
                    }
                }
            }

            @Override
            public void onNeedClose() {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onNeedClose()");
                }
                Log.d("CALLLOGCLOSE", "CallActivity.onNeedClose()");
                // Stops the call UI, keeps the channel data and leaves the channel now, then marks
                // the call as replaced. onDestroy will therefore skip hangUp and reset, and
                // broadcast REQUEST_ENTER_CHANNEL instead.
                mAppController.stopCallUi(CallActivity.this);
                CallActivity.this.retainChannelData = true;
                mAppController.leaveChannel(true, false);
                CallActivity.this.replacedCall = true;
                closeActivity();
            }

            @Override
            public void onConnectionChanged() {
            }

            /**
             * The user list of the channel was received
             */
            @Override
            public void onUserList(List<ChannelListItem> users) {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onUserList: " + userList.size());
                }

                if (isActivityGone()) {
                    return;
                }
                // The engine's list replaces the current one in two steps, and the fragment is
                // updated afterwards.
                userList.clear();
                userList.addAll(users);
                if (requestHandler != null) {
                    ((AudienceFragment)requestHandler).updateItems(mediaUsers, pendingUsers, userList);
                }
            }

            /**
             * A notification was received
             */
            @Override
            public void onNotificationReceived(ChatNotification notification) {
                // CTCP text is lowercased before the prefix test, so "USERBUSY" and "userbusy"
                // both match. The busy path runs only in a one-to-one call where the sender is the
                // other user. The busy text shows for 2000 ms before busyCall closes the screen.
                if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_CTCP) {
                    String cmd = notification.message.toLowerCase();
                    String content = notification.sender;
                    if (cmd.startsWith("USERBUSY".toLowerCase())) {
                        if (mAppController.getCallerCount() == 1
                                && mAppController.getOtherUser().equalsIgnoreCase(content)) {
                            statusText.setText(R.string.busy);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    busyCall(CallActivity.this);
                                }
                            }, 2000);
                        }
                    }

                }
            }
            /**
             * The transmission state changed
             */
            @Override
            public void onTxStateChange(boolean onOff, boolean mediaVoice) {
                if (AppController.DEBUG) {
                    if (AppController.DEBUG) {
                        Log.d("CallActivity", "CALLLOG: onTxStateChange()" + " txEnabled: " + onOff + ", mediaVoice: " + mediaVoice);
                    }
                }
                if (isActivityGone()) {
                    return;
                }

                // When transmitting on a video call, the avatar gives way to the camera preview
                // before transmission starts. When transmission stops, stopTx notifies the
                // listeners and stops the controller. Media state is requested in both cases so
                // the lists catch up.
                if (onOff) {
                    if (!mAppController.audioOnly) {
                        avatarView.setVisibility(View.GONE);
                        cameraView.setVisibility(View.VISIBLE);

                    }
                    startTx();
                } else {
                    stopTx(CallActivity.this);
                }
                requestMediaState();
            }

            /**
             * Media state of this channel was received
             */
            @Override
            public void onMediaStateChange(final List<ChannelListItem> users) {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onMediaStateChange");
                }
                if (isActivityGone()) {
                    return;
                }
                // mediaUsers is replaced with the engine's list, and memberCount keeps the highest
                // count seen.
                mediaUsers.clear();
                mediaUsers.addAll(users);
                memberCount = Math.max(memberCount, users.size());
                for (ChannelListItem item : users) {
                    if (AppController.DEBUG) {
                        Log.d("CallActivity", "CALLLOG: onMediaStateChange: "
                                + item.key + ", "
                                + item.order + ", "
                                + "tx: " + item.unread + ", mv: " + item.visible);
                    }
                }
                // Once the own nick is a media voice user, the 5-second initTx retry loop stops.
                if (mAppController.isMediaVoiceUser(mAppController.getOwnNick())) {
                    if (AppController.DEBUG) {
                        Log.d("CallActivity", "CALLLOG: onMediaStateChange remove callbacks startTxHandler");
                    }
                    txHandler.removeCallbacks(startTxRunnable);
                }

                // First update with two or more users: the timer starts from now, the status text
                // is hidden, and stopCallingTone also cancels the 60-second busy timeout. On video
                // calls the avatar, margin and label are hidden and the controls show for 5 s.
                if (users.size()>=2 && !multiUser) {
                    multiUser = true;
                    callTimer.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                    stopCallingTone();
                    if (!mAppController.audioOnly) {
                        avatarView.setVisibility(View.GONE);
                        audioMargin.setVisibility(View.GONE);
                        labelText.setVisibility(View.GONE);
                        showControls(5000);

                    }

                }
                if (requestHandler != null) {
                    ((AudienceFragment)requestHandler).updateItems(mediaUsers, pendingUsers, userList);
                }
                // Listeners are called on the UI thread and receive the users list passed in by
                // the engine, not mediaUsers.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingObjects != null && !pendingObjects.isEmpty()) {
                            for (Object pendingObject : pendingObjects) {
                                if (pendingObject != null) {
                                    ((BaseVideoActivity.ConferenceListener) pendingObject).onUsersUpdated(users);
                                }
                            }
                        }
                    }
                });
                users.size();
                // Header and button state are refreshed after every media update, so the name
                // follows whoever currently has media.
                updateCallHeader(CallActivity.this);
                refreshCallUi(CallActivity.this);
            }

            @Override
            public void onStartingEngine() {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onStartingEngine()");
                }
                if (isActivityGone()) {
                    return;
                }
                statusText.setText(R.string.connecting);
            }

            // After the base handling, the join is retried with the same password order as at
            // start, and the status returns to ringing.
            @Override
            public void onTimeout(long timeoutMillis) {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onUserSignedIn() " + timeoutMillis);
                }
                if (isActivityGone()) {
                    return;
                }
                super.onTimeout(timeoutMillis);
                requestEnterChannel();
                statusText.setText(R.string.outgoing_call_ringing);
            }

            @Override
            public void onStartingSignedIn() {
                if (AppController.DEBUG) {
                    Log.d("CallActivity", "CALLLOG: onStartingSignedIn()");
                }
                if (isActivityGone()) {
                    return;
                }
                statusText.setText(R.string.authenticating);
            }

            @Override
            public void onUiRefresh() {
                // The engine may call this off the main thread, so the refresh is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCallUi(CallActivity.this);
                    }
                });
            }
        };
    }

    /**
     * On: selected, with a transparent color filter. Off: not selected, with the filter removed.
     * The activity argument is not read.
     */
    public static void setToggleState(CallActivity activity, ImageButton imageButton, boolean on) {
        if (on) {
            imageButton.setSelected(true);
            imageButton.setColorFilter(Color.TRANSPARENT);
        }else{
            imageButton.setSelected(false);
            imageButton.setColorFilter(null);
        }
    }

    /**
     * Loads one of two drawables by the on flag. Callers pass the "off" artwork as onResId when on
     * means muted or paused.
     */
    public static void setToggleIcon(CallActivity activity, ImageButton imageButton, boolean on, int onResId, int offResId) {
        Drawable d;
        if (on) {
            d = ContextCompat.getDrawable(activity, onResId);
        }else{
            d = ContextCompat.getDrawable(activity, offResId);
        }
        imageButton.setImageDrawable(d);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "onSensorChanged()");
        }
        // Near or far is decided against half the sensor's maximum range. With a 5 cm range, a
        // reading of 2.5 or more counts as far and a reading below it as near. Only below API 21
        // does this listener blank the content itself. On API 21 and later it changes nothing, and
        // the screen is left to the proximity wake lock that turnOnProximitySensor acquires only
        // there.
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
            getWindow().getAttributes();
            ViewGroup vg = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
            // The first child of the content frame is the root inflated from activity_call.
            View activityView = vg.getChildAt(0);
            View v = activityView.getRootView();
            if(event.values[0] >= event.sensor.getMaximumRange()/2f) {
                // phone is away from the sensor: show the content again
                if(Build.VERSION.SDK_INT < 21) {
                    showSystemUi();
                    v.setBackgroundColor(AppController.getColor(this, R.color.white));
                    activityView.setVisibility(View.VISIBLE);
                }
            } else {
                // phone is near the sensor: blank the content
                if(Build.VERSION.SDK_INT < 21) {
                    hideSystemUi();
                    v.setBackgroundColor(AppController.getColor(this, R.color.black));
                    activityView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only logs and defers to the base class. The proximity sensor is switched off by
     * onAppInBackground, not here.
     */
    @Override
    public void onPause() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "onPause()");
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "onDestroy()");
        }
        if (AppController.DEBUG) {
            Log.d("CALLLOGCLOSE", "CallActivity.onDestroy()");
        }
        // Teardown runs after super.onDestroy. The duration is logged in whole seconds, so 125,700
        // ms becomes 125.
        super.onDestroy();

        long duration = System.currentTimeMillis() - callStartTime;
        AnalyticsTracker tracker = mAppController.getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("channel", mAppController.channelName);
        bundle.putLong("duration", duration / 1000);
        bundle.putLong("member_count", memberCount);
        tracker.logEvent(AnalyticsTracker.AnalyticsEvent.CALL_SESSION, bundle);

        // Removing these callbacks keeps the delayed begin-call and the transmit retry from
        // running against a destroyed activity.
        delayHandler.removeCallbacks(delayedSetupRunnable);
        txHandler.removeCallbacks(startTxRunnable);

        stopCallingTone();

        // The chronometer stop is wrapped in a try, with any exception ignored.
        try {
            callTimer.stop();
        } catch (Exception e) {
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // Notification 3 is replaced with the controller's notification on API 26 and later, and
        // cancelled below that. Any failure is ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.notify(3, AppController.createNotification(this));
            } else {
                notificationManager.cancel(3);
            }
        } catch (Exception e) {
        }

        // Call-level toggles are reset so the next call starts unmuted, with the camera on and the
        // speaker not muted.
        turnOffProximitySensor();
        screenLock = null;
        hideHandler.removeCallbacks(callEndRunnable);
        mAppController.unmuteMic();
        mAppController.cameraPaused = false;
        mAppController.speakerMuted = false;

        // Skipped after a replacement, because the channel was already left. Otherwise an own call
        // is hung up, and a joined call just leaves the channel.
        if (!replacedCall) {
            if (mAppController.isMyCall()) {
                mAppController.hangUp(false, true);
            }else{
                mAppController.leaveChannel(retainChannelData, false);
            }
        }

        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: onDestroy: " + "retainChannelData" + retainChannelData);
        }
        // Without retained data the controller is fully reset. With it, audio-only is cleared and
        // a local broadcast asks for the same channel to be entered again.
        if (!retainChannelData) {
            mAppController.reset();
        }else{
            mAppController.audioOnly = false;
            Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
            intent.putExtra("EXTRA_CHANNEL", mAppController.channelName);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        Log.d("AUDIOLOG", "CallActivity::onDestroy()");
        mAppController.releaseAudio();
        // When the controller says the app should close, the launcher activity is started with
        // CLEAR_TOP and the controller is marked as closing.
        if (mAppController.shouldCloseApp(this)) {
            if (AppController.DEBUG) {
                Log.d("CALLLOGCLOSE", "CallActivity.onDestroy() -> CloseApp");
            }
            Intent intent = new Intent(this, MyInitActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            mAppController.setClosing(true);
        }

    }

    /**
     * Unregisters this listener from every sensor and releases the wake lock if it is held. It
     * works whether or not turnOnProximitySensor registered anything.
     */
    public final void turnOffProximitySensor() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: turnOffProximitySensor()");
        }
        sensorManager.unregisterListener(this);
        if (screenLock != null && screenLock.isHeld()) {
            screenLock.release();
        }
    }

    /**
     * Blanking applies only to audio-only calls played through the earpiece: not on speaker and
     * with no wired headset. The listener is registered on every API level. The wake lock is used
     * from API 21, and a lock already held is not acquired twice.
     */
    public final void turnOnProximitySensor() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: turnOnProximitySensor()");
        }
        if (!mAppController.audioOnly) {
            return;
        }
        if (mAppController.audioController.usingSpeaker()) {
            return;
        }
        if (mAppController.audioController.isWiredHeadsetConnected()) {
            return;
        }
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (Build.VERSION.SDK_INT >= 21) {
            if (screenLock != null && screenLock.isHeld()) {
                return;
            }
            screenLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "CallActivity:SCREEN_LOCK");
            screenLock.acquire();
        }
    }

    /**
     * Handles the contact picker opened by inviteToCall. The "users" extra must be a JSON array of
     * strings, such as ["bob","carol"], and each entry is invited to this channel. A malformed
     * array is printed and no invite is sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String returnUsers = data.getStringExtra("users");
                if (returnUsers!= null) {
                    try {
                        JSONArray jsonArray = new JSONArray(returnUsers);
                        ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String user = jsonArray.getString(i);
                            list.add(user);
                        }
                        Random r = new Random();
                        long timeout = Math.abs(r.nextInt());
                        // The channel password is sent only for a private channel, so invitees can
                        // join a keyed channel. The audio-only flag and server time go along with
                        // the invite.
                        String password = mAppController.privateChannel ? mAppController.getChannelPassword() : null;
                        mAppController.notificationController.inviteToCall(list, false, timeout,
                                mAppController.channelName, password, "",
                                mAppController.audioOnly, AppController.instance.getServerTime(), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Back is handled in this order: pop a fragment, then close the conference overlay, then show
     * the controls on a video call. super is never called, so Back never leaves the call; on an
     * audio call with nothing open it does nothing.
     */
    @Override
    public void onBackPressed() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            fm.popBackStack();
        }else if (conferenceView.getVisibility() == View.VISIBLE) {
            conferenceView.setVisibility(View.GONE);
        }else if (!mAppController.audioOnly) {
            showControls(5000);
        }
    }


    /**
     * Does nothing while the tone is already playing. Each new start creates a looping player on
     * the music stream and queues the 60-second busy timeout.
     */
    public final void startCallingTone() {
        if (callingTone != null && callingTone.isPlaying()) {
            return;
        }
        callingTone = MediaPlayer.create(this, R.raw.calling_tone);
        callingTone.setAudioStreamType(AudioManager.STREAM_MUSIC);
        callingTone.setLooping(true);
        callingTone.start();

        toneHandler.postDelayed(busyRunnable, 60000);
    }

    /**
     * Cancels the busy and close timeouts first. stop, reset and release each sit in their own
     * try, so one failure does not skip the others.
     */
    public final void stopCallingTone() {
        if (toneHandler != null) {
            toneHandler.removeCallbacks(busyRunnable);
        }
        if (closeHandler != null) {
            closeHandler.removeCallbacks(closeRunnable);
        }
        if (callingTone != null) {
            try {
                callingTone.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                callingTone.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                callingTone.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Slides the button bar down by its own height and the top bar up by its own height over 250
     * ms, then sets both to GONE. Listeners get onTabUnselected with the same 250 ms, and any
     * pending auto-hide is cancelled.
     */
    public final void hideControls() {
        buttonsView.clearAnimation();
        topView.clearAnimation();
        buttonsView.animate().translationY(buttonsView.getHeight()).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                buttonsView.setVisibility(View.GONE);
                controlsVisible = false;
            }
        });

        topView.animate().translationY(-topView.getHeight()).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                topView.setVisibility(View.GONE);
            }
        });

        if (pendingObjects != null && !pendingObjects.isEmpty()) {
            for (Object pendingObject : pendingObjects) {
                if (pendingObject != null) {
                    ((BaseVideoActivity.ConferenceListener) pendingObject).onTabUnselected(250);
                }
            }
        }
        hideHandler.removeCallbacks(callEndRunnable);
    }

    /**
     * Starts transmission, then cancels any queued retry. If the own nick is still not a media
     * voice user, it queues another attempt 5000 ms later, which loops until onMediaStateChange
     * cancels it.
     */
    public final void initTx() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: initTx()");
        }
        mAppController.initTransmission();
        txHandler.removeCallbacks(startTxRunnable);
        if (!mAppController.isMediaVoiceUser(mAppController.getOwnNick())) {
            txHandler.postDelayed(startTxRunnable, 5000);
        }

    }

    public final void requestMediaState() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: requestMediaState()");
        }
        mAppController.requestMediaState();
    }

    /**
     * A video call needs CAMERA and RECORD_AUDIO; an audio call needs only RECORD_AUDIO.
     * Transmission itself starts in the matching permission listener.
     */
    public final void startTx() {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: startTx()");
        }
        if (!mAppController.audioOnly) {
            requestPermissions(videoPermissionListener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }else{
            requestPermissions(audioPermissionListener, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * On grant, listeners get onReady before initTx starts transmission. On denial, transmission
     * is stopped.
     */
    public PermissionListener videoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (AppController.DEBUG) {
                Log.d("CallActivity", "CALLLOG: initVideoTx()");
            }
            if (pendingObjects != null && !pendingObjects.isEmpty()) {
                for (Object pendingObject : pendingObjects) {
                    if (pendingObject != null) {
                        ((BaseVideoActivity.ConferenceListener) pendingObject).onReady();
                    }
                }
            }
            initTx();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            stopTx(CallActivity.this);
        }
    };

    /**
     * Audio calls have no listener callbacks before initTx. Denying the microphone stops
     * transmission.
     */
    public PermissionListener audioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            initTx();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            stopTx(CallActivity.this);
        }
    };

    /**
     * On video calls, listeners get onDismiss before the controller stops transmission. On
     * audio-only calls, only the controller is told.
     */
    public static void stopTx(CallActivity activity) {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: stopTx()");
        }
        if (!activity.mAppController.audioOnly) {
            if (activity.pendingObjects != null && !activity.pendingObjects.isEmpty()) {
                for (Object pendingObject : activity.pendingObjects) {
                    if (pendingObject != null) {
                        ((BaseVideoActivity.ConferenceListener) pendingObject).onDismiss();
                    }
                }
            }
        }
        activity.mAppController.stopTransmission();
    }

    /**
     * Returns at once if the activity is already gone, so repeated close requests are ignored. It
     * marks the exit phase, drops the delayed begin-call and finishes; the rest of the teardown
     * happens in onDestroy.
     */
    public final void closeActivity() {
        if (AppController.DEBUG) {
            Log.d("CALLLOGCLOSE", "CallActivity.closeActivity()");
        }
        if (isActivityGone()) {
            return;
        }

        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: closeActivity()");
        }
        mAppController.phase = AppController.AppPhase.EXIT_TRANSMISSION;
        delayHandler.removeCallbacks(delayedSetupRunnable);
        finish();
    }

    /**
     * Makes both bars visible and slides them back to offset 0 over 250 ms. The auto-hide starts
     * only when the button animation ends, so showControls(5000) posts callEndRunnable about 5.25
     * s after the call.
     */
    public final void showControls(long autohideDelay) {
        buttonsView.setVisibility(View.VISIBLE);
        topView.setVisibility(View.VISIBLE);
        buttonsView.clearAnimation();
        topView.clearAnimation();
        buttonsView.animate().translationY(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                controlsVisible = true;
                hideHandler.removeCallbacks(callEndRunnable);
                hideHandler.postDelayed(callEndRunnable, autohideDelay);
            }
        });
        topView.animate().translationY(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        if (pendingObjects != null && !pendingObjects.isEmpty()) {
            for (Object pendingObject : pendingObjects) {
                if (pendingObject != null) {
                    ((BaseVideoActivity.ConferenceListener) pendingObject).onTabSelected(250);
                }
            }
        }
    }

    /**
     * With multiUser set, the header follows mediaUsers. One user: that user's name and media slot
     * 0. Exactly two: the first user whose nick is not the own nick, with its order as the media
     * slot. More: every other user's name joined with commas. Before multiUser, the header changes
     * only once delayElapsed is set.
     */
    public static void updateCallHeader(CallActivity activity) {
        if (activity.multiUser) {
            if (activity.mediaUsers.size() == 1) {
                String nick = activity.mediaUsers.get(0).key;
                String title = ChatDatabase.instance.getUserName(nick);
                if (title != null && !title.isEmpty()) {
                    activity.nameText.setText(title);
                } else {
                    activity.nameText.setText(nick);
                }
                String avatarUri = activity.mAppController.settings.getUserAvatarThumbUrl(nick);
                activity.avatarView.setImageURI(avatarUri);
                VideoFragment videoFragment = activity.videoFragment;
                if (videoFragment != null) {
                    videoFragment.selectMedia(0L, true);
                }

            } else if (activity.mediaUsers.size() == 2) {
                for (ChannelListItem user : activity.mediaUsers) {
                    String nick = user.key;
                    if (!nick.equalsIgnoreCase(activity.mAppController.getOwnNick())) {
                        String title = ChatDatabase.instance.getUserName(nick);
                        if (title != null && !title.isEmpty()) {
                            activity.nameText.setText(title);
                        } else {
                            activity.nameText.setText(nick);
                        }
                        String avatarUri = activity.mAppController.settings.getUserAvatarThumbUrl(nick);
                        activity.avatarView.setImageURI(avatarUri);
                        VideoFragment videoFragment = activity.videoFragment;
                        if (videoFragment != null) {
                            videoFragment.selectMedia((long) user.order, false);
                        }
                        break;
                    }
                }

            } else if (activity.mediaUsers.size() > 2) {
                String names = "";
                ArrayList<String> nicks = new ArrayList<String>();
                for (ChannelListItem user : activity.mediaUsers) {
                    String nick = user.key;
                    if (!nick.equalsIgnoreCase(activity.mAppController.getOwnNick())) {
                        nicks.add(nick);
                    }
                }
                for (String nick : nicks) {
                    String title = ChatDatabase.instance.getUserName(nick);
                    if (title != null && !title.isEmpty()) {
                        names += title;
                    } else {
                        names +=  nick;
                    }
                    names += ", ";
                }
                // Drops the trailing separator: "Ann, Bob, " becomes "Ann, Bob". The avatar shown
                // is that of the first other user.
                names = names.substring(0, names.length() - 2);
                activity.nameText.setText(names);
                String avatarUri = activity.mAppController.settings.getUserAvatarThumbUrl(nicks.get(0));
                activity.avatarView.setImageURI(avatarUri);
                VideoFragment videoFragment = activity.videoFragment;
                if (videoFragment != null) {
                    videoFragment.selectMedia(0L, true);
                }
            }
            // For a group call, the avatar falls back to the group placeholder and, when a group
            // id is known, the group avatar replaces the user avatar chosen above.
            if (activity.groupCall) {
                Drawable avatar = ResourcesCompat.getDrawable(
                        activity.getResources(), R.drawable.ic_avatar_group_120dp, null);
                activity.avatarView.getHierarchy().setPlaceholderImage(avatar);
                String groupId = activity.mAppController.getGroupId();
                if (groupId!= null) {
                    String avatarUri = activity.mAppController.settings.getGroupAvatarThumbUrl(groupId);
                    activity.avatarView.setImageURI(avatarUri);
                }
            }
        } else {
            if (activity.delayElapsed) {
                if (!activity.groupCall) {
                    // Outgoing call: one callee shows that user; several callees list all
                    // callUsers by name, with the other user's avatar. An incoming call shows the
                    // caller, and nothing changes when the caller name is null.
                    if (activity.mAppController.isMyCall()) {
                        if (AppController.DEBUG) {
                            Log.d("CallActivity", "CALLLOG: setupActivity isMyCall");
                        }
                        if (activity.mAppController.getCallerCount() == 1) {
                            String nick = activity.mAppController.getOtherUser();
                            String title = ChatDatabase.instance.getUserName(nick);
                            if (title != null && !title.isEmpty()) {
                                activity.nameText.setText(title);
                            } else {
                                activity.nameText.setText(nick);
                            }
                            String avatarUri = activity.mAppController.settings.getUserAvatarThumbUrl(nick);
                            activity.avatarView.setImageURI(avatarUri);
                        } else if (activity.mAppController.getCallerCount() > 1) {
                            String names = "";
                            for (String nick : activity.mAppController.callUsers) {
                                String title = ChatDatabase.instance.getUserName(nick);
                                if (title != null && !title.isEmpty()) {
                                    names += title;
                                } else {
                                    names += nick;
                                }
                                names += ", ";
                            }
                            names = names.substring(0, names.length() - 2);
                            activity.nameText.setText(names);
                            activity.avatarView.setImageURI(activity.mAppController.settings.getUserAvatarThumbUrl(activity.mAppController.getOtherUser()));
                        }
                    } else {
                        String nick = activity.mAppController.getCallerName();
                        if (nick != null) {
                            String title = ChatDatabase.instance.getUserName(nick);
                            if (title != null && !title.isEmpty()) {
                                activity.nameText.setText(title);
                            } else {
                                activity.nameText.setText(nick);
                            }
                            String avatarUri = activity.mAppController.settings.getUserAvatarThumbUrl(nick);
                            activity.avatarView.setImageURI(avatarUri);
                        }
                    }
                } else {
                    Drawable avatar = ResourcesCompat.getDrawable(
                            activity.getResources(), R.drawable.ic_avatar_group_120dp, null);
                    activity.avatarView.getHierarchy().setPlaceholderImage(avatar);
                    String groupId = activity.mAppController.getGroupId();
                    if (groupId!= null) {
                        GroupInfo groupInfo = ChatDatabase.instance.getGroup(groupId);
                        if (groupInfo!= null) {
                            activity.nameText.setText(groupInfo.name);
                        }
                        String avatarUri = activity.mAppController.settings.getGroupAvatarThumbUrl(groupId);
                        activity.avatarView.setImageURI(avatarUri);
                    }
                }
            }
        }
        // Runs on every header update, so the ongoing notification always repeats the current
        // nameText.
        activity.showNotification();
    }

    /**
     * Can be called from any thread, because the refresh is posted to the UI thread.
     */
    public static void refreshCallUi(CallActivity activity) {
        activity.runOnUiThread(new CallUiRunnable(activity));
    }

    /**
     * Stops and releases the tone and clears the field so it is not released twice. It does not
     * cancel busyRunnable itself; closeActivity and onDestroy handle the rest.
     */
    public static void busyCall(CallActivity activity) {
        if (AppController.DEBUG) {
            Log.d("CallActivity", "CALLLOG: busyCall()");
        }
        if (activity.callingTone != null) {
            try {
                activity.callingTone.stop();
                activity.callingTone.reset();
                activity.callingTone.release();
                activity.callingTone = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activity.closeActivity();
    }

    /**
     * Compares keys in lower case and removes only the first match. The loop breaks straight after
     * the removal, so the index shift cannot skip or repeat an entry.
     */
    public static void removeUserFromList(CallActivity activity, String user, List<ChannelListItem> list) {
        for (int i = 0; i < list.size(); i++) {
            ChannelListItem n = list.get(i);
            if (n.key.toLowerCase().equals(user.toLowerCase())) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * The interface methods from here down with empty bodies or constant returns have no effect on
     * the call.
     */
    @Override
    public void requestFocus() {}

    @Override
    public String getStatus() {
        return "";
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void startMedia() {}

    /**
     * Returns whether the button bar is currently visible. isVisible returns the same value.
     */
    @Override
    public boolean isMuted() {
        return buttonsView.getVisibility() == View.VISIBLE;
    }

    @Override
    public JsonResponseCallback getCallbackHandler() {
        return null;
    }

    @Override
    public void retry() {}

    @Override
    public void clearHistory() {}

    @Override
    public void addListener(BaseVideoActivity.UserListListener listener) {}

    @Override
    public void hideDialog() {}

    @Override
    public void resumeMedia() {}

    @Override
    public void notifyChanged() {}

    @Override
    public void setAdapterState(BaseVideoActivity.UserListListener userListListener) {}

    @Override
    public void updateTitle() {}

    /**
     * Always reports the camera share mode.
     */
    @Override
    public BaseVideoActivity.ShareMode getChatModel() {
        return BaseVideoActivity.ShareMode.CAMERA;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {}

    @Override
    public void onStart() { super.onStart(); }

    @Override
    public void setPosition(int ms) {}

    /**
     * Used as the tap toggle for video calls: it hides visible controls, or shows them with a
     * 5-second auto-hide.
     */
    @Override
    public void pauseMedia() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls(5000);
        }
    }

    @Override
    public void showError() {}

    @Override
    public void clearSelection() {}

    @Override
    public void setRequestHandler(BaseVideoActivity.ChatAdapterHolder chatAdapter) {
        requestHandler = chatAdapter;
    }

    @Override
    public void showToast(String msg) {}

    @Override
    public void disconnect() {}

    @Override
    public void onLoadStarted() {}

    @Override
    public String getChannelTitle() {
        return "";
    }

    /**
     * Sends onClose to every listener. The camera pause button and onAppInBackground use it.
     */
    @Override
    public void dismissAll() {
        if (pendingObjects != null && !pendingObjects.isEmpty()) {
            for (Object pendingObject : pendingObjects) {
                if (pendingObject != null) {
                    ((BaseVideoActivity.ConferenceListener) pendingObject).onClose();
                }
            }
        }
    }

    @Override
    public void reloadList() {}

    @Override
    public void hideKeyboard() {}

    /**
     * Reports whether the video fragment's stream is playing. It is false on audio calls, where no
     * fragment is created.
     */
    @Override
    public boolean isLoading() {
        VideoFragment fragment = videoFragment;
        if (fragment != null) {
            return fragment.isStreamPlaying();
        }
        return false;
    }

    /**
     * Sends onOpen to every listener. The camera resume button and the foreground handler use it.
     */
    @Override
    public void onStop2() {
        if (pendingObjects != null && !pendingObjects.isEmpty()) {
            for (Object pendingObject : pendingObjects) {
                if (pendingObject != null) {
                    ((BaseVideoActivity.ConferenceListener) pendingObject).onOpen();
                }
            }
        }
    }

    @Override
    public void reconnect() {}

    @Override
    public void bindUser(Selectable item) {}

    @Override
    public void showNotifications() {}

    @Override
    public void updateModel(BaseVideoActivity.ShareMode shareMode, boolean restore) {}

    @Override
    public void selectAll() {}

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void applyPreset(BitrateProfiles.BitrateProfile preset, boolean isToggled) {}

    @Override
    public void refresh() {}

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void saveState() {}

    @Override
    public void close() {}

    @Override
    public void attachView(BaseVideoActivity.ChatUiListener listener) {}

    @Override
    public void setEnabledFlag(boolean isEnabled) {}

    /**
     * Clears the handler so later list changes no longer reach the fragment.
     */
    @Override
    public void finishLoad() {
        requestHandler = null;
    }

    @Override
    public void scrollToBottom() {}

    @Override
    public void setLabel(String label, boolean retry) {}

    @Override
    public void showMessage(String title, String message) {}

    @Override
    public boolean isVisible() {
        return isMuted();
    }

    @Override
    public void setFilter(StateListener filter) {}
}
