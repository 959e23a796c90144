/*
 * Client for a device-scoped REST service. Most public methods first check that a device id and
 * password are stored. They then build a path under "/device/{id}/..." and, where the call has a
 * body, wrap JSON in a RequestBody before handing it to the inherited GET, POST, PUT or DELETE
 * helpers, which this class overrides with an extra authorization check. When credentials are
 * missing, the caller's listener is not called; instead the shared notification listener's
 * onMissingAuthentication fires. setDevicePassword (or the credential-taking getMessages and
 * confirmMessages overloads) must run before authenticated calls, because it is what computes the
 * authorization header. Uploads, chat messages, confirmation batches, terms and media downloads
 * build their own OkHttp requests, some on clients with their own timeouts, and tag them with a
 * NotificationParams type that also selects the server in getHttpServer.
 */
package tv.ip.my.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.Logger;
import tv.ip.my.util.ProgressRequestBody;
import tv.ip.platform.NotificationParams;

/**
 * The device credentials below are the shared state every authenticated call reads. mHttpClient,
 * mHeaders, mUserAgent, mHttpServer, mNotificationListener, mResponseListener and auth are not
 * declared here and come from HttpBaseController.
 */
public class MyServicesController extends HttpBaseController {

    public static final String TAG = "MyServicesController";

    /**
     * Both the id and the password must be non-null for any authenticated call to go out. A null
     * in either turns the call into an onMissingAuthentication report.
     */
    protected String mDeviceId;
    protected String mDevicePassword;
    /**
     * Client used only for message-confirmation batches in sendConfirm. It is derived from the
     * inherited client with 60-second connect, read and write timeouts.
     */
    private OkHttpClient mHttpClientConfirm;
    /**
     * Client used only by sendChatMessage. It copies the inherited client's settings into a
     * separate instance, so later builder changes here affect chat sends alone.
     */
    private OkHttpClient mHttpClientMessage;

    /**
     * super() must leave mHttpClient set, since both derived clients below are built from it. The
     * server and notification listener passed in are stored in inherited fields.
     */
    public MyServicesController(Context context, ServiceNotificationListener notificationListener, String appName, String appVersionName, String masServer) {
        super();
        // Example: appName "Player", version "2.1" on SDK 30 gives "Player/2.1 (Android/30)".
        // Locale.ENGLISH keeps the SDK number in ASCII digits whatever the device locale.
        mUserAgent = String.format(Locale.ENGLISH, "%s/%s (Android/%d)", appName, appVersionName, Build.VERSION.SDK_INT);
        // These JSON defaults are reused by getTerms, sendChatMessage and sendConfirm. uploadFile
        // sets its headers one by one instead, because its body is multipart, not JSON.
        mHeaders = new Headers.Builder()
                .add("Accept", "application/json")
                .add("Content-Type", "application/json")
                .add("User-Agent", mUserAgent)
                .build();

        mHttpServer = masServer;
        mNotificationListener = notificationListener;

        // Confirmation requests get 60-second limits for connecting, reading and writing; all
        // other settings come from the inherited client.
        mHttpClientConfirm = mHttpClient.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        mHttpClientMessage = mHttpClient.newBuilder().build();

    }


    /**
     * Only stores the id. Unlike setDevicePassword, it leaves the authorization header untouched,
     * since that header is derived from the password alone.
     */
    public void setDeviceId(String my) {
        mDeviceId = my;
    }

    /**
     * Storing a password immediately recomputes the authorization header. A null password makes
     * setAuthorizationHeader throw NullPointerException when it hashes the value.
     */
    public void setDevicePassword(String password) {
        mDevicePassword = password;
        setAuthorizationHeader(mDevicePassword);
    }

    /**
     * The base URL is chosen per request type, not read from mHttpServer. NOTIFICATION_UPLOAD_FILE
     * asks AppController for getMasServer(false, true), and every other type asks for
     * getMasServer(true, false).
     */
    @Override
    protected String getHttpServer(NotificationParams.NotificationType notificationType) {
        switch (notificationType) {
            case NOTIFICATION_UPLOAD_FILE:
                return AppController.getInstance().getMasServer(false, true);
            default:
                return AppController.getInstance().getMasServer(true,false);
        }
    }

    /**
     * Stores the server in the inherited field. The requests built in this class take their base
     * URL from getHttpServer instead.
     */
    public void setMasServer(String masServer) {
        mHttpServer = masServer;
    }

    /**
     * Upload a file
     * @param file File to upload
     * @param duration Target duration
     * @param recorded Are you recording this?
     * @param permanent Are you permanently storing this?
     * @param listener Response Listener
     * @param progressListener Progress listener
     */
    @SuppressLint("DefaultLocale")
    public void uploadFile(final File file, long duration, boolean recorded, boolean permanent, Callback listener, ProgressRequestBody.Listener progressListener) {

        // Without both credentials nothing is built and the file is not touched. The else branch
        // reports onMissingAuthentication, and the listener is never called.
        if (mDeviceId != null && mDevicePassword != null) {

            String myServicesUri = String.format("/device/%s/file", mDeviceId);

            // A null callback falls back to the inherited default mResponseListener before the
            // request is enqueued.
            if (listener == null) {
                listener = mResponseListener;
            }

            String path = file.getAbsolutePath();

            // The MIME type is looked up from the file name through URLConnection's file name map.
            // An extension the map does not know yields null, which falls back to
            // application/octet-stream.
            String mimeType = URLConnection.getFileNameMap().getContentTypeFor("file://" + path);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            // Duration is added only when positive, so 0 or a negative value leaves the field out
            // of the form entirely.
            if (duration > 0) {
                builder.addFormDataPart("duration", String.format("%d",duration));
            }

            // The "permanent" and "recordered" fields are sent only as the string "true" when
            // their flag is set; a false flag omits the field rather than sending "false".
            if (permanent) {
                builder.addFormDataPart("permanent", "true");
            }

            if (recorded) {
                // The field goes out under the exact name "recordered". Renaming it changes the
                // form the server receives.
                builder.addFormDataPart("recordered", "true");
            }

            // The file part comes after the optional fields. Its part name is "file", the file
            // name sent is the bare name without a directory, and the content type is the MIME
            // type found above.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(mimeType), file));


            RequestBody body = builder.build();

            Request.Builder request = new Request.Builder();
            // The URL is the upload server from getHttpServer followed by the device path. For
            // example, id "abc" gives the server plus "/device/abc/file".
            request.url(getHttpServer(NotificationParams.NotificationType.NOTIFICATION_UPLOAD_FILE) + myServicesUri);
            request.tag(NotificationParams.NotificationType.NOTIFICATION_UPLOAD_FILE);
            // Only Accept and User-Agent are copied, not mHeaders. This way, no JSON Content-Type
            // header is set alongside the multipart type supplied by the body.
            request.header("Accept", "application/json");
            request.header("User-Agent", mUserAgent);

            // The sequence number is AppController's current time in milliseconds, formatted with
            // Locale.ENGLISH so it is plain ASCII digits, for example "1700000000000".
            String sequenceNo = String.format(Locale.ENGLISH, "%d", AppController.getInstance().getCurrentTimeMillis());
            request.header("X-Sequence-Number", sequenceNo);

            // X-Authorization carries the value returned by getAuthorizationHeader. Unlike the
            // helper methods, this path does not check that value for null or empty before
            // sending.
            request.header("X-Authorization", getAuthorizationHeader());

            // With a progress listener, the multipart body is wrapped in ProgressRequestBody so
            // the upload can report its progress. Without one, the bare multipart body is posted.
            if (progressListener!=null) {

                ProgressRequestBody requestBody = new ProgressRequestBody(body, progressListener);

                request.post(requestBody);
            } else {

                request.post(body);
            }

            Request requestToSend = request.build();

            final Callback finalListener = listener;

            // A new client is derived for each upload with longer limits than the shared clients:
            // 120 s to connect, 240 s to read or write, and retry on connection failure.
            OkHttpClient httpClient = mHttpClient.newBuilder()
                    .connectTimeout(120,TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .readTimeout(240,TimeUnit.SECONDS)
                    .writeTimeout(240,TimeUnit.SECONDS)
                    .build();

            // The call is asynchronous. The outcome reaches finalListener on an OkHttp background
            // thread, not on the calling thread.
            httpClient.newCall(requestToSend).enqueue(finalListener);

        } else {

            // Missing credentials are reported here, and the listener passed in is not called.
            mNotificationListener.onMissingAuthentication();
        }
    }

    /**
     * Terms are fetched without a credential check and without X-Authorization, so this call works
     * before any password is set. Only the JSON defaults and a fresh sequence number are sent.
     */
    public void getTerms(ResponseListener listener) {

        String sequenceNumber = String.format(Locale.ENGLISH,"%d", AppController.getInstance().getCurrentTimeMillis());

        Request request = new Request.Builder()
                .url(getHttpServer(NotificationParams.NotificationType.NOTIFICATION_GET_TERMS) + "/terms")
                .tag(NotificationParams.NotificationType.NOTIFICATION_GET_TERMS)
                .headers(mHeaders)
                .header("X-Sequence-Number", sequenceNumber)
                .build();

        // A null listener falls back to the inherited mResponseListener, as in uploadFile.
        ResponseListener responseHandler = (null!=listener)?listener:mResponseListener;

        mHttpClient.newCall(request).enqueue(responseHandler);

    }


    public void setTermsRevision(String termsRevision, ResponseListener listener) {

        // The null check on the revision comes after the credential check. Missing credentials
        // therefore still report onMissingAuthentication, even for a null revision.
        if (mDeviceId != null && mDevicePassword != null) {

            // A null revision returns silently, without sending anything or calling any listener.
            if(termsRevision==null)
                return;

            String myServicesUri = String.format("/device/%s/set", mDeviceId);

            JSONObject body = new JSONObject();

            try {

                // The body is {"terms_revision": revision}. It is posted to the same "/set" path
                // that setAvatarId, setToken and setLocation use with other keys.
                body.put("terms_revision", termsRevision);
                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_TERMS_REVISION, listener);

            } catch (JSONException e) {
                // A JSONException is only printed. The request is then not sent, and neither
                // listener hears about it.
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    /**
     * The privacy array is sent unchanged as the whole PUT body. A null array throws
     * NullPointerException when toString is called on it.
     */
    public void setPrivacy(JSONArray privacy, ResponseListener listener) {

        if (mDeviceId != null && mDevicePassword != null) {

            String myServicesUri = String.format("/device/%s/block", mDeviceId);

            sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), privacy.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS,listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    /**
     * GET on the same "/block" path that setPrivacy writes with PUT.
     */
    public void getPrivacy(ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            String myServicesUri = String.format("/device/%s/block", mDeviceId);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getChannelCategories(ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // Categories are read per device, so this call needs credentials even though it takes
            // no other argument.
            String myServicesUri = String.format("/device/%s/category", mDeviceId);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_CATEGORIES, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getChannelRating(String channel, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // As in the other channel methods, a null channel returns silently. Neither the
            // listener nor onMissingAuthentication is called.
            if (channel == null) return;

            // The channel name goes into the path as given, neither encoded nor lowercased. For
            // example, id "abc" and channel "news" give "/device/abc/channel/news/rating".
            String myServicesUri = String.format("/device/%s/channel/%s/rating", mDeviceId, channel);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_RATING, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getChannelWelcomeMessage(String channel, ResponseListener listener) {

        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            // This is the same channel path that getChannelBanner reads, with reqadmin=1 appended.
            // The two calls differ only in that query flag and in their notification type.
            String myServicesUri = String.format("/device/%s/channel/%s?reqadmin=1", mDeviceId, channel);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_WELCOME_MESSAGE, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }

    }

    /**
     * welcomeMessageList must not be null. The loop dereferences it, and the resulting
     * NullPointerException is not caught by the JSONException handler.
     */
    public void setChannelWelcomeMessage(String channel, List<String> welcomeMessageList, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/channel/%s/welcome-messages", mDeviceId, channel);

            JSONObject body = new JSONObject();
            JSONArray welcomeMessageSetup = new JSONArray();

            try {

                // The list order is kept. An empty list sends {"welcomeMessages": []}.
                for (String welcomMessageText: welcomeMessageList ) {

                    // Each text becomes its own object; for example, ["Hi", "Rules"] gives
                    // {"welcomeMessages":[{"text":"Hi"},{"text":"Rules"}]}.
                    JSONObject welcomMessage = new JSONObject();
                    welcomMessage.put("text", welcomMessageText);

                    welcomeMessageSetup.put(welcomMessage);
                }


                body.put("welcomeMessages", welcomeMessageSetup);

                // The messages are written with PUT to a "/welcome-messages" sub-path, while
                // getChannelWelcomeMessage reads them from the channel path itself.
                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_CHANNEL_WELCOME_MESSAGE, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getChannelBanner(String channel, ResponseListener listener) {

        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/channel/%s", mDeviceId, channel);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_BANNER, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void setChannelBanner(String channel, String text, String link, boolean enabled, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            // Banner, topic, ads and config updates all PUT to this same channel path and differ
            // only in the keys of their bodies.
            String myServicesUri = String.format("/device/%s/channel/%s", mDeviceId, channel);

            JSONObject body = new JSONObject();
            JSONObject actionBanner = new JSONObject();

            try {

                // text and link are put as given. org.json removes a key whose value is null, so a
                // null text or link is simply absent from action_banner.
                actionBanner.put("text", text);
                actionBanner.put("link", link);
                // enabled is always present, so false is sent explicitly rather than omitted.
                actionBanner.put("enabled", enabled);

                // The banner fields are nested under "action_banner", for example
                // {"action_banner":{"text":"t","link":"l","enabled":true}}.
                body.put("action_banner", actionBanner);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_CHANNEL_BANNER, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void setTopicChannel(String channel, String topic, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;
            // A null topic returns silently here. setConfigChannel, by contrast, just leaves a
            // null topic out of its body.
            if (topic == null) return;

            String myServicesUri = String.format("/device/%s/channel/%s", mDeviceId, channel);

            JSONObject body = new JSONObject();

            try {

                body.put("topic", topic);

                // Tagged NOTIFICATION_CHANNEL_SETUP, the same type used by setChannelActivity and
                // setConfigChannel.
                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void setAdsChannel(String channel, String adsInterval, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/channel/%s", mDeviceId, channel);

            JSONObject body = new JSONObject();

            try {

                // JSONObject.NULL makes a null interval go out as an explicit null, whereas a
                // plain null would drop the key. For example, null gives {"ads_interval":null} and
                // "30" gives {"ads_interval":"30"}.
                body.put("ads_interval", adsInterval == null ? JSONObject.NULL : adsInterval);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CHANNEL_ADS_SETUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getUserRelations(long since, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // Locale.ENGLISH keeps since in ASCII digits. For example, id "abc" and since 1500
            // give "/device/abc/relation?since=1500".
            String myServicesUri = String.format(Locale.ENGLISH,"/device/%s/relation?since=%d", mDeviceId, since);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getNearbyUserQuery(int limit, int skip, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // limit and skip go straight into the query. For example, limit 20 and skip 40 give
            // "/device/abc/user?near=true&limit=20&skip=40".
            String myServicesUri = String.format(Locale.ENGLISH,"/device/%s/user?near=true&limit=%d&skip=%d", mDeviceId, limit, skip);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_QUERY_USER, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getUserProfile(String userName, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // A null user name returns silently, without calling the listener.
            if (userName == null) return;

            // The user name is lowercased, so "User1" and "user1" produce the same path. This path
            // has a slash before "?profile=true", which getUserBasicProfile's path lacks.
            String myServicesUri = String.format("/device/%s/user/%s/?profile=true", mDeviceId, userName.toLowerCase());

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_USER_PROFILE, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getUserBasicProfile(String userName, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (userName == null) return;

            // Same lowercased user path without the profile query, tagged with the basic-profile
            // type.
            String myServicesUri = String.format("/device/%s/user/%s", mDeviceId, userName.toLowerCase());

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_USER_BASIC_PROFILE, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void setUserFollow(String userName, boolean follow, boolean notify, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (userName == null) return;

            // Follow and unfollow share this path and differ by method: PUT to follow, DELETE to
            // unfollow.
            String myServicesUri = String.format("/device/%s/user/%s/follow", mDeviceId, userName.toLowerCase());

            if (follow) {
                JSONObject body = new JSONObject();
                // The follow body is {"notify": true} when notify is set and {} otherwise. notify
                // has no effect on an unfollow.
                if(notify) {
                    try {
                        body.put("notify",  true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW, listener);

            } else {

                // The unfollow DELETE carries no body and its own notification type.
                sendDeleteRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_SET_UNFOLLOW, listener);

            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void setUserBlock(String userName, boolean block, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (userName == null) return;

            // Block and unblock share this path, lowercased like the follow path.
            String myServicesUri = String.format("/device/%s/user/%s/block", mDeviceId, userName.toLowerCase());

            if (block) {
                // Blocking sends an empty JSON object {} with PUT. Unblocking sends a DELETE
                // without a body.
                JSONObject body = new JSONObject();

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_BLOCK, listener);


            } else {

                sendDeleteRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_SET_UNBLOCK, listener);

            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    /**
     * Unlike setToken and setTermsRevision, a null avatarId is not rejected. org.json then drops
     * the key and the body posted is {}.
     */
    public void setAvatarId(String avatarId, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            String myServicesUri = String.format("/device/%s/set", mDeviceId);

            JSONObject body = new JSONObject();

            try {

                body.put("avatar_id", avatarId);

                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_AVATAR_ID, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void setChannelActivity(String channel, long setting, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null)
                return;

            String myServicesUri = String.format("/device/%s/channel/%s/activity", mDeviceId, channel);

            JSONObject body = new JSONObject();

            try {

                // setting is a long sent under "subscribe", for example 1 gives {"subscribe":1}.
                body.put("subscribe", setting);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void setLike(String channel, boolean like, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/channel/%s/rating", mDeviceId, channel);

            JSONObject body = new JSONObject();

            try {

                // The boolean goes out as given, so false is sent explicitly as {"liked":false}
                // rather than being left out.
                body.put("liked", like);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_LIKE, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void setDislike(String channel, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/channel/%s/rating", mDeviceId, channel);

            JSONObject body = new JSONObject();

            try {

                // This always sends {"disliked": true} on the same rating path as setLike, with
                // its own notification type.
                body.put("disliked", true);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_DISLIKE, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    /**
     * Overload without a topic. It passes null, so only category_id is sent, and only if it is
     * non-null.
     */
    public void setConfigChannel(String channel, String categoryId, ResponseListener listener) {
        this.setConfigChannel(channel, null, categoryId, listener);
    }

    public void setConfigChannel(String channel, String topic, String categoryId, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/channel/%s", mDeviceId, channel);

            JSONObject body = new JSONObject();

            try {

                // Only non-null values are added, so with both topic and category null the PUT
                // body is {}.
                if(topic != null) {
                    body.put("topic", topic);
                }

                if(categoryId != null) {
                    body.put("category_id", categoryId);
                }

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getChannelBasicProfile(String channel, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            // Unlike the other channel paths in this class, the channel name is lowercased for
            // this lookup.
            String myServicesUri = String.format("/device/%s/channel/%s?profile=true", mDeviceId, channel.toLowerCase());

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void inviteUsersToCall(List<String> userNameList, boolean group, long sequenceNo, String channel, String password, String topic, boolean audioOnly, long sent, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // A null target list or channel returns silently. Otherwise, the list becomes a JSON
            // array of names in the given order.
            if (userNameList == null) return;
            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/message", mDeviceId);

            // The caller's sequenceNo is formatted in ASCII digits, for example 42 gives "42". It
            // reaches the five-argument sendPostRequest as the caller-chosen sequence number.
            String sequenceNumber = String.format(Locale.ENGLISH,"%d", sequenceNo);

            // Make request for JSONObject
            JSONObject myMessage = new JSONObject();
            try {
                JSONArray targets = new JSONArray();
                for(String user: userNameList) {
                    targets.put(user);
                }

                myMessage.put("type", "call");
                // sent is the caller's own value and is kept separate from the sequence number.
                myMessage.put("sent", sent);
                myMessage.put("channel", channel);

                if(password != null) {
                    myMessage.put("password", password);
                }

                // topic is put even when null, in which case org.json leaves the key out.
                myMessage.put("topic", topic);

                // For a group call, only the first list entry is sent, as target_group, and the
                // rest are ignored. An empty list makes targets.get(0) throw JSONException, which
                // is caught below, so nothing is sent.
                if (group) {
                    myMessage.put("target_group", targets.get(0));
                } else {
                    myMessage.put("targets", targets);
                }

                // audio_only appears only when true. A video call omits the key rather than
                // sending false.
                if (audioOnly) {
                    myMessage.put("audio_only", true);
                }

                // no_confirm is set to true on every call invitation, and also on shares and
                // cancels below.
                myMessage.put("no_confirm", true);


                sendPostRequest(sequenceNumber, myServicesUri, RequestBody.create(getBodyContentType(), myMessage.toString()), NotificationParams.NotificationType.NOTIFICATION_INVITE_USERS, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void inviteUsersToChannel(List<String> userNameList, String channel, String password, String topic, long sequenceNo, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (userNameList == null) return;
            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/message", mDeviceId);

            // Make request for JSONObject
            JSONObject myMessage = new JSONObject();
            try {
                JSONArray targets = new JSONArray();
                for(String user: userNameList) {
                    targets.put(user);
                }

                myMessage.put("type", "share");
                // Here sequenceNo becomes the "sent" value, and the four-argument sendPostRequest
                // is used, so no caller-chosen sequence number is passed as in inviteUsersToCall.
                myMessage.put("sent", sequenceNo);
                myMessage.put("channel", channel);

                if(password != null) {
                    myMessage.put("password", password);
                }

                myMessage.put("topic", topic);
                // Channel shares always use an explicit target list; there is no group form as in
                // inviteUsersToCall.
                myMessage.put("targets", targets);

                myMessage.put("no_confirm", true);

                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), myMessage.toString()), NotificationParams.NotificationType.NOTIFICATION_INVITE_USERS, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void notifyFollowers(String channel, String password, String topic, long sequenceNo, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (channel == null) return;

            String myServicesUri = String.format("/device/%s/message", mDeviceId);

            // Make request for JSONObject
            JSONObject myMessage = new JSONObject();
            try {

                myMessage.put("type", "share");
                myMessage.put("sent", sequenceNo);
                myMessage.put("channel", channel);
                myMessage.put("topic", topic);

                if(password != null) {
                    myMessage.put("password", password);
                }

                // followers: true takes the place of a target list, so no names are sent at all.
                myMessage.put("followers", true);

                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), myMessage.toString()), NotificationParams.NotificationType.NOTIFICATION_INVITE_ALL_FOLLOWERS, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getContacts(List<String> userList, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (userList == null) return;

            String myServicesUri = String.format("/device/%s/contacts/follow", mDeviceId);

            // The body is a bare JSON array of the given names, for example ["u1","u2"], posted to
            // "/contacts/follow".
            JSONArray contacts = new JSONArray();
            for(String user: userList) {
                contacts.put(user);
            }

            sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), contacts.toString()), NotificationParams.NotificationType.NOTIFICATION_GET_CONTACTS, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    /**
     * Returns whatever the inherited sendGetRequest returns. It returns "" when credentials are
     * missing, when the search string is null, or when the guard in this class's sendGetRequest
     * refuses.
     */
    public String getUserQuery(String searchString, int limit, int skip, ResponseListener listener) {

        if (mDeviceId != null && mDevicePassword != null) {

            if (searchString == null)
                return "";

            try {
                // The search string is form-encoded with UTF-8, which Java also accepts under the
                // "UTF8" alias; for example, "a b&c" becomes "a+b%26c". If the encoding failed,
                // the unencoded string would be used.
                searchString = URLEncoder.encode(searchString, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Example: id "abc", search "a b", limit 10 and skip 0 give
            // "/device/abc/user?q=a+b&limit=10&skip=0".
            String myServicesUri = String.format(Locale.ENGLISH,"/device/%s/user?q=%s&limit=%d&skip=%d", mDeviceId, searchString, limit, skip);

            return sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_QUERY_USER, listener);
        } else {

            mNotificationListener.onMissingAuthentication();

            return "";
        }
    }

    public void sendChatMessage(JSONObject message, String sequenceNumber, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // A null message returns silently. Otherwise, the JSON object is sent verbatim as the
            // body.
            if (message == null) return;

            String myServicesUri = String.format("/device/%s/message", mDeviceId);

            RequestBody body = RequestBody.create(getBodyContentType(), message.toString());

            String authorization = getAuthorizationHeader();

            // A null authorization header also returns silently, without telling either listener.
            if (authorization == null) return;

            // Callers may pass their own sequence number. A null one falls back to the current
            // time in milliseconds.
            if (sequenceNumber == null) {
                sequenceNumber = String.format(Locale.ENGLISH,"%d", AppController.getInstance().getCurrentTimeMillis());
            }

            // This request is built here rather than through sendPostRequest and is sent on
            // mHttpClientMessage. It carries the JSON defaults plus the sequence number and
            // authorization headers.
            Request request = new Request.Builder()
                    .url(getHttpServer(NotificationParams.NotificationType.NOTIFICATION_CHAT) + myServicesUri)
                    .tag(NotificationParams.NotificationType.NOTIFICATION_CHAT)
                    .headers(mHeaders)
                    .header("X-Sequence-Number", sequenceNumber)
                    .header("X-Authorization", authorization)
                    .post(body)
                    .build();

            mHttpClientMessage.newCall(request).enqueue(listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void sendCancelMessage(List<String> userNameList, boolean group, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // A null list returns silently. The names become a JSON array in the given order.
            if (userNameList == null) return;

            String myServicesUri = String.format("/device/%s/message", mDeviceId);

            // Make request for JSONObject
            JSONObject myMessage = new JSONObject();
            try {
                JSONArray targets = new JSONArray();
                for(String user: userNameList) {
                    targets.put(user);
                }

                // Cancels reuse the call-invitation layout with type "cancel". With group set, the
                // first entry becomes target_group, and an empty list throws JSONException, so
                // nothing is sent.
                myMessage.put("type", "cancel");

                if (group) {
                    myMessage.put("target_group", targets.get(0));
                } else {
                    myMessage.put("targets", targets);
                }

                myMessage.put("no_confirm", true);

                // Tagged NOTIFICATION_INVITE_USERS, the same type used for invitations.
                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), myMessage.toString()), NotificationParams.NotificationType.NOTIFICATION_INVITE_USERS, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }



    /**
     * This overload checks the passed credentials, not the stored ones. It then stores both,
     * recomputing the authorization header, before fetching, and the stored values stay changed
     * after the call.
     */
    public void getMessages(String my, String password, ResponseListener listener) {
        if (my != null && password != null) {
            setDeviceId(my);
            setDevicePassword(password);

            String myServicesUri = String.format("/device/%s/message", mDeviceId);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_MESSAGES, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    /**
     * Uses the stored credentials as they are.
     */
    public void getMessages(ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            String myServicesUri = String.format("/device/%s/message", mDeviceId);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_MESSAGES, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    /**
     * The given id and password always end up stored through the setters, which also recompute the
     * authorization header, and the batched confirm below then uses them. password must be
     * non-null, or hashing it throws.
     */
    public void confirmMessages(List<JSONObject> confirmed, String my, String password, ResponseListener listener) {
        if (mDeviceId == null || mDevicePassword == null) {
            mDeviceId = my;
            mDevicePassword = password;
        }

        setDeviceId(my);
        setDevicePassword(password);
        confirmMessages(confirmed,listener);
    }

    public void confirmMessages(List<JSONObject> confirmed, ResponseListener listener) {

        if (mDeviceId != null && mDevicePassword != null) {
            // A null list returns silently. An empty list sends nothing, because neither send
            // below is reached.
            if (confirmed == null) return;

            String myServicesUri = String.format("/device/%s/message/confirm", mDeviceId);

            // Batching rule: a batch is sent after adding index i whenever i >= 100 * packageNo.
            // The first batch therefore holds indices 0..100 (101 items) and each later full batch
            // 100; for example, 250 items go out as 101, 100 and 49.
            int batchSize = 100;

            int packageNo = 1;
            JSONArray package_messages = new JSONArray();

            for (int i = 0; i < confirmed.size(); i++) {
                package_messages.put(confirmed.get(i));

                if(i >= batchSize * packageNo) {
                    sendConfirm(myServicesUri,RequestBody.create(getBodyContentType(), package_messages.toString()), listener);

                    // A new array starts the next batch, and packageNo moves the threshold up to
                    // the next multiple of 100.
                    package_messages = new JSONArray();
                    packageNo++;
                }
            }

            // Send whatever is left over after the last full batch
            if(package_messages.length() > 0) {
                sendConfirm(myServicesUri,RequestBody.create(getBodyContentType(), package_messages.toString()), listener);
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    /**
     * Each batch is a separate asynchronous request with its own clock-based sequence number, sent
     * on mHttpClientConfirm with its 60-second limits. The listener is therefore called once per
     * batch. A null authorization header drops the batch silently.
     */
    private void sendConfirm(String myServicesUri, RequestBody body, ResponseListener listener) {
        String authorization = getAuthorizationHeader();

        if (authorization == null) return;

        String sequenceNumber = String.format(Locale.ENGLISH,"%d", AppController.getInstance().getCurrentTimeMillis());

        Request request = new Request.Builder()
                .url(getHttpServer(NotificationParams.NotificationType.NOTIFICATION_CONFIRM_MESSAGES) + myServicesUri)
                .tag(NotificationParams.NotificationType.NOTIFICATION_CONFIRM_MESSAGES)
                .headers(mHeaders)
                .header("X-Sequence-Number", sequenceNumber)
                .header("X-Authorization", authorization)
                .post(body)
                .build();

        mHttpClientConfirm.newCall(request).enqueue(listener);

    }

    public void deleteMessages(String conversation, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // The base path keeps a trailing slash. For example, conversation "Chat1" gives
            // "/device/abc/message/?with=chat1".
            String myServicesUri = String.format("/device/%s/message/", mDeviceId);

            // A null or empty conversation omits the query entirely. A given name is lowercased,
            // and the DELETE is tagged NOTIFICATION_CONFIRM_MESSAGES.
            if (conversation != null && !conversation.isEmpty()) {
                myServicesUri = String.format("%s?with=%s", myServicesUri, conversation.toLowerCase());
            }

            sendDeleteRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_CONFIRM_MESSAGES, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void deleteGroupMessages(String conversation, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            String myServicesUri = String.format("/device/%s/message/", mDeviceId);

            if (conversation != null && !conversation.isEmpty()) {
                // Group conversation names go into withGroup with their case kept, unlike
                // deleteMessages.
                myServicesUri = String.format("%s?withGroup=%s", myServicesUri, conversation);
            }

            sendDeleteRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_CONFIRM_MESSAGES, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void getGroups(ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            String myServicesUri = String.format("/device/%s/group", mDeviceId);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_GROUPS, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void getGroupProfile(String name, boolean profile, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (name == null) return;

            // The group name goes into the path as given. It defaults to the basic-profile type.
            String myServicesUri = String.format("/device/%s/group/%s", mDeviceId, name);
            NotificationParams.NotificationType notificationType = NotificationParams.NotificationType.NOTIFICATION_GET_GROUP_BASIC_PROFILE;

            // profile switches both the query and the type; for example,
            // "/device/abc/group/g1?profile=true" is tagged NOTIFICATION_GET_GROUP_PROFILE.
            if (profile) {
                myServicesUri = myServicesUri.concat("?profile=true");
                notificationType = NotificationParams.NotificationType.NOTIFICATION_GET_GROUP_PROFILE;
            }

            sendGetRequest(myServicesUri, notificationType, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void createGroup(String groupName, String avatarId, JSONArray members, boolean broadcast, boolean follower, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // A null name or null members array returns silently, without calling any listener.
            if (groupName == null) return;
            if (members == null) return;

            String myServicesUri = String.format("/device/%s/group", mDeviceId);

            JSONObject body = new JSONObject();

            try {

                body.put("name", groupName);

                // avatar_id is sent only when given.
                if (avatarId != null) {
                    body.put("avatar_id", avatarId);
                }

                body.put("members", members);

                // broadcast adds "broadcast": true together with followers. When broadcast is
                // false, the follower flag is not sent at all.
                if (broadcast) {
                    body.put("broadcast", true);
                    body.put("followers", follower);
                }

                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CREATE_GROUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            mNotificationListener.onMissingAuthentication();
        }
    }

    public void updateGroup(String group, JSONArray members, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;
            if (members == null) return;

            String myServicesUri = String.format("/device/%s/group/%s", mDeviceId, group);

            JSONObject body = new JSONObject();

            try {

                // The members array replaces the body's member list as given. The PUT is tagged
                // NOTIFICATION_CREATE_GROUP, like createGroup and addGroupMember.
                body.put("members", members);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CREATE_GROUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void updateGroupName(String group, String groupName, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;
            if (groupName == null) return;

            String myServicesUri = String.format("/device/%s/group/%s", mDeviceId, group);

            JSONObject body = new JSONObject();

            try {

                // Renaming sends only {"name": groupName} and is tagged NOTIFICATION_UPDATE_GROUP.
                body.put("name", groupName);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_UPDATE_GROUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void updateGroupBroadcastFollowers(String group, boolean follower, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;

            String myServicesUri = String.format("/device/%s/group/%s", mDeviceId, group);

            JSONObject body = new JSONObject();

            try {

                // followers is always sent, so false goes out explicitly as {"followers":false}.
                body.put("followers", follower);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_UPDATE_GROUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void updateGroupPrivacyState(String group, String me, boolean mute, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;
            if (me == null) return;

            // The member path uses the lowercased me value, and mute is always present in the
            // body, so false is sent explicitly.
            String myServicesUri = String.format("/device/%s/group/%s/member/%s", mDeviceId, group, me.toLowerCase());

            JSONObject body = new JSONObject();

            try {

                body.put("mute", mute);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_UPDATE_GROUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void addGroupMember(String group, String name, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;

            String myServicesUri = String.format("/device/%s/group/%s/member", mDeviceId, group);

            JSONObject body = new JSONObject();

            try {

                // A null name is not rejected. org.json then drops nick, and the body is {}.
                body.put("nick", name);

                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CREATE_GROUP, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            mNotificationListener.onMissingAuthentication();
        }
    }


    public void changeGroupMemberPropperty(String group, String name, boolean owner, boolean admin, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;
            if (name == null) return;

            // The member name is lowercased in the path. Both owner and admin are always sent, so
            // false values go out explicitly.
            String myServicesUri = String.format("/device/%s/group/%s/member/%s", mDeviceId, group, name.toLowerCase());

            JSONObject body = new JSONObject();

            try {
                body.put("owner", owner);
                body.put("admin", admin);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void changeGroupMemberProppertyAdmin(String group, String name, boolean admin, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;
            if (name == null) return;

            String myServicesUri = String.format("/device/%s/group/%s/member/%s", mDeviceId, group, name.toLowerCase());

            JSONObject body = new JSONObject();

            try {
                // Sends only admin; owner is left out of the body, unlike
                // changeGroupMemberPropperty.
                body.put("admin", admin);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void removeGroupMember(String group, String name, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;
            if (name == null) return;

            // Unlike the member-property calls, the member name keeps its case in this DELETE
            // path.
            String myServicesUri = String.format("/device/%s/group/%s/member/%s", mDeviceId, group, name);

            sendDeleteRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_REMOVE_GROUP_MEMBER, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void removeGroup(String group, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group==null)
                return;

            String myServicesUri = String.format("/device/%s/group/%s", mDeviceId, group);

            // Deletes the whole group with a DELETE that carries no body.
            sendDeleteRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_REMOVE_GROUP, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    /**
     * The avatar id comes before the group in the parameter list, and both must be non-null or the
     * call returns silently.
     */
    public void setGroupAvatarId(String avatarId, String group, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (group == null) return;
            if (avatarId == null) return;

            String myServicesUri = String.format("/device/%s/group/%s", mDeviceId, group);

            JSONObject body = new JSONObject();

            try {

                body.put("avatar_id", avatarId);

                sendPutRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_GROUP_AVATAR_ID, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void setFriendWithToken(String token, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (token == null) return;

            String myServicesUri = String.format("/device/%s/relation", mDeviceId);

            JSONObject body = new JSONObject();

            try {

                // The body pairs the token with follower and following, both fixed to true, for
                // example {"token":"t","follower":true,"following":true}.
                body.put("token", token);
                body.put("follower", true);
                body.put("following", true);

                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_FRIEND, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }

    public void sendReport(String channel, String question, String answer, boolean custom,long date, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // A null channel, question or answer returns silently.
            if (channel == null || question == null || answer == null) return;

            String myServicesUri = String.format("/device/%s/channel/%s/report", mDeviceId, channel);

            JSONObject body = new JSONObject();

            try {

                body.put("question", question);
                body.put("answer", answer);
                // custom_answer appears only when custom is true. date is always sent as the long
                // given.
                if(custom)
                    body.put("custom_answer", true);
                body.put("date", date);


                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SEND_REPORT, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void setToken(String token, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            if (token == null) return;

            String myServicesUri = String.format("/device/%s/set", mDeviceId);

            JSONObject body = new JSONObject();

            try {

                // Posts {"token": token} to "/set". A null token returns silently.
                body.put("token", token);

                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_TOKEN, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }

    }


    public void setLocation(double longitude, double latitude, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            String myServicesUri = String.format("/device/%s/set", mDeviceId);

            JSONObject body = new JSONObject();

            try {
                JSONArray location = new JSONArray();
                // Coordinates are sent latitude first, as [latitude, longitude]. If either value
                // is exactly 0, the array stays empty; for example, longitude 0 and latitude 45
                // send {"location":[]}.
                if (longitude != 0 && latitude != 0) {
                    location.put(latitude);
                    location.put(longitude);
                }

                body.put("location", location);

                sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_SET_LOCATION, listener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void getMediaMetadata(String mediaId, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {
            // mediaId is not null-checked. String.format writes a null as the text "null" in the
            // path.
            String myServicesUri = String.format("/device/%s/file/%s/meta", mDeviceId, mediaId);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_FILE_META, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    public void createManoGlassSession(ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {
            String myServicesUri = String.format("/device/%s/glass", mDeviceId);

            JSONObject body = new JSONObject();

            // POST with an empty JSON object {} as the body.
            sendPostRequest(myServicesUri, RequestBody.create(getBodyContentType(), body.toString()), NotificationParams.NotificationType.NOTIFICATION_CREATE_GLASS_SESSION, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    /**
     * Needs no credentials and sends none. A null uri or null listener returns silently.
     */
    public void downloadMedia(String uri, Callback listener) {

        if (uri == null)
            return;

        if (listener == null) {
            return;
        }

        // Any exception while building or enqueuing is swallowed, for example Request.Builder.url
        // rejecting a malformed uri with IllegalArgumentException. The listener is then never
        // called.
        try {

            NotificationParams.NotificationType notificationType = NotificationParams.NotificationType.NOTIFICATION_DOWNLOAD_FILE;

            // The uri passes through AppController.replaceStorageServerUrl first, and the
            // rewritten value is what gets logged and requested.
            uri = AppController.getInstance().replaceStorageServerUrl(uri);

            Logger.log(TAG, "downloadMedia START: " + "NEW URL: " + uri);

            // No headers are set, not even User-Agent or authorization; the request is a plain GET
            // tagged NOTIFICATION_DOWNLOAD_FILE.
            Request request = new Request.Builder()
                    .url(uri)
                    .tag(notificationType)
                    .build();


            mHttpClient.newCall(request).enqueue(listener);

        } catch (Exception ignored) {

        }
    }


    public void getSponsorSettings(int mcc, int mnc, ResponseListener listener) {
        if (mDeviceId != null && mDevicePassword != null) {

            // mcc and mnc are formatted as plain ASCII integers; for example, 310 and 26 give
            // "?mcc=310&mnc=26".
            String myServicesUri = String.format(Locale.ENGLISH,"/device/%s/zero-rating/features?mcc=%d&mnc=%d", mDeviceId, mcc, mnc);

            sendGetRequest(myServicesUri, NotificationParams.NotificationType.NOTIFICATION_GET_SPONSOR_SETTINGS, listener);

        } else {
            mNotificationListener.onMissingAuthentication();
        }
    }


    /**
     * Builds the authorization header as "SHA1 " followed by the upper-case
     * hex SHA-1 digest of the device password.
     *
     * @param devicePassword
     */
    @Override
    protected void setAuthorizationHeader(String devicePassword) {

        try{
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

            // The password's bytes in the platform default charset are hashed. A null password
            // throws NullPointerException here.
            byte[] digest = messageDigest.digest(devicePassword.getBytes());

            StringBuilder stringBuilder = new StringBuilder();

            for (byte singleByte:digest) {
                // Each byte becomes two hex digits. For a Byte, %x formats negatives as unsigned,
                // so -1 gives "ff", and the 20-byte digest yields 40 digits.
                stringBuilder.append(String.format("%02x",singleByte));
            }

            // The digits are upper-cased and prefixed, giving "SHA1 " followed by 40 characters
            // from 0-9 and A-F, stored in the inherited auth field.
            auth =  String.format("SHA1 %s",stringBuilder.toString().toUpperCase());

        } catch (NoSuchAlgorithmException e) {

            // If SHA-1 is unavailable, only a log line is written and auth keeps its previous
            // value.
            Log.e("MyServicesController", "Missing SHA-1 algorithm");
        }
    }


    /**
     * A second guard at helper level: it refuses when credentials are missing or the authorization
     * header is null or empty. It returns "" without calling the listener or
     * onMissingAuthentication, because the public callers report missing credentials themselves.
     */
    @Override
    protected String sendGetRequest(String myServicesUri, NotificationParams.NotificationType notificationType, Callback listener) {

        if (mDeviceId != null && mDevicePassword != null) {

            String authorization = getAuthorizationHeader();

            if (authorization==null || authorization.isEmpty()) {
                return "";
            }


            // Only when both checks pass does the inherited implementation run, and its return
            // value is passed back to the caller.
            return super.sendGetRequest(myServicesUri, notificationType, listener);

        }  else {

            return  "";
        }
    }

    /**
     * Same two checks as sendGetRequest. A refused DELETE returns silently.
     */
    @Override
    protected void sendDeleteRequest(String myServicesUri, NotificationParams.NotificationType notificationType, Callback listener) {

        if (mDeviceId != null && mDevicePassword != null) {

            String authorization = getAuthorizationHeader();

            if (authorization==null || authorization.isEmpty()) {
                return;
            }

            super.sendDeleteRequest(myServicesUri, notificationType, listener);
        }
    }


    /**
     * Same two checks before delegating a PUT. A refused request returns silently and the listener
     * is not called.
     */
    @Override
    protected void sendPutRequest(String myServicesUri, RequestBody body, NotificationParams.NotificationType notificationType, ResponseListener listener) {

        if (mDeviceId != null && mDevicePassword != null) {

            String authorization = getAuthorizationHeader();

            if (authorization==null || authorization.isEmpty()) {
                return;
            }

            super.sendPutRequest(myServicesUri, body, notificationType, listener);
        }

    }

    /**
     * The variant with a caller-chosen sequence number, used by inviteUsersToCall. It applies the
     * same credential and header checks before delegating.
     */
    @Override
    protected void sendPostRequest(String sequenceNumber, String myServicesUri, RequestBody body, NotificationParams.NotificationType notificationType, ResponseListener listener) {

        if (mDeviceId != null && mDevicePassword != null) {

            String authorization = getAuthorizationHeader();

            if (authorization==null || authorization.isEmpty()) {
                return;
            }

            super.sendPostRequest(sequenceNumber, myServicesUri, body, notificationType, listener);
        }
    }
}
