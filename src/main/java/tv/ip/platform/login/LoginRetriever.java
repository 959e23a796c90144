package tv.ip.platform.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * Class used to create a new LoginRetriever Object responsible to retrieve the account
 * credentials from Family Apps.
 *
 * here is an example of how to add a listener for the LoginRetriever:
 *
 * PS: get the credentials from an authenticated user account at this app.
 *
 *mLoginRetriever = new LoginRetriever(this, retrieverListener, realm, appVersion, masServer);
 *mLoginRetriever.searchLogin();
 *
 *private LoginRetriever.LoginRetrieverListener retrieverListener = new LoginRetriever.LoginRetrieverListener() {
 *   @Override
 *   public void onLoginRetrieveResult(boolean result, String nick, String password, String deviceId) {
 *       isSearching = false;
 *       if (result)
 *           tryLogin(new Bundle());
 *   }
 *   @Override
 *   public void startFamilyAppActivityForResult(Intent intent, int requestCode) {
 *       startActivityForResult(intent, requestCode);
 *   }
 *};
 *
 *In order to receive the credentials, it is needed to call the "notifyActivityResult" method inside the
 * app onActivityResult.
 *
 *   @Override
 *   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 *       if (mLoginRetriever != null) {
 *          mLoginRetriever.notifyActivityResult(requestCode, resultCode, data);
 *       }
 *}
 *
 *It is also needed to add this on resume
 *   @Override
 *   protected void onResume() {
 *       if (!isSearching) {
 *           isSearching = true;
 *           mLoginRetriever.searchLogin();
 *       }
 *   }
 */

public class LoginRetriever implements FamilyApps.FamilyAppsListener {
    /**
     * Results that carry any other request code are ignored by notifyActivityResult.
     */
    private static final int REMOTE_APP_LOGIN = 1;
    private LoginRetrieverListener mListener;
    private List<String> mAppsToTryLoginFrom;
    private String mPackageName;
    private FamilyApps mFamilyApps;
    private boolean isSearching = false;

    public interface LoginRetrieverListener {
        /**
         * Callback used to receive retriever results
         * @param result boolean is TRUE if the family app returned credentials or declined to create an account without error
         * @param nick the name of the shared or created account user
         * @param password account credential
         * @param deviceId account credential
         */
        void onLoginRetrieveResult(boolean result, String nick, String password, String deviceId);

        /**
         * Callback used to request a LoginActivity to family platform app that worked to retrieve credentials.
         * @param intent shall be an intent to start a LoginActivity
         * @param requestCode is the unique identifier used in startActivityForResult
         */
        void startFamilyAppActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Family Platform app credential search class, used to identify and request credentials between family apps
     */
    public LoginRetriever(final Context context, final LoginRetrieverListener listener, final String realm, final String appVersion, final String masServer) {
        mPackageName = context.getPackageName();
        mListener = listener;
        mFamilyApps = new FamilyApps(context, mPackageName, realm, appVersion, masServer, this);
    }

    /**
     * Search Login for all Family installed apps
     */
    public void searchLogin() {
        isSearching = true;
        mFamilyApps.findApps();
    }

    /**
     * Callback to receive the search results of family apps preformed by the Family Apps class.
     * @param result it TRUE then the operation succeeded
     * @param foundCaller it is TRUE if it was found the caller package inside the family apps list
     * @param familyApps has all found family apps on platform servers
     * @param familyAppsInstalled has all family apps corresponding to the ones installed on the device
     */
    @Override
    public void onFamilyFinderResult(boolean result, boolean foundCaller, List<String> familyApps, List<String> familyAppsInstalled) {
        // The calling app itself must appear in the family list, or the search ends with a failed
        // result.
        if (!result || !foundCaller) {
            isSearching = false;
            if (mListener != null)
                mListener.onLoginRetrieveResult(false, null, null, null);
            return;
        }
        // This list is consumed in place: tryLoginFromNextFamilyApp removes one entry per attempt.
        mAppsToTryLoginFrom = familyAppsInstalled;
        // remove current app form list
        if (mAppsToTryLoginFrom != null && mAppsToTryLoginFrom.contains(mPackageName)) {
            // The app's own package is removed so it never asks itself for credentials.
            mAppsToTryLoginFrom.remove(mPackageName);
        }
        // This returns false when no other family app is installed, which ends the search right
        // away.
        if (!tryLoginFromNextFamilyApp()) {
            isSearching = false;
            if (mListener != null)
                mListener.onLoginRetrieveResult(false, null, null, null);
        }
    }

    /**
     * Returns the result of a family app intent opened by the Login Retriever, this requires
     * to explicitly call this callback.
     * @param requestCode has the code opened by LoginRetriever to request a LoginActivity from another family app
     * @param resultCode is the code returned by the family app after this class executes a start family LoginActivity by call startFamilyAppActivityForResult
     * @param data is the intent with the user credentials retrieved by the family app activity, it will be NULL in case of error
     */
    public void notifyActivityResult(final int requestCode, final int resultCode, final Intent data) {
        boolean result = false;
        String nick = null;
        String password = null;
        String deviceId = null;
        boolean tryAnotherLogin = false;
        if (requestCode == REMOTE_APP_LOGIN) {
            if (data != null) {
                Bundle conData = data.getExtras();
                // If no reason is present this reads 0, which matches no reason code and falls to
                // the default branches.
                int reason = conData.getInt(LoginActivity.REASON);
                // Any resultCode other than LoginActivity.RESULT_OK is handled as an error, and
                // the reason decides what happens next.
                switch (resultCode) {
                    case LoginActivity.RESULT_OK:
                        switch (reason) {
                            case LoginActivity.REASON_ACCOUNT_CREATED:
                                result = true;
                                nick = conData.getString(LoginActivity.NICK);
                                password = conData.getString(LoginActivity.PASSWORD);
                                deviceId = conData.getString(LoginActivity.DEVICE_ID);
                                break;
                            case LoginActivity.REASON_ACCOUNT_NOT_CREATED:
                                // no credentials shared, reported as success without credentials
                                result = true;
                                break;
                            default:
                                // Unknown reason, ignore in this case
                                break;
                        }
                        break;
                    default:
                        switch (reason) {
                            case LoginActivity.REASON_ERROR_NOT_REGISTERED:
                                // no account in that app, try the next family app
                                tryAnotherLogin = tryLoginFromNextFamilyApp();
                                break;
                            case LoginActivity.REASON_ERROR_SERVER_COMMUNICATION:
                            case LoginActivity.REASON_ERROR_INVALID_CREDENTIALS:
                            case LoginActivity.REASON_ERROR_REALM:
                            default:
                                // no reason to continue, something very wrong happen
                                break;
                        }
                        break;
                }
            } else
                tryAnotherLogin = tryLoginFromNextFamilyApp();
            // The listener is told exactly once, when no further family app was launched.
            if (!tryAnotherLogin) {
                isSearching = false;
                if (mListener != null) {
                    mListener.onLoginRetrieveResult(result, nick, password, deviceId);
                }
            }
        }
    }

    /**
     * search status
     * return TRUE in case the retriever is searching credentials
     */
    public boolean isSearching() {
        return isSearching;
    }

    private boolean tryLoginFromNextFamilyApp() {
        boolean result = false;
        // onFamilyFinderResult must have set this list first.
        int apps = mAppsToTryLoginFrom.size();
        if (apps > 0)
            try {
                // Apps are tried in list order, and each is removed before launch so it is never
                // asked twice.
                String firstApp = mAppsToTryLoginFrom.remove(0);
                // The action is "<package>.PlatformAuth", matching the intent-filter that
                // LoginActivity declares. setPackage limits delivery to that package.
                Intent intent = new Intent(firstApp + ".PlatformAuth");
                intent.setPackage(firstApp);
                if (mListener != null) {
                    mListener.startFamilyAppActivityForResult(intent, REMOTE_APP_LOGIN);
                }
                result = true;
            } catch (ActivityNotFoundException e) {
                // Do nothing;
            }
        return result;
    }
}
