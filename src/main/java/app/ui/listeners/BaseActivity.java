/*
 * Provides the shared base for the app's screens: lifecycle handling, dialogs, navigation and
 * share handling all run against the single AppController instance taken in onCreate. onPause
 * schedules a delayed background task and drops the listener and location updates. The next
 * onResume of any screen cancels that task, brings the controller back to the foreground, binds
 * the main service, consumes one-shot navigation flags left in shared preferences, and may request
 * a fresh location fix. A share is staged in preferences, picked up here, sent to a contact
 * picker, and turned into chat messages in onActivityResult. Controller callbacks reach the screen
 * through the listener built in createCallbackListener.
 */
package app.ui.listeners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.call.audio.BackgroundTimerTask;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.ForegroundListener;
import app.call.audio.IptvAppController;
import app.chat.ui.SponsorDialogFragment;
import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.util.ChatNotification;
import app.util.FileUtils;
import app.util.Logger2;
import app.util.ProgressDialogManager;
import app.util.VideoCompressTask;
import tv.ip.mano.R;
import tv.ip.my.activities.CallActivity;
import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.ClassesActivity2;
import tv.ip.my.activities.MyConversationListActivity;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.ProfileActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.controller.MyMainService;
import tv.ip.myheart.MyHeartJni;
import tv.ip.myheart.videocompressor.MediaController;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * Implements DismissListener so that showAuthDialog can pass this screen as the listener;
 * onDismiss2 then receives each dismissal.
 */
public abstract class BaseActivity
        extends AppCompatActivity
        implements ProgressDialogManager.DismissListener {
    /**
     * Set false in onPause and true once onResume finishes its location step; showFragment only
     * reveals the player fragment while this is true.
     */
    public boolean locationReady = false;
    /**
     * When true, onResume asks the controller to refresh its session if none is active and it is
     * not busy.
     */
    public boolean autoUpdateLocation = true;
    /**
     * Chooses how long masListener stays registered: when false it is added in every onResume and
     * removed in every onPause; when true it is added once, on the first onResume, and removed in
     * onDestroy.
     */
    public boolean keepAliveOnDestroy = false;
    /**
     * Marks that the first onResume has run, so the keep-alive registration happens once per
     * screen instance.
     */
    public boolean receiverRegistered = false;
    /**
     * Delay in milliseconds before the background task scheduled in onPause runs; onCreate resets
     * it to 5000 and raises it to 300000 (five minutes) when the controller is in the TRANSMISSION
     * phase.
     */
    public long locationIntervalMs = 5000;
    /**
     * Last player fragment added by showPlayerFragment; showFragment shows this same instance
     * again.
     */
    public SponsorDialogFragment activeFragment = null;
    /**
     * When true, the screen finishes in onCreate if nobody is logged in, and onResume starts and
     * binds the main service for a logged-in user.
     */
    public boolean requiresRegistration = true;
    /**
     * Guards handleMasRequestCompleted so the unregister teardown runs at most once for this
     * screen.
     */
    public boolean unregisterHandled = false;
    public AppController.ServerType sharedFileCallback = null;
    /**
     * Both fields hold the same AppController.instance, assigned in onCreate.
     */
    public AppController controller;
    public AppController mAppController;
    /**
     * Listener registered with the controller; built once per screen in onCreate.
     */
    public EmptyCallbackListener masListener;
    /**
     * Holds whichever alert this class last showed: the update dialog or the invalid group link
     * dialog; showDeprecatedDialog dismisses the previous one before replacing it.
     */
    public AlertDialog deprecatedDialog;
    /**
     * Share payload copied from preferences in onResume and read in onActivityResult after a
     * target was picked; the fields carry it across that round trip because the preference keys
     * are removed straight away.
     */
    public String sharedMime;
    public String sharedText;
    public String sharedUri;
    public Set<String> sharedUris;
    public List<Object> pendingObjects = new ArrayList<>();
    /**
     * Current progress dialog from showAuthDialog; null when none is open.
     */
    public ProgressDialogManager authDialogHolder;

    /**
     * Reached through masListener.onNetworkLost; here it only logs, and subclasses may add
     * behavior.
     */
    public void onMasAuthMissing() {
        Logger2.log("MyBaseActivity", "onMASMissingAuthentication");
    }

    /**
     * Each override forwards one controller callback to a method of this screen, so subclasses
     * change behavior by overriding those methods rather than the listener.
     */
    public EmptyCallbackListener createCallbackListener() {
        return new EmptyCallbackListener(this) {
            @Override
            public void onNetworkLost() {
                BaseActivity.this.onMasAuthMissing();
            }

            @Override
            public void onWaitStart() {
                BaseActivity.this.showDeprecatedDialog();
            }

            @Override
            public void onProfileLoaded(ChatNotification notification) {
                BaseActivity.this.handleMasRequestCompleted(notification);
            }

            @Override
            public void onSettingsChanged(boolean fullscreen, boolean popup, String channel) {
                // Settings changes always open a new player fragment with the slide animation.
                BaseActivity.this.showPlayerFragment(fullscreen, popup, channel, true);
            }

            @Override
            public void onLinkReceived(String groupId) {
                BaseActivity.this.onGroupLinkReceived(groupId);
            }
        };
    }

    /** A group invite link was answered while a screen is open: as onResume does for a closed app, opens the group's chat or tells that the link is no longer valid. */
    public void onGroupLinkReceived(String groupId) {
        // A non-null id also tells the conversation list, through a local broadcast, to switch to
        // tab 2.
        if (groupId != null) {
            openPrivateMessage(groupId, true);
            Intent intentConversation = new Intent("SET_CONVERSATION_TAB");
            intentConversation.putExtra("EXTRA_TAB", 2);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentConversation);
            return;
        }
        // A null id means the link could not be used; the dialog is kept in deprecatedDialog,
        // replacing any reference held there.
        deprecatedDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.invalid_group_token)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Only NOTIFICATION_SET_UNREGISTER is acted on; every other notification type is only logged.
     */
    public void handleMasRequestCompleted(ChatNotification notification) {
        Logger2.log("MyBaseActivity", "onMASRequestCompleted");
        if (notification.notificationType == ChatNotification.NotificationType.NOTIFICATION_SET_UNREGISTER) {
            if (unregisterHandled) {
                return;
            }
            unregisterHandled = true;
            Logger2.log("MyBaseActivity", "NOTIFICATION_SET_UNREGISTER");
            // Teardown stops background work and registration before resetting the controller and
            // blanking the push token, auth token and server info.
            controller.stopBackgroundWork();
            controller.stopRegistration();
            controller.reset();
            controller.settings.setPushToken("");
            controller.settings.setAuthToken("");
            controller.settings.serverInfo.clear();
            // The stored server addresses are set back to the controller's defaults and the saved
            // tab is deleted, so the restarted app begins from its initial state.
            ChatDatabase.instance.setStringSetting("sip_server", controller.getDefaultSipServer());
            ChatDatabase.instance.setStringSetting("mas_server", controller.getMasServerUrl());
            ChatDatabase.instance.deleteSetting("last_tab_key");
            // restartApp runs before this screen removes itself from the controller and finishes.
            controller.restartApp(this);
            controller.removeActivity(this);
            finish();
        }
    }

    /**
     * Each call builds a new SponsorDialogFragment from the flags and channel and adds it over the
     * window content (android.R.id.content); animate only adds the slide-up enter and exit
     * animations. Any exception from the transaction, such as committing after the activity saved
     * its state, is printed and swallowed.
     */
    public void showPlayerFragment(boolean fullscreen, boolean popup, String channel, boolean animate) {
        try {
            activeFragment = SponsorDialogFragment.newInstance(fullscreen, popup, channel);
            FragmentTransaction vlcTransaction;
            if (animate) {
                vlcTransaction = getSupportFragmentManager().beginTransaction();
                vlcTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                vlcTransaction.add(android.R.id.content, activeFragment);
                vlcTransaction.commit();
            } else {
                vlcTransaction = getSupportFragmentManager().beginTransaction();
                vlcTransaction.add(android.R.id.content, activeFragment);
                vlcTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows activeFragment again only when one exists and locationReady is true; in every case,
     * even after an exception, controller.playerPending is cleared at the end.
     */
    public void showFragment(boolean animate) {
        try {
            if (activeFragment != null && locationReady) {
                FragmentTransaction vlcTransaction;
                if (animate) {
                    vlcTransaction = getSupportFragmentManager().beginTransaction();
                    vlcTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                    vlcTransaction.show(activeFragment);
                    vlcTransaction.commit();
                } else {
                    vlcTransaction = getSupportFragmentManager().beginTransaction();
                    vlcTransaction.show(activeFragment);
                    vlcTransaction.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        controller.playerPending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation so the TRANSMISSION check below decides the value: 5000 ms
        // normally, 300000 ms in that phase.
        locationIntervalMs = 5000;
        controller = AppController.instance;
        mAppController = controller;
        masListener = createCallbackListener();
        if (controller.phase.equals(AppController.AppPhase.TRANSMISSION)) {
            locationIntervalMs = 300000;
        }
        // A value of 1 in nativeLoadFailed closes the screen; finish does not stop the rest of
        // onCreate, so the registration check still runs.
        if (MyHeartJni.nativeLoadFailed == 1) {
            finish();
        }
        // Subclasses that set requiresRegistration to false, for example in a field initializer,
        // stay open without a logged-in user.
        if (requiresRegistration && !controller.isLoggedIn()) {
            finish();
        }
    }

    /**
     * Two cases: a deprecated app gets a dialog with only the update button; an optional update
     * gets the same message plus a cancel button, and only until it is dismissed or the store
     * opens. Both dialogs ignore back press and outside touches, and any earlier dialog is
     * dismissed first.
     */
    public void showDeprecatedDialog() {
        Activity context = this;
        if (controller.appDeprecated) {
            try {
                if (deprecatedDialog != null) {
                    deprecatedDialog.dismiss();
                }
                deprecatedDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.deprecated_dialog_titlte)
                        .setMessage(R.string.deprecated_dialog_message)
                        .setPositiveButton(R.string.deprecated_dialog_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Opens controller.updateUrl with ACTION_VIEW; if no app can
                                // handle it, the exception is ignored and nothing else happens.
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(controller.updateUrl));
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException ignored) {
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (controller.updateAvailable && !controller.updateDismissed) {
            try {
                if (deprecatedDialog != null) {
                    deprecatedDialog.dismiss();
                }
                deprecatedDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.deprecated_dialog_titlte)
                        .setMessage(R.string.deprecated_dialog_message)
                        .setPositiveButton(R.string.deprecated_dialog_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(controller.updateUrl));
                                try {
                                    startActivity(goToMarket);
                                    // updateDismissed is set only when the link actually opened;
                                    // on failure the dialog closes and the prompt returns on the
                                    // next onResume.
                                    controller.updateDismissed = true;
                                } catch (ActivityNotFoundException ignored) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(R.string.deprecated_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                // Cancelling also sets updateDismissed, so onResume stops offering
                                // the optional update while the controller keeps that flag.
                                controller.updateDismissed = true;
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
     * Replaces any open progress dialog with a new one of the given type and timeout; this screen
     * is both the context and the DismissListener, so closing the dialog lands in onDismiss2.
     */
    public void showAuthDialog(ProgressDialogManager.DialogType type, int timeout) {
        try {
            dismissAuthDialog();
            authDialogHolder = ProgressDialogManager.create(this, this, type, timeout);
            ProgressDialogManager.show(authDialogHolder, this);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Dismisses and forgets the current progress dialog; does nothing when none is open.
     */
    public void dismissAuthDialog() {
        ProgressDialogManager holder = authDialogHolder;
        if (holder != null) {
            if (holder != null) {
                holder.dismiss();
            }
            authDialogHolder = null;
        }
    }

    /**
     * On KitKat and newer, immersive sticky mode hides the status and navigation bars until the
     * user swipes; older versions get only the fullscreen flag, so the navigation bar stays.
     * showSystemUi undoes this by clearing all flags.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Builds and runs a permission request for the given names; the request UI is hosted by
     * PermissionActivity, a settings shortcut is offered after a denial, and the outcome goes to
     * listener.
     */
    public void requestPermissions(final PermissionListener listener, String... permissions) {

        new Permission(this)
                .setPermissionListener(listener)
                .setPermissions(permissions)
                .setGotoSettingButton(true)
                .setDeniedMessage(getResources().getString(R.string.permission_denied))
                .setRationaleConfirmText(getResources().getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(getResources().getString(R.string.permission_close_button_text))
                .setSettingMsgButton(getResources().getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class)
                .check();
    }

    /**
     * True once finish was called or the screen is destroyed.
     */
    public boolean isActivityGone() {
        if (isFinishing()) {
            return true;
        }
        return isDestroyed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With keepAliveOnDestroy the listener was added only once in onResume, so it is removed
        // here instead of in onPause.
        if (keepAliveOnDestroy) {
            controller.unregisterListener(masListener);
        }
    }

    /**
     * Empty in this class, like the other no-op hooks here; subclasses may override them.
     */
    public void onPauseHook() {
    }

    public void hideToolbar() {
    }

    public void onServiceEvent(MyMainActivity.TabContent tabContent) {
    }

    @Override
    @SuppressLint({"MissingPermission"})
    public void onPause() {
        // Cleared first so a showFragment call while paused does not reveal the player.
        locationReady = false;
        super.onPause();
        // Delayed background task, cancelled again in onResume
        this.controller.backgroundTimer = new Timer();
        // The task and timer live on the shared controller, not on this screen, so when one screen
        // pauses and another resumes, the resuming screen's onResume cancels them; the task runs
        // only if no screen resumes within locationIntervalMs, e.g. 5000 ms.
        BackgroundTimerTask backgroundTask = new BackgroundTimerTask(this.controller);
        this.controller.backgroundTask = backgroundTask;
        this.controller.backgroundTimer.schedule(backgroundTask, locationIntervalMs);
        // Per-resume registration mode: the listener is removed on every pause and added back in
        // onResume.
        if (!keepAliveOnDestroy) {
            this.controller.unregisterListener(masListener);
        }
        try {
            // The controller itself is the location listener; removing it and clearing
            // locationRequested lets the next onResume request a fresh fix. Failures are printed
            // only.
            this.controller.getLocationManager().removeUpdates(controller);
            this.controller.locationRequested = false;
            Logger2.log("LOCATIONLOG", "MyBaseActivity onLocationChanged: removeUpdates");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResumeHook() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancelling both task and timer stops the work scheduled by the last onPause; a task that
        // already ran is unaffected.
        TimerTask backgroundTask = this.controller.backgroundTask;
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
        Timer backgroundTimer = this.controller.backgroundTimer;
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }
        SharedPreferences prefs;
        // When the app was in the background, the controller is used as an IptvAppController: the
        // delayed stop of channel media is withdrawn, and every registered foreground listener and
        // the player manager are told the app is back.
        if (this.controller.inBackground) {
            AppController foregroundController = (IptvAppController) this.controller;
            if (AppController.DEBUG) {
                Log.d("STOPMEDIAATBACKGROUND", "onAppForeground::removeCallbacks(onStopChannelMediaRunnable)");
            }
            foregroundController.mainHandler.removeCallbacks(foregroundController.stopChannelMediaRunnable);
            // Iteration holds the list's monitor, so code that locks the same list cannot change
            // it mid-loop; null entries are skipped.
            synchronized (foregroundController.foregroundListeners) {
                if (!foregroundController.foregroundListeners.isEmpty()) {
                    for (ForegroundListener listener : foregroundController.foregroundListeners) {
                        if (listener != null) {
                            listener.onAppForeground();
                        }
                    }
                }
            }
            try {
                foregroundController.getPlayerManager().onAppForeground();
            } catch (Exception ignored) {
            }
            Logger2.log("MyIPTVController", "onAppForeground");
            this.controller.inBackground = false;
        }
        // Set before the navigation checks below, so those checks compare against this screen's
        // own class.
        this.controller.currentActivity = this;
        // The service is started and then bound with BIND_AUTO_CREATE; on API 26 and newer
        // startForegroundService is used, because plain startService is refused there for apps in
        // the background.
        if (this.requiresRegistration && this.controller.isLoggedIn() && !this.controller.serviceBound) {
            Intent intentService = new Intent(this.controller.context, MyMainService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                this.controller.context.startForegroundService(intentService);
            } else {
                this.controller.context.startService(intentService);
            }
            this.controller.context.bindService(intentService, this.controller.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // receiverRegistered makes the keep-alive registration happen only on the first resume of
        // this screen.
        if (!this.receiverRegistered) {
            if (this.keepAliveOnDestroy) {
                this.controller.registerListener(this.masListener);
            }
            this.receiverRegistered = true;
        }
        // In per-resume mode the listener is added on every resume, pairing with the removal in
        // onPause.
        if (!this.keepAliveOnDestroy) {
            this.controller.registerListener(this.masListener);
        }
        if (this.autoUpdateLocation) {
            if (!this.controller.sessionActive && !this.controller.busy) {
                this.controller.refreshSession();
            }
        }
        // Same condition that showDeprecatedDialog checks, so the dialog is rebuilt on each resume
        // while the app is deprecated or an undismissed update is pending.
        if (this.controller.appDeprecated || (this.controller.updateAvailable && !this.controller.updateDismissed)) {
            showDeprecatedDialog();
        }
        // Mode 0 is Context.MODE_PRIVATE. Each flag below is a one-shot request: it is removed
        // after being handled, so it fires on only one resume.
        prefs = this.getSharedPreferences("MyIPTVPrefsFile", 0);
        String userToOpen = prefs.getString("open_privmsg", null);
        // When settings.isTvTuner is true nothing happens and the key stays stored.
        if (userToOpen != null && !userToOpen.isEmpty()) {
            if (!this.controller.settings.isTvTuner) {
                // Because currentActivity was just set to this screen, the test finishes this
                // screen when its class is exactly the chat, conversation list, group profile,
                // profile or notification list screen, before the new chat opens.
                if (this.controller.currentActivity != null && (this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyPrivateMessageActivity.class.getCanonicalName())
                        || this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyConversationListActivity.class.getCanonicalName()) || this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyGroupProfileActivity.class.getCanonicalName())
                        || this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(ProfileActivity.class.getCanonicalName()) || this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName()))) {
                    finish();
                }
                Intent intentPrivMsg = new Intent(this, MyPrivateMessageActivity.class);
                // 268435456 is 0x10000000, the value of Intent.FLAG_ACTIVITY_NEW_TASK; setFlags
                // replaces any flags already on the intent.
                intentPrivMsg.setFlags(268435456);
                intentPrivMsg.putExtra("EXTRA_TARGET_USER", userToOpen);
                this.startActivity(intentPrivMsg);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("open_privmsg");
                editor.apply();
                // The broadcast asks receivers of SET_CONVERSATION_TAB to select tab 2, as
                // onGroupLinkReceived does.
                Intent intentConversation = new Intent("SET_CONVERSATION_TAB");
                intentConversation.putExtra("EXTRA_TAB", 2);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentConversation);
            }
        }
        // Same screen check as above, but only the tab broadcast is sent; no new screen is
        // started.
        if (prefs.getBoolean("open_conversations", false)) {
            if (!this.controller.settings.isTvTuner) {
                if (this.controller.currentActivity != null && (this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyPrivateMessageActivity.class.getCanonicalName())
                        || this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyConversationListActivity.class.getCanonicalName()) || this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyGroupProfileActivity.class.getCanonicalName())
                        || this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(ProfileActivity.class.getCanonicalName()) || this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName()))) {
                    finish();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("open_conversations");
                editor.apply();
                Intent intentConversation = new Intent("SET_CONVERSATION_TAB");
                intentConversation.putExtra("EXTRA_TAB", 2);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentConversation);
            }
        }
        // Both notification flags open the notification list in a new task, finishing this screen
        // first if it already is that list.
        if (prefs.getBoolean("open_friends_notificationss", false)) {
            if (this.controller.currentActivity != null && this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName())) {
                finish();
            }
            Intent intentNot = new Intent(this, MyNotificationListActivity.class);
            intentNot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentNot);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("open_friends_notificationss");
            editor.apply();
        }
        if (prefs.getBoolean("open_notifications", false)) {
            if (this.controller.currentActivity != null && this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName())) {
                finish();
            }
            Intent intentNot = new Intent(this, MyNotificationListActivity.class);
            intentNot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentNot);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("open_notifications");
            editor.apply();
        }
        // The stored mime, text, single URI and URI set are copied into fields, then a user list
        // (EXTRA_TYPE 5, chooser mode) opens for a result with request code 1007, which
        // onActivityResult handles. With no text and no URI a failure toast shows instead. All
        // five keys are removed in both cases.
        if (prefs.getBoolean("action_send", false)) {
            this.sharedMime = prefs.getString("mime", (String) null);
            this.sharedText = prefs.getString("shared_text", (String) null);
            this.sharedUri = prefs.getString("shared_uri", (String) null);
            this.sharedUris = prefs.getStringSet("shared_uris", (Set) null);
            if (this.sharedText != null || this.sharedUri != null || this.sharedUris != null) {
                Intent intentConversation = new Intent(this, MyUserListActivity.class);
                intentConversation.putExtra("EXTRA_TYPE", 5);
                intentConversation.putExtra("ACTION_CHOSE", true);
                startActivityForResult(intentConversation, 1007);
            } else {
                Toast.makeText(this, "O compartilhamento falhou!", Toast.LENGTH_SHORT).show();
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("action_send");
            editor.remove("mime");
            editor.remove("shared_text");
            editor.remove("shared_uri");
            editor.remove("shared_uris");
            editor.apply();
        }
        // Shows the same invalid link dialog as onGroupLinkReceived, removing the flag first.
        if (prefs.getBoolean("invalid_group_invite", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("invalid_group_invite");
            editor.apply();
            deprecatedDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.invalid_group_token)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        // A pending channel opens only outside the TRANSMISSION and EXIT_TRANSMISSION phases; this
        // method does not clear it, so it is tried again on each resume.
        if (controller.pendingChannel != null) {
            if (controller.phase != AppController.AppPhase.TRANSMISSION && controller.phase != AppController.AppPhase.EXIT_TRANSMISSION) {
                openChannel(controller.pendingChannel);
            }
        }
        // A pending player is recreated without animation from the controller's saved flags and
        // channel; otherwise the existing fragment goes to showFragment, which also clears
        // playerPending.
        if (controller.playerPending) {
            showPlayerFragment(controller.playerFullscreen, controller.playerVideo, controller.playerChannel, false);
        } else {
            showFragment(false);
        }
        Logger2.log("LOCATIONLOG", "MyBaseActivity updateLocation()");
        // Location step: each branch below stops at the first unmet condition and logs under
        // LOCATIONLOG. Missing either location permission turns sharing off and reports 0,0 to the
        // controller.
        if (!this.controller.isLoggedIn()) {
            Logger2.warn("LOCATIONLOG", "updateLocation() -> NOT REGISTERED");
        } else if (!Permission.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION") || !Permission.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            this.controller.settings.serverInfo.setSharingLocation(false, true);
            this.controller.updateLocation(0.0, 0.0);
            Logger2.warn("LOCATIONLOG", "updateLocation() -> NO PERMISSION");
        } else if (!this.controller.isSharingLocation()) {
            Logger2.warn("LOCATIONLOG", "updateLocation() -> NOT SHARING LOCATION");
        } else if (this.controller.locationRequested) {
            // A request from an earlier resume stays open until onPause removes it, so no second
            // request is made.
            Logger2.warn("LOCATIONLOG", "updateLocation() -> LOCATION ALREADY REQUESTED");
        } else {
            AppSettings appSettings = this.controller.settings;
            // && binds tighter than ||, so a fix is fetched when nothing was ever stored
            // (latitude, longitude and time all 0) or when the stored time is older than
            // TEN_MINUTES_MILLIS; e.g. a stored time T and a current time T + TEN_MINUTES_MILLIS +
            // 1 triggers a refresh.
            if (appSettings.lastLatitude == 0.0 && appSettings.lastLongitude == 0.0 && appSettings.lastLocationTime == 0 || System.currentTimeMillis() > appSettings.lastLocationTime + AppSettings.TEN_MINUTES_MILLIS) {
                String locationProvider = "gps";
                boolean networkEnabled = false;
                LocationManager locationManager = this.controller.getLocationManager();
                boolean gpsEnabled = false;
                // If either provider check throws, both flags keep false and location is treated
                // as switched off.
                try {
                    networkEnabled = locationManager.isProviderEnabled("network");
                    gpsEnabled = locationManager.isProviderEnabled(locationProvider);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The network provider is preferred whenever enabled; gps is used only when
                // network is off. With both off, sharing is disabled, 0,0 is reported and
                // locationReady is set before the early return.
                if (networkEnabled) {
                    locationProvider = "network";
                    Logger2.log("LOCATIONLOG", "updateLocation() -> using NETWORK_PROVIDER");
                } else {
                    if (!gpsEnabled) {
                        Logger2.warn("LOCATIONLOG", "updateLocation() -> System location disabled");
                        this.controller.settings.serverInfo.setSharingLocation(false, true);
                        this.controller.updateLocation(0.0, 0.0);
                        this.locationReady = true;
                        return;
                    }
                    Logger2.log("LOCATIONLOG", "updateLocation() -> using GPS_PROVIDER");
                }
                Location last = locationManager.getLastKnownLocation(locationProvider);
                // A last known fix younger than ten minutes is reported directly; otherwise
                // updates are requested with 0 ms and 0 m limits, delivered to the controller, and
                // locationRequested blocks repeat requests until onPause.
                if (last != null && System.currentTimeMillis() < last.getTime() + AppSettings.TEN_MINUTES_MILLIS) {
                    Logger2.log("LOCATIONLOG", new StringBuilder().append("updateLocation() -> using LastKnownLocation ").append(last.getTime()).append(" - curTs: ").append(System.currentTimeMillis()).toString());
                    this.controller.updateLocation(last.getLatitude(), last.getLongitude());
                } else {
                    Logger2.log("LOCATIONLOG", "updateLocation() -> requesting location to system");
                    this.controller.locationRequested = true;
                    locationManager.requestLocationUpdates(locationProvider, 0, 0.0f, this.controller);
                }
            } else {
                Logger2.warn("LOCATIONLOG", "updateLocation() -> LOCATION ALREADY UPDATED");
            }
        }
        this.locationReady = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * Toasts only when the user dismissed the dialog (fromUser); a dismissal from code shows
     * nothing. The connecting and authenticating types each name mainApiUrl in their failure
     * message.
     */
    @Override
    public void onDismiss2(ProgressDialogManager instance, boolean fromUser) {
        if (instance.dialogType == ProgressDialogManager.DialogType.DIALOG_TYPE_CONNECTING) {
            if (fromUser) {
                Toast.makeText(this, "Falha ao conectar no " + this.controller.settings.mainApiUrl, Toast.LENGTH_LONG).show();
            }
        }
        if (instance.dialogType == ProgressDialogManager.DialogType.DIALOG_TYPE_AUTHENTICATING) {
            if (fromUser) {
                Toast.makeText(this, "Falha ao autenticar no " + this.controller.settings.mainApiUrl, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Picks the target screen from the channel string: a "-c" or "-g" suffix opens CallActivity,
     * with EXTRA_GROUP_CALL true only for "-g" (e.g. "123-g" is a group call, "123-c" is not); a
     * room id opens ChatRoomActivity in the TRANSMISSION phase and ClassesActivity2 otherwise;
     * anything else opens BaseVideoActivity. Null or empty strings do nothing.
     */
    public void openChannel(String channelNum) {
        if (channelNum != null && !channelNum.isEmpty()) {
            try {
                Intent chatIntent;
                if (channelNum.endsWith("-c") || channelNum.endsWith("-g")) {
                    chatIntent = new Intent(this, CallActivity.class);
                    chatIntent.putExtra("EXTRA_GROUP_CALL", channelNum.endsWith("-g"));
                } else if (controller.isRoomId(channelNum)) {
                    if (controller.phase.equals(AppController.AppPhase.TRANSMISSION)) {
                        chatIntent = new Intent(this, ChatRoomActivity.class);
                    } else {
                        chatIntent = new Intent(this, ClassesActivity2.class);
                    }
                    chatIntent.putExtra("EXTRA_CHANNEL", channelNum);
                } else {
                    chatIntent = new Intent(this, BaseVideoActivity.class);
                }

                // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target in the task
                // and removes screens above it instead of stacking a duplicate.
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                chatIntent.putExtra("EXTRA_CHANNEL_PRIVATE", controller.privateChannel);
                chatIntent.putExtra("EXTRA_CHANNEL", channelNum);
                startActivity(chatIntent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    public void onLocationPermissionResult() {
    }

    /**
     * Unlike the preference path in onResume, no new-task flag is set here.
     */
    public void openPrivateMessage(String targetUser, boolean isGroup) {
        Intent chatIntent;
        chatIntent = new Intent(this, MyPrivateMessageActivity.class);
        chatIntent.putExtra("EXTRA_TARGET_USER", targetUser);
        chatIntent.putExtra("EXTRA_IS_GROUP", isGroup);
        startActivity(chatIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the share chooser request 1007 with RESULT_OK (-1) continue; the chosen
        // nick and group flag come from the returned intent. Nothing is sent without a nick or a
        // stored mime type.
        if (requestCode != 1007 || resultCode != -1) {
            return;
        }
        String targetUser = data.getStringExtra("nick");
        data.getStringExtra("name");
        boolean isGroup = data.getBooleanExtra("IS_GROUP", false);
        if (targetUser == null || targetUser.isEmpty()) {
            return;
        }
        if (sharedMime == null || sharedMime.isEmpty()) {
            return;
        }
        // Dispatch is by mime prefix: image, audio, video, text/plain and application/pdf; any
        // other type does nothing.
        if (sharedMime.startsWith("image/")) {
            if (sharedUri != null) {
                try {
                    String imagePath = Uri.decode(sharedUri);
                    File archive = new File(imagePath.replace("file://", ""));
                    if (isPrivateAppFile(archive)) {
                        return;
                    }
                    // The image is sent in place, without copying, with mediaType 1 and the file
                    // name as message text; the sequence is allocated before sendMessage.
                    ChatMessage message = new ChatMessage();
                    message.timestamp = AppController.instance.nextId();
                    message.direction = 1;
                    message.targetUser = targetUser;
                    message.isGroup = isGroup;
                    message.mediaUri = archive.getPath();
                    message.optionalText5 = sharedMime;
                    message.mediaSize = (int) archive.length();
                    message.mediaType = 1;
                    message.mediaDownloaded = true;
                    message.message = archive.getName();
                    message.sender = controller.getOwnNick();
                    message.allocateSequence();
                    controller.sendMessage(message, false);
                    try {
                        openPrivateMessage(targetUser, isGroup);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ignored) {
                }
                // Returns after the single-URI case whether it succeeded or not, so sharedUris is
                // ignored whenever sharedUri is set.
                return;
            } else if (sharedUris != null) {
                // Each URI in the set becomes its own message; private or failing files are
                // skipped and the rest still go out, then the chat opens once.
                for (String sharedUri1 : sharedUris) {
                    try {
                        String imagePath = Uri.decode(sharedUri1);
                        File archive = new File(imagePath.replace("file://", ""));
                        if (isPrivateAppFile(archive)) {
                            continue;
                        }
                        ChatMessage message = new ChatMessage();
                        message.timestamp = AppController.instance.nextId();
                        message.direction = 1;
                        message.targetUser = targetUser;
                        message.isGroup = isGroup;
                        message.mediaUri = archive.getPath();
                        message.optionalText5 = sharedMime;
                        message.mediaSize = (int) archive.length();
                        message.mediaType = 1;
                        message.mediaDownloaded = true;
                        message.message = archive.getName();
                        message.sender = controller.getOwnNick();
                        message.allocateSequence();
                        controller.sendMessage(message, false);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                return;
            }
            try {
                openPrivateMessage(targetUser, isGroup);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (sharedMime.startsWith("audio/")) {
                // The extension comes from the mime type, e.g. audio/mpeg gives mp3; an unknown
                // type is rejected with a toast.
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(sharedMime);
                if (extension == null) {
                    Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file = new File(Uri.decode(sharedUri).replace("file://", ""));
                if (isPrivateAppFile(file)) {
                    Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Files outside the download directory are copied into it as
                // "<target>_<id>.<ext>", e.g. user1_42.mp3; a copy failure aborts without sending.
                // Duration is read from the file that is finally sent.
                String dir = FileUtils.getDownloadDir(this);
                File downloadDir = new File(dir);
                downloadDir.mkdirs();
                String filename = String.format("%s_%d.%s", targetUser, AppController.instance.nextId(), extension);
                File archive = new File(downloadDir, filename);
                if (!file.getPath().startsWith(dir)) {
                    try {
                        FileUtils.copyFile(file, archive);
                        file = archive;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                int duration = FileUtils.getMediaDuration(file);
                ChatMessage message = new ChatMessage();
                message.timestamp = AppController.instance.nextId();
                message.direction = 1;
                message.targetUser = targetUser;
                message.isGroup = isGroup;
                message.mediaUri = file.getPath();
                message.optionalText5 = sharedMime;
                message.mediaDuration = duration;
                message.mediaSize = (int) file.length();
                message.mediaType = 2;
                message.mediaDownloaded = true;
                message.message = file.getName();
                message.sender = controller.getOwnNick();
                message.allocateSequence();
                controller.sendMessage(message, false);
                try {
                    openPrivateMessage(targetUser, isGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (sharedMime.startsWith("video/")) {
                // On Lollipop and newer the shared file is copied into the video directory's temp
                // folder as "<ownNick>_<id>.mp4", then compressed into the video directory under
                // the same name without ".mp4", and the finished file goes to sendMediaFile. Here
                // sharedUri is used as a plain path without decoding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String filename = String.format("%s_%d.%s", controller.getOwnNick(), AppController.instance.nextId(), "mp4");
                    String compressedFilename = filename.replace(".mp4", "");
                    String videoDir = FileUtils.getVideoDir(this);
                    File file = new File(sharedUri);
                    if (isPrivateAppFile(file)) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File archive = new File(videoDir + "/temp", filename);
                    try {
                        FileUtils.copyFile(file, archive);
                        // The numeric argument after compressedFilename evaluates to 2000 * 1000 *
                        // 450 / 1000 = 900000; the product peaks at 900000000, within int range.
                        VideoCompressTask task = new VideoCompressTask(this, new VideoCompressTask.CompressionListener() {
                            @Override
                            public void onCompressionStart(String source) {
                            }

                            @Override
                            public void onCompressionFailed(String source) {
                                Toast.makeText(BaseActivity.this, "Falhou", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCompressionFinished(String source, MediaController.Status info) {
                                if (source != null) {
                                    sendMediaFile(source, targetUser, isGroup);
                                }
                            }

                            @Override
                            public void onCompressionCancelled(String source) {
                                Toast.makeText(BaseActivity.this, "Cancelado", Toast.LENGTH_SHORT).show();
                            }
                        }, archive, videoDir, compressedFilename, 2000 * 1000 * 450 / 1000, 800);
                        task.execute();
                    } catch (IOException e) {
                        // If the copy fails, the error is printed and no compression or message
                        // follows.
                        e.printStackTrace();
                    }
                } else if (sharedUri != null && !isPrivateAppFile(new File(sharedUri))) {
                    // Older versions send the shared file directly when it lies outside the app's
                    // data directory.
                    sendMediaFile(sharedUri, targetUser, isGroup);
                }
            } else if (sharedMime.startsWith("text/plain")) {
                // Text is not sent here: the chat opens with the shared text passed as
                // EXTRA_MESSAGE.
                try {
                    Intent intent = new Intent(this, MyPrivateMessageActivity.class);
                    intent.putExtra("EXTRA_TARGET_USER", targetUser);
                    intent.putExtra("EXTRA_IS_GROUP", isGroup);
                    intent.putExtra("EXTRA_MESSAGE", sharedText);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // PDFs follow the audio steps (extension check, private file check, copy into the
                // download directory) but send with mediaType 5, no duration and no mime text.
                if (sharedMime.startsWith("application/pdf")) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(sharedMime);
                    if (extension == null) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    File file = new File(Uri.decode(sharedUri).replace("file://", ""));
                    if (isPrivateAppFile(file)) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String dir = FileUtils.getDownloadDir(this);
                    File downloadDir = new File(dir);
                    downloadDir.mkdirs();
                    String filename = String.format("%s_%d.%s", targetUser, AppController.instance.nextId(), extension);
                    File archive = new File(downloadDir, filename);
                    if (!file.getPath().startsWith(dir)) {
                        try {
                            FileUtils.copyFile(file, archive);
                            file = archive;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                    ChatMessage message = new ChatMessage();
                    message.timestamp = AppController.instance.nextId();
                    message.direction = 1;
                    message.targetUser = targetUser;
                    message.isGroup = isGroup;
                    message.mediaUri = file.getPath();
                    message.mediaSize = (int) file.length();
                    message.mediaType = 5;
                    message.mediaDownloaded = true;
                    message.message = file.getName();
                    message.sender = controller.getOwnNick();
                    message.allocateSequence();
                    controller.sendMessage(message, false);
                    try {
                        openPrivateMessage(targetUser, isGroup);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve symbolic links and "..", against the app's data
     * directory. With a data dir of /data/user/0/pkg, the dir itself and /data/user/0/pkg/files/a
     * match, while /data/user/0/pkg2/a does not because a separator must follow the prefix. If
     * either path cannot be resolved the file counts as private and is refused.
     */
    private boolean isPrivateAppFile(File file) {
        try {
            String path = file.getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Copies the video into the video directory unless its path already starts there, deleting the
     * source afterwards when its path contains "myiptv_transcode_file", then sends it with
     * mediaType 3 and its measured duration and opens the chat.
     */
    public void sendMediaFile(String path, String targetUser, boolean isGroup) {
        File file = new File(path);
        String videoDir = FileUtils.getVideoDir(this);
        File downloadDir = new File(videoDir);
        downloadDir.mkdirs();
        String filename = String.format("%s_%d.%s", controller.getOwnNick(), AppController.instance.nextId(), ".mp4");
        File archive = new File(downloadDir, filename);
        if (!path.startsWith(videoDir)) {
            try {
                FileUtils.copyFile(file, archive);
                if (file.getAbsolutePath().contains("myiptv_transcode_file")) {
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = archive;
        }

        int duration = FileUtils.getMediaDuration(file);
        ChatMessage message = new ChatMessage();
        message.timestamp = AppController.instance.nextId();
        message.direction = 1;
        message.targetUser = targetUser;
        message.isGroup = isGroup;
        message.mediaUri = file.getPath();
        message.mediaSize = (int) file.length();
        message.mediaType = 3;
        message.mediaDuration = duration;
        message.mediaDownloaded = true;
        message.message = file.getName();
        message.sender = controller.getOwnNick();
        message.allocateSequence();
        controller.sendMessage(message, false);
        try {
            openPrivateMessage(targetUser, isGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
