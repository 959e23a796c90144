package tv.ip.platform.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.platform.NotificationParams;
import tv.ip.platform.services.ServicesController;

/**
 * Class responsible to retrieve family apps, so that a login request can be sent to another family app that holds the credentials.
 */

public class FamilyApps implements ServicesController.ServiceNotificationListener {
    private FamilyAppsListener mListener = null;
    private ServicesController mServicesController;
    private PackageManager mPm;
    private String mAppToAuthorizePkg;

    /**
     * Interface used to receive family apps found results and also an already filtered list of family apps installed in the device.
     */
    public interface FamilyAppsListener {
        /**
         * Callback to receive the search results of family apps preformed by the Family Apps class.
         * @param result it TRUE then the operation succeeded
         * @param foundCaller it is TRUE if it was found the caller package inside the family apps list
         * @param familyApps has all found family apps on platform servers
         * @param familyAppsInstalled has all family apps corresponding to the ones installed on the device
         */
        void onFamilyFinderResult(boolean result, boolean foundCaller, List<String> familyApps, List<String> familyAppsInstalled);
    }

    /**
     * Family Apps class constructor.
     * This class is responsible for connect to the mas server and request all this IPTV apps family and verify against all installed apps
     * in this device if there are any of this family installed in the device.
     *
     * @param context in which this class will be used
     * @param appPackageToAuthorize the package of the caller app
     * @param realm is used to identify the platform this app is build on
     * @param appVersion the version of this app in use
     * @param masServer the address of mas server
     * @param listener FamilyAppsListener to receive family apps results
     */
    public FamilyApps(final Context context, final String appPackageToAuthorize, final String realm, final String appVersion, final String masServer, FamilyAppsListener listener) {
        mListener = listener;
        mPm = context.getPackageManager();
        mAppToAuthorizePkg = appPackageToAuthorize;
        mServicesController = new ServicesController(context, this, realm, appVersion, masServer);
    }

    /**
     * Request Family Apps from Mas server
     */
    public void findApps() {
        // The answer arrives asynchronously through onRequestCompleted with type
        // NOTIFICATION_REALMS, and the listener is called from there.
        mServicesController.requestRealms();
    }

    /**
     * Check if the applications inside the familyApps List is installed at this device
     * @param familyApps list of family apps found on Mas Server
     * @return has only the app packages inside familyApps List that is installed in the current device
     */
    private List<String> getFamilyAppsInstalled(final List<String> familyApps) {
        List<String> m_familyAppsInstalled = new ArrayList<String>();
        // Only packageName is read. The result follows the order of the installed-apps list, not
        // the order the server sent.
        List<ApplicationInfo> packages = mPm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            for (String app : familyApps) {
                if (app.equals(packageInfo.packageName)) {
                    m_familyAppsInstalled.add(app);
                    // Stop after the first match so each installed package is added at most once,
                    // even if the server lists it twice.
                    break;
                }
            }
        }
        return m_familyAppsInstalled;
    }

    //------------------------------------
    // ServicesController.ServiceNotificationListener Interface
    //------------------------------------
    @Override
    public void onMissingAuthentication() {
        return;
    }

    @Override
    public void onRequestStarted(final NotificationParams info) {
        return;
    }

    @Override
    public void onRequestCompleted(final NotificationParams info) {
        // Only the realms notification is handled. Every other notification type is ignored.
        switch (info.getType()) {
            case NOTIFICATION_REALMS:
                List<String> familyApps = new ArrayList<String>();
                boolean foundCaller = false;
                VolleyError error = info.getError();
                if (error == null) {
                    // A missing array still counts as success, and the listener then gets empty
                    // lists with foundCaller false.
                    JSONArray jsonArray = (JSONArray) info.getData();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++){
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Entries without an "android" key are skipped. A malformed entry
                                // is logged and skipped without stopping the rest of the array.
                                if (jsonObject != null && jsonObject.has("android")) {
                                    String app = jsonObject.getString("android");
                                    familyApps.add(app);
                                    // The caller counts as found only on an exact string match
                                    // with the package given to the constructor.
                                    if (app.equals(mAppToAuthorizePkg))
                                        foundCaller = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // With no listener, the installed apps are never scanned.
                    if (mListener != null) {
                        List<String> familyAppsInstalled = getFamilyAppsInstalled(familyApps);
                        mListener.onFamilyFinderResult(true, foundCaller, familyApps, familyAppsInstalled);
                    }
                } else {
                    // On error both lists are null, not empty.
                    if (mListener != null)
                        mListener.onFamilyFinderResult(false,false, null, null);
                }
                break;
        }
    }
}
