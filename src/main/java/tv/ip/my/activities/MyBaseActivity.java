/*
 * Base activity for the app's screens. It ties each screen to the shared AppController singleton
 * and reports controller events to overridable hooks. onCreate gets the controller and may finish
 * at once when no user is registered. onResume registers the event delegate, reconnects or asks
 * the user to, warns about old app versions, and consumes one-shot flags left in
 * SharedPreferences: open a private chat, switch to the chat tab, open notifications, or start a
 * share-forward flow that onActivityResult completes by sending the shared content as chat
 * messages. onPause and onDestroy undo the delegate registration, timed by
 * mKeepAppEventsOnBackground.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.SponsorInfoFragment;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.util.FileUtils;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.view.DialogInfo;

/**
 * Subclasses tune behaviour through the protected flags below. needRegisteredUser must be set
 * before super.onCreate runs. mKeepAppEventsOnBackground must not change after the first onResume,
 * or the add and remove calls on the controller delegate stop pairing up.
 */
abstract public class MyBaseActivity extends AppCompatActivity implements DialogInfo.DialogInfoListener {

    /**
     * Seven seconds expressed in milliseconds (7000 ms), kept here for subclasses.
     */
    protected static final int CHANNEL_LIST_TIMEOUT_MS = 7000;

    /**
     * Private preferences file that other code writes one-shot navigation flags into; onResume
     * reads each flag and removes it after acting on it.
     */
    private static final String PREFS_NAME = "MyIPTVPrefsFile";
    private static final String TAG = "MyBaseActivity";
    protected AppController mAppController;
    protected AppControllerEvents mAppEvents;
    protected AlertDialog mAlertDialog;
    protected DialogInfo mProgressDialog;
    /**
     * True only from the end of onResume until onPause. The sponsor fragment methods check it so
     * that no fragment transaction is committed while the activity is not in the foreground.
     */
    protected boolean isResumed = false;
    /**
     * When true, each onResume starts the engine, or shows the disconnection dialog, if the
     * controller is neither connected nor connecting.
     */
    protected boolean mReconnectOnForeground = true;
    /**
     * false: the event delegate is added on every onResume and removed on every onPause. true: it
     * is added once on the first onResume and removed in onDestroy, so events still arrive while
     * paused.
     */
    protected boolean mKeepAppEventsOnBackground = false;
    /**
     * Marks that the first onResume has run, so in keep-in-background mode the delegate is added
     * exactly once.
     */
    private boolean wasCreated = false;
    /**
     * Fragment last placed by showSponsorInfo. closeSponsorInfo removes it, and while it is null
     * closeSponsorInfo commits nothing.
     */
    private SponsorInfoFragment sponsorInfoFragment = null;
    /**
     * Read only in onCreate. When true and the controller reports no registration, the activity
     * finishes right away.
     */
    protected boolean needRegisteredUser = true;

    /**
     * Makes the unregister teardown in appControllerEventsOnMASRequestCompleted run at most once
     * per activity instance, even if the completion is delivered again.
     */
    protected boolean mUnregisteredResponseRcv = false;

    /**
     * Set by the environment spinner in changeServers and passed to the controller on Apply. It
     * stays null until the spinner reports a selection.
     */
    protected AppController.ServerType environmentTypeSelected = null;
    /**
     * Objects registered through addDelegate and removeDelegate. The contains checks keep at most
     * one equal entry for each object.
     */
    protected List<Object> delegateList = new ArrayList<>();
    /**
     * The shared MIME type, text, single URI and URI set are copied out of preferences in
     * onResume. They live in fields because the preference keys are removed at once, and the
     * values are only needed later, when the user picker returns to onActivityResult.
     */
    protected String sharedMime;
    protected String sharedText;
    protected String sharedUri;
    protected Set<String> sharedUris;
    /**
     * Request code that links the user picker started in onResume to its branch in
     * onActivityResult.
     */
    protected static final int REQUEST_FORWARD_USER = 1007;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppController = AppController.getInstance();
        mAppEvents = createAppEventsHandler();

        // finish() only marks the activity as finishing. A subclass's onCreate still runs the rest
        // of its body after this returns, but onResume is not reached for a finished activity.
        if (needRegisteredUser && !mAppController.isRegistered()) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with startActivityTransitionTimer in onPause. When moving between screens, the
        // leaving activity starts the timer and the arriving one stops it here.
        mAppController.stopActivityTransitionTimer();

        if (!wasCreated) {
            if (mKeepAppEventsOnBackground) mAppController.addDelegate(mAppEvents);
            wasCreated = true;
        }

        if (!mKeepAppEventsOnBackground) mAppController.addDelegate(mAppEvents);


        // Runs only when no connection exists or is in progress, so a second attempt is never
        // started. A disconnection reported by the server shows a dialog with a reconnect button.
        // Any other offline state starts the engine without asking.
        if (mReconnectOnForeground && !mAppController.isConnected() && !mAppController.isConnecting()) {
            if (mAppController.wasDisconnectedFromServer()) {
                handleDisconnection();

            } else {
                connect();
            }
        }


        // A blocked version always shows its dialog on resume. A deprecated one shows it only
        // until the dialog has been marked as viewed by its buttons.
        if (mAppController.isBlockedVersion() || (mAppController.isDeprecatedVersion() && !mAppController.isDeprecatedDialogViewed())) {
            deprecatedAppVersionDetected();
        }

        // MENSAGEM PRIVADA -> ABRIR A CONVERSA
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Holds the nick of a conversation to open. An empty or missing value skips the whole
        // block.
        String privateUser = settings.getString("open_privmsg", null);
        if (privateUser != null && !privateUser.isEmpty()) {
            // getCurrentActivity() still returns the activity recorded by the previous onResume,
            // because setCurrentActivity(this) runs only near the end of this method. finish()
            // closes this activity, not the recorded one, when the recorded one is any of these
            // five screens.
            if (mAppController.getCurrentActivity() != null) {
                if (mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyPrivateMessageActivity.class.getCanonicalName()) ||
                        mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyConversationListActivity.class.getCanonicalName()) ||
                        mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyGroupProfileActivity.class.getCanonicalName()) ||
                        mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyProfileActivity.class.getCanonicalName()) ||
                        mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName()))
                    finish();
            }

            // NEW_TASK is set on the launch flags. The nick travels as EXTRA_TARGET_USER.
            Intent priv = new Intent(this, MyPrivateMessageActivity.class);
            priv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            priv.putExtra("EXTRA_TARGET_USER", privateUser);
            startActivity(priv);
            // The key is removed only after the screen is started, so the request fires once.
            // apply() writes the change asynchronously.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("open_privmsg");
            editor.apply();
            // Local broadcast inside the app process. Any receiver for SET_CONVERSATION_TAB gets
            // the CHAT tab as its enum ordinal.
            Intent filterIntent = new Intent("SET_CONVERSATION_TAB");
            filterIntent.putExtra("EXTRA_TAB", MyMainActivity.TabIndex.CHAT.ordinal());
            LocalBroadcastManager.getInstance(this).sendBroadcast(filterIntent);
        }
        // FIM MENSAGEM PRIVADA -> ABRIR A CONVERSA

        boolean group = settings.getBoolean("open_conversations", false);
        // Same screen check and chat-tab broadcast as above, but no new activity is started. Only
        // the tab switch is requested.
        if (group) {
            if (mAppController.getCurrentActivity() != null) {
                if (mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyPrivateMessageActivity.class.getCanonicalName()) ||
                        mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyConversationListActivity.class.getCanonicalName()) ||
                        mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyGroupProfileActivity.class.getCanonicalName()) ||
                        mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyProfileActivity.class.getCanonicalName()) ||
                        mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName())) {
                    finish();
                }
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("open_conversations");
            editor.apply();
            Intent filterIntent = new Intent("SET_CONVERSATION_TAB");
            filterIntent.putExtra("EXTRA_TAB", MyMainActivity.TabIndex.CHAT.ordinal());
            LocalBroadcastManager.getInstance(this).sendBroadcast(filterIntent);
        }

        // Key spelled exactly as written by the producer of this flag. It opens the notification
        // list and first finishes this activity if the recorded current screen is already that
        // list.
        if (settings.getBoolean("open_friends_notificationss", false)) {
            if (mAppController.getCurrentActivity() != null) {
                if (mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName()))
                    finish();
            }
            Intent priv = new Intent(this, MyNotificationListActivity.class);
            priv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(priv);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("open_friends_notificationss");
            editor.apply();
        }

        // Share flow, step one: keep the shared payload in fields, then let the user pick a
        // target. EXTRA_TYPE 5 and ACTION_CHOSE are passed through to MyUserListActivity, and its
        // answer returns under REQUEST_FORWARD_USER.
        if (settings.getBoolean("action_send", false)) {
            sharedMime = settings.getString("mime", null);
            sharedText = settings.getString("shared_text", null);
            sharedUri = settings.getString("shared_uri", null);
            sharedUris = settings.getStringSet("shared_uris", null);

            Intent priv = new Intent(this, MyUserListActivity.class);
            priv.putExtra("EXTRA_TYPE", 5);
            priv.putExtra("ACTION_CHOSE", true);
            startActivityForResult(priv, REQUEST_FORWARD_USER);
            // All five keys are removed together, so a later resume cannot restart the picker with
            // stale data.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("action_send");
            editor.remove("mime");
            editor.remove("shared_text");
            editor.remove("shared_uri");
            editor.remove("shared_uris");
            editor.apply();
        }

        String channel = mAppController.getChannel();
        // Goes back into the controller's current channel unless a transmission is running or
        // ending. The channel name is used for both arguments.
        if (channel != null && mAppController.getCurrentState() != AppController.AppState.TRANSMISSION && mAppController.getCurrentState() != AppController.AppState.EXIT_TRANSMISSION) {
            requestEnterChannel(channel, channel);
        }
        // Recorded only after the navigation checks above, which need the previous screen.
        mAppController.setCurrentActivity(this);
        isResumed = true;

        // Sponsor info restored on resume without animation (appear false). isResumed is already
        // true here, so the transaction proceeds. Otherwise closeSponsorInfo also clears the
        // controller's need-to-appear flag.
        if (mAppController.sponsorNotificationNeedAppear()) {
            showSponsorInfo(mAppController.sponsorNotificationEnabled(), mAppController.sponsorNotificationTrustable(), mAppController.sponsorNotificationOperator(), false);
        } else {
            closeSponsorInfo(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only delegates. setIntent is not called, so getIntent() keeps returning the intent that
        // created the activity.
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped again by the next onResume of any activity built on this class.
        mAppController.startActivityTransitionTimer();

        if (!mKeepAppEventsOnBackground) {
            mAppController.removeDelegate(mAppEvents);
        }

        // From here until the next resume, the sponsor methods commit no fragment transactions.
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Keep-mode counterpart of the single add made on the first onResume.
        if (mKeepAppEventsOnBackground) {
            mAppController.removeDelegate(mAppEvents);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_FORWARD_USER:
                // Share flow, step two. Only RESULT_OK continues. A cancelled picker sends
                // nothing, and the shared fields stay as they are until the next share overwrites
                // them.
                if (resultCode == RESULT_OK) {
                    String nick = intent.getStringExtra("nick");
                    String name = intent.getStringExtra("name");
                    boolean isGroup = intent.getBooleanExtra("IS_GROUP", false);

                    // Both a target nick and a MIME type are needed. The MIME prefix picks the
                    // branch in the order image, audio, video, text/plain. Any other type sends
                    // nothing.
                    if (nick != null && !nick.isEmpty() && sharedMime != null && !sharedMime.isEmpty()) {
                        if (sharedMime.startsWith("image/")) {
                            // A single shared URI takes precedence over the URI set.
                            if (sharedUri != null) {
                                File f = new File(Uri.decode(sharedUri).replace("file://", ""));

                                // The message carries the file path, its length cast to int, the
                                // file name as text and the user's own nick as sender. The cast
                                // keeps only the low 32 bits of lengths above 2147483647 bytes.
                                ChatMessage.Builder b = new ChatMessage.Builder()
                                        .setTargetUser(nick)
                                        .setGroupMessage(isGroup)
                                        .setMediaUri(f.getPath())
                                        .setMediaSize((int)f.length())
                                        .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal())
                                        .setWasDownloaded(true)
                                        .setMessage(f.getName())
                                        .setSender(mAppController.getAppSettings().getUserInfo().getNick());

                                // The message is saved locally first, then handed to the
                                // controller for sending.
                                ChatMessage message = b.build();
                                message.save();
                                mAppController.sendChatMessage(message);
                                // go to private
                                try {
                                    // Opens the conversation with the target. A failure here is
                                    // only printed, because the message is already saved and sent.
                                    onCreatePrivateMessage(nick, isGroup);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else if (sharedUris != null){
                                // Each URI in the set becomes its own image message. The order
                                // follows the set's iterator, and one conversation is opened after
                                // the loop.
                                Iterator<String> setList = sharedUris.iterator();
                                while(setList.hasNext()) {
                                    File f = new File(Uri.decode(setList.next()).replace("file://", ""));

                                    ChatMessage.Builder b = new ChatMessage.Builder()
                                            .setTargetUser(nick)
                                            .setGroupMessage(isGroup)
                                            .setMediaUri(f.getPath())
                                            .setMediaSize((int)f.length())
                                            .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal())
                                            .setWasDownloaded(true)
                                            .setMessage(f.getName())
                                            .setSender(mAppController.getAppSettings().getUserInfo().getNick());

                                    ChatMessage message = b.build();
                                    message.save();
                                    mAppController.sendChatMessage(message);
                                }
                                // go to private
                                try {
                                    onCreatePrivateMessage(nick, isGroup);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        } else if (sharedMime.startsWith("audio/")) {

                            // Maps the MIME type to a file extension. An unknown type shows a
                            // short toast and returns before any file work or sending.
                            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(sharedMime);
                            if (ext == null) {
                                Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                                return;
                            }


                            File f = new File(Uri.decode(sharedUri).replace("file://", ""));
                            // mkdirs result is not checked. A folder that already exists simply
                            // stays.
                            String path = FileUtils.getAudioExternalPath(this);
                            File audioFolder = new File(path);
                            audioFolder.mkdirs();

                            // Name is nick, time and extension. For example, nick "user1", time
                            // 12345 and ext "mp3" give "user1_12345.mp3" inside the audio folder.
                            String newFileName = String.format("%s_%d.%s", nick, AppController.getInstance().getCurrentTimeMillis(), ext);
                            File newFile = new File(audioFolder, newFileName);
                            // A file already under the audio folder path, by string prefix, is
                            // sent in place. Any other file is copied into the folder first.
                            if(!f.getPath().startsWith(path)) {
                                try {
                                    // A copy failure is printed and the method returns, so no
                                    // message is saved or sent.
                                    FileUtils.copyFile(f, newFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            } else {
                                newFile = f;
                            }
                            // Duration is read from the file that will actually be sent.
                            int duration = FileUtils.getMediaDuration(this, newFile);
                            ChatMessage.Builder b = new ChatMessage.Builder()
                                    .setTargetUser(nick)
                                    .setGroupMessage(isGroup)
                                    .setMediaUri(newFile.getPath())
                                    .setMediaSize((int)newFile.length())
                                    .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal())
                                    .setMediaDuration(duration)
                                    .setWasDownloaded(true)
                                    .setMessage(newFile.getName())
                                    .setSender(mAppController.getAppSettings().getUserInfo().getNick());

                            ChatMessage message = b.build();
                            message.save();
                            mAppController.sendChatMessage(message);
                            try {
                                onCreatePrivateMessage(nick, isGroup);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (sharedMime.startsWith("video/")) {
                            // FileUtils.decodeVideo reports back through this callback, with the
                            // resulting file in the "path" string of the message data. A null path
                            // sends nothing.
                            Handler.Callback cb = new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    String path = msg.getData().getString("path");
                                    boolean decoded = msg.getData().getBoolean("decoded");

                                    if (path != null) {

                                        File f = new File(path);
                                        // Same copy-unless-already-inside rule as audio, but for
                                        // the video folder. The name uses the sender's own nick,
                                        // not the target's.
                                        String extPath = FileUtils.getVideoExternalPath(MyBaseActivity.this);
                                        File videoFolder = new File(extPath);
                                        videoFolder.mkdirs();

                                        String newFileName = String.format("%s_%d.%s", mAppController.getAppSettings().getUserInfo().getNick(), AppController.getInstance().getCurrentTimeMillis(), ".mp4");
                                        File newFile = new File(videoFolder, newFileName);
                                        if(!path.startsWith(extPath)) {
                                            try {
                                                FileUtils.copyFile(f, newFile);
                                                // After a successful copy, a source whose absolute
                                                // path contains "myiptv_transcode_file" is deleted.
                                                // Other sources are left where they were.
                                                if(f.getAbsolutePath().contains("myiptv_transcode_file")) {
                                                    f.delete();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // A failed copy returns false without sending a
                                                // message.
                                                return false;
                                            }
                                        } else {
                                            newFile = f;
                                        }
                                        int duration = FileUtils.getMediaDuration(MyBaseActivity.this, newFile);
                                        ChatMessage.Builder b = new ChatMessage.Builder()
                                                .setTargetUser(nick)
                                                .setGroupMessage(isGroup)
                                                .setMediaUri(newFile.getPath())
                                                .setMediaSize((int)newFile.length())
                                                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal())
                                                .setMediaDuration(duration)
                                                .setWasDownloaded(true)
                                                .setMessage(newFile.getName())
                                                .setSender(mAppController.getAppSettings().getUserInfo().getNick());

                                        ChatMessage message = b.build();
                                        message.save();
                                        mAppController.sendChatMessage(message);

                                        try {
                                            onCreatePrivateMessage(nick, isGroup);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // Returning false from a Handler.Callback lets the Handler's
                                    // own handleMessage run as well.
                                    return false;
                                }
                            };
                            FileUtils.decodeVideo(this, Uri.parse("file://" + sharedUri), cb, 4f, 1500000, 24);

                        } else if (sharedMime.startsWith("text/plain")) {
                            try {
                                Intent intentPrivate = new Intent(this, MyPrivateMessageActivity.class);
                                intentPrivate.putExtra("EXTRA_TARGET_USER", nick);
                                intentPrivate.putExtra("EXTRA_IS_GROUP", isGroup);
                                intentPrivate.putExtra("EXTRA_MESSAGE", sharedText);
                                startActivity(intentPrivate);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * API 19 and up: sticky immersive mode that also hides the status and navigation bars. API 16
     * to 18: only the fullscreen flag. Below 16: nothing changes.
     */
    protected void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Setting 0 clears every system UI flag set by hideSystemUI, on API 16 and up.
     */
    protected void showSystemUI() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(0);
        }
    }

    /**
     * Opens a conversation in the current task, unlike the NEW_TASK launch in onResume. Callers in
     * this class wrap it in try/catch.
     */
    public void onCreatePrivateMessage(String target, boolean group) {
        Intent intent = new Intent(this, MyPrivateMessageActivity.class);
        intent.putExtra("EXTRA_TARGET_USER", target);
        intent.putExtra("EXTRA_IS_GROUP", group);
        startActivity(intent);
    }

    /**
     * Shared by onResume and the reconnect button in handleDisconnection.
     */
    private void connect() {
        mAppController.startEngine();
    }

    /**
     * Adapter that forwards each controller event to an overridable hook on this activity, so
     * subclasses change behaviour by overriding the hooks. Only onConnectionFailed also calls the
     * superclass method. Sponsored notifications arrive with appear true, so they slide in with
     * animation.
     */
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents() {
            @Override
            public void onConnectionFailed() {
                super.onConnectionFailed();
                MyBaseActivity.this.appControllerEventsOnConnectionFailed();
            }

            @Override
            public void onUserSignedIn() {
                MyBaseActivity.this.appControllerEventsOnSignedIn();
            }

            @Override
            public void onDisconnected() {
                MyBaseActivity.this.appControllerEventsOnDisconnected();
            }

            @Override
            public void onOffline() {
                MyBaseActivity.this.appControllerEventsOnOffline();
            }

            @Override
            public void onMASRequestStarted(NotificationParams params) {
                MyBaseActivity.this.appControllerEventsOnMASRequestStarted(params);
            }

            @Override
            public void onMASRequestCompleted(NotificationParams params) {
                MyBaseActivity.this.appControllerEventsOnMASRequestCompleted(params);
            }

            @Override
            public void onMASMissingAuthentication() {
                MyBaseActivity.this.appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
                MyBaseActivity.this.deprecatedAppVersionDetected();
            }

            @Override
            public void showSponsoredNotification(boolean enable, boolean trustable, String operator) {
                MyBaseActivity.this.showSponsorInfo(enable, trustable, operator, true);
            }
        };
    }

    /**
     * Two cases. For a blocked version, a non-cancelable dialog has only the store button, and
     * onResume shows it again on every resume. For a deprecated version not yet viewed, the dialog
     * also offers cancel, and either button can mark it viewed.
     */
    public void deprecatedAppVersionDetected() {
        if (mAppController.isBlockedVersion()) {
            try {
                // Dismiss any dialog already tracked so that mAlertDialog refers to a single
                // dialog. If building or showing throws, the assignment below is skipped and the
                // failure is only printed.
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();

                mAlertDialog = new AlertDialog.Builder(MyBaseActivity.this)
                        .setTitle(R.string.deprecated_dialog_titlte)
                        .setMessage(R.string.deprecated_dialog_message)
                        .setPositiveButton(R.string.deprecated_dialog_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(mAppController.getMyStoreLink()));
                                try {
                                    // With no app able to open the store link, the exception is
                                    // swallowed and nothing else happens.
                                    startActivity(i);
                                } catch (ActivityNotFoundException anfe) {
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mAppController.isDeprecatedVersion() && !mAppController.isDeprecatedDialogViewed()) {
            try {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();

                mAlertDialog = new AlertDialog.Builder(MyBaseActivity.this)
                        .setTitle(R.string.deprecated_dialog_titlte)
                        .setMessage(R.string.deprecated_dialog_message)
                        .setPositiveButton(R.string.deprecated_dialog_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(mAppController.getMyStoreLink()));
                                try {
                                    startActivity(i);
                                    // Marked viewed only once the store opens. With no handler,
                                    // the dialog just closes and shows again on the next resume.
                                    mAppController.setDeprecatedDialogViewed(true);
                                } catch (ActivityNotFoundException anfe) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(R.string.deprecated_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancel counts as viewed, so the deprecated warning does not come
                                // back.
                                mAppController.setDeprecatedDialogViewed(true);
                            }
                        })
                        .setCancelable(false)
                        .show();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }








    /**
     * Default hooks only log. Subclasses override them to react to controller events.
     */
    protected void appControllerEventsOnConnectionFailed() {
        Logger.log(TAG, "onConnectionFailed");
    }

    protected void appControllerEventsOnSignedIn() {
        Logger.log(TAG, "onSignedIn");
    }

    protected void appControllerEventsOnDisconnected() {
        Logger.log(TAG, "onDisconnected");
        // A lost connection shows the reconnect dialog.
        handleDisconnection();
    }

    protected void appControllerEventsOnMASRequestStarted(NotificationParams params) {
        Logger.log(TAG, "onMASRequestStarted");
    }

    protected void appControllerEventsOnMASRequestCompleted(NotificationParams params) {
        Logger.log(TAG, "onMASRequestCompleted");

        // Only NOTIFICATION_SET_UNREGISTER is acted on. Every other completion type only logs.
        switch (params.getType()) {
            case NOTIFICATION_SET_UNREGISTER:

                if (!mUnregisteredResponseRcv) {
                    mUnregisteredResponseRcv = true;
                    Logger.log(TAG, "NOTIFICATION_SET_UNREGISTER");
                    // Teardown order: stop the engine, clear the database, the image cache and the
                    // helper database, then write the default SIP and MAS servers. The server
                    // values come after the clear calls, so they are what remains in the config.
                    mAppController.stopEngine();
                    mAppController.clearDatabase(this);
                    AppController.clearImageCache();
                    MyDatabaseHelper.getInstance().clearDb(null, true);
                    MyDatabaseHelper.getInstance().setConfigValue("sip_server", mAppController.getDefaultIrmServer());
                    MyDatabaseHelper.getInstance().setConfigValue("mas_server", mAppController.getDefaultMasServer());

                    Intent intent;
                    try {
                        // The glass registration screen is looked up by class name.
                        // ClassNotFoundException is printed and no screen starts, but finish()
                        // below still runs.
                        if (mAppController.getAppSettings().isGlass()) {
                            intent = new Intent(this, Class.forName("tv.ip.my.activities.GlassRegistrationActivity"));
                        } else {
                            intent = new Intent(this, MyRegistrationActivity.class);
                        }

                        // NEW_TASK together with CLEAR_TASK clears the current task, so
                        // registration becomes its only activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Also finishes this activity, in case starting registration failed.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    protected void appControllerEventsOnOffline() {
        Logger.log(TAG, "onOffline");
        // Going offline restarts the engine without asking the user.
        mAppController.restartEngine();
    }

    protected void appControllerEventsOnMASMissingAuthentication() {
        Logger.log(TAG, "onMASMissingAuthentication");
    }

    /**
     * Each call builds a new fragment and replaces the content root, which removes any fragment
     * added there before. appear true adds the slide animations. While paused nothing happens, the
     * field keeps its old fragment, and failures are only printed.
     */
    protected void showSponsorInfo(boolean sponsored, boolean trusted, String operatorName, boolean appear) {
        try {
            if (isResumed) {
                sponsorInfoFragment = SponsorInfoFragment.newInstance(sponsored, trusted, operatorName);
                if (appear) {
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                            .replace(android.R.id.content, sponsorInfoFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, sponsorInfoFragment).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the last fragment, with or without animation, only while resumed. The controller's
     * need-to-appear flag is cleared in every case, so the next onResume will not show it again.
     */
    public void closeSponsorInfo(boolean appear) {
        try {
            if (sponsorInfoFragment != null && isResumed) {
                if (appear) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                            .remove(sponsorInfoFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().remove(sponsorInfoFragment).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAppController.setSponsorNotificationNeedAppear(false);
    }

    protected void dismissAlertDialog() {
        if (mAlertDialog != null) {
            // Clearing the field lets the null checks elsewhere skip an already-closed dialog.
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    protected void dismissDialogs() {
        // Only the progress dialog is handled. mAlertDialog is untouched.
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }

    /**
     * Replaces any current progress dialog, so only one is tracked. Passing this as listener
     * routes its dismissal to onDlgInfoEventDismiss.
     */
    public void createDialog(DialogInfo.DialogType type, int msgId) {
        try {
            dismissDialogs();

            mProgressDialog = DialogInfo.getDialog(this, type, msgId);
            DialogInfo.show(mProgressDialog, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void handleDisconnection() {
        try {
            // Non-cancelable dialog whose only button calls connect(). The new dialog replaces the
            // reference in mAlertDialog.
            mAlertDialog = new AlertDialog.Builder(MyBaseActivity.this)
                    .setTitle(getString(R.string.disconnected))
                    .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            connect();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDlgInfoEventDismiss(DialogInfo dlgInfo, boolean cancelled) {
        // A toast naming the current MAS server appears only when a connecting or authenticating
        // dialog was cancelled. Other types and normal dismissals stay silent.
        if (dlgInfo.getType() == DialogInfo.DialogType.DIALOG_TYPE_CONNECTING && cancelled) {
            Toast.makeText(this, "Falha ao conectar no " + mAppController.getCurrentMasServer(), Toast.LENGTH_LONG).show();
        }

        if (dlgInfo.getType() == DialogInfo.DialogType.DIALOG_TYPE_AUTHENTICATING && cancelled) {
            Toast.makeText(this, "Falha ao autenticar no " + mAppController.getCurrentMasServer(), Toast.LENGTH_LONG).show();
        }
    }

    public void addDelegate(Object delegate) {
        // Duplicates are dropped by equals, so the list never holds one object twice.
        if (!delegateList.contains(delegate)) {
            delegateList.add(delegate);
        }
    }

    public void removeDelegate(Object delegate) {
        if (delegateList.contains(delegate)) {
            delegateList.remove(delegate);
        }
    }













    /*
    ############################################# CHANNEL ##############################################
     */

    protected void loadRegistrationActivity() {
        // Registration is opened as a MAIN/LAUNCHER intent after setting the controller state to
        // REGISTRATION. This activity then finishes.
        Intent intent = new Intent(this, MyRegistrationActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        mAppController.setCurrentState(AppController.AppState.REGISTRATION);
        startActivity(intent);
        finish();
    }

    /**
     * The glass video screen is found by class name, and a lookup failure is only printed.
     * CLEAR_TOP with SINGLE_TOP reuses a video screen already in the task: activities above it
     * close and it gets onNewIntent.
     */
    public void requestEnterChannel(String name, String title) {
        Intent intent;
        try {
            if (mAppController.getAppSettings().isGlass()) {
                intent = new Intent(this, Class.forName("tv.ip.my.activities.GlassVideoActivity"));
            } else {
                intent = new Intent(this, MyVideoActivity.class);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("EXTRA_CHANNEL", name);

            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void changeServers() {
        // The environment dialog is built entirely in code: a label and spinner, then a label and
        // field for the SIP, MAS and content servers and the CSS and PPCS nicks.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyBaseActivity.this);

        alertDialog.setTitle(getString(R.string.change_environment));

        LinearLayout ll = new LinearLayout(MyBaseActivity.this);
        ll.setOrientation(LinearLayout.VERTICAL);

        final EditText inputIrmServer = new EditText(MyBaseActivity.this);
        final EditText inputMasServer = new EditText(MyBaseActivity.this);
        final EditText inputContentServer = new EditText(MyBaseActivity.this);
        final EditText inputCssNick = new EditText(MyBaseActivity.this);
        final EditText inputPpcsNick = new EditText(MyBaseActivity.this);

        final Spinner environmentList = new Spinner(MyBaseActivity.this, Spinner.MODE_DROPDOWN);
        final List<String> serverEnvironmentList = mAppController.getAppSettings().getEnvironmentList();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MyBaseActivity.this, android.R.layout.simple_spinner_item, serverEnvironmentList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        environmentList.setAdapter(adapter);
        // Fields are filled only by the listener below, which Spinner calls for the current
        // selection once it is laid out.
        environmentList.setSelection(mAppController.getAppSettings().getSelectedEnvironmentPosition());
        environmentList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                inputIrmServer.setText(mAppController.getAppSettings().getIrmServerProvider(position));
                inputMasServer.setText(mAppController.getAppSettings().getMasServerProvider(position));
                inputContentServer.setText(mAppController.getAppSettings().getContentServerProvider(position));
                inputCssNick.setText(mAppController.getAppSettings().getChannelSearchServiceNick(position));
                inputPpcsNick.setText(mAppController.getAppSettings().getPublicPersistentChatServiceNick(position));

                // Each selection first locks all five fields. Only the user-defined entry unlocks
                // them again.
                inputMasServer.setEnabled(false);
                inputIrmServer.setEnabled(false);
                inputContentServer.setEnabled(false);
                inputCssNick.setEnabled(false);
                inputPpcsNick.setEnabled(false);

                inputMasServer.setOnLongClickListener(null);

                // Position maps to type. With four entries, 0 gives AUTOMATIC, 3 gives
                // USER_DEFINED, and 1 and 2 give SPONSORED. With a single entry, position 0
                // matches first, so the result is AUTOMATIC.
                if (position == 0) {
                    environmentTypeSelected = AppController.ServerType.AUTOMATIC;
                } else if (position == (serverEnvironmentList.size() - 1)) {
                    environmentTypeSelected = AppController.ServerType.USER_DEFINED;
                    inputIrmServer.setEnabled(true);
                    inputMasServer.setEnabled(true);
                    inputContentServer.setEnabled(true);
                    inputCssNick.setEnabled(true);
                    inputPpcsNick.setEnabled(true);
                } else {
                    environmentTypeSelected = AppController.ServerType.SPONSORED;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        inputMasServer.setInputType(InputType.TYPE_CLASS_TEXT);
        inputIrmServer.setInputType(InputType.TYPE_CLASS_TEXT);
        inputContentServer.setInputType(InputType.TYPE_CLASS_TEXT);
        inputCssNick.setInputType(InputType.TYPE_CLASS_TEXT);
        inputPpcsNick.setInputType(InputType.TYPE_CLASS_TEXT);

        LinearLayout.LayoutParams linearEnvList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // dp to px conversion. At density 2.0, 24 dp becomes 48 px and 3 dp becomes 6 px. The int
        // cast drops fractions.
        final float scale = getResources().getDisplayMetrics().density;
        int left = (int) (24 * scale);
        int top = (int) (3 * scale);
        int right = (int) (24 * scale);
        int bottom = (int) (3 * scale);
        linearEnvList.setMargins(left, top, right, bottom);
        environmentList.setLayoutParams(linearEnvList);

        LinearLayout.LayoutParams linearMas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        left = (int) (24 * scale);
        top = (int) (3 * scale);
        right = (int) (24 * scale);
        bottom = (int) (3 * scale);

        inputMasServer.setLayoutParams(linearMas);
        inputIrmServer.setLayoutParams(linearMas);
        inputContentServer.setLayoutParams(linearMas);
        inputCssNick.setLayoutParams(linearMas);
        inputPpcsNick.setLayoutParams(linearMas);

        // Setting margins after setLayoutParams still applies, because all five fields and the
        // addView calls share this one params object.
        linearMas.setMargins(left, top, right, bottom);

        LinearLayout.LayoutParams linearTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        left = (int) (24 * scale);
        top = (int) (6 * scale);
        right = (int) (24 * scale);
        // A negative bottom margin of -10 dp pulls the field below up toward its label.
        bottom = (int) (-10 * scale);
        linearTitle.setMargins(left, top, right, bottom);
        final TextView labelEnvironmentList = new TextView(MyBaseActivity.this);
        labelEnvironmentList.setText(String.format("%s :", getString(R.string.select_environment)));

        ll.addView(labelEnvironmentList, linearMas);
        ll.addView(environmentList, linearMas);

        final TextView labelServerList = new TextView(MyBaseActivity.this);
        labelServerList.setText(String.format("%s :", getString(R.string.sip_server)));

        ll.addView(labelServerList, linearTitle);
        ll.addView(inputIrmServer, linearMas);
        // Enabled here. The spinner listener then locks or unlocks every field for the selected
        // entry.
        inputIrmServer.setEnabled(true);

        final TextView labelMasList = new TextView(MyBaseActivity.this);
        labelMasList.setText(String.format("%s :", getString(R.string.mas_server)));

        ll.addView(labelMasList, linearTitle);
        ll.addView(inputMasServer, linearMas);

        final TextView labelContentList = new TextView(MyBaseActivity.this);
        labelContentList.setText(String.format("%s :", getString(R.string.content_server)));

        ll.addView(labelContentList, linearTitle);
        ll.addView(inputContentServer, linearMas);

        final TextView labelCss = new TextView(MyBaseActivity.this);
        labelCss.setText("CSS nick");

        ll.addView(labelCss, linearTitle);
        ll.addView(inputCssNick, linearMas);

        final TextView labelPpcs = new TextView(MyBaseActivity.this);
        labelPpcs.setText("PPCS nick");

        ll.addView(labelPpcs, linearTitle);
        ll.addView(inputPpcsNick, linearMas);

        alertDialog.setView(ll);


        alertDialog.setPositiveButton(getString(R.string.apply),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is read even from disabled fields, so the values for automatic and
                        // sponsored entries are applied as filled in.
                        String irmSip = inputIrmServer.getText().toString();
                        String masServer = inputMasServer.getText().toString();
                        String contentServer = inputContentServer.getText().toString();

                        // environmentTypeSelected may still be null if the spinner never reported
                        // a selection.
                        mAppController.changeServers(irmSip, masServer, contentServer, environmentTypeSelected);
                        mAppController.getAppSettings().setChannelSearchServiceNick(inputCssNick.getText().toString());
                        mAppController.getAppSettings().setPublicPersistentChatServiceNick(inputPpcsNick.getText().toString());
                        // The CSS and PPCS nicks go both into the app settings and into the
                        // database config under css_nick_key and ppcs_nick_key.
                        MyDatabaseHelper.getInstance().setConfigValue("css_nick_key", inputCssNick.getText().toString());
                        MyDatabaseHelper.getInstance().setConfigValue("ppcs_nick_key", inputPpcsNick.getText().toString());
                    }

                }
        );

        alertDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );

        alertDialog.show();
    }



    /**
     * Empty hooks. Subclasses that host the channel fragment, profile or toolbar override them as
     * needed.
     */
    public void onChannelFragmmentAttach(MyMainActivity.MainFragmentsInterface fragment) {

    }

    public void onProfileClose() {

    }


    public void hideToolbar() {

    }

    public void showToolbar() {

    }
}
