/*
 * Sends REST requests for phone registration, device activation, user details and file upload, and
 * turns the JSON replies into NotificationParams for one ServiceNotificationListener. Each public
 * method builds a resource path and a JSON body and, where needed, puts a device password into the
 * HttpJsonClient authorization header. It then sends the request with a request type number taken
 * from a NotificationType ordinal. The shared ResponseListener from the constructor gets that
 * number back with each callback and maps it to a type, so the notification says which request it
 * answers. Methods that rely on the stored device id and password need setDeviceId and
 * setDevicePassword first; otherwise they call onMissingAuthentication and send nothing.
 */
package tv.ip.platform.services;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.platform.NotificationParams;
import tv.ip.platform.http.HttpJsonClient;
import tv.ip.platform.http.ResponseListener;

/**
 * Holds one HttpJsonClient and one shared ResponseListener for its whole life, so header and host
 * changes made by one method stay on the client that later requests use.
 */
public class ServicesController {

    private HttpJsonClient mHttpClient;
    private String mUserAgent;
    private ServiceNotificationListener mNotificationListener;
    private ResponseListener mResponseListener;

    /**
     * Both credentials start null and stay null until their setters run; the guarded methods test
     * both before sending.
     */
    private String mDeviceId;
    private String mDevicePassword;

    /**
     * Construtor
     *
     * @param context              Application context
     * @param notificationListener Interface de notificação
     * @param appName              Nome da aplicação para o user agent
     * @param appVersion           Versão da aplicação para o user agent
     */
    public ServicesController(final Context context, ServiceNotificationListener notificationListener, String appName, String appVersion, String realm) {
        // For appName "App", appVersion "1.2" on API level 30 this gives "App/1.2 (Android/30)",
        // which the client is built with.
        mUserAgent = String.format("%s/%s (Android/%d)", appName, appVersion, Build.VERSION.SDK_INT);
        mHttpClient = new HttpJsonClient(context, mUserAgent, realm);
        mNotificationListener = notificationListener;

        // Every request sent through the private helpers without an explicit listener reports
        // here; each callback turns the numeric request type back into a NotificationType before
        // notifying.
        mResponseListener = new ResponseListener() {
            @Override
            public void onSuccess(Object params, int requestType) throws JSONException {
                Log.d("http", "onSuccess");

                JSONObject response = new JSONObject();
                // The test compares exact classes, so a JSONArray body or a JSONObject subclass
                // returns before onRequestCompleted, and that request only ever produces an
                // onRequestStarted notification.
                if (params.getClass() == JSONObject.class) {
                    response = (JSONObject) params;
                } else {
                    // Only JSON object responses are handled
                    return;
                }

                JSONObject header = null;
                if (response.has("header")) {
                    header = response.getJSONObject("header");
                }

                NotificationParams notificationParams = new NotificationParams();
                NotificationParams.NotificationType type = NotificationParams.getNotificationTypeFromNumericValue(requestType);
                notificationParams.setType(type);
                // The raw body goes into the data, whether it is an object, an array or a plain
                // value, so listeners can read fields that are not copied below.
                if (response.has("body")) {
                    notificationParams.setData(response.get("body"));
                }

                notificationParams.setAgent(NotificationParams.NotificationAgent.NOTIFICATION_AGENT_MAS);

                // Named fields are copied only when the body is a JSON object, and each is copied
                // only when its key is present, so missing keys leave the matching
                // NotificationParams fields unset.
                if (response.get("body").getClass() == JSONObject.class) {
                    JSONObject body = response.getJSONObject("body");

                    if (body.has("id")) {
                        notificationParams.setResourceId(body.getString("id"));
                    }
                    if (body.has("device_id")) {
                        notificationParams.setDeviceId(body.getString("device_id"));
                    }
                    if (body.has("nick")) {
                        notificationParams.setNick(body.getString("nick"));
                    }
                    if (body.has("password")) {
                        notificationParams.setPassword(body.getString("password"));
                    }
                    if (body.has("name")) {
                        notificationParams.setUserName(body.getString("name"));
                    }
                    if (body.has("avatar_id")) {
                        notificationParams.setAvatarId(body.getString("avatar_id"));
                    }
                    if (body.has("email")) {
                        notificationParams.setEmail(body.getString("email"));
                    }
                    if (body.has("phone")) {
                        notificationParams.setPhone(body.getString("phone"));
                    }
                    if (body.has("terms_revision")) {
                        notificationParams.setTermsRevision(body.getString("terms_revision"));
                    }
                    // new_terms must be a JSON object; any other value makes getJSONObject throw a
                    // JSONException, which leaves onSuccess before the listener is notified.
                    if (body.has("new_terms")) {
                        JSONObject newTerms = body.getJSONObject("new_terms");
                        if (newTerms.has("revision")) {
                            notificationParams.setNewTerms(newTerms.getString("revision"));
                        }
                        if (newTerms.has("url")) {
                            notificationParams.setTermsUrl(newTerms.getString("url"));
                        }
                    }
                    if (body.has("no_account_password")) {
                        notificationParams.setNoAccountPassword(body.getBoolean("no_account_password"));
                    }
                }
                // The listener is called once per handled success, after all fields are filled.
                mNotificationListener.onRequestCompleted(notificationParams);
            }

            @Override
            public void onHttpError(VolleyError error, int requestType) {
                Log.d("http", "onHttpError");

                NotificationParams notificationParams = new NotificationParams();
                NotificationParams.NotificationType type = NotificationParams.getNotificationTypeFromNumericValue(requestType);
                notificationParams.setType(type);

                notificationParams.setAgent(NotificationParams.NotificationAgent.NOTIFICATION_AGENT_MAS);
                notificationParams.setError(error);

                mNotificationListener.onRequestCompleted(notificationParams);

                NetworkResponse response = error.networkResponse;

                if (response == null || response.data == null) {
                    return;
                }

                Log.d("http", "onHttpError : " + response.statusCode);
                // Integer division keeps the hundreds digit: 404 / 100 is 4 and is logged as an
                // error, while 500 / 100 is 5 and is not.
                if (response.statusCode / 100 == 4) {
                    Log.e("http", "onHttpError: Error: " + response.statusCode);
                    try {
                        // The body bytes are decoded as UTF-8; a decoding failure is caught and
                        // printed, so it never reaches the caller.
                        String data = new String(response.data, "UTF-8");
                        Log.e("http", "onHttpError: response.data: " + data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(VolleyError error, Object params, int requestType) {
                Log.d("http", "onError");
                NotificationParams notificationParams = new NotificationParams();
                NotificationParams.NotificationType type = NotificationParams.getNotificationTypeFromNumericValue(requestType);
                notificationParams.setType(type);

                notificationParams.setAgent(NotificationParams.NotificationAgent.NOTIFICATION_AGENT_MAS);
                notificationParams.setData(params);
                notificationParams.setError(error);

                mNotificationListener.onRequestCompleted(notificationParams);

                NetworkResponse response = error.networkResponse;

                if (response == null || response.data == null) {
                    return;
                }
                Log.d("http", "onError : " + response.statusCode);
                if (response.statusCode == 400) {
                    Log.d("http", "onError: Error 400");
                    try {
                        String data = new String(response.data, "UTF-8");
                        Log.d("http", "onHttpError: response.data: " + data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onRequestStarted(int method, String url, Object params, int requestType) {
                Log.d("http", "onRequestStarted");
                NotificationParams notificationParams = new NotificationParams();
                NotificationParams.NotificationType type = NotificationParams.getNotificationTypeFromNumericValue(requestType);
                notificationParams.setType(type);
                mNotificationListener.onRequestStarted(notificationParams);
            }
        };
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setDevicePassword(String devicePassword) {
        mDevicePassword = devicePassword;
    }

    /**
     * Changes the host on the shared client, so every request sent afterwards, from any method
     * here, goes to the new server.
     */
    public void setMasServer(String realm) {
        mHttpClient.setHost(realm);
    }



    /**
     * onMissingAuthentication is called synchronously by the guarded methods, in place of
     * onRequestStarted and onRequestCompleted.
     */
    public interface ServiceNotificationListener {
        void onRequestCompleted(NotificationParams params);

        void onRequestStarted(NotificationParams params);

        void onMissingAuthentication();

    }

    public interface ServiceUserAgent {

        String getRealm();

        String getMasServer();

        String getAppVersion();

    }

        //##########################################################################################
        /* REGISTRATION */
        //##########################################################################################
    public void setupRegister(String phone) {
        // No authorization header is set here; the phone number is the only field sent.
        String resourceUrl = "/registration";

        JSONObject request = new JSONObject();
        try {
            request.put("phone", phone);
            sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_REG_IDENTIFY.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void confirmRegister(String code, String resourceId) {
        // resourceId is put into the path as given: "abc" gives /registration/abc/confirm, and
        // null gives /registration/null/confirm.
        String resourceUrl = String.format("/registration/%s/confirm", resourceId);
        JSONObject request = new JSONObject();
        try {
            request.put("code", code);
            sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_REG_CONFIRM.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void registerAnotherRealm(String realm, String version, String deviceId, String devicePassword) {
        // Uses the id and password passed in, not the stored ones, so it works before setDeviceId
        // and setDevicePassword and has no missing-credentials check.
        String resourceUrl = String.format("/device/%s/registration", deviceId);
        JSONObject request = new JSONObject();
        // The header is set on the shared client before the post, so it is in place when the
        // request is built.
        mHttpClient.setAuthorizationHeader(devicePassword);
        try {
            request.put("realm", realm);
            request.put("version", version);
            sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_REG_BEHALF.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestRealms() {
        String resourceUrl = "/realms";
        // Sends a GET with no body; the reply reaches the listener as NOTIFICATION_REALMS.
        sendGetRequest(resourceUrl, NotificationParams.NotificationType.NOTIFICATION_REALMS.ordinal());
    }

    /**
     * Posts nick and password to the device collection path; no authorization header is set first.
     */
    public void setupActivation(String nick, String password) {
        String resourceUrl = "/device/";
        JSONObject request = new JSONObject();
        try {
            request.put("nick", nick);
            request.put("password", password);
            sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_REG_ACTIVATE.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestGuestRegistration() {
        String resourceUrl = "/guest/";
        // The guest request sends an empty JSON object as its body.
        JSONObject request = new JSONObject();

        sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_REG_GUEST.ordinal());
    }

    public void requestDesktopRegistration() {
        // The same guard sits in each method that uses the stored credentials: if either one is
        // null, nothing is sent.
        if (mDeviceId == null || mDevicePassword == null) {
            mNotificationListener.onMissingAuthentication();
            return;
        }
        String resourceUrl = String.format("/device/%s/registration", mDeviceId);
        mHttpClient.setAuthorizationHeader(mDevicePassword);
        JSONObject request = new JSONObject();
        try {
            request.put("platform", "desktop");
            sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void requestUnregister(boolean all, boolean account) {
        if (mDeviceId == null || mDevicePassword == null) {
            mNotificationListener.onMissingAuthentication();
            return;
        }
        String resourceUrl = String.format("/device/%s/unregister", mDeviceId);
        mHttpClient.setAuthorizationHeader(mDevicePassword);
        JSONObject request = new JSONObject();
        try {
            // Both flags are sent as JSON booleans, with false included, so the server always
            // receives both keys.
            request.put("all", all);
            request.put("account", account);

            sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_SET_UNREGISTER.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setNick(String nick) {
        if (mDeviceId == null || mDevicePassword == null) {
            mNotificationListener.onMissingAuthentication();
            return;
        }
        // Changing the nick posts to the same /set path that setUserDetails and
        // setUserDetailsComplete use.
        String url = String.format("/device/%s/set", mDeviceId);
        mHttpClient.setAuthorizationHeader(mDevicePassword);
        JSONObject request = new JSONObject();
        try {
            request.put("nick", nick);

            sendPostRequest(url, request, NotificationParams.NotificationType.NOTIFICATION_SET_NICK.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

        //##########################################################################################
        /* USER */
        //##########################################################################################
    public void getUserDetails(String deviceId, String devicePassword) {
        String resourceUrl = String.format("/device/%s", deviceId);
        // The credentials passed in replace whatever authorization header the client held before.
        mHttpClient.setAuthorizationHeader(devicePassword);
        sendGetRequest(resourceUrl, NotificationParams.NotificationType.NOTIFICATION_GET_USER_INFO.ordinal());
    }

    public void setUserDetails(String nick, String name, String password, String avatarId, boolean setLocation, String inviteBy, String deviceId, String devicePassword) {
        String resourceUrl = String.format("/device/%s/set", deviceId);
        mHttpClient.setAuthorizationHeader(devicePassword);
        JSONObject request = new JSONObject();
        try {
            // Null and empty strings are left out of the body, so the server receives only the
            // fields that have values.
            if (nick != null && !nick.isEmpty()) {
                request.put("nick", nick);
            }
            if (name != null && !name.isEmpty()) {
                request.put("name", name);
            }
            if (password != null && !password.isEmpty()) {
                request.put("password", password);
            }
            if (avatarId != null && !avatarId.isEmpty()) {
                request.put("avatar_id", avatarId);
            }
            // The location is sent as the fixed two-element array [0, 0]; when setLocation is
            // false the key is left out.
            if (setLocation) {
                JSONArray location = new JSONArray();
                location.put(0);
                location.put(0);
                request.put("location", location);
            }
            if (inviteBy != null && !inviteBy.isEmpty()) {
                request.put("inviter", inviteBy);
            }

            // The reply is reported as NOTIFICATION_SET_NICK, the same type as setNick, so
            // listeners cannot tell the two apart by type.
            sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_SET_NICK.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like setUserDetails but adds email and drops avatar, location and inviter; it also
     * reports as NOTIFICATION_SET_NICK.
     */
    public void setUserDetailsComplete(String nick, String name, String email, String password, String deviceId, String devicePassword) {
        String resourceUrl = String.format("/device/%s/set", deviceId);
        mHttpClient.setAuthorizationHeader(devicePassword);
        JSONObject request = new JSONObject();
        try {
            if (nick != null && !nick.isEmpty()) {
                request.put("nick", nick);
            }
            if (name != null && !name.isEmpty()) {
                request.put("name", name);
            }
            if (email != null && !email.isEmpty()) {
                request.put("email", email);
            }
            if (password != null && !password.isEmpty()) {
                request.put("password", password);
            }

            sendPostRequest(resourceUrl, request, NotificationParams.NotificationType.NOTIFICATION_SET_NICK.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

        //##########################################################################################
        /* UPLOAD */
        //##########################################################################################
    public void uploadFile(File file, long ctUpdateTime, ResponseListener receiveListener) {
        // Calls the full overload with isBinhoUrl set to false.
        uploadFile(file, ctUpdateTime, false, receiveListener);
    }

    public void uploadFile(File file, long ctUpdateTime, boolean isBinhoUrl, ResponseListener receiveListener) {
        if (mDeviceId == null || mDevicePassword == null) {
            mNotificationListener.onMissingAuthentication();
            return;
        }
        String resourceUrl = String.format("/device/%s/file", mDeviceId);
        mHttpClient.setAuthorizationHeader(mDevicePassword);

        // A non-null receiveListener replaces the shared listener, so that upload never reaches
        // mNotificationListener; passing null routes it through the shared listener.
        ResponseListener listener = mResponseListener;
        if (receiveListener != null) {
            listener = receiveListener;
        }
        // The file goes as a multipart POST with the update time and flag passed on to the client
        // unchanged.
        mHttpClient.requestMultipart(Request.Method.POST, resourceUrl, file, ctUpdateTime, isBinhoUrl, listener, NotificationParams.NotificationType.NOTIFICATION_UPLOAD_FILE.ordinal());
    }

        //##########################################################################################
        /* Private methods HTTP */
        //##########################################################################################

    private void sendPostRequest(String resourceUrl, JSONObject params, int requestType) {
        // The overloads without a listener argument use the shared mResponseListener; the others
        // pass the given listener straight to the client.
        mHttpClient.post(resourceUrl, params, mResponseListener, requestType);
    }

    private void sendPostRequest(String resourceUrl, JSONObject params, int requestType, ResponseListener responseListener) {
        mHttpClient.post(resourceUrl, params, responseListener, requestType);
    }

    /**
     * The ifMatch value is passed to the client alongside the body.
     */
    private void sendPostRequest(String resourceUrl, String ifMatch, JSONObject params, int requestType, ResponseListener responseListener) {
        mHttpClient.post(resourceUrl, ifMatch, params, responseListener, requestType);
    }

    private void sendPostRequest(String resourceUrl, JSONArray params, int requestType, ResponseListener responseListener) {
        mHttpClient.post(resourceUrl, params, responseListener, requestType);
    }

    private void sendPutRequest(String resourceUrl, JSONObject params, int requestType) {
        mHttpClient.put(resourceUrl, params, mResponseListener, requestType);
    }

    private void sendPutRequest(String resourceUrl, JSONArray params, int requestType, ResponseListener responseListener) {
        mHttpClient.put(resourceUrl, params, responseListener, requestType);
    }

    private void sendPutRequest(String resourceUrl, JSONObject params, int requestType, ResponseListener responseListener) {
        mHttpClient.put(resourceUrl, params, responseListener, requestType);
    }

    private void sendPatchRequest(String resourceUrl, JSONObject params, int requestType) {
        mHttpClient.patch(resourceUrl, params, mResponseListener, requestType);
    }

    private void sendGetRequest(String resourceUrl, int requestType) {
        mHttpClient.get(resourceUrl, mResponseListener, requestType);
    }

    /**
     * Returns whatever the client's get returns, unlike the void overload above.
     */
    private String sendGetRequest(String resourceUrl, int requestType, ResponseListener responseListener) {
        return mHttpClient.get(resourceUrl, responseListener, requestType);
    }

    /**
     * Delete requests always take an explicit listener and have no overload that uses the shared
     * one.
     */
    private void sendDeleteRequest(String resourceUrl, int requestType, ResponseListener responseListener) {
        mHttpClient.delete(resourceUrl, responseListener, requestType);
    }
}
