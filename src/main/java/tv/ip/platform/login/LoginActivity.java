/*
 * Runs in the app that holds credentials, started for result by another family app that wants
 * them. onCreate first requires a stored user, then shows a progress dialog and asks FamilyApps
 * whether the calling package is in the realm's family list. Only after that check passes can the
 * login button send this app's device id and password through registerAnotherRealm. The
 * NOTIFICATION_REG_BEHALF reply fills the nick, device id and password fields. Each outcome ends
 * in finishWithResult, which packs those fields and a REASON code into the result intent.
 */
package tv.ip.platform.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.util.List;

import tv.ip.platform.NotificationParams;
import tv.ip.platform.R;
import tv.ip.platform.services.ServicesController;
import tv.ip.platform.view.DialogInfo;

/**
 * Abstract class to implement a login activity for
 * the purpose of creating a new account, authenticate an existing account or to share login credentials between family apps.
 * Use this class only if you need to support the receive login device from a family app calling the right action.
 *
 * This is the activity that shall receive the result from family platform apps, LoginRetriever intents.
 *
 * To this activity work, you need to add this in your manifest, you also need to add the exported intents to be accepted by other apps.
 <activity
 android:name="your.app.package.YourLoginActivity"
 android:exported="true">
 <intent-filter>
        <action android:name="your.app.package.PlatformAuth" />
        <category android:name="android.intent.category.DEFAULT" />
    </intent-filter>
 </activity>
 */
public abstract class LoginActivity extends AppCompatActivity implements ServicesController.ServiceNotificationListener, ServicesController.ServiceUserAgent, DialogInfo.DialogInfoListener,  FamilyApps.FamilyAppsListener {
    /**
     * Keys of the result bundle that LoginRetriever.notifyActivityResult reads; REASON holds one
     * of the REASON_* codes below.
     */
    public static final String DEVICE_ID = "device_id";
    public static final String NICK = "nick";
    public static final String PASSWORD = "password";
    public static final String REASON = "reason";
    public static final int REASON_ACCOUNT_CREATED = 10;
    public static final int REASON_ACCOUNT_NOT_CREATED = 11;
    public static final int REASON_ERROR_REALM = 12;
    public static final int REASON_ERROR_SERVER_COMMUNICATION = 13;
    public static final int REASON_ERROR_NOT_REGISTERED = 14;
    public static final int REASON_ERROR_INVALID_CREDENTIALS = 15;

    /**
     * These hide the Activity constants of the same name inside this class; LoginRetriever
     * compares resultCode against these values, so 0 means success in this protocol.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;

    /**
     * Passed to DialogInfo for each MAS request dialog shown here.
     */
    private static final int MAS_REQUEST_TIMEOUT_MS = 10*1000;
    private DialogInfo mProgressDialog;
    private ServicesController mServicesController;

    private String mDeviceId;
    private String mPassword;
    private String mNick;
    private String mCallerPkgName;
    private FamilyApps mFamilyApps;

    /**
     * Becomes true only after FamilyApps reports the caller package in the family list; login
     * clicks are refused until then.
     */
    private boolean mValidCaller = false;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);

        // Only null is checked here, so an app with no registered user answers at once with
        // REASON_ERROR_NOT_REGISTERED; field validity is checked later, on the login click.
        UserCredentials userCredentials = getCredentials();
        if (userCredentials == null) {
            finishWithResult(RESULT_ERROR, REASON_ERROR_NOT_REGISTERED);
            return;
        }
        mProgressDialog = DialogInfo.getDialog(this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_REQUEST_TIMEOUT_MS);
        DialogInfo.show(mProgressDialog, this);
        // get name of caller and store it
        if (getCallingActivity() == null) {
            finishWithResult(RESULT_ERROR, REASON_ERROR_REALM);
            return;
        }
        mCallerPkgName = getCallingActivity().getPackageName();
        mServicesController = new ServicesController(this, this, getRealm(), getAppVersion(), getMasServer());
        // The caller's package is passed as the package to authorize, so foundCaller in
        // onFamilyFinderResult tells whether the requesting app belongs to the family.
        mFamilyApps = new FamilyApps(this, mCallerPkgName, getRealm(), getAppVersion(), getMasServer(), this);
        mFamilyApps.findApps();

        final Button loginAccount = (Button) findViewById(R.id.login);
        final Button createAccount = (Button) findViewById(R.id.create_new_account);

        loginAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards clicks made before the family lookup has answered.
                if (!mValidCaller) {
                    finishWithResult(RESULT_ERROR, REASON_ERROR_REALM);
                    return;
                }
                UserCredentials userCredentials = getCredentials();
                if (userCredentials == null || !userCredentials.isValid()) {
                    finishWithResult(RESULT_ERROR, REASON_ERROR_NOT_REGISTERED);
                    return;
                }
                // A fresh dialog is needed because the lookup dialog was dismissed and its field
                // nulled in onFamilyFinderResult.
                mProgressDialog = DialogInfo.getDialog(LoginActivity.this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_REQUEST_TIMEOUT_MS);
                DialogInfo.show(mProgressDialog, LoginActivity.this);
                // Sends this app's stored device id and password under this app's realm; the
                // answer arrives in onRequestCompleted as NOTIFICATION_REG_BEHALF.
                mServicesController.registerAnotherRealm(getRealm(), getAppVersion(), userCredentials.getDeviceId(), userCredentials.getPassword());
            }
        });

        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining returns RESULT_OK with REASON_ACCOUNT_NOT_CREATED, which
                // LoginRetriever reports as success without credentials.
                finishWithResult(RESULT_OK, REASON_ACCOUNT_NOT_CREATED);
            }
        });
    }

    @Override
    public void onDlgInfoEventDismiss(final DialogInfo dialogInfo, final boolean canceled ) {
        // Only a canceled dismissal ends the activity, with a server communication error.
        if (canceled)
            finishWithResult(RESULT_ERROR, REASON_ERROR_SERVER_COMMUNICATION);
        return;
    }

    @Override
    public void onFamilyFinderResult(boolean result, boolean foundCaller, List<String> familyApps, List<String> familyAppsInstalled) {
        // A failed lookup and a caller missing from the list both end with REASON_ERROR_REALM; on
        // success the dialog is removed so the user can choose an action.
        if (!result) {
            finishWithResult(RESULT_ERROR, REASON_ERROR_REALM);
            return;
        }
        if (foundCaller) {
            mValidCaller = true;
            dismissProgressDialog();
        } else
            finishWithResult(RESULT_ERROR, REASON_ERROR_REALM);
    }

    //------------------------------------
    // ServicesController.ServiceNotificationListener Interface
    //------------------------------------
    @Override
    public void onRequestStarted(final NotificationParams info) {
        return;
    }

    @Override
    public void onRequestCompleted(final NotificationParams info) {
        switch (info.getType()) {
            // On success the returned values fill the fields that finishWithResult puts into the
            // result bundle; any error maps to REASON_ERROR_INVALID_CREDENTIALS.
            case NOTIFICATION_REG_BEHALF:
                dismissProgressDialog();
                if (info.getError() == null) {
                    mNick = info.getNick();
                    mDeviceId = info.getDeviceId();
                    mPassword = info.getPassword();
                    finishWithResult(RESULT_OK, REASON_ACCOUNT_CREATED);
                } else
                    finishWithResult(RESULT_ERROR, REASON_ERROR_INVALID_CREDENTIALS);
                break;
        }
    }

    @Override
    public void onMissingAuthentication() {
        return;
    }

    @Override
    public void onBackPressed() {
        // Back is treated like choosing to create a new account: success without credentials.
        finishWithResult(RESULT_OK, REASON_ACCOUNT_NOT_CREATED);
        return;
    }

    /**
     * The credential fields stay null unless a NOTIFICATION_REG_BEHALF reply succeeded, so error
     * results carry null strings plus the reason code. The dialog is dismissed first so it is not
     * left showing after finish.
     */
    private void finishWithResult(int result, int reason) {
        dismissProgressDialog();
        Bundle conData = new Bundle();
        conData.putString(NICK, mNick);
        conData.putString(DEVICE_ID, mDeviceId);
        conData.putString(PASSWORD, mPassword);
        conData.putInt(REASON, reason);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(result, intent);
        finish();
        return;
    }

    private void dismissProgressDialog() {
        // The null check makes repeated calls harmless, since several paths dismiss the dialog and
        // then call finishWithResult, which dismisses it again.
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }

    @Override
    public String getAppVersion() {
        String appVersion;
        try {
            // Reports this app's own versionName, or null if the package lookup fails; the same
            // value is given to ServicesController and FamilyApps.
            String pkg = getPackageName();
            PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = null;
        }
        return appVersion;
    }

    /**
     * Credentials callback.
     * @return the UserCredentials (nick, password and device_id) of this app, or null if there is no registered user.
     */
    protected abstract UserCredentials getCredentials();
}
