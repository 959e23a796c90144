/*
 * Wraps an HTTP JSON API for one device account and turns each app action into an asynchronous
 * OkHttp call: messages, confirmations, profiles, groups, follow and block lists, topic
 * subscriptions, file upload and download. Almost every public method first checks that deviceId2
 * and deviceKey are set, builds a path that embeds deviceId2 or a mas_token query carrying the
 * inherited deviceId, wraps a JSON body, and sends it through sendGet, sendPost, sendPut,
 * sendDelete, post2 or one of the dedicated clients. The credentials are shared state:
 * registerDevice, updateAccount or getUserInfoByLocation fill them once, and setAuthToken derives
 * the authToken header and deviceId from them. Results arrive only through the callbacks, on
 * OkHttp's threads.
 */
package app.call.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.util.ChatNotification;
import app.util.ChatNotification.NotificationType;
import app.util.Logger2;
import app.util.ProgressRequestBody;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is tagged with its NotificationType, and baseUrlFor picks the host prefix from that
 * same type.
 */
public class NotificationController extends ApiClient {

    /**
     * Used only by sendMessage; built from httpClient with 60-second connect, write and read
     * timeouts.
     */
    public OkHttpClient chatClient;
    /**
     * Used only by downloadMedia; it has its own pool of up to 10 idle connections kept for 5
     * minutes, so downloads do not hold connections in the shared pool.
     */
    public OkHttpClient downloadClient;
    /**
     * Used only by sendConfirmRequest, so message confirmations run on their own client with
     * 60-second timeouts.
     */
    public OkHttpClient confirmClient;

    /**
     * First half of the credential pair; nearly every request path embeds it, and setAuthToken
     * folds it into deviceId, so it must be set before setAuthToken runs.
     */
    public String deviceId2;
    /**
     * Set together with deviceId2 from the userPass argument; the shown code only tests it for
     * null, while its SHA-1 form lives in authToken.
     */
    public String deviceKey;


    /**
     * The User-Agent comes out like "Name/1.0 (Android/33)", and the same header set, including
     * Content-Type application/json, is reused by most requests, GET and DELETE included.
     */
    public NotificationController(Context context, ApiClient.ApiListener listener, String productName, String productVersion, String baseUrl) {
        super(context);
        // Initialize the base client
        this.userAgent = String.format(Locale.ENGLISH, "%s/%s (Android/%d)", productName, productVersion, Build.VERSION.SDK_INT);
        // These headers become defaultHeaders, which most request builders copy before adding the
        // sequence and authorization headers.
        Headers.Builder builder = new Headers.Builder();
        builder.add("Accept", "application/json");
        builder.add("Content-Type", "application/json");
        builder.add("User-Agent", this.userAgent);
        this.defaultHeaders = builder.build();
        this.baseUrl = baseUrl;
        this.listener = listener;

        // Build a client for message confirmations
        OkHttpClient.Builder clientBuilder = httpClient.newBuilder();
        this.confirmClient = clientBuilder
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // Build a download client
        OkHttpClient.Builder builderDownload = httpClient.newBuilder();
        // newBuilder keeps httpClient's settings, but the explicit connectionPool replaces the
        // shared pool for this client only.
        this.downloadClient = builderDownload
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES))
                .build();

        // Build a chat message client
        OkHttpClient.Builder builder3 = httpClient.newBuilder();
        this.chatClient = builder3
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Every request builder in this class prefixes its path with this value, so a change here
     * moves all traffic for that type.
     */
    @Override
    public String baseUrlFor(ChatNotification.NotificationType type) {
        // one notification type is served from a different base URL
        switch (type.ordinal()) {
            // The choice is made on the enum ordinal, so reordering NotificationType changes which
            // type takes this branch.
            case 54:
                return AppController.instance.getBaseUrl(false,true);
            default:
                return AppController.instance.getBaseUrl(true,false);
        }
    }

    /**
     * Unlike most public methods here, this gate returns silently without calling onAuthRequired
     * when credentials or authToken are missing, so the callback is never invoked then.
     */
    @Override
    public void sendRequest(String sequenceNumber, String target, RequestBody body, ChatNotification.NotificationType type, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            return;
        }
        if(this.authToken == null || this.authToken.isEmpty()){
            return;
        }
        // Only reached with both credentials set and a non-empty authToken.
        super.sendRequest(sequenceNumber, target, body, type, callback);
    }

    /**
     * When no sequence is given, a fresh one comes from nextSequenceNumber; the request then goes
     * through chatClient, not the shared httpClient.
     */
    public void sendMessage(JSONObject message, String msgSequence, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }

        if (message == null)
            return;

        // Example: with deviceId2 "alice" the path is "/device/alice/message".
        final String target = String.format("/device/%s/message", deviceId2);
        RequestBody body = RequestBody.create(jsonMediaType(), message.toString());

        // The field is copied once, so the null check and the X-Authorization header below see the
        // same value even if setAuthToken runs meanwhile.
        String authToken = this.authToken;
        if (authToken == null)
            return;

        if (msgSequence == null)
            msgSequence = this.nextSequenceNumber();

        NotificationType type = NotificationType.NOTIFICATION_CHAT;
        Request request = new Request.Builder()
                .url(baseUrlFor(type) + target)
                .tag(type)
                .headers(defaultHeaders)
                .addHeader("X-Sequence-Number", msgSequence)
                .addHeader("X-Authorization", authToken)
                .method("POST", body)
                .build();

        // The callback receives the response or failure on an OkHttp thread.
        chatClient.newCall(request).enqueue(callback);
    }

    /**
     * Checks only that authToken is non-null, not the credential pair; confirmMessages does that
     * check before calling here.
     */
    public final void sendConfirmRequest(String target, RequestBody body, JsonResponseCallback callback){
        String authToken = this.authToken;
        if (authToken == null)
            return;
        // Each confirmation request takes its own new sequence number.
        NotificationType type = NotificationType.NOTIFICATION_CONFIRM_MESSAGES;
        Request request = new Request.Builder()
                .url(baseUrlFor(type) + target)
                .tag(type)
                .headers(defaultHeaders)
                .addHeader("X-Sequence-Number", nextSequenceNumber())
                .addHeader("X-Authorization", authToken)
                .method("POST", body)
                .build();
        // Runs on confirmClient, so confirmations do not share timeouts with chat sends.
        confirmClient.newCall(request).enqueue(callback);
    }

    /**
     * Returns silently without a callback when credentials or authToken are missing.
     */
    public void sendDelete(String target, NotificationType type, final Callback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            return;
        }
        if (this.authToken == null || this.authToken.isEmpty())
            return;
        // DELETE carries a zero-length body created with no media type.
        Request request = new Request.Builder()
                .url(baseUrlFor(type)+target)
                .tag(type)
                .headers(defaultHeaders)
                .addHeader("X-Sequence-Number", nextSequenceNumber())
                .addHeader("X-Authorization", this.authToken)
                .method("DELETE", RequestBody.create(null, new byte[0]))
                .build();
            // A null callback falls back to the inherited defaultCallback, which is how
            // confirmGroupMessages sends with null.
            httpClient.newCall(request).enqueue(callback!=null?callback:defaultCallback);
    }

    /**
     * Returns the sequence number placed in the request, or an empty string when credentials or
     * authToken are missing and nothing was sent.
     */
    public String sendGet(String target, NotificationType type, final Callback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            return "";
        }
        if(this.authToken == null || this.authToken.isEmpty()){
            return "";
        }
        // Drawn once so the header and the return value match.
        String sequenceNumber = nextSequenceNumber();

        Request request;
        // one notification type is requested without the authorization header
        switch (type.ordinal())
        {
            // For the type whose ordinal is 78 the request carries only the sequence header and no
            // X-Authorization.
            case 78:
               request = new Request.Builder()
                        .url(baseUrlFor(type) + target)
                        .tag(type)
                        .headers(defaultHeaders)
                        .addHeader("X-Sequence-Number", sequenceNumber)
                        .build();
                break;
            default:
                request = new Request.Builder()
                        .url(baseUrlFor(type) + target)
                        .tag(type)
                        .headers(defaultHeaders)
                        .addHeader("X-Sequence-Number", sequenceNumber)
                        .addHeader("X-Authorization", this.authToken)
                        .build();
                break;
        }
        httpClient.newCall(request).enqueue(callback!=null?callback:defaultCallback);
        // Callers can match this value against the X-Sequence-Number of the later response.
        return sequenceNumber;
    }

    /**
     * Adds no X-Authorization header; the callers in this class pass null here and carry identity
     * in the mas_token query instead.
     */
    public void sendPost(String authToken, String target, RequestBody body, NotificationType type, final JsonResponseCallback callback) {
        String sequenceNumber = nextSequenceNumber();
        Request request = new Request.Builder()
                .url(baseUrlFor(type)+target)
                .tag(type)
                .headers(defaultHeaders)
                .addHeader("X-Sequence-Number", sequenceNumber)
                .method("POST", body)
                .build();
            httpClient.newCall(request).enqueue(callback!=null?callback:this.defaultCallback);
    }

    /**
     * Same gates as sendDelete: nothing is sent and no callback runs when credentials or authToken
     * are missing.
     */
    public void sendPut(String target, RequestBody body, NotificationType type, final JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            return;
        }
        if (this.authToken == null || this.authToken.isEmpty())
            return;
        Request request = new Request.Builder()
                .url(baseUrlFor(type)+target)
                .tag(type)
                .headers(defaultHeaders)
                .addHeader("X-Sequence-Number", nextSequenceNumber())
                .addHeader("X-Authorization", this.authToken)
                .method("PUT", body)
                .build();
        httpClient.newCall(request).enqueue(callback!=null?callback:defaultCallback);
    }

    /**
     * Sends a "cancel" message to the same endpoint used for chat messages, without asking for
     * delivery confirmation.
     */
    public void cancelInvite(java.util.List<String> targets, boolean group, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null) {
            listener.onAuthRequired();
            return;
        }
        if (targets == null)
            return;

        final String target = String.format("/device/%s/message", deviceId2);
        JSONObject payload = new JSONObject();
        try {
            JSONArray json = new JSONArray();
            for (String addr : targets) {
                json.put(addr);
            }

            payload.put("type", "cancel");
            if (group) {
                // In group mode only the first address is used; an empty list makes get(0) throw
                // JSONException, which is caught below, so nothing is sent.
                payload.put("target_group", json.get(0));
            } else {
                payload.put("targets", json);
            }
            payload.put("no_confirm", true); // waiting for confirm is not necessary

            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_INVITE_USERS;
            post2(target, body, type, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception, such as a URL OkHttp cannot parse, is swallowed, and the callback is then
     * never called.
     */
    public void downloadMedia(String url, Callback callback)
    {
        if (url == null)
            return;

        try {
            NotificationType type = NotificationType.NOTIFICATION_DOWNLOAD_FILE;
            // The given url is rewritten by AppController before use; the request carries no
            // default headers and no authorization.
            String newUrl = AppController.instance.getMediaUrl(url);
            Logger2.log("MyServicesController", "downloadMedia START: NEW URL: " + newUrl);
            Request request = new Request.Builder()
                    .url(newUrl)
                    .tag(type)
                    .addHeader("X-Sequence-Number", nextSequenceNumber())
                    .build();
            // Uses downloadClient so downloads stay in its separate connection pool.
            downloadClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            // ignore
            return;
        }
    }

    /**
     * mediaUrl must already contain a query string, because the token is appended with "&", not
     * "?".
     */
    public void getChannelMessages(String mediaUrl, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if(mediaUrl == null || mediaUrl.isEmpty())
            return;

        // deviceId is the "sha1:<deviceId2>:<HEX>" value built by setAuthToken.
        final String target = mediaUrl + "&mas_token=" + deviceId;
        NotificationType type = NotificationType.NOTIFICATION_GET_CHANNEL_MESSAGES;
        sendGet(target, type, callback);
    }

    // one page of the class rooms, with the room servers and the chat room config
    public void getClassesList(int limit, int offset, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        // Example: limit 20 and offset 40 give "/room?limit=20&offset=40&mas_token=<deviceId>".
        final String target = "/room?limit=" + limit + "&offset=" + offset + "&mas_token=" + deviceId;
        NotificationType type = NotificationType.NOTIFICATION_GET_CLASSES;
        sendGet(target, type, callback);
    }

    /**
     * name is lower-cased with the default locale and must not be null.
     */
    public void getChannelProfile(String name, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        final String target = String.format("/device/%s/channel/%s?profile=true", deviceId2, name.toLowerCase());
        NotificationType type = NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE;
        sendGet(target,type, callback);
    }

    /**
     * Wraps the single topic in a one-element "topics" array.
     */
    public void subscribeSnsTopic(String topic, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        final String target = "/sns/topic/subscribe?mas_token=" + deviceId;
        JSONObject payload = new JSONObject();
        JSONArray topics = new JSONArray();
        try {
            topics.put(topic);
            payload.put("topics", topics);
            if(AppController.DEBUG) Log.d("FIREBASELOG", "subscribeSnsTopic: " + payload.toString());
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_REQUEST_SNS;
            // The null first argument means the request carries no X-Authorization header; the
            // mas_token query identifies the device.
            sendPost(null, target, body,type,callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message object is nested under "message" beside the topic name.
     */
    public void notifySnsTopic(String topic, JSONObject msg, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        final String target = "/sns/topic/notify?mas_token=" + deviceId;
        JSONObject payload = new JSONObject();
        try {
            payload.put("topic", topic);
            payload.put("message", msg);
            if(AppController.DEBUG) Log.d("FIREBASELOG", "notifySnsTopic: " + payload.toString());
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_REQUEST_SNS;
            sendPost(null, target, body,type,callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a push token through the topic service; identification again uses the mas_token
     * query, not the header.
     */
    public void setSnsToken(String token, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        final String target = "/sns/token?mas_token=" + deviceId;
        JSONObject payload = new JSONObject();
        try {
            payload.put("token", token);
            if(AppController.DEBUG) Log.d("FIREBASELOG", "setSnsToken: " + payload.toString());
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_REQUEST_SNS;
            sendPost(null, target, body,type,callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is a bare JSON array of the addresses; contacts must not be null.
     */
    public void getContacts(java.util.List<String> contacts, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        final String target = String.format("/device/%s/contacts/follow", deviceId2);
        JSONArray json = new JSONArray();
        for (String addr : contacts)
            json.put(addr);
        RequestBody body = RequestBody.create(jsonMediaType(), json.toString());
        NotificationType type = NotificationType.NOTIFICATION_GET_CONTACTS;
        post2(target, body, type, callback);
    }

    /**
     * full switches both the path, adding "?profile=true", and the notification type, so the
     * caller's callback can tell basic and full results apart.
     */
    public void getGroupProfile(String name, boolean full, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (name == null)
            return;
        String target = String.format("/device/%s/group/%s", deviceId2, name);
        NotificationType type = NotificationType.NOTIFICATION_GET_GROUP_BASIC_PROFILE;
        if (full) {
            target = target + "?profile=true";
            type = NotificationType.NOTIFICATION_GET_GROUP_PROFILE;
        }
        sendGet(target, type, callback);
    }

    public void getLives(String msisdn, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        // msisdn goes into the path as given, with no encoding or lower-casing.
        final String target = String.format("/quiz/player/%s?mas_token=%s", msisdn, deviceId);
        NotificationType type = NotificationType.NOTIFICATION_GET_LIVES;
        sendGet(target, type, callback);
    }

    /**
     * The trailing slash before "?profile=true" is part of the path this method sends.
     */
    public void getUserProfile(String name, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (name == null)
            return;
        final String target = String.format("/device/%s/user/%s/?profile=true", deviceId2, name.toLowerCase());
        NotificationType type = NotificationType.NOTIFICATION_GET_USER_PROFILE;
        sendGet(target, type, callback);
    }

    /**
     * Same path as getUserProfile without the profile query, under a different type.
     */
    public void getUserBasicProfile(String name, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (name == null)
            return;
        final String target = String.format("/device/%s/user/%s", deviceId2, name.toLowerCase());
        NotificationType type = NotificationType.NOTIFICATION_GET_USER_BASIC_PROFILE;
        sendGet(target, type, callback);
    }

    /**
     * Unlike the other invite methods, this one goes through the overridden sendRequest with the
     * message id as its sequence number.
     */
    public void inviteToCall(List<String> targets, boolean group, long message_id, String channel, String password, String topic, boolean audioOnly, long sent, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null) {
            listener.onAuthRequired();
            return;
        }
        if (targets == null || channel == null)
            return;

        final String target = String.format("/device/%s/message", deviceId2);
        // Example: message_id 1234 gives sequence "1234"; Locale.ENGLISH keeps the digits ASCII on
        // every device locale.
        String msgSequence = String.format(Locale.ENGLISH,"%d", message_id);
        JSONObject payload = new JSONObject();
        try {
            JSONArray json = new JSONArray();
            for (String addr : targets) {
                json.put(addr);
            }

            payload.put("type", "call");
            payload.put("sent", sent);
            payload.put("channel", channel);
            if (password != null)
                payload.put("password", password);
            payload.put("topic", topic);
            if (group) {
                // Only the first address is sent in group mode; an empty list throws JSONException
                // and nothing is sent.
                payload.put("target_group", json.get(0));
            } else {
                payload.put("targets", json);
            }
            if(audioOnly)
                payload.put("audio_only", true);
            payload.put("no_confirm", true); // waiting for confirm is not necessary
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_INVITE_USERS;
            // sendRequest repeats the credential check and also drops the call when authToken is
            // empty.
            sendRequest(msgSequence, target, body, type, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * targets must not be null, since it is iterated without a check.
     */
    public void shareToUsers(List<String> targets, String channel, String password, String topic, long message_id, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (channel == null)
            return;

        final String target = String.format("/device/%s/message", deviceId2);
        JSONObject payload = new JSONObject();
        try {
            JSONArray json = new JSONArray();
            // Every address goes into "targets"; there is no group mode here.
            for (String addr : targets) {
                json.put(addr);
            }

            payload.put("type", "share");
            payload.put("sent", message_id);
            payload.put("channel", channel);
            if (password != null)
                payload.put("password", password);
            payload.put("topic", topic);
            payload.put("targets", json);
            payload.put("no_confirm", true); // waiting for confirm is not necessary

            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_INVITE_USERS;
            post2(target, body, type, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Instead of a target list, "followers": true addresses the share to the account's followers.
     */
    public void shareToFollowers(String channel, String password, String topic, long message_id, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (channel == null)
            return;

        final String target = String.format("/device/%s/message", deviceId2);
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "share");
            payload.put("sent", message_id);
            payload.put("channel", channel);
            payload.put("topic", topic);
            if (password != null)
                payload.put("password", password);
            // Set unconditionally, so every call from here addresses followers.
            payload.put("followers", true);

            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_INVITE_ALL_FOLLOWERS;
            post2(target, body, type, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a DELETE; sendDelete returns silently if authToken is empty.
     */
    public void removeGroup(String name, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (name == null)
            return;
        final String target = String.format("/device/%s/group/%s", this.deviceId2, name);
        NotificationType type = NotificationType.NOTIFICATION_REMOVE_GROUP;
        sendDelete(target, type, callback);
    }

    /**
     * group and member are placed into the path unchanged, with no lower-casing.
     */
    public void removeGroupMember(String group, String member, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (group == null || member == null)
            return;
        final String target = String.format("/device/%s/group/%s/member/%s", this.deviceId2, group, member);
        NotificationType type = NotificationType.NOTIFICATION_REMOVE_GROUP_MEMBER;
        sendDelete(target, type, callback);
    }

    /**
     * Posts only the avatar_id field to the device settings path.
     */
    public void setAvatarId(String avatarId, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        final String target = String.format("/device/%s/set", this.deviceId2);
        JSONObject payload = new JSONObject();
        try {
            payload.put("avatar_id", avatarId);
            Log.d("DEVICESET", target + payload.toString());
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_SET_AVATAR_ID;
            post2(target, body, type, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adopts msisdn and userPass as credentials only when none are set yet; otherwise the existing
     * pair stays and they are ignored.
     */
    public void registerDevice(String profileJson, String msisdn, String userPass, JsonResponseCallback callback)
    {
        // We need to register the device?
        if (this.deviceId2 == null || this.deviceKey == null) {
            // deviceId2 must be set before setAuthToken, because setAuthToken embeds it into
            // deviceId.
            this.deviceId2 = msisdn;
            this.deviceKey = userPass;
            // Hashes the raw password into authToken; deviceKey keeps the plain value.
            setAuthToken(userPass);
        }

        final String target = String.format("/device/%s/set", this.deviceId2);
        JSONObject payload = null;
        try {
            // Invalid profileJson throws JSONException, caught below, so nothing is sent.
            payload = new JSONObject(profileJson);
            try {
                // The default locale's string form, for example "en_US", is added with any hyphen
                // turned into an underscore; a failure here only drops the language field.
                payload.put("language", Locale.getDefault().toString().replace("-","_"));
            }catch (Exception e){}
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_UPDATE_PROFILE;
            post2(target, body, type, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the group's avatar with PUT on the group path itself.
     */
    public void setGroupAvatar(String avatarId, String groupName, JsonResponseCallback callback){
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (groupName == null || avatarId == null) {
            return;
        }
        final String target = String.format("/device/%s/group/%s", this.deviceId2, groupName);
        JSONObject payload = new JSONObject();
        try {
            payload.put("avatar_id", avatarId);
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_SET_GROUP_AVATAR_ID;
            sendPut(target, body, type, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both flags are always sent, so the call sets owner and admin together rather than changing
     * one of them.
     */
    public void setGroupMemberProperty(String group, String member, boolean owner, boolean admin, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (group == null || member == null)
            return;
        // The member name is lower-cased but the group name is not.
        final String target = String.format("/device/%s/group/%s/member/%s", this.deviceId2, group, member.toLowerCase());
        JSONObject payload = new JSONObject();
        try {
            payload.put("owner", owner);
            payload.put("admin", admin);
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY;
            sendPut(target, body, type, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null token is dropped before any request is built.
     */
    public void setToken(String token, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (token == null)
            return;

        final String target = String.format("/device/%s/set", this.deviceId2);
        JSONObject payload = new JSONObject();
        try {
            payload.put("token", token);
            Log.d("DEVICESET", target + payload.toString());
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_SET_TOKEN;
            post2(target, body, type, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same credential adoption rule as registerDevice, then posts only the fields
     * given.
     */
    public void updateAccount(String nick, String name, String email, String password, long dateOfBirth, String gender, String msisdn, String userPass)
    {
        // We need to register the device?
        if (this.deviceId2 == null || this.deviceKey == null) {
            this.deviceId2 = msisdn;
            this.deviceKey = userPass;
            setAuthToken(userPass);
        }

        final String target = String.format("/device/%s/set", this.deviceId2);
        JSONObject payload = new JSONObject();
        try {
            // Null or empty strings are left out of the payload, so the server gets only the
            // fields being changed.
            if (nick != null && !nick.isEmpty())
                payload.put("nick", nick);
            if (name != null && !name.isEmpty())
                payload.put("name", name);
            if (email != null && !email.isEmpty())
                payload.put("email", email);
            if (password != null && !password.isEmpty())
                payload.put("password", password);
            // A dateOfBirth of 0 means no birth date is sent.
            if (dateOfBirth != 0)
                payload.put("birth", dateOfBirth);
            if (gender != null && !gender.isEmpty())
                payload.put("gender", gender);
            try {
                payload.put("language", Locale.getDefault().toString().replace("-","_"));
            }catch (Exception e){}

            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_SET_NICK;
            post2(target, body, type, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both credentials are required here, because the method may adopt them as the device's
     * identity before building the path.
     */
    public void getUserInfoByLocation(String msisdn, String userPass, int mcc, int mnc)
    {
        if (msisdn == null || userPass == null) {
            return;
        }
        // We need to set the auth2 credentials?
        if (this.deviceId2 == null || this.deviceKey == null) {
            this.deviceId2 = msisdn;
            this.deviceKey = userPass;
            setAuthToken(userPass);
        }
        // Example: mcc 310 and mnc 260 give "/device/<deviceId2>?mcc=310&mnc=260".
        final String target = String.format(Locale.ENGLISH, "/device/%s?mcc=%d&mnc=%d", this.deviceId2, mcc, mnc);
        NotificationType type = NotificationType.NOTIFICATION_GET_USER_INFO;
        sendGet(target, type, defaultCallback);
    }

    /**
     * The debug log runs before the credential check, so it appears even when no request is sent.
     */
    public void getSponsorSettings(int mcc, int mnc, JsonResponseCallback callback)
    {
        if (AppController.DEBUG) Log.e("SPONSORLOG", "getSponsorSettings mcc:" + mcc + " mnc: " + mnc);
        if(this.deviceId2 == null || this.deviceKey == null) {
            listener.onAuthRequired();
            return;
        }

        final String target = String.format(Locale.ENGLISH, "/device/%s/zero-rating/features?mcc=%d&mnc=%d", this.deviceId2, mcc, mnc);
        NotificationType type = NotificationType.NOTIFICATION_GET_SPONSOR_SETTINGS;
        sendGet(target, type, callback);
    }

    /**
     * Block and unblock share one path: block is a PUT with an empty JSON object, unblock is a
     * DELETE.
     */
    public void setUserBlocked(String name, boolean block, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (name == null)
            return;
        final String target = String.format("/device/%s/user/%s/block", this.deviceId2, name.toLowerCase());
        if (block) {
            JSONObject payload = new JSONObject();
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_SET_BLOCK;
            sendPut(target, body, type, callback);
        }
        else {
            NotificationType type = NotificationType.NOTIFICATION_SET_UNBLOCK;
            sendDelete(target, type, callback);
        }
    }

    /**
     * Follow is a PUT on the follow path, with "notify": true only when requested; unfollow is a
     * DELETE on the same path.
     */
    public void setUserFollowed(String name, boolean followed, boolean notify, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (name == null)
            return;
        final String target = String.format("/device/%s/user/%s/follow", this.deviceId2, name.toLowerCase());
        if (followed) {
            JSONObject payload = new JSONObject();
            // With notify false the body is the empty object "{}".
            if (notify) {
                try {
                    payload.put("notify", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_SET_FOLLOW;
            sendPut(target, body, type, callback);
        }
        else {
            NotificationType type = NotificationType.NOTIFICATION_SET_UNFOLLOW;
            sendDelete(target, type, callback);
        }
    }

    /**
     * action is sent as a number under "subscribe"; the channel name is not lower-cased here,
     * unlike getChannelProfile.
     */
    public void setChannelSubscription(final String name, long action, JsonResponseCallback callback) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (name == null)
            return;
        final String target = String.format("/device/%s/channel/%s/activity", deviceId2, name);
        JSONObject payload = new JSONObject();
        try {
            payload.put("subscribe", action);
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_CHANNEL_SETUP;
            sendPut(target, body, type, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a multipart form with the file and optional flag fields, then sends it on a client
     * built for this call with longer timeouts.
     */
    @SuppressLint("DefaultLocale")
    public void uploadFile(final File file, String mimeType, long duration, boolean recording, boolean permanent, boolean avatar, Callback callback, ProgressRequestBody.ProgressListener progressListener)
    {
        if (this.deviceId2 == null || this.deviceKey == null) {
            listener.onAuthRequired();
            return;
        }

        final String target = String.format("/device/%s/file", deviceId2);

        Log.d("MIMETYPELOG", "uploadFile: mimeType: " + mimeType);
        // fix mime type
        if(mimeType == null || mimeType.isEmpty())
            try {
                // Only reached when no MIME type was given; the type is guessed from the file
                // name's extension.
                String fileSrcPath = "file://" + URLEncoder.encode(file.getPath());
                mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileSrcPath);

                Log.d("MIMETYPELOG", "uploadFile: mimeType by File: " + mimeType);
            }catch (Exception ex){
                Log.d("MIMETYPELOG", ex.getMessage());
            }

        // With no MIME type from either source the upload is abandoned, and the callback is never
        // called.
        if(mimeType == null || mimeType.isEmpty()) {
            Log.d("MIMETYPELOG", "uploadFile: mimeType NULL");
            return;
        }

        // Optional fields are added only when set: duration only when above 0, the flags only when
        // true.
        MultipartBody.Builder builder = new MultipartBody.Builder();
        RequestBody requestBody;
        builder.setType(MultipartBody.FORM);

        if(duration > 0){
            builder.addFormDataPart("duration", String.format("%d", duration));
        }
        if(permanent){
            builder.addFormDataPart("permanent", "true");
        }
        if(avatar){
            builder.addFormDataPart("avatar", "true");
        }
        if(recording){
            builder.addFormDataPart("recordered", "true");
        }


        // Decomposes accented letters and strips every non-ASCII character from the sent file
        // name, for example "café.jpg" becomes "cafe.jpg".
        final String normalizedName = Normalizer.normalize(file.getName(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        MediaType mediaType =  MediaType.parse(mimeType);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", normalizedName, RequestBody.create(mediaType, file));
        builder.addPart(filePart);
        requestBody = builder.build();

        NotificationType type = NotificationType.NOTIFICATION_UPLOAD_FILE;
        Request request = null;

        // Headers are added one by one instead of copying defaultHeaders, so the JSON Content-Type
        // does not go with the multipart body.
        if(progressListener != null) {
            request = new Request.Builder()
                    .url(baseUrlFor(type) + target)
                    .tag(type)
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", userAgent)
                    .addHeader("X-Sequence-Number", nextSequenceNumber())
                    .addHeader("X-Authorization", authToken)
                    .method("POST", progressListener != null ? new ProgressRequestBody(requestBody, progressListener) : requestBody)
                    .build();
        }else{
            request = new Request.Builder()
                    .url(baseUrlFor(type) + target)
                    .tag(type)
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", userAgent)
                    .addHeader("X-Sequence-Number", nextSequenceNumber())
                    .addHeader("X-Authorization", authToken)
                    .method("POST", requestBody)
                    .build();
        }
        // A new client per upload, derived from httpClient, keeps these longer timeouts and
        // retries away from other requests.
        OkHttpClient.Builder builderUpload = httpClient.newBuilder();
        builderUpload.readTimeout(120, TimeUnit.SECONDS);
        builderUpload.retryOnConnectionFailure(true);

        // Connect and write get 240 seconds and read gets 120, since most of an upload's time goes
        // to writing the body.
        builderUpload.connectTimeout(240, TimeUnit.SECONDS);
        builderUpload.writeTimeout(240, TimeUnit.SECONDS);

        OkHttpClient client = builderUpload.build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Identity goes in the mas_token query; the user argument is sent under the "services" key.
     */
    public void sendRoomMessage(String message, long sent, String room, String srv, String user, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null) {
            listener.onAuthRequired();
            return;
        }

        // deviceId here is the value set by setAuthToken.
        final String target = "/room/message?mas_token=" + deviceId;
        JSONObject payload = new JSONObject();
        try {
            payload.put("req_id", sent);
            payload.put("room", room);
            payload.put("text", message);
            payload.put("services", user);
            payload.put("srv", srv);
            sendPost(null, target, RequestBody.create(jsonMediaType(), payload.toString()), NotificationType.NOTIFICATION_SEND_ROOM_MESSAGE, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs with no credential check and no authorization header, so it works before the device is
     * registered.
     */
    public void verifyNick(String nick,JsonResponseCallback callback)
    {

        // nick is appended to the path as given.
        final String target = "/nick/"+nick;
        NotificationType type = NotificationType.NOTIFICATION_VERIFY_NICK;
        Request.Builder builder = new Request.Builder()
                .url(baseUrlFor(type) + target)
                .tag(type)
                .headers(defaultHeaders)
                .addHeader("X-Sequence-Number", nextSequenceNumber());
        Request request = builder.build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Hashes the password with SHA-1 and stores it two ways: as the X-Authorization value and as
     * the mas_token deviceId. token must not be null.
     */
    @Override
    public void setAuthToken(String token)
    {
        // Generate an authentication key from the password
        try
        {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset.
            byte[] mbArray = crypt.digest(token.getBytes());
            StringBuilder hexString = new StringBuilder();

            for (byte b : mbArray)
            {
                // Formatting a byte with "%02x" maps negative values into 0..255, so byte -1 gives
                // "ff" and byte 10 gives "0a".
                hexString.append(String.format("%02x", b));
            }
            // Example: digest hex "a9f1..." becomes the header value "SHA1 A9F1...".
            this.authToken = String.format("SHA1 %s", hexString.toString().toUpperCase());
            // Reads deviceId2 at this moment, so callers set deviceId2 first; a null deviceId2
            // would put the text "null" into deviceId.
            this.deviceId = String.format("sha1:%s:%s", this.deviceId2, hexString.toString().toUpperCase());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("MyServicesController", "Missing SHA-1 algorithm");
        }
    }

    /**
     * Sends the confirmations in batches through sendConfirmRequest, one request per batch, all
     * sharing the one callback.
     */
    public void confirmMessages(java.util.List<JSONObject> messages, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        if (messages == null)
            return;

        // limit sets the batch size; blocks counts how many batches have been sent.
        final int limit = 100;
        int blocks = 1;

        final String target = String.format("/device/%s/message/confirm", this.deviceId2);
        JSONArray json = new JSONArray();
        for (int i = 0; i < messages.size(); ++i) {
            json.put(messages.get(i));
            // A batch goes out once the index reaches blocks * limit: with 250 messages the first
            // request holds entries 0 to 100, the second entries 101 to 200, and the final 49 are
            // sent after the loop.
            if (i >= (blocks * limit)) {
                RequestBody body = RequestBody.create(jsonMediaType(), json.toString());
                Log.d("OKHTTPLOG", "sendConfirm: " + target + " - body: " + json.toString());
                sendConfirmRequest(target, body, callback);
                json = new JSONArray();
                ++blocks;
            }
        }
        // Sends whatever remains after the last full batch; an empty list sends nothing.
        if (json.length() > 0) {
            RequestBody body = RequestBody.create(jsonMediaType(), json.toString());
            Log.d("OKHTTPLOG", "sendConfirm: " + target + " - body: " + json.toString());
            sendConfirmRequest(target, body, callback);
        }
    }

    /**
     * Confirms by sending a DELETE on the device's message path rather than a POST of message ids.
     */
    public void confirmGroupMessages(String group, JsonResponseCallback callback)
    {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }

        String target = String.format("/device/%s/message/", this.deviceId2);

        // A null or empty group sends the path with no withGroup query.
        if (group != null && !group.isEmpty())
            target = String.format("%s?withGroup=%s", target, group);
        // The null callback makes sendDelete use defaultCallback.
        sendDelete(target, NotificationType.NOTIFICATION_CONFIRM_MESSAGES,null);
    }

    /**
     * The request is posted without a caller callback, so the result is not reported back here.
     */
    public void unregisterDevice(boolean deleteAsset, boolean deleteAccount) {
        if(this.deviceId2 == null || this.deviceKey == null){
            listener.onAuthRequired();
            return;
        }
        final String target = String.format("/device/%s/unregister", this.deviceId2);
        JSONObject payload = new JSONObject();
        try {
            // "all" carries deleteAsset and "account" carries deleteAccount; both are always sent.
            payload.put("all", deleteAsset);
            payload.put("account", deleteAccount);
            RequestBody body = RequestBody.create(jsonMediaType(), payload.toString());
            NotificationType type = NotificationType.NOTIFICATION_SET_UNREGISTER;
            post2(target, body, type, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
