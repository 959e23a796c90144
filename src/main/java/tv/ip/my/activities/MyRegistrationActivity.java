package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.ui.listeners.RegistrationRetryListener;
import app.ui.listeners.PhoneRegisterClickListener;
import app.ui.listeners.ResendDialogCloseListener;
import app.ui.listeners.InvitationFinishListener;
import app.ui.listeners.RegistrationConfirmListener;
import app.ui.listeners.LocationSettingsListener;
import app.ui.listeners.NickDuplicateNotifier;
import app.ui.listeners.InvalidNickNotifier;
import app.ui.listeners.InvitationCodeErrorNotifier;
import app.ui.listeners.RegistrationErrorTask;
import app.ui.listeners.GenderSubmitCallback;
import app.ui.listeners.DismissRegistrationDialogListener;
import app.call.audio.NotificationController;
import app.call.audio.ApiException;
import app.call.audio.ApiClient;
import app.call.audio.JsonResponseCallback;
import app.call.audio.UserAccount;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.AppController;
import app.call.audio.AppSettings;
import app.chat.ui.DatePickerDialog2;
import app.util.AnalyticsTracker;
import app.util.ProgressDialogManager;
import app.util.Logger2;
import app.util.ChatClient;
import app.util.ChatNotification;
import app.util.SimpleTextWatcher;
import app.util.BaseChatActivity;
import app.storage.UserConfDb;
import app.storage.ChatDatabase;
import app.cache.DefaultPageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.permission.PermissionListener;

/**
 * Implements DismissListener so the progress dialogs created here report their end to onDismiss2,
 * and OnDateSetListener so the birth date picker fragment reports the chosen date to onDateSet.
 */
public class MyRegistrationActivity extends BaseChatActivity implements ProgressDialogManager.DismissListener,
        DatePickerDialog2.OnDateSetListener {

    /**
     * Per-country limits read from phone_code.json in initViews and stored in phoneRules under the
     * country's e164 code; the zero and false values here are always overwritten there by the
     * file's values or by the defaults 4, 16 and true.
     */
    public class PhoneRule {
        public int minDigits = 0;
        public int maxDigits = 0;
        public boolean enableCall = false;
    }

    /**
     * The alert dialog currently tracked; showMessageDialog, the resend dialog and the retry
     * dialog dismiss it before storing their own, so those dialogs replace each other instead of
     * stacking.
     */
    public AlertDialog currentDialog;
    public static final int defaultFlag = 0;

    /**
     * Holds the typed digits while submitPhoneRegistration checks them, then the formatted number
     * such as "+55 11987654321" that is sent to the server and shown on the SMS page.
     */
    public String phoneNumber;
    /**
     * Country code of the last submitted number; the resend dialog looks it up in phoneRules to
     * decide whether the call button is shown.
     */
    public int countryCode;
    /**
     * phoneCodes, isoCodes and countriesJson are filled in the same loop in initViews, so one
     * index names the same country in all three; findPhoneCodeIndex returns that shared index.
     */
    public List<Integer> phoneCodes;
    public JSONArray countriesJson;
    /**
     * Keyed by e164 code; a code of 0 gets no entry, and submitPhoneRegistration falls back to 4
     * to 16 digits for any code without an entry.
     */
    public Map<Integer, PhoneRule> phoneRules;
    public List<String> isoCodes;

    /**
     * currentStep is only set by showStep; previousStep is the page shown before it and is read by
     * onBackPressed and the login switch links to go back to SMS_CONFIRM.
     */
    public RegistrationStep currentStep;
    public RegistrationStep previousStep;
    public ViewAnimator loginViewAnimator;

    /**
     * Progress dialog of the request in flight; every submit calls cancelPendingRequest before
     * replacing it, and the server callbacks call it again to close the dialog when the answer
     * arrives.
     */
    public ProgressDialogManager dialogRequest;

    // Terms
    public boolean termsRequested = false;

    // Invitation code
    public EditText invitationCodeInput;
    public ProgressBar progressInvitation;
    /**
     * Invitation code lookup, posted on invitationHandler one second after the last edit; each
     * edit removes the pending post first, so only the final text is checked.
     */
    public Runnable invitationCheckTask;
    /**
     * Created with the activity, so posted tasks run on the thread that built it, the main thread
     * here.
     */
    public Handler invitationHandler = new Handler();
    public TextView errorInvitation;

    // SMS
    public boolean smsCodeSent = false;

    // Register
    public EditText phoneCountrySelector;
    public EditText phoneDdiInput;
    public EditText phoneRegisterInput;
    public Button phoneRegisterBtn;

    // SMS Confirm
    public TextView phoneNumberLabel;
    public EditText smsCodeInput;
    public Button smsConfirmBtn;
    public TextView smsResentTxt;
    /**
     * Replaced on each successful code request with a 60-second or server-given countdown;
     * onRegistrationConfirmed cancels it once the code is accepted.
     */
    public ResendTimer resendTimer;

    // Registration
    public EditText registerNick;
    public EditText registerName;
    public EditText registerPassword;
    public EditText registerNameThirdPart;
    public EditText registerNickThirdPart;
    public Button registerNextBtn;
    public Button registerSubmitThirdPart;
    public TextView txtBirthDate;
    public AppCompatSpinner genderSpinner;
    public EditText customGenderInput;
    public SwitchCompat locationSwitch;
    public TextView nickErrorTxt;
    public ProgressBar nickProgress;

    // Login
    public EditText loginProjectInput;
    public EditText loginProjectPassword;
    public Button loginProjectSubmit;

    // TV Login
    public EditText loginTvUser;
    public EditText loginTvPassword;
    public EditText loginTvServer;
    public SwitchCompat dataEconomySwitch;
    public Button loginTvSubmit;

    // Third part Login
    public EditText thirdPartLoginInput;
    public EditText thirdPartLoginPassword;
    public Button thirdPartLoginSubmit;
    public ScrollView thirdPartScrollView;
    public TextView thirdPartSwitchToLogin;
    public View thirdPartRootView;
    /**
     * Appended to every third-party nick, both for the availability check and for the registration
     * request; loaded from resources in initViews.
     */
    public String nickSuffix = "";

    /**
     * Chooses the name_pt or name_en country name from phone_code.json when the DDI watcher fills
     * the country field.
     */
    public boolean usePortuguese = false;
    /**
     * Counts taps on the third-party page root; from the tenth tap on the switch to the project
     * login is enabled.
     */
    public int thirdPartTapCount = 0;

    // Nick check
    public Handler nickHandler = new Handler();
    /**
     * Each nick field has its own handler and task, so removeCallbacks for one field never cancels
     * the other field's pending check.
     */
    public Handler thirdPartNickHandler = new Handler();
    public Runnable nickCheckTask;
    public Runnable thirdPartNickCheckTask;
    public TextView thirdPartNickErrorTxt;
    public ProgressBar thirdPartNickProgress;
    public TextWatcher nickWatcher;
    public TextWatcher thirdPartNickWatcher;
    public SimpleTextWatcher ddiWatcher;

    /**
     * Set to PHONE or LOGIN by showStep and cleared once the SIGN_UP event is logged at
     * INVITATION_CODE; goToMain logs SIGN_UP only while it is still set, so one flow logs the
     * event once.
     */
    public AnalyticsTracker.LoginType loginType = null;
    /**
     * Turns true once a create page is shown and is sent as newUser with SIGN_UP; initViews resets
     * it to false.
     */
    public boolean isNewUser = false;

    /**
     * gender keeps its last value between profile submits; birthDate 0 means no date is chosen and
     * blocks the profile submit.
     */
    public String gender = "";
    public long birthDate = 0L;

    /**
     * Shows the nick status line with the given color and text; called by the nick watcher and by
     * the availability callbacks after they return to the UI thread.
     */
    public static void showNickHint(MyRegistrationActivity registrationActivity, int colorRes, int messageRes) {
        registrationActivity.nickErrorTxt.setText(registrationActivity
                .getString(messageRes));
        registrationActivity.nickErrorTxt.setTextColor(AppController.getColor(
                registrationActivity, colorRes));
        registrationActivity.nickErrorTxt.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the location switch: it zeroes lastLocationTime and stores the sharing flag, then
     * either offers to open the location settings when sharing is on but the controller reports no
     * usable provider, or, when sharing is off, clears the shared position.
     */
    public static void handleLocationToggle(MyRegistrationActivity registrationActivity) {
        boolean sharingLocation = registrationActivity.locationSwitch.isChecked();
        AppSettings settings = registrationActivity.controller.settings;
        settings.lastLocationTime = 0L;
        settings.serverInfo.setSharingLocation(sharingLocation, true);
        if (sharingLocation) {
            if (!registrationActivity.controller.canEnableLocation()) {
                Log.v("Registration", "getLocation: NO LOCATION PROVIDER ENABLED");
                // Any RuntimeException from building or showing the dialog is printed and dropped;
                // the sharing flag stored above stays as set.
                try {
                    registrationActivity.currentDialog = new AlertDialog.Builder(
                            registrationActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(
                                    "Localização desabilitada, deseja habilitar?")
                            .setPositiveButton(
                                    "Ok",
                                    new LocationSettingsListener(
                                            registrationActivity))
                            .setNegativeButton(
                                    "Cancelar",
                                    new RegistrationConfirmListener(
                                            registrationActivity))
                            .create();
                    // The dialog is only shown while the activity window still exists.
                    if (!registrationActivity.isActivityGone())
                        registrationActivity.currentDialog.show();

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.v("Registration", "clearLocation");
            // Sends longitude and latitude 0.0 through LocalBroadcastManager, so only receivers
            // registered in this process for SET_LOCATION get the clear request.
            Intent intent = new Intent("SET_LOCATION");
            intent.putExtra("EXTRA_LONGITUDE", 0.0);
            intent.putExtra("EXTRA_LATITUDE", 0.0);

            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(registrationActivity).sendBroadcast(intent);
        }
    }

    /**
     * Same pattern as showNickHint for the invitation code status line; the caller picks color and
     * text, and the invitation check uses the error color for a 404.
     */
    public static void showInvitationHint(MyRegistrationActivity registrationActivity, int colorRes, int messageRes) {
        registrationActivity.errorInvitation.setText(registrationActivity
                .getString(messageRes));
        registrationActivity.errorInvitation.setTextColor(AppController
                .getColor(registrationActivity, colorRes));
        registrationActivity.errorInvitation
                .setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern as showNickHint for the third-party nick status line, used by its watcher and
     * availability callbacks.
     */
    public static void showThirdPartNickHint(MyRegistrationActivity registrationActivity, int colorRes, int messageRes) {
        registrationActivity.thirdPartNickErrorTxt
                .setText(registrationActivity.getString(messageRes));
        registrationActivity.thirdPartNickErrorTxt
                .setTextColor(AppController.getColor(registrationActivity,
                        colorRes));
        registrationActivity.thirdPartNickErrorTxt.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isLoginSkipped() {
        return true;
    }

    @Override
    public boolean requiresLogin() {
        // Delegates to the controller; onCreate starts a session only when this is true, and a
        // declined terms result restarts the session only when it is true.
        return controller.needsLogin();
    }

    @Override
    public EmptyCallbackListener createCallbackListener() {
        // Account event listener handed to the base activity: an authentication failure shows a
        // dialog, and onTokenChanged writes a received code into the SMS field.
        return new EmptyCallbackListener(this) {
            @Override
            public void onAuthFailed() {
                MyRegistrationActivity.this.showMessageDialog(MyRegistrationActivity.this.getString(R.string.app_name),
                        "Falha na autenticação");
            }

            // the code of an SMS read by MyiptvSMSReceiver fills the SMS step
            @Override
            public void onTokenChanged(final String code) {
                // Posting through runOnUiThread keeps the EditText update on the main thread,
                // whatever thread calls onTokenChanged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        smsCodeInput.setText(code);
                    }
                });
            }
        };
    }

    @Override
    public void startSession() {
        // Chooses the first page for the current account: CREATE_ACCOUNT when the controller says
        // the account still needs creating, CREATE_PROFILE when need_complete_profile_key is true,
        // and the main screen otherwise.
        controller.clearPendingRegistration();
        RegistrationStep step;

        if (controller.needsAccountCreation()) {
            step = RegistrationStep.CREATE_ACCOUNT;
        }
        else {
            int INIT_ACCEPTED_TERMS = AppSettings.initFlag;
            ChatDatabase db = ChatDatabase.instance;

            // The flag is set true by onNotificationReceived after the nick is registered; a null
            // value, meaning never set, is treated like false.
            Boolean pendingProfile = db.getBooleanSetting("need_complete_profile_key");

            if (pendingProfile == null || !pendingProfile) {
                String userName = controller.settings.serverInfo.userName;
                // An account with no display name gets its nick as name before the main screen,
                // e.g. nick "ana_1" with an empty userName ends with userName "ana_1".
                if (userName == null || userName.isEmpty()) {
                    UserAccount serverInfo = controller.settings.serverInfo;
                    serverInfo.setUserName(serverInfo.nick, true);
                }

                goToMain();
                return;
            }
            else {
                step = RegistrationStep.CREATE_PROFILE;
            }
        }

        // Only reached for the two create pages; the main screen path returns above.
        showStep(step);
    }

    @Override
    public void onGuestRegistered(String appName, String user, String token, ChatNotification notification, ApiException exception) {
        // Result of a guest registration: a missing appName, user or token shows a toast and stays
        // on the page, a complete result stores the account as a guest, and an exception shows the
        // invalid user dialog.
        cancelPendingRequest();

        if (exception == null) {

            if (appName == null || user == null || token == null) {

                if (!isActivityGone()) {
                    // show a toast with an error message
                    Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            } else {

                // saveUserAndTerms returns the terms version read before ChatDatabase is rebuilt
                // and makes the new account current.
                String acceptedTerms = saveUserAndTerms(appName, user, token);
                // The guest flag is stored on the new account object that saveUserAndTerms just
                // placed in serverInfo, so it must run after that call.
                controller.settings.serverInfo.setGuest(true, true);

                // show the loading screen
                showStep(RegistrationStep.LOADING);

                // wait 500ms and continue the session
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The terms version saved under the previous database instance is written
                        // into the new one, so an acceptance made before signing in still counts
                        // and goToMain does not ask again.
                        controller.clearTermsRequest();
                        ChatDatabase db = ChatDatabase.instance;
                        db.setStringSetting("accepted_terms_version", acceptedTerms);

                        // startSession now sees the new account and goes to a create page or to
                        // the main screen.
                        startSession();
                    }
                }, 500l);
            }
        } else {
            showMessageDialog("", getResources().getString(R.string.dialog_invalid_user));
        }
    }

    @Override
    public void onDateSet(long millis) {
        // A date later than now shows an error on the UI thread and keeps the old birthDate; 0
        // clears the label; any other value is shown in the device locale's long date format.
        if (millis > Calendar.getInstance().getTimeInMillis()) {
            MyRegistrationActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyRegistrationActivity.this.showMessageDialog("", MyRegistrationActivity.this.getResources().getString(R.string.negative_birth_date_message));
                }
            });
            return;
        }
        this.birthDate = millis;
        if (millis == 0L) {
            MyRegistrationActivity.this.txtBirthDate.setText("");
            return;
        }
        DateFormat df_date = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        MyRegistrationActivity.this.txtBirthDate.setText((CharSequence)df_date.format(Long.valueOf(millis)));
    }

    /**
     * Grant applies the switch through handleLocationToggle; denial stores sharing off and
     * unchecks the switch, so the stored setting and the switch agree.
     */
    public PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            MyRegistrationActivity.handleLocationToggle(MyRegistrationActivity.this);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            MyRegistrationActivity.this.controller.settings.serverInfo.setSharingLocation(false, true);
            MyRegistrationActivity.this.locationSwitch.setChecked(false);
        }
    };

    @Override
    public void onMediaMessage(String userName, String avatarId, String email, String phone, String contactNick, String locationHash, String contactColor, boolean notifyStream, ChatNotification notification, ApiException error) {
        // Answer to the user info request: a known user name means the account is complete, no
        // name means it must be created, and an error offers a retry.
        cancelPendingRequest();

        if(error == null) {
            // A stored user name means the account is complete, so the name, guest flag and the
            // avatar, email and phone that are present are saved before the main screen opens.
            if (userName != null && !userName.isEmpty()) {
                this.controller.settings.serverInfo.setUserName(userName, true);
                this.controller.settings.serverInfo.setGuest(notification.fromSelf, true);
                if (avatarId != null) {
                    this.controller.settings.serverInfo.setAvatarId(avatarId, true);
                }
                if (email != null) {
                    this.controller.settings.serverInfo.setEmail(email, true);
                }
                if (phone != null) {
                    String phoneNumber = phone;
                    // A leading "+" is dropped before saving, e.g. "+5511987654321" is stored as
                    // "5511987654321".
                    if (phone.startsWith("+")) {
                        phoneNumber = phone.substring(1);
                    }
                    this.controller.settings.serverInfo.setPhoneNumber(phoneNumber, true);
                }
                goToMain();
                return;
            }
            // No user name: the account still needs creating. A suggested nick is placed in the
            // field and locked, and the nick watcher is removed first so setting the text does not
            // start an availability check.
            String suggestedNick = this.controller.getSuggestedNick();
            if (suggestedNick != null && !suggestedNick.isEmpty()) {
                this.registerNick.removeTextChangedListener(this.nickWatcher);
                this.registerNick.setEnabled(false);
                this.registerNick.setActivated(false);
                this.registerNick.setFocusable(false);
                this.registerNick.setText(suggestedNick);
                this.registerName.requestFocus();
            }
            showStep(RegistrationStep.CREATE_ACCOUNT);

        } else {
            try {
                // The error payload is read as a JSON array of field and cause items for
                // handleServerErrors; a parse failure is printed and the retry dialog below is
                // still built.
                JSONArray response = new JSONArray(error.payload.toString());
                // loop error
                MyRegistrationActivity.this.handleServerErrors(response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(currentDialog != null) currentDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getResources().getString(R.string.dialog_server_error));

            // Retry repeats the user info request with the stored login user and password and 0, 0
            // as coordinates, under a new progress dialog with a 60000 timeout.
            builder.setNegativeButton("Tentar novamente", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
                    MyRegistrationActivity.this.cancelPendingRequest();
                    MyRegistrationActivity.this.dialogRequest = ProgressDialogManager.create(MyRegistrationActivity.this, MyRegistrationActivity.this, dialogType, 60000);
                    ProgressDialogManager.show(MyRegistrationActivity.this.dialogRequest, MyRegistrationActivity.this);
                    ChatClient _chatClient = MyRegistrationActivity.this.chatClient;
                    String userName = MyRegistrationActivity.this.controller.getLoginUser();
                    String password = MyRegistrationActivity.this.controller.getLoginPassword();
                    _chatClient.client.getUserInfoByLocation(userName, password, 0, 0);
                }
            });

            // The retry dialog becomes currentDialog, so a later message dialog replaces it.
            if (!isActivityGone()) currentDialog = builder.show();
        }
    }

    public final void showStep(RegistrationStep step) {
        // Updates the analytics state for the step before switching pages: phone and third-party
        // pages set loginType PHONE, login pages set LOGIN, create pages set isNewUser, and
        // INVITATION_CODE logs SIGN_UP with the type and newUser and then clears loginType.
        switch (step) {
            case PHONE_REGISTER:
            case THIRD_PART_REGISTER:
                loginType = AnalyticsTracker.LoginType.PHONE;
                break;

            case CREATE_ACCOUNT:
            case CREATE_PROFILE:
            case CREATE_THIRD_PART_ACCOUNT:
                isNewUser = true;
                break;

            case INVITATION_CODE:
                // log the sign up once the registration flow reaches the invitation code
                if (loginType != null) {
                    AnalyticsTracker tracker = controller.getAnalytics();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", loginType.label);
                    bundle.putBoolean("newUser", isNewUser);
                    tracker.logEvent(AnalyticsTracker.AnalyticsEvent.SIGN_UP, bundle);
                }
                loginType = null;
                break;

            case LOGIN:
            case TV_LOGIN:
            case TV_MULTI_LOGIN:
                loginType = AnalyticsTracker.LoginType.LOGIN;
                break;

            default:
                break;
        }

        // previousStep is overwritten on every call, even when the same step is shown again, so
        // showing SMS_CONFIRM twice leaves previousStep as SMS_CONFIRM.
        previousStep = currentStep;
        currentStep = step;

        // step.index must match the child order of the layout's ViewAnimator.
        loginViewAnimator.setDisplayedChild(step.index);
    }

    /**
     * Dismisses the dialog only while the window exists but always drops the reference, so the
     * next submit starts with no dialog tracked.
     */
    public final void cancelPendingRequest() {
        if (dialogRequest != null) {
            if (!isActivityGone()) {
                dialogRequest.dismiss();
            }

            dialogRequest = null;
        }
    }

    public final void goToMain() {
        int INIT_ACCEPTED_TERMS = AppSettings.initFlag;
        ChatDatabase db = ChatDatabase.instance;

        // A null version means terms were never accepted; openTermsScreen starts the terms
        // activity and its OK result in onActivityResult calls goToMain again.
        String acceptedTerms = db.getStringSetting("accepted_terms_version");

        if (acceptedTerms == null) {
            // first access terms and conditions!
            openTermsScreen(null, null);
        }
        else {

            // loginType is still set only when INVITATION_CODE was not shown in this flow, so
            // SIGN_UP is logged once.
            if (loginType != null) {
                AnalyticsTracker tracker = controller.getAnalytics();
                Bundle bundle = new Bundle();
                bundle.putString("type", loginType.label);
                bundle.putBoolean("newUser", isNewUser);
                tracker.logEvent(AnalyticsTracker.AnalyticsEvent.SIGN_UP, bundle);
            }

            String sip = null;
            // A SIP channel is taken only when the launching intent carries SINGLE_AUTH_EXTRA, and
            // the text "null" is ignored like a missing value.
            if ((getIntent().hasExtra("SINGLE_AUTH_EXTRA"))) {
                sip = getIntent().getStringExtra("SIP_CHANNEL");
            }
            if (sip != null && !sip.equalsIgnoreCase("null")) {
                controller.pendingChannel = sip;
            }
            // the signed-in account's services and engine, as a start with a saved account has them
            controller.initServices();
            // NEW_TASK with CLEAR_TASK starts the main screen in a cleared task, and finish also
            // ends this activity.
            Intent intent = new Intent(this, MyMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // The tutorial is opened while this activity is still alive, before finish.
            controller.openTutorial(this);
            finish();
        }
    }

    // Login
    public void submitProjectLogin() {
        // Nick and password each need at least 3 characters; the inputs are then locked until
        // onRegistrationActivated or a dismissed progress dialog on the LOGIN page unlocks them.
        String nick = loginProjectInput.getText().toString();
        String password = loginProjectPassword.getText().toString();

        if (nick.length() < 3) {
            showMessageDialog("", getResources().getString(R.string.dialog_nick_short));
            return;
        }

        if (password.length() < 3) {
            showMessageDialog("", getResources().getString(R.string.dialog_password_short));
            return;
        }

        loginProjectInput.setEnabled(false);
        loginProjectPassword.setEnabled(false);
        loginProjectSubmit.setEnabled(false);

        ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;

        cancelPendingRequest();

        dialogRequest = ProgressDialogManager.create(this, this, dialogType, 60000);
        ProgressDialogManager.show(dialogRequest, this);

        // chatClient.register sends the nick and password pair.
        chatClient.register(nick, password);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the project login field's window token.
        imm.hideSoftInputFromWindow(loginProjectInput.getWindowToken(), 0);
    }

    public void submitThirdPartLogin() {
        // User and password only need to be non-empty here; the form is locked and
        // onThirdPartyRegistration unlocks it on every outcome.
        String user = thirdPartLoginInput.getText().toString();
        String password = thirdPartLoginPassword.getText().toString();

        if (user.length() < 1) {
            showMessageDialog("", getResources().getString(R.string.dialog_invalid_third_part_user));
            return;
        }

        if (password.length() < 1) {
            showMessageDialog("", getResources().getString(R.string.dialog_password_short));
            return;
        }

        thirdPartLoginInput.setEnabled(false);
        thirdPartLoginPassword.setEnabled(false);
        thirdPartLoginSubmit.setEnabled(false);

        ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;

        cancelPendingRequest();

        dialogRequest = ProgressDialogManager.create(this, this, dialogType, 60000);
        ProgressDialogManager.show(dialogRequest, this);

        String appNameId = getString(R.string.app_name_id);
        NotificationController client = chatClient.client;
        // Posts {"id", "password"} as JSON to /registration followed by the app_name_id resource,
        // with the NOTIFICATION_REGISTRATION_THIRD_PART type.
        String path = "/registration/" + appNameId;
        JSONObject body = new JSONObject();
        try {
            body.put("id", user);
            body.put("password", password);
            client.sendPost(null, path, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), body.toString()),
                    ChatNotification.NotificationType.NOTIFICATION_REGISTRATION_THIRD_PART, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginProjectInput.getWindowToken(), 0);
    }

    public final void handleServerErrors(JSONArray response) {

        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject error = response.getJSONObject(i);
                if (error.has("field") && error.has("cause")) {

                    // An unknown device_id, or any item whose cause is wrong credentials whatever
                    // its field, clears the stored credentials, restarts the app, finishes this
                    // activity and stops the loop.
                    if (error.getString("field").equalsIgnoreCase("device_id") && error.getString("cause").equalsIgnoreCase("not found")) {

                        controller.settings.serverInfo.clearCredentials();
                        controller.restartApp(this);
                        finish();
                        return;
                    }

                    if (error.getString("cause").equals("wrong credentials")) {
                        controller.settings.serverInfo.clearCredentials();
                        controller.restartApp(this);
                        finish();
                        return;
                    }

                    // Nick causes: duplicate and invalid each post their notifier to the UI
                    // thread; any other cause shows the generic 101 error dialog.
                    if (error.getString("field").equals("nick")) {
                        if (error.getString("cause").equals("duplicate")) {
                            runOnUiThread(new NickDuplicateNotifier(this));
                        } else if (error.getString("cause").equals("invalid")) {
                            runOnUiThread(new InvalidNickNotifier(this));
                        } else {
                            String error_unknow_message = getString(R.string.unknow_error_101);
                            showMessageDialog("", error_unknow_message);
                        }
                    }

                    // An expired token is reported on the UI thread through
                    // InvitationCodeErrorNotifier.
                    if (error.getString("field").equals("token") && error.getString("cause").equals("expired")) {
                        runOnUiThread(new InvitationCodeErrorNotifier(this));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading the array, such as an element that is not an object,
            // ends the loop and posts RegistrationErrorTask to the UI thread.
            e.printStackTrace();
            runOnUiThread(new RegistrationErrorTask(this));
        }
    }

    /**
     * Countdown for the resend link: while it runs the link shows the seconds left and ignores
     * taps; when it ends the link is tappable again and smsCodeSent is cleared, so the phone
     * button sends a new request instead of jumping to SMS_CONFIRM.
     */
    public class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The finished text is HTML from resources; setClickable(true) lets the resend dialog
            // open again.
            String smsConfirmResend = getString(R.string.loginSmsConfirmResendTxt2);
            smsResentTxt.setText(Html.fromHtml(smsConfirmResend));
            smsResentTxt.setClickable(true);
            smsCodeInput.setEnabled(true);
            smsCodeSent = false;

            // Any progress dialog still showing is closed as well.
            cancelPendingRequest();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String countdown = getString(R.string.loginSmsConfirmResendTxt);
            // Whole seconds are shown with the remainder cut off, e.g. 59500 ms left shows 59.
            countdown = String.format(countdown, millisUntilFinished / 1000L);
            smsResentTxt.setText(Html.fromHtml(countdown));
            smsResentTxt.setClickable(false);
        }
    }

    public void submitPhoneRegistration(boolean enableCall) {
        // Validates country code and number, formats the number, locks the inputs and asks the
        // server to send a code by SMS or call; each failed check shows a dialog and returns with
        // the inputs still enabled.
        String ddi = this.phoneDdiInput.getText().toString();
        phoneNumber = phoneRegisterInput.getText().toString();
        // Everything but digits and square brackets is stripped from both inputs, e.g. "(11)
        // 98765-4321" becomes "11987654321".
        phoneNumber = phoneNumber.replaceAll("[^0-9\\[\\]]", "");
        ddi = ddi.replaceAll("[^0-9\\[\\]]", "");

        // rule01: remove a first '0' if present
        if(ddi.length() > 0 && ddi.charAt(0) == '0'){
            // Only one leading zero is removed, e.g. "055" becomes "55" and "0055" becomes "055".
            ddi = ddi.substring(1);
        }
        // rule02: check the ddi length and that it is known
        String message;
        // The code must have 1 to 3 characters and match a country in phone_code.json; a code that
        // fails to parse skips the lookup and continues.
        if(ddi.length() >= 1 && ddi.length() <= 3) {
            // check if ddi is present
            try {
                int index = findPhoneCodeIndex(Integer.parseInt(ddi));
                if (index < 0) {
                    message = getResources().getString(R.string.dialog_invalid_phone_ddi);
                    showMessageDialog("", message);
                    return;
                }
            } catch (Exception e) {}
        }
        else{
            message = getResources().getString(R.string.dialog_invalid_phone_ddi);
            showMessageDialog("", message);
            return;
        }
        // rule:03 remove a leading '0'
        if(phoneNumber.length() > 0 && phoneNumber.charAt(0) == '0') {
            // One leading zero of the number is dropped, e.g. "011987654321" becomes
            // "11987654321".
            phoneNumber= phoneNumber.substring(1);
        }

        // rule:04 check phone length
        int minDigits = 4;
        int maxDigits = 16;

        try {
            int iDDI = Integer.parseInt(ddi);

            if (phoneRules.containsKey(iDDI)) {
                minDigits = phoneRules.get(iDDI).minDigits;
                maxDigits = phoneRules.get(iDDI).maxDigits;
            }
        } catch (Exception e) {}


        // Example: a rule with minDigits 10 and maxDigits 11 accepts "11987654321" with 11 digits
        // and rejects "1198765" with 7.
        if (phoneNumber.length() < minDigits || phoneNumber.length() > maxDigits) {
            message = getResources().getString(R.string.dialog_invalid_phone);
            showMessageDialog("", message);
            return;
        }

        // Button and number field stay locked until onMessageNotification unlocks them.
        phoneRegisterBtn.setEnabled(false);
        phoneRegisterInput.setEnabled(false);

        // Builds "+", the code, a space and the digits, e.g. "55" and "11987654321" give "+55
        // 11987654321".
        phoneNumber = "+" + ddi + " " + phoneNumber.substring(0, 2) + phoneNumber.substring(2);
        // countryCode is kept for the resend dialog's call button rule.
        countryCode = Integer.parseInt(ddi);

        // Close the virtual keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(   phoneRegisterInput.getWindowToken(), 0);

        // make a server request (show the loading)
        ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
        cancelPendingRequest();
        dialogRequest = ProgressDialogManager.create(this, this, dialogType, 60 * 1000);
        ProgressDialogManager.show(dialogRequest, this);

        String sendType;

        // true sends provider_type "call" and false sends "sms"; the same word is logged with the
        // SMS_REQUEST event.
        if (enableCall) {
            sendType = "call";
        } else {
            sendType = "sms";
        }

        NotificationController client = chatClient.client;
        JSONObject body = new JSONObject();
        try {
            body.put("phone", phoneNumber);
            body.put("provider_type", sendType);
            // Posts {"phone", "provider_type"} as JSON to /registration with the
            // NOTIFICATION_REG_IDENTIFY type.
            client.sendPost(null, "/registration", okhttp3.RequestBody.create(ApiClient.jsonMediaType(), body.toString()),
                    ChatNotification.NotificationType.NOTIFICATION_REG_IDENTIFY, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AnalyticsTracker analyticsTracker = this.controller.getAnalytics();
        Bundle bundle = new Bundle();
        bundle.putString("type", sendType);
        analyticsTracker.logEvent(AnalyticsTracker.AnalyticsEvent.SMS_REQUEST, bundle);
    }

    public final String saveUserAndTerms(String appName, String user, String token){
        // Makes a new account current and returns the terms version stored before the switch. The
        // version is read first because ChatDatabase.instance is replaced below; the new
        // UserAccount becomes serverInfo and is marked active before the database is initialized
        // again for it.
        ChatDatabase db = ChatDatabase.instance;

        String acceptedTerms = db.getStringSetting("accepted_terms_version");

        UserAccount accountInfo = new UserAccount(appName, token, user, "", "", false, true);
        controller.settings.serverInfo = accountInfo;
        accountInfo.setActive(true, true);

        if (ChatDatabase.instance != null) {
            ChatDatabase.instance = null;
        }
        // Initialized with the app context held by AppController, not this activity.
        ChatDatabase.initialize(AppController.instance.context);

        return acceptedTerms;
    }

    @Override
    public void onThirdPartyRegistration(String appName, String user, String token, ChatNotification notification, ApiException exception) {
        // Result of the third-party login: a missing appName, user or token shows a toast, a
        // complete result stores the account and continues after 500 ms, and an exception shows a
        // message chosen by HTTP status.
        cancelPendingRequest();

        if (exception == null) {

            if (appName == null || user == null || token == null) {

                if (!isActivityGone()) {
                    // show a toast with an error message
                    Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            } else {

                String acceptedTerms = saveUserAndTerms(appName, user, token);

                // show the loading screen
                showStep(RegistrationStep.LOADING);

                // wait 500ms and continue the session
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controller.clearTermsRequest();
                        ChatDatabase db = ChatDatabase.instance;
                        db.setStringSetting("accepted_terms_version", acceptedTerms);

                        // The server's user name, when not empty, replaces the stored name; when
                        // not null it is also copied into the third-party name field.
                        String tName = notification.userName;
                        if (tName != null && !tName.isEmpty()) {
                            controller.settings.serverInfo.setUserName(tName, true);
                        }

                        controller.settings.serverInfo.setGuest(notification.fromSelf, true);

                        if (tName != null) {
                            registerNameThirdPart.setText(tName);
                        }
                        // startSession runs before the success is logged, inside the same delayed
                        // task.
                        startSession();
                        //send analytics
                        controller.getAnalytics().logSmsConfirm(true);
                    }
                }, 500l);
            }
        } else {
            try {
                int statusCode = exception.code;
                // 401 and 403 each have their own message; any other code, or a failure reading
                // it, shows the generic third-party failure.
                showMessageDialog("", statusCode == 401 ? getResources().getString(R.string.third_part_http_error_401)
                        : statusCode == 403 ? getResources().getString(R.string.third_part_http_error_403)
                        : getResources().getString(R.string.dialog_third_part_login_failed));
            } catch (Exception e) {
                showMessageDialog("", getResources().getString(R.string.dialog_third_part_login_failed));
            }

            //send analytics
            controller.getAnalytics().logSmsConfirm(false);
        }

        // The form is unlocked on every outcome, before the delayed success task runs.
        thirdPartLoginInput.setEnabled(true);
        thirdPartLoginPassword.setEnabled(true);
        thirdPartLoginSubmit.setEnabled(true);
    }

    public void submitSmsCode() {
        // Accepts codes of 4 or 5 characters, e.g. "1234" and "12345" are sent and "123" shows the
        // invalid code dialog.
        String code = smsCodeInput.getText().toString();

        if (code.length() >= 4 && code.length() <= 5) {
            smsCodeInput.setEnabled(false);
            smsConfirmBtn.setEnabled(false);

            ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
            cancelPendingRequest();
            dialogRequest = ProgressDialogManager.create(this, this, dialogType, 60000);
            ProgressDialogManager.show(dialogRequest, this);

            ChatClient _chatClient = chatClient;
            NotificationController client = _chatClient.client;
            // chatClient.lastNotice is used as the registration id in the confirm path, giving
            // /registration/<id>/confirm with body {"code"}.
            String registrationId = _chatClient.lastNotice;
            String path = String.format("/registration/%s/confirm", registrationId);
            JSONObject body = new JSONObject();
            try {
                body.put("code", code);
                client.sendPost(null, path, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), body.toString()),
                        ChatNotification.NotificationType.NOTIFICATION_REG_CONFIRM, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(smsCodeInput.getWindowToken(), 0);
            // Returns so the invalid code dialog below is only reached when the length check
            // fails.
            return;
        }

        showMessageDialog("", getResources().getString(R.string.dialog_invalid_sms));
    }

    public final void showAccounts(UserAccount extraAccount) {
        // Rebuilds the saved account list from UserConfDb, with an optional extra account placed
        // first.
        LinearLayout container = (LinearLayout) findViewById(R.id.multi_login_container);
        container.removeAllViews();

        List<UserAccount> accounts = UserConfDb.instance.getAllUserConfs();
        if (extraAccount != null) {
            accounts.add(0, extraAccount);
        }

        for (final UserAccount account : accounts) {
            // Accounts that are not logged in get no row.
            if (account.isLoggedIn()) {
                View row = getLayoutInflater().inflate(R.layout.person_list_row, null);
                TextView listText = (TextView) row.findViewById(R.id.listText);
                TextView listSubText = (TextView) row.findViewById(R.id.listSubText);

                String userName = account.userName;
                // Rows show the user name with the nick below it, or only the nick when no name is
                // set; the icon is the avatar thumbnail for the nick.
                if (userName != null && !userName.isEmpty()) {
                    listText.setText(account.userName);
                    listSubText.setText(account.nick);
                    listSubText.setVisibility(View.VISIBLE);
                } else {
                    listText.setText(account.nick);
                }

                ((SimpleDraweeView) row.findViewById(R.id.listIcon))
                        .setImageURI(Uri.parse(AppController.instance.settings.getUserAvatarThumbUrl(account.nick)));

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a row makes that account active and current, rebuilds
                        // ChatDatabase for it, clears the terms request and restarts the session,
                        // which may go to a create page or to the main screen.
                        account.setActive(true, true);
                        AppController appController = MyRegistrationActivity.this.controller;
                        appController.settings.serverInfo = account;
                        if (ChatDatabase.instance != null) {
                            ChatDatabase.instance = null;
                        }
                        ChatDatabase.initialize(appController.context);
                        MyRegistrationActivity.this.controller.clearTermsRequest();
                        MyRegistrationActivity.this.startSession();
                    }
                });
                container.addView(row);
            }
        }
    }

    @Override
    public void onMessageNotification(ChatNotification notification, ApiException error) {
        // Answer to the code request: success or a server backoff opens SMS_CONFIRM with a
        // countdown; any other failure returns to PHONE_REGISTER after a toast or dialog.
        RegistrationStep smsConfirm = RegistrationStep.SMS_CONFIRM;
        RegistrationStep phoneRegister = RegistrationStep.PHONE_REGISTER;
        cancelPendingRequest();

        handleResponse:
        {
            if (error == null) {
                // Marks a code as sent, opens SMS_CONFIRM, shows the formatted number and starts a
                // 60-second resend countdown.
                smsCodeSent = true;
                showStep(smsConfirm);
                resendTimer = new ResendTimer(60000L, 1000L);
                phoneNumberLabel.setText(phoneNumber);
                resendTimer.start();
            } else {
                String message = error.message;
                // A host resolution failure is shown as a network error toast; the page then falls
                // back to PHONE_REGISTER below.
                if (message != null && !message.isEmpty()
                        && error.message.toLowerCase().contains("Unable to resolve host".toLowerCase())) {
                    if (!isActivityGone()) {
                        Toast.makeText(this, R.string.networkError, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Object payload = error.payload;
                    if (payload != null) {
                        String body = payload.toString();
                        Log.e("ERRORLOG", body);
                        // Only payloads with a status below 500 are parsed; higher statuses get a
                        // server error toast.
                        if (error.code < 500) {
                            try {
                                JSONArray response = new JSONArray(body);
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject item = response.getJSONObject(i);
                                    if (item.has("field") && item.getString("field").equalsIgnoreCase("backoff")) {
                                        // the server asks to wait before a new code can be requested
                                        long backoff = item.getLong("value");
                                        smsCodeSent = true;
                                        showStep(smsConfirm);
                                        resendTimer = new ResendTimer(backoff, 1000L);
                                        resendTimer.start();
                                    } else {
                                        // A phone item with cause invalid or opted out shows a
                                        // dialog, other items toast, and each item that is not a
                                        // backoff sends the page back to PHONE_REGISTER.
                                        if (item.has("field") && item.getString("field").equalsIgnoreCase("phone")) {
                                            if (item.has("cause") && item.getString("cause").equalsIgnoreCase("invalid")) {
                                                showMessageDialog("", getResources().getString(R.string.dialog_invalid_phone));
                                            } else if (item.has("cause") && item.getString("cause").equalsIgnoreCase("opted out")) {
                                                showMessageDialog("", getResources().getString(R.string.sms_country_restriction));
                                            } else if (!isActivityGone()) {
                                                Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                                            }
                                        } else if (!isActivityGone()) {
                                            Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                                        }
                                        showStep(phoneRegister);
                                    }
                                }

                                // An empty array is handled like a server error.
                                if (response.length() == 0) {
                                    if (!isActivityGone()) {
                                        Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                                    }
                                    showStep(phoneRegister);
                                }
                                // Leaving the block skips the PHONE_REGISTER fallback below, so a
                                // backoff page set in the loop is kept; a JSONException instead
                                // falls through to that fallback.
                                break handleResponse;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (!isActivityGone()) {
                            Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                    } else if (!isActivityGone()) {
                        Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                }
                showStep(phoneRegister);
            }
        }

        // Inputs locked by submitPhoneRegistration are unlocked on every outcome.
        phoneRegisterInput.setEnabled(true);
        phoneRegisterBtn.setEnabled(true);
    }

    @Override
    public void onNotificationReceived(ChatNotification notification, ApiException error) {
        cancelPendingRequest();

        if (error != null) {
            String message = error.message;
            // an empty response body is treated as success
            if (message == null || !message.equals("org.json.JSONException: End of input at character 0 of ")) {
                String errorMessage = error.message;
                int messageId;
                // UnknownHostException maps to the network error; a payload goes to
                // handleServerErrors and returns even when parsing fails; otherwise the 103 error
                // is shown.
                if (errorMessage != null && errorMessage.contains("UnknownHostException")) {
                    messageId = R.string.networkError;
                } else {
                    if (error.payload != null) {
                        try {
                            JSONArray response = new JSONArray(error.payload.toString());
                            handleServerErrors(response);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    messageId = R.string.unknow_error_103;
                }
                showMessageDialog("", getString(messageId));
                return;
            }
        }

        // Stores the device nick, guest flag and name, and sets need_complete_profile_key so a
        // later startSession resumes at CREATE_PROFILE instead of the main screen.
        controller.settings.serverInfo.setDeviceNick(notification.nick, true);
        controller.settings.serverInfo.setGuest(notification.fromSelf, true);
        controller.settings.serverInfo.setUserName(notification.userName, true);
        ChatDatabase.instance.setBooleanSetting("need_complete_profile_key", Boolean.TRUE);
        showStep(RegistrationStep.CREATE_PROFILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A code of 0, the default when the extra is missing, means nothing was picked and
            // leaves both fields unchanged.
            int code = data.getIntExtra("code", 0);
            String name = data.getStringExtra("name");
            data.getStringExtra("iso");
            if (code == 0) {
                return;
            }
            // The DDI watcher is detached while the code is written, so its lookup does not run;
            // the picker's country name is written right after.
            phoneDdiInput.removeTextChangedListener(ddiWatcher);
            phoneDdiInput.setText(String.valueOf(code));
            phoneDdiInput.addTextChangedListener(ddiWatcher);
            phoneCountrySelector.setText(name);
        } else {
            if (requestCode != 2) {
                if (requestCode != 3) {
                    return;
                }
                // Cleared first so openTermsScreen can start the terms screen again.
                this.termsRequested = false;
                if (resultCode == RESULT_OK) {
                    if (AppController.DEBUG) {
                        Log.d("http", "onAcceptedTerms: ");
                    }
                    goToMain();
                    return;
                }
                // Result 999 finishes the activity and ends the process.
                if (resultCode == 999) {
                    finish();
                    System.exit(0);
                    return;
                }
                // Any other terms result restarts the session only while login is still required;
                // startSession can then reach goToMain, which asks for terms again.
                if (!requiresLogin()) {
                    return;
                }
            }
            startSession();
        }
    }

    @Override
    public void onResume() {
        // Asks for terms whenever none are stored; termsRequested keeps a screen already launched
        // from being started a second time.
        super.onResume();
        int INIT_ACCEPTED_TERMS = AppSettings.initFlag;
        if (ChatDatabase.instance.getStringSetting("accepted_terms_version") == null) {
            openTermsScreen(null, null);
        }
        // After a 300 ms delay the third-party login switch visibility is recomputed from the
        // current scroll position.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MyRegistrationActivity.updateLoginButtonVisibility(MyRegistrationActivity.this,
                        thirdPartScrollView, thirdPartSwitchToLogin, 24.0F);
            }
        }, 300L);
    }

    @Override
    public boolean checkRegistration(boolean force) {
        boolean started = super.checkRegistration(force);
        if (started) {
            ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_CHECKING_REGISTRATION;
            cancelPendingRequest();
            dialogRequest = ProgressDialogManager.create(this, this, dialogType, 60000);
            ProgressDialogManager.show(dialogRequest, this);
        }
        return started;
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_registration);
        loginViewAnimator = (ViewAnimator) findViewById(R.id.loginViewAnimator);
        isNewUser = false;
        int INIT_ACCEPTED_TERMS = AppSettings.initFlag;
        // Starts on the phone page; showStep also sets loginType to PHONE here.
        showStep(RegistrationStep.PHONE_REGISTER);

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
            usePortuguese = true;
        }

        // The three collections are refilled on each call, so an index from findPhoneCodeIndex
        // keeps reading the same country from countriesJson.
        phoneCodes = new ArrayList<>();
        isoCodes = new ArrayList<>();
        phoneRules = new TreeMap<>();

        // DDI Code
        loadPhoneCodes:
        {
            String json;
            try {
                // The whole asset is read into one buffer sized by available(); on IOException the
                // lists stay empty, so every country code is rejected as unknown.
                InputStream stream = getAssets().open("phone_code.json");
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                json = new String(buffer, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                break loadPhoneCodes;
            }
            try {
                countriesJson = new JSONArray(json);
                // getInt on e164 and getString on iso3 throw for an entry lacking them, which ends
                // the loop with the countries read so far kept.
                for (int i = 0; i < countriesJson.length(); i++) {
                    JSONObject country = countriesJson.getJSONObject(i);
                    phoneCodes.add(Integer.valueOf(country.getInt("e164")));
                    isoCodes.add(country.getString("iso3"));
                    PhoneRule rule = new PhoneRule();
                    // Missing limits default to 16 and 4 digits, and calls default to enabled.
                    rule.maxDigits = country.optInt("max_digits", 16);
                    rule.minDigits = country.optInt("min_digits", 4);
                    rule.enableCall = country.optBoolean("enable_call", true);
                    int e164 = country.optInt("e164", 0);
                    // A code of 0 gets no rule, so numbers for it fall back to the defaults in
                    // submitPhoneRegistration.
                    if (e164 != 0) {
                        phoneRules.put(e164, rule);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ((ImageButton) findViewById(R.id.btn_select_country)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked country comes back in onActivityResult under request code 1.
                MyRegistrationActivity.this.startActivityForResult(
                        new Intent(MyRegistrationActivity.this, MyCountryListActivity.class), 1);
            }
        });

        // Register
        phoneCountrySelector = (EditText) findViewById(R.id.phoneCountrySelector);
        phoneDdiInput = (EditText) findViewById(R.id.phoneDDIInput);
        // The DDI field cannot be edited by hand; it changes through the country picker, the
        // locale default below, or code.
        phoneDdiInput.setEnabled(false);
        ddiWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Log.d("Registration", "afterTextChanged: " + editable.toString());
                // Empty text clears the country name; otherwise the name in Portuguese or English
                // is shown, or the invalid code text when no country matches.
                if (editable.length() <= 0) {
                    MyRegistrationActivity.this.phoneCountrySelector.setText("");
                    return;
                }
                // The digit and length filters keep hand-typed text parseable; e.g. "351" looks up
                // its row in phoneCodes.
                int index = MyRegistrationActivity.this.findPhoneCodeIndex(Integer.parseInt(editable.toString()));
                if (index >= 0) {
                    try {
                        JSONObject country = MyRegistrationActivity.this.countriesJson.getJSONObject(index);
                        String language = MyRegistrationActivity.this.usePortuguese ? "pt" : "en";
                        MyRegistrationActivity.this.phoneCountrySelector.setText(country.getString("name_" + language));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    MyRegistrationActivity.this.phoneCountrySelector.setText(
                            MyRegistrationActivity.this.getResources().getText(R.string.dialog_invalid_ddi));
                }
            }
        };
        phoneDdiInput.addTextChangedListener(ddiWatcher);

        InputFilter digitFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Any non-digit refuses the whole inserted chunk, e.g. pasting "5a" inserts
                // nothing; returning null keeps the input as typed.
                for (; start < end; start++) {
                    if (!Character.isDigit(source.charAt(start))) {
                        return "";
                    }
                }
                return null;
            }
        };

        try {
            Locale locale = getResources().getConfiguration().locale;
            // A Brazilian locale starts with code 55, which runs the watcher to fill the country
            // name; errors reading the locale are ignored.
            if (locale.getISO3Country() != null && locale.getISO3Country().equalsIgnoreCase("BRA")) {
                phoneDdiInput.setText("55");
            }
        } catch (Exception e) {}

        // Filters are set after the default text and only apply to later edits; length is capped
        // at 3 characters.
        phoneDdiInput.setFilters(new InputFilter[]{digitFilter, new InputFilter.LengthFilter(3)});

        phoneRegisterInput = (EditText) findViewById(R.id.phoneRegisterInput);
        phoneRegisterInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // Send from the keyboard acts like the button: after a code was sent it returns to
                // the SMS page instead of requesting again.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (smsCodeSent) {
                        showStep(RegistrationStep.SMS_CONFIRM);
                    } else {
                        submitPhoneRegistration(false);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        phoneRegisterBtn = (Button) findViewById(R.id.phoneRegisterBtn);
        phoneRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a code is outstanding the button only reopens SMS_CONFIRM;
                // ResendTimer.onFinish clears smsCodeSent so the next tap sends a new request.
                if (smsCodeSent) {
                    showStep(RegistrationStep.SMS_CONFIRM);
                } else {
                    submitPhoneRegistration(false);
                }
            }
        });

        ((TextView) findViewById(R.id.loginSwitchProjectTxt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep(RegistrationStep.LOGIN);
            }
        });

        // SMS Confirm
        smsCodeInput = (EditText) findViewById(R.id.smsConfirmInput);
        smsCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Send from the keyboard submits the code like the confirm button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitSmsCode();
                    return true;
                }
                return false;
            }
        });

        smsResentTxt = (TextView) findViewById(R.id.smsConfirmResentTxt);
        smsResentTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Registration", "Try again");
                // Builds a dialog with SMS, call and edit-number buttons; the call button is
                // hidden when the country's rule disables calls and left as laid out when the
                // country has no rule.
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MyRegistrationActivity.this);
                View dialogView = getLayoutInflater().inflate(R.layout.fragment_resend_code, null);
                Button smsBtn = (Button) dialogView.findViewById(R.id.btn_sms);
                Button callBtn = (Button) dialogView.findViewById(R.id.btn_call);
                Button editNumberBtn = (Button) dialogView.findViewById(R.id.btn_edit_number);

                if (phoneRules.containsKey(countryCode)) {
                    callBtn.setVisibility(phoneRules.get(Integer.valueOf(countryCode)).enableCall ? View.VISIBLE : View.GONE);
                }

                smsBtn.setOnClickListener(new DismissRegistrationDialogListener(MyRegistrationActivity.this));
                callBtn.setOnClickListener(new RegistrationRetryListener(MyRegistrationActivity.this));
                editNumberBtn.setOnClickListener(new PhoneRegisterClickListener(MyRegistrationActivity.this));
                builder.setView(dialogView);
                builder.setNegativeButton("Fechar", new ResendDialogCloseListener(MyRegistrationActivity.this));

                if (!isActivityGone()) {
                    currentDialog = builder.show();
                }
            }
        });

        // A first timer exists before any request, so resendTimer is not null until a request
        // replaces it.
        resendTimer = new ResendTimer(60000L, 1000L);

        smsConfirmBtn = (Button) findViewById(R.id.smsConfirmBtn);
        smsConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSmsCode();
            }
        });

        phoneNumberLabel = (TextView) findViewById(R.id.label_phone_number);

        ((TextView) findViewById(R.id.loginSwitchProjectTxt2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep(RegistrationStep.LOGIN);
            }
        });

        // Registration
        registerNick = (EditText) findViewById(R.id.registerNick);
        registerName = (EditText) findViewById(R.id.registerName);
        registerPassword = (EditText) findViewById(R.id.registerPassword);
        registerNextBtn = (Button) findViewById(R.id.registerNext);
        nickErrorTxt = (TextView) findViewById(R.id.error_profile_nickname);
        nickProgress = (ProgressBar) findViewById(R.id.progress_profile_nickname);

        // nick must start with a letter or '_' and contain only letters, digits or '_'
        InputFilter nickFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (; start < end; start++) {
                    char charAt = source.charAt(start);
                    // The first-character check applies only to the first character of text
                    // inserted at position 0, e.g. typing "1" into an empty field is refused and
                    // "_a" is accepted.
                    if (dstart == 0 && start == 0 && !Character.isLetter(charAt) && charAt != '_') {
                        return "";
                    }
                    // Letters, digits and underscore are the only characters allowed anywhere; a
                    // chunk with any other character is refused whole.
                    if (!Character.isLetterOrDigit(charAt) && charAt != '_') {
                        return "";
                    }
                }
                return null;
            }
        };
        // Nicks are capped at 24 characters.
        registerNick.setFilters(new InputFilter[]{nickFilter, new InputFilter.LengthFilter(24)});

        nickCheckTask = new Runnable() {
            @Override
            public void run() {
                // A successful verifyNick means the nick already exists, so it is shown as taken;
                // a 404 error means it is free; any other error only hides the spinner.
                MyRegistrationActivity.this.controller.notificationController.verifyNick(
                        MyRegistrationActivity.this.registerNick.getText().toString(), new JsonResponseCallback() {
                    @Override
                    public void onError(final ApiException error, Object response, ChatNotification.NotificationType type) {
                        MyRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null && error.code == 404) {
                                    MyRegistrationActivity.showNickHint(MyRegistrationActivity.this,
                                            R.color.nick_hint_success, R.string.nick_hint_available);
                                }
                                MyRegistrationActivity.this.nickProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object response, ChatNotification.NotificationType type) {
                        MyRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyRegistrationActivity.showNickHint(MyRegistrationActivity.this,
                                        R.color.nick_hint_error, R.string.nick_hint_unavailable);
                                MyRegistrationActivity.this.nickProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };

        nickWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // From 5 characters the check runs one second after the last keystroke, each edit
                // rescheduling it; 1 to 4 characters cancel it and show too short; empty text
                // cancels it and hides the hint.
                if (s.length() >= 5) {
                    nickErrorTxt.setVisibility(View.GONE);
                    nickProgress.setVisibility(View.VISIBLE);
                    nickHandler.removeCallbacks(nickCheckTask);
                    nickHandler.postDelayed(nickCheckTask, 1000L);
                    nickErrorTxt.setVisibility(View.GONE);
                } else {
                    if (s.length() == 0) {
                        nickHandler.removeCallbacks(nickCheckTask);
                        nickErrorTxt.setVisibility(View.GONE);
                    } else {
                        nickHandler.removeCallbacks(nickCheckTask);
                        MyRegistrationActivity.showNickHint(MyRegistrationActivity.this, R.color.nick_hint_error,
                                R.string.nick_hint_too_short);
                    }
                    nickProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        registerNick.addTextChangedListener(nickWatcher);

        registerNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nick = registerNick.getText().toString();
                String name = registerName.getText().toString();
                String password = registerPassword.getText().toString();
                String title;
                Resources resources;
                int messageId;
                // Checks run in order: a valid nick, a valid name, then a password of at least 4
                // characters; the first failure shows its dialog.
                if (!controller.isValidNick(nick)) {
                    title = getResources().getString(R.string.invalid_nick);
                    resources = getResources();
                    messageId = R.string.invalid_nick_message;
                } else {
                    if (controller.isValidName(name)) {
                        if (password.length() < 4) {
                            showMessageDialog("", getString(R.string.invalid_password_message));
                            return;
                        }
                        ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
                        cancelPendingRequest();
                        dialogRequest = ProgressDialogManager.create(MyRegistrationActivity.this, MyRegistrationActivity.this, dialogType, 60000);
                        ProgressDialogManager.show(dialogRequest, MyRegistrationActivity.this);
                        UserAccount serverInfo = controller.settings.serverInfo;
                        // Sends nick, name, a null, the password and the current account's id and
                        // token through chatClient.sendMessage.
                        chatClient.sendMessage(nick, name, null, password, serverInfo.userId, serverInfo.token);
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(registerName.getWindowToken(), 0);
                        return;
                    }
                    title = getResources().getString(R.string.invalid_name);
                    resources = getResources();
                    messageId = R.string.invalid_name_message;
                }
                showMessageDialog(title, resources.getString(messageId));
            }
        });

        // Profile
        txtBirthDate = (TextView) findViewById(R.id.txt_profile_birth_date);
        txtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!isActivityGone()) {
                        // The picker allows years from 1900 up to twelve years before the current
                        // one, e.g. a current year Y gives 1900 to Y minus 12.
                        int maxYear = Calendar.getInstance().get(Calendar.YEAR) - 12;
                        // An open picker on the back stack is popped first so repeated taps do not
                        // stack pickers; commitAllowingStateLoss lets the transaction run after
                        // state has been saved.
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getSupportFragmentManager().popBackStack();
                        }
                        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
                        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.root,
                                DatePickerDialog2.newInstance(birthDate, maxYear, 1900,
                                        getResources().getString(R.string.birth_date)));
                        transaction.addToBackStack("datee_picker_fragment");
                        transaction.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Positions 0 to 3 are fixed, and the spinner listener and the profile submit read them by
        // index.
        ArrayList<String> genders = new ArrayList<>();
        genders.add(0, getString(R.string.select));
        genders.add(1, getString(R.string.male));
        genders.add(2, getString(R.string.female));
        genders.add(3, getString(R.string.custom));

        genderSpinner = (AppCompatSpinner) findViewById(R.id.spinner_profile_gender);
        customGenderInput = (EditText) findViewById(R.id.txt_profile_gender);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, genders);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (genderSpinner != null) {
            genderSpinner.setAdapter(adapter);
            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only position 3 shows the custom gender field and focuses it; positions 0, 1
                    // and 2 hide it.
                    if (position != 0) {
                        if (position != 1 && position != 2) {
                            if (position != 3) {
                                return;
                            }
                            customGenderInput.setVisibility(View.VISIBLE);
                            customGenderInput.requestFocus();
                            return;
                        }
                    }
                    customGenderInput.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        locationSwitch = (SwitchCompat) findViewById(R.id.btn_switch_location);
        if (locationSwitch != null) {
            locationSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning on asks for both location permissions first and permissionListener
                    // then applies the toggle; turning off applies it at once.
                    if (locationSwitch.isChecked()) {
                        requestPermissions(permissionListener, "android.permission.ACCESS_COARSE_LOCATION",
                                "android.permission.ACCESS_FINE_LOCATION");
                    } else {
                        MyRegistrationActivity.handleLocationToggle(MyRegistrationActivity.this);
                    }
                }
            });
        }

        ((Button) findViewById(R.id.registerNext2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 1 maps to M, 2 to F and 3 to the custom text; 0 leaves gender as it
                // was.
                if (genderSpinner.getSelectedItemPosition() == 1) {
                    gender = "M";
                } else if (genderSpinner.getSelectedItemPosition() == 2) {
                    gender = "F";
                } else if (genderSpinner.getSelectedItemPosition() == 3) {
                    gender = customGenderInput.getText().toString();
                }

                int messageId;
                // A birth date is required first, then a non-empty gender; the profile goes out as
                // {"birth": millis, "gender": value} with the current account's id and token.
                if (birthDate == 0L) {
                    messageId = R.string.invalid_birth_date_message;
                } else {
                    if (gender != null && !gender.isEmpty()) {
                        try {
                            JSONObject profile = new JSONObject();
                            profile.put("birth", birthDate);
                            profile.put("gender", gender);
                            ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
                            cancelPendingRequest();
                            dialogRequest = ProgressDialogManager.create(MyRegistrationActivity.this, MyRegistrationActivity.this, dialogType, 60000);
                            ProgressDialogManager.show(dialogRequest, MyRegistrationActivity.this);
                            AppController appController = controller;
                            UserAccount serverInfo = appController.settings.serverInfo;
                            appController.notificationController.registerDevice(profile.toString(), serverInfo.userId, serverInfo.token,
                                    new GenderSubmitCallback(MyRegistrationActivity.this));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    messageId = R.string.invalid_gender_message;
                }
                showMessageDialog("", getString(messageId));
            }
        });

        // Invitation code
        TextView invitationMessage = (TextView) findViewById(R.id.invitation_code_message);
        // The main color is formatted as 8 hex digits and the first two, the alpha, are dropped,
        // e.g. 0xFF2196F3 gives "ff2196f3" then "#2196f3", which replaces #COLOR# in the HTML
        // message.
        String colorHex = String.format("%x", Integer.valueOf(AppController.getColor(this, R.color.mainColor)))
                .substring(2);
        String invitationHtml = getString(R.string.registration_extra_life_html_msg)
                .replaceAll("#COLOR#", "#".concat(colorHex));
        Log.d("REGISTRATIONLOG", invitationHtml);
        invitationMessage.setText(Html.fromHtml(invitationHtml));

        invitationCodeInput = (EditText) findViewById(R.id.txt_invitation_code);
        findViewById(R.id.invitation_code_view);
        errorInvitation = (TextView) findViewById(R.id.error_profile_invitation);
        progressInvitation = (ProgressBar) findViewById(R.id.progress_profile_invitation);

        invitationCheckTask = new Runnable() {
            @Override
            public void run() {
                // The code is looked up with verifyNick: a 404 marks it unavailable and success
                // marks it valid, the reverse of the nick check.
                MyRegistrationActivity.this.controller.notificationController.verifyNick(
                        MyRegistrationActivity.this.invitationCodeInput.getText().toString(), new JsonResponseCallback() {
                    @Override
                    public void onError(final ApiException error, Object response, ChatNotification.NotificationType type) {
                        MyRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null && error.code == 404) {
                                    MyRegistrationActivity.showInvitationHint(MyRegistrationActivity.this,
                                            R.color.nick_hint_error, R.string.invitation_hint_unavailable);
                                }
                                MyRegistrationActivity.this.progressInvitation.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object response, ChatNotification.NotificationType type) {
                        MyRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyRegistrationActivity.showInvitationHint(MyRegistrationActivity.this,
                                        R.color.nick_hint_success, R.string.invitation_hint_available);
                                MyRegistrationActivity.this.progressInvitation.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };

        invitationCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text schedules the lookup one second after the last edit; empty
                // text cancels it and hides both hint and spinner.
                if (s.length() >= 1) {
                    errorInvitation.setVisibility(View.GONE);
                    progressInvitation.setVisibility(View.VISIBLE);
                    invitationHandler.removeCallbacks(invitationCheckTask);
                    invitationHandler.postDelayed(invitationCheckTask, 1000L);
                    errorInvitation.setVisibility(View.GONE);
                } else {
                    invitationHandler.removeCallbacks(invitationCheckTask);
                    errorInvitation.setVisibility(View.GONE);
                    progressInvitation.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        ((Button) findViewById(R.id.registerFinish)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invitation code, even empty, is sent as {"inviter": code} with the current
                // account's id and token.
                String inviter = invitationCodeInput.getText().toString();
                try {
                    JSONObject profile = new JSONObject();
                    profile.put("inviter", inviter);
                    ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
                    cancelPendingRequest();
                    dialogRequest = ProgressDialogManager.create(MyRegistrationActivity.this, MyRegistrationActivity.this, dialogType, 60000);
                    ProgressDialogManager.show(dialogRequest, MyRegistrationActivity.this);
                    AppController appController = controller;
                    UserAccount serverInfo = appController.settings.serverInfo;
                    appController.notificationController.registerDevice(profile.toString(), serverInfo.userId, serverInfo.token,
                            new InvitationFinishListener(MyRegistrationActivity.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Third part Login
        thirdPartSwitchToLogin = (TextView) findViewById(R.id.thirdPartSwitchToLogin);
        thirdPartSwitchToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only from THIRD_PART_REGISTER.
                if (currentStep != RegistrationStep.THIRD_PART_REGISTER) {
                    return;
                }
                showStep(RegistrationStep.LOGIN);
            }
        });
        // The switch starts hidden and disabled; taps on the root view enable it.
        thirdPartSwitchToLogin.setEnabled(false);
        thirdPartSwitchToLogin.setVisibility(View.GONE);

        // ten taps on the root view unlock the switch to the project login
        thirdPartRootView = findViewById(R.id.third_part_root_view);
        thirdPartRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tenth tap enables the switch, and every tap after it re-runs the visibility
                // check.
                if (++thirdPartTapCount >= 10) {
                    thirdPartSwitchToLogin.setEnabled(true);
                    MyRegistrationActivity.updateLoginButtonVisibility(MyRegistrationActivity.this,
                            thirdPartScrollView, thirdPartSwitchToLogin, 24.0F);
                }
            }
        });

        thirdPartLoginInput = (EditText) findViewById(R.id.thirdPartLoginInput);
        thirdPartLoginPassword = (EditText) findViewById(R.id.thirdParLloginPassword);
        thirdPartLoginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitThirdPartLogin();
                    return true;
                }
                return false;
            }
        });

        thirdPartLoginSubmit = (Button) findViewById(R.id.thirdPartLoginSubmit);
        thirdPartLoginSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitThirdPartLogin();
            }
        });

        registerNickThirdPart = (EditText) findViewById(R.id.registerNickThirdPart);
        registerNameThirdPart = (EditText) findViewById(R.id.registerNameThirdPart);
        registerSubmitThirdPart = (Button) findViewById(R.id.registerSubmitThirdPart);

        thirdPartScrollView = (ScrollView) findViewById(R.id.thirdPartRegistrationScrollView);
        // Each scroll recomputes whether the switch is near enough to the bottom to show.
        thirdPartScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                MyRegistrationActivity.updateLoginButtonVisibility(MyRegistrationActivity.this,
                        thirdPartScrollView, thirdPartSwitchToLogin, 24.0F);
            }
        });

        thirdPartNickErrorTxt = (TextView) findViewById(R.id.error_profile_nickname_third_part);
        thirdPartNickProgress = (ProgressBar) findViewById(R.id.progress_profile_nickname_third_part);

        InputFilter thirdPartNickFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (; start < end; start++) {
                    char charAt = source.charAt(start);
                    if (dstart == 0 && start == 0 && !Character.isLetter(charAt) && charAt != '_') {
                        return "";
                    }
                    if (!Character.isLetterOrDigit(charAt) && charAt != '_') {
                        return "";
                    }
                }
                return null;
            }
        };
        // The typed third-party nick is capped at 21 characters before the suffix is appended.
        registerNickThirdPart.setFilters(new InputFilter[]{thirdPartNickFilter, new InputFilter.LengthFilter(21)});
        nickSuffix = getString(R.string.nick_third_part_suffix);

        thirdPartNickCheckTask = new Runnable() {
            @Override
            public void run() {
                // The availability check uses the nick with the suffix appended, the same string
                // the registration sends.
                MyRegistrationActivity.this.controller.notificationController.verifyNick(
                        MyRegistrationActivity.this.registerNickThirdPart.getText().toString()
                                .concat(MyRegistrationActivity.this.nickSuffix), new JsonResponseCallback() {
                    @Override
                    public void onError(final ApiException error, Object response, ChatNotification.NotificationType type) {
                        MyRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null && error.code == 404) {
                                    MyRegistrationActivity.showThirdPartNickHint(MyRegistrationActivity.this,
                                            R.color.nick_hint_success, R.string.nick_hint_available);
                                }
                                MyRegistrationActivity.this.thirdPartNickProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object response, ChatNotification.NotificationType type) {
                        MyRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyRegistrationActivity.showThirdPartNickHint(MyRegistrationActivity.this,
                                        R.color.nick_hint_error, R.string.nick_hint_unavailable);
                                MyRegistrationActivity.this.thirdPartNickProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };

        thirdPartNickWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 5) {
                    thirdPartNickErrorTxt.setVisibility(View.GONE);
                    thirdPartNickProgress.setVisibility(View.VISIBLE);
                    thirdPartNickHandler.removeCallbacks(thirdPartNickCheckTask);
                    thirdPartNickHandler.postDelayed(thirdPartNickCheckTask, 1000L);
                    thirdPartNickErrorTxt.setVisibility(View.GONE);
                } else {
                    if (s.length() == 0) {
                        thirdPartNickHandler.removeCallbacks(thirdPartNickCheckTask);
                        thirdPartNickErrorTxt.setVisibility(View.GONE);
                    } else {
                        thirdPartNickHandler.removeCallbacks(thirdPartNickCheckTask);
                        MyRegistrationActivity.showThirdPartNickHint(MyRegistrationActivity.this,
                                R.color.nick_hint_error, R.string.nick_hint_too_short);
                    }
                    thirdPartNickProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        registerNickThirdPart.addTextChangedListener(thirdPartNickWatcher);

        // The name field is prefilled from the current account; any exception reading it is
        // ignored and a null name leaves the field empty.
        String currentName = "";
        try {
            currentName = controller.settings.serverInfo.userName;
        } catch (Exception e) {}
        if (currentName != null) {
            registerNameThirdPart.setText(currentName);
        }

        registerSubmitThirdPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nick = registerNickThirdPart.getText().toString();
                String name = registerNameThirdPart.getText().toString();
                String title;
                Resources resources;
                int messageId;
                // Same order of checks as the main registration, without a password check.
                if (!controller.isValidNick(nick)) {
                    title = getResources().getString(R.string.invalid_nick);
                    resources = getResources();
                    messageId = R.string.invalid_nick_message;
                } else {
                    if (controller.isValidName(name)) {
                        ProgressDialogManager.DialogType dialogType = ProgressDialogManager.DialogType.DIALOG_TYPE_MAS_REQUEST;
                        cancelPendingRequest();
                        dialogRequest = ProgressDialogManager.create(MyRegistrationActivity.this, MyRegistrationActivity.this, dialogType, 60000);
                        ProgressDialogManager.show(dialogRequest, MyRegistrationActivity.this);
                        UserAccount serverInfo = controller.settings.serverInfo;
                        String token = serverInfo.token;
                        // The form has no password field, so the account token is passed in the
                        // password position as well as the token position.
                        chatClient.sendMessage(nick.concat(nickSuffix), name, null, token, serverInfo.userId, token);
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(registerName.getWindowToken(), 0);
                        return;
                    }
                    title = getResources().getString(R.string.invalid_name);
                    resources = getResources();
                    messageId = R.string.invalid_name_message;
                }
                showMessageDialog(title, resources.getString(messageId));
            }
        });

        TextView forgotUserBtn = (TextView) findViewById(R.id.btn_third_part_forgot_ra);
        TextView forgotPasswordBtn = (TextView) findViewById(R.id.btn_third_part_forgot_pwd);
        TextView loginInstruction = (TextView) findViewById(R.id.third_part_login_instruction);
        try {
            loginInstruction.setText(Html.fromHtml(getString(R.string.third_part_login_instruction)));
            loginInstruction.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {}

        // A forgot link whose text is empty is hidden; a tap with an empty URL resource does
        // nothing.
        if (forgotPasswordBtn.getText().toString().isEmpty()) {
            forgotPasswordBtn.setVisibility(View.GONE);
        }
        if (forgotUserBtn.getText().toString().isEmpty()) {
            forgotUserBtn.setVisibility(View.GONE);
        }

        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.url_third_part_forgot_password);
                if (url.isEmpty()) {
                    return;
                }
                // Opens the URL through a chooser in a new task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Abrir com ..."));
            }
        });
        forgotUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.url_third_part_forgot_user);
                if (url.isEmpty()) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Abrir com ..."));
            }
        });

        // TV Login
        loginTvUser = (EditText) findViewById(R.id.loginTvUser);
        loginTvPassword = (EditText) findViewById(R.id.loginTvPassword);
        loginTvServer = (EditText) findViewById(R.id.loginTvServer);
        dataEconomySwitch = (SwitchCompat) findViewById(R.id.switch_data_economy);
        loginTvSubmit = (Button) findViewById(R.id.loginTvSubmit);
        int initFlag = AppSettings.initFlag;

        ((ImageButton) findViewById(R.id.multi_login_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int INIT_ACCEPTED_TERMS = AppSettings.initFlag;
                // Adding an account starts over at the phone page.
                showStep(RegistrationStep.PHONE_REGISTER);
            }
        });
        // Fills the saved account list once when the views are built.
        showAccounts(null);

        ((TextView) findViewById(R.id.loginSwitchPhoneRegistrationTxt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only from LOGIN: it returns to SMS_CONFIRM when the login page was opened
                // from there, otherwise to PHONE_REGISTER.
                if (currentStep != RegistrationStep.LOGIN) {
                    return;
                }
                if (previousStep != null && previousStep == RegistrationStep.SMS_CONFIRM) {
                    showStep(RegistrationStep.SMS_CONFIRM);
                    return;
                }
                showStep(RegistrationStep.PHONE_REGISTER);
            }
        });
        ((TextView) findViewById(R.id.loginSwitchPhoneRegistrationTxt2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentStep != RegistrationStep.LOGIN) {
                    return;
                }
                if (previousStep != null && previousStep == RegistrationStep.SMS_CONFIRM) {
                    showStep(RegistrationStep.SMS_CONFIRM);
                    return;
                }
                showStep(RegistrationStep.PHONE_REGISTER);
            }
        });

        // Login
        loginProjectInput = (EditText) findViewById(R.id.loginProjectInput);
        loginProjectInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (; start < end; start++) {
                    char charAt = source.charAt(start);
                    // Allows letters, digits and the symbols _ - [ ] \ ^ { } | ` < >; a chunk with
                    // any other character is refused whole, and the length is capped at 24.
                    if (!Character.isLetterOrDigit(charAt) && charAt != '_' && charAt != '-' && charAt != '['
                            && charAt != ']' && charAt != '\\' && charAt != '^' && charAt != '{' && charAt != '}'
                            && charAt != '|' && charAt != '`' && charAt != '<' && charAt != '>') {
                        return "";
                    }
                }
                return null;
            }
        }, new InputFilter.LengthFilter(24)});

        loginProjectPassword = (EditText) findViewById(R.id.loginProjectPassword);
        loginProjectPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitProjectLogin();
                    return true;
                }
                return false;
            }
        });

        loginProjectSubmit = (Button) findViewById(R.id.loginProjectSubmit);
        loginProjectSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitProjectLogin();
            }
        });
    }

    @Override
    public void onRegistrationConfirmed(String appName, String user, String token, ChatNotification notification, ApiException exception) {
        // Answer to the SMS code confirmation: success stores the account and continues after 500
        // ms, an exception shows the invalid code dialog, and missing account data shows a toast.
        cancelPendingRequest();

        if (exception == null) {

            if (appName == null || user == null || token == null) {

                if (!isActivityGone()) {
                    // show a toast with an error message
                    Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            } else {

                String acceptedTerms = saveUserAndTerms(appName, user, token);

                // show the loading screen
                showStep(RegistrationStep.LOADING);

                // wait 500ms and continue the session
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controller.clearTermsRequest();
                        ChatDatabase db = ChatDatabase.instance;
                        db.setStringSetting("accepted_terms_version", acceptedTerms);

                        String tName = notification.userName;
                        if (tName != null && !tName.isEmpty()) {
                            controller.settings.serverInfo.setUserName(tName, true);
                        }

                        controller.settings.serverInfo.setGuest(notification.fromSelf, true);
                        startSession();
                        // The resend countdown is stopped once the session has been restarted with
                        // the confirmed account.
                        resendTimer.cancel();
                        //send analytics
                        controller.getAnalytics().logSmsConfirm(true);
                    }
                }, 500l);
            }
        } else {
            // A failed confirmation shows the invalid code dialog and logs a failed SMS
            // confirmation.
            showMessageDialog("", getResources().getString(R.string.dialog_invalid_code));

            //send analytics
            AnalyticsTracker analyticsTracker = controller.getAnalytics();
            analyticsTracker.logSmsConfirm(false);
        }

        // The code field and button locked in submitSmsCode are unlocked on every outcome.
        smsCodeInput.setEnabled(true);
        smsConfirmBtn.setEnabled(true);
    }

    public final int findPhoneCodeIndex(int countryCode) {
        // Linear search returning the first index whose code matches, or -1; duplicate codes in
        // the file resolve to the first entry.
        for (int i = 0; i < phoneCodes.size(); i++) {
            if (phoneCodes.get(i).intValue() == countryCode) {
                return i;
            }
        }

        return -1;
    }

    public final void showMessageDialog(String title, String message) {
        // Shows a message with an OK button in place of any tracked dialog; a null or empty title
        // is left off, and nothing is shown once the activity is gone.
        if (isActivityGone()) {
            return;
        }

        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        if (!isActivityGone()) currentDialog = builder.show();
    }

    public final void openTermsScreen(String revision, String termsUrl) {
        // Starts the terms activity with request code 3 at most once until onActivityResult clears
        // termsRequested; the revision and url extras are put as null.
        if (this.termsRequested) {
            return;
        }

        Intent intent = new Intent(this, MyAcceptTerms.class);
        intent.putExtra("revision", (String) null);
        intent.putExtra("url", (String) null);
        startActivityForResult(intent, 3);

        this.termsRequested = true;
    }

    @Override
    public void onDismiss2(ProgressDialogManager dialog, boolean dismissed) {

        // Runs when a progress dialog ends; when dismissed is true a server error toast is shown
        // and the inputs of the LOGIN or TV_LOGIN page are unlocked, while other pages keep their
        // inputs as they are.
        if (isActivityGone()) {
            return;
        }

        if (dismissed) {
            Toast.makeText(this, getResources().getString(R.string.dialog_server_error), Toast.LENGTH_LONG).show();

            if (this.currentStep == RegistrationStep.LOGIN) {
                // Login
                loginProjectInput.setEnabled(true);
                loginProjectPassword.setEnabled(true);
                loginProjectSubmit.setEnabled(true);
            } else if (this.currentStep == RegistrationStep.TV_LOGIN) {
                loginTvUser.setEnabled(true);
                loginTvPassword.setEnabled(true);
                loginTvServer.setEnabled(true);
                loginTvSubmit.setEnabled(true);
                dataEconomySwitch.setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Never calls super, so back never closes the activity. On the create, invitation and
        // third-party pages it does nothing; otherwise it returns to SMS_CONFIRM when that was the
        // previous page, or to PHONE_REGISTER from any page other than PHONE_REGISTER and
        // SMS_CONFIRM, e.g. LOGIN reached from PHONE_REGISTER goes back to PHONE_REGISTER.
        if (this.currentStep != RegistrationStep.CREATE_ACCOUNT &&
            this.currentStep != RegistrationStep.CREATE_THIRD_PART_ACCOUNT &&
            this.currentStep != RegistrationStep.CREATE_PROFILE &&
            this.currentStep != RegistrationStep.INVITATION_CODE &&
            this.currentStep != RegistrationStep.THIRD_PART_REGISTER) {
            int INIT_ACCEPTED_TERMS = AppSettings.initFlag;

            if (this.previousStep != null && this.previousStep == RegistrationStep.SMS_CONFIRM) {
                showStep(RegistrationStep.SMS_CONFIRM);
            }
            else if (this.currentStep != RegistrationStep.PHONE_REGISTER
                    && this.currentStep != RegistrationStep.SMS_CONFIRM) {
                showStep(RegistrationStep.PHONE_REGISTER);
            }
        }
    }

    public BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Logs each broadcast and makes sure the DefaultPageCache singleton exists.
            Logger2.log("Registration", "usbReceiver.onReceive()");
            DefaultPageCache.getInstance();
        }
    };


    /// LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startSession runs at creation only while the controller still needs a login.
        if (this.requiresLogin()) {
            this.startSession();
        }

        DefaultPageCache.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Any exception from unregistering, such as the one for a receiver that is not
            // registered, is ignored.
            unregisterReceiver(usbReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRegistrationActivated(String appName, String user, String token, ChatNotification notification, ApiException error) {
        // Answer to the project login: a complete result stores the account and continues after
        // 500 ms, missing account data shows a toast, and an exception shows the invalid user
        // dialog.
        cancelPendingRequest();

        if (error == null) {

            if (appName == null || user == null || token == null) {

                if (!isActivityGone()) {
                    // show a toast with an error message
                    Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            } else {

                String acceptedTerms = saveUserAndTerms(appName, user, token);

                // show the loading screen
                showStep(RegistrationStep.LOADING);

                // wait 500ms and continue the session
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controller.clearTermsRequest();
                        ChatDatabase db = ChatDatabase.instance;
                        db.setStringSetting("accepted_terms_version", acceptedTerms);

                        String tName = notification.userName;
                        if (tName != null && !tName.isEmpty()) {
                            controller.settings.serverInfo.setUserName(tName, true);
                        }

                        controller.settings.serverInfo.setGuest(notification.fromSelf, true);
                        startSession();
                    }
                }, 500l);
            }
        } else {
            showMessageDialog("", getResources().getString(R.string.dialog_invalid_user));
        }

        // Both the project and TV login forms are unlocked on every outcome.
        loginProjectInput.setEnabled(true);
        loginProjectPassword.setEnabled(true);
        loginProjectSubmit.setEnabled(true);

        loginTvUser.setEnabled(true);
        loginTvPassword.setEnabled(true);
        loginTvServer.setEnabled(true);
        loginTvSubmit.setEnabled(true);
        dataEconomySwitch.setEnabled(true);

    }

    /**
     * Pages of the ViewAnimator; index is the child position, so reordering the layout's children
     * requires changing these numbers.
     */
    public enum RegistrationStep {
        PHONE_REGISTER(0),
        SMS_CONFIRM(1),
        CREATE_ACCOUNT(2),
        CREATE_PROFILE(3),
        INVITATION_CODE(4),
        LOGIN(5),
        TV_LOGIN(6),
        TV_MULTI_LOGIN(7),
        LOADING(8),
        THIRD_PART_REGISTER(9),
        CREATE_THIRD_PART_ACCOUNT(10);

        public int index;
        RegistrationStep(int idx) {
            index = idx;
        }
    }

    public static void updateLoginButtonVisibility(MyRegistrationActivity registrationActivity, ScrollView scrollView, View enableView, float distance){
        // Shows enableView only when it is enabled and the bottom of the scroll content is within
        // distance dp of the visible bottom; every call returns early once the activity is gone.
        if (registrationActivity.isActivityGone()) return;

        // show / hide button
        if (enableView.isEnabled()) {
            float density = registrationActivity.getResources().getDisplayMetrics().density;
            // The last child's bottom minus the visible bottom gives pixels left to scroll,
            // divided by density for dp; e.g. bottom 2000, height 1500 and scrollY 440 give 60 px,
            // 20 dp at density 3, within 24, so the view is shown.
            View child = scrollView.getChildAt(scrollView.getChildCount() - 1);

            // Calculate the scrolldiff
            int diff0 = (child.getBottom() - (scrollView.getHeight() +
                    scrollView.getScrollY()));

            float diff = (float) diff0 / density;

            Log.d("SCROLLLOG", "diff: " + diff + " - density: " + density);
            // if diff is zero, then the bottom has been reached
            enableView.setVisibility(View.GONE);
            if (diff <= distance) {
                enableView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // A disabled view is always hidden, whatever the scroll position.
            enableView.setVisibility(View.GONE);
        }

    }
}
