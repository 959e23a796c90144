package tv.ip.my.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.storage.ChatDatabase;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.my.activities.ApiServer;
import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.WebChatSettingsActivity;

/**
 * Each push goes straight to a new service instance, with no FCM connection. The web chat's
 * commands are read back from a MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @Test
    public void snsJoinPushStoresAnInviteAndNotifies() {
        // The invite row is keyed by this message id, which is queried below as id = m1.
        Bundle data = new Bundle();
        data.putString("google.message_id", "m1");
        data.putString("service", "sns");
        data.putString("source", "sns-topic");
        data.putString("action", "join");
        data.putString("target", "show-p");
        data.putString("password", "pw");
        data.putString("title", "Convite");
        data.putString("text", "Venha ver");
        RemoteMessage push = new RemoteMessage(data);

        // setupService creates and starts the service, so it has a Context before the push is
        // handed to it.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(push);

        Cursor row = ChatDatabase.instance.getReadableDatabase()
                .rawQuery("SELECT channel, password, type FROM my_invite WHERE id = ?", new String[]{"m1"});
        assertTrue(row.moveToFirst());
        assertEquals("show-p", row.getString(0));
        assertEquals("pw", row.getString(1));
        assertEquals(6, row.getInt(2));
        row.close();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the channel's String.hashCode(). A later notification for show-p
        // under the same id would replace this one.
        Notification notification = Shadows.shadowOf(manager).getNotification("show-p".hashCode());
        assertEquals("Convite", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("invite_channel_notification_channel_v2", notification.getChannelId());
    }

    @Test
    public void callPushRingsTheIncomingCallScreen() {
        Bundle data = new Bundle();
        data.putString("google.message_id", "m2");
        // The push field is one JSON string, not separate keys. getData() keeps only String
        // values, so every entry must be a string.
        data.putString("push", "{\"type\":\"call\",\"id\":\"call1\",\"ts\":1700000000}");
        data.putString("source", "bob");
        data.putString("channel", "bob-c");
        RemoteMessage push = new RemoteMessage(data);

        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(push);
        // Robolectric's paused main looper holds posted work until it is idled. The started
        // activity is read only after that.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyIncomingCallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("call1", next.getStringExtra("EXTRA_INVITE_ID"));
    }

    @Test
    public void webChatHelloPushStartsASessionWithTheGivenServer() throws Exception {
        // The webserver URL in the push points at this same mock server, so the session's POST to
        // /ws is recorded and can be taken below.
        MockWebServer server = ApiServer.signIn("{}");
        Bundle data = new Bundle();
        data.putString("google.message_id", "m3");
        data.putString("data", new JSONObject().put("action", "hello").put("webserver", server.url("/ws").toString())
                .put("code", "C1").put("webSocket", "K1").put("pushSeq", 7).toString());

        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        JSONObject hello = new JSONObject(ApiServer.take(server, "POST", "/ws").getBody().readUtf8());
        assertEquals("hello", hello.getString("action"));
        assertEquals("K1", hello.getString("webSocket"));
        assertEquals("C1", hello.getString("code"));
        assertEquals(7, hello.getLong("pushSeq"));
        server.shutdown();
    }

    @Test
    public void aWebChatSessionMirrorsAPhoneMessageAndStoresAWebMessageOnce() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        String webserver = server.url("/ws").toString();
        // webCommand reads the next recorded POST. Each push's command is therefore taken before
        // the next push, or later asserts would read an earlier one.
        push("data", webChat("hello", webserver, 7).toString(), null);
        assertEquals("hello", webCommand(server).getString("action"));

        // a message that reaches the phone goes to the web
        push("push", "{\"type\":\"activity\",\"sequence\":\"601\",\"ts\":1700000000}", "chegou?");
        JSONObject mirror = webCommand(server);
        assertEquals("sendMsg", mirror.getString("action"));
        assertEquals("chegou?", mirror.getJSONArray("data").getJSONObject(0).getString("text"));

        // one sent from the web is stored once, and returned to it
        push("data", webChat("sendMsg", webserver, 8).put("target", "bob").put("text", "do web").toString(), null);
        assertEquals("sendMsg", webCommand(server).getString("action"));
        // Exactly one stored row for the web's text. A second copy, such as one from the echo back
        // to the web, would make the count 2.
        Cursor rows = ChatDatabase.instance.getReadableDatabase()
                .rawQuery("SELECT seq FROM my_private_message WHERE message = ?", new String[]{"do web"});
        assertEquals(1, rows.getCount());
        rows.close();
        server.shutdown();
    }

    @Test
    public void aWebChatSessionIsToldOfACallCancelledAndOfACallAnsweredOnThePhone() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        // Both permissions are granted up front, so any check for them on the call path finds them
        // held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        push("data", webChat("hello", server.url("/ws").toString(), 7).toString(), null);

        callPush("call", "call1");
        callPush("cancel", "call1");
        assertTrue(webNotification(server, "cancel"));
        // a cancel again tells it nothing; one for another call neither, nor ends the call ringing
        callPush("cancel", "call1");
        callPush("call", "call3");
        // ShadowMediaPlayer throws on a data source it has no MediaInfo for. This provider gives
        // one for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the ringtone
        Intent ringing = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() takes the screen to resumed, so the checks below see it live.
        ActivityController<MyIncomingCallActivity> screen = Robolectric.buildActivity(MyIncomingCallActivity.class, ringing).setup();
        callPush("cancel", "call9");
        // webNotification drains every queued POST. This false therefore also covers the repeated
        // call1 cancel.
        assertFalse(webNotification(server, "cancel"));
        assertFalse(screen.get().isFinishing());
        // An intent with action answer, delivered to the running screen, stands for answering on
        // the phone.
        screen.newIntent(new Intent("answer"));
        assertTrue(webNotification(server, "call-answer"));
        screen.destroy(); // as Android does after its finish (its ringtone stops)
        server.shutdown();
    }

    @Test
    public void aReceivedGroupMessageGoesToTheWebChatForItsGroup() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        push("data", webChat("hello", server.url("/ws").toString(), 7).toString(), null);
        assertEquals("hello", webCommand(server).getString("action"));

        // The group field makes this a group message. The web sees target g7 rather than the
        // sender bob.
        groupPush("602");

        JSONObject mirror = webCommand(server);
        assertEquals("sendMsg", mirror.getString("action"));
        assertEquals("g7", mirror.getJSONArray("data").getJSONObject(0).getString("target"));
        server.shutdown();
    }

    @Test
    public void theWebChatIsToldTheUnreadCountOfAGroupConversation() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        // Received before any web session exists, so the unread count must come from the stored
        // messages when the hello arrives.
        groupPush("603");

        push("data", webChat("hello", server.url("/ws").toString(), 7).toString(), null);

        // The first conversation in the hello's answer is g7, the only one stored, with its one
        // unread message.
        JSONObject conversation = webCommand(server).getJSONArray("data").getJSONObject(0);
        assertEquals("g7", conversation.getString("target"));
        assertEquals(1, conversation.getInt("unread"));
        server.shutdown();
    }

    @Test
    public void webChatPushesAreTurnedAwayWhenItsSwitchIsOff() throws Exception {
        MockWebServer server = ApiServer.signIn("{}");
        // Unchecked through the settings screen itself rather than a stored value, so the test
        // follows whatever that screen saves.
        WebChatSettingsActivity settings = Robolectric.buildActivity(WebChatSettingsActivity.class).setup().get();
        settings.enabledSwitch.setChecked(false);

        push("data", webChat("hello", server.url("/ws").toString(), 7).toString(), null);

        // A refused hello stores no websocket key. The mock server is not checked here.
        assertNull(ChatDatabase.instance.getStringSetting("webchat_saved_websocket_key"));
        server.shutdown();
    }

    /**
     * Every command in a test carries code C1 and key K1. Only the action, the server and pushSeq
     * vary.
     */
    private static JSONObject webChat(String action, String webserver, long pushSeq) throws Exception {
        return new JSONObject().put("action", action).put("webserver", webserver).put("code", "C1").put("webSocket", "K1")
                .put("pushSeq", pushSeq);
    }

    /** A push from bob: the field given (the web chat's "data" or a message's "push"), with a text. */
    private static void push(String field, String value, String text) {
        Bundle data = new Bundle();
        data.putString(field, value);
        data.putString("source", "bob");
        // A null text leaves the field out. getData() would skip a null value anyway, since it is
        // not a String.
        if (text != null) data.putString("text", text);
        // Each push gets a new service instance, so any session kept between pushes lives outside
        // the service object.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A message push from bob to the group g7, with its sequence. */
    private static void groupPush(String sequence) {
        Bundle data = new Bundle();
        data.putString("push", "{\"type\":\"activity\",\"sequence\":\"" + sequence + "\",\"ts\":1700000000}");
        data.putString("source", "bob");
        data.putString("group", "g7");
        data.putString("text", "oi turma");
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call push from bob, "call" or "cancel". */
    private static void callPush(String type, String id) {
        Bundle data = new Bundle();
        data.putString("push", "{\"type\":\"" + type + "\",\"id\":\"" + id + "\",\"ts\":1700000000}");
        data.putString("source", "bob");
        data.putString("channel", "bob-c");
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the web got a call notification of this type ("cancel", "call-answer") among the next commands. */
    private static boolean webNotification(MockWebServer server, String type) throws Exception {
        RecordedRequest request;
        // The loop stops when take gives null. Every POST read here is consumed, whether it
        // matches or not.
        while ((request = ApiServer.take(server, "POST", "/ws")) != null) {
            JSONObject command = new JSONObject(request.getBody().readUtf8());
            // Only the first data entry's type is compared.
            if ("notification".equals(command.getString("action"))
                    && type.equals(command.getJSONArray("data").getJSONObject(0).getString("type"))) return true;
        }
        return false;
    }

    private static JSONObject webCommand(MockWebServer server) throws Exception {
        // Throws NullPointerException if no POST was recorded, which fails the test at this point.
        return new JSONObject(ApiServer.take(server, "POST", "/ws").getBody().readUtf8());
    }
}
