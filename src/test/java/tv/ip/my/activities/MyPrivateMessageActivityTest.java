package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.call.audio.AppController;
import app.chat.ui.PrivateChatFragment;
import app.model.ChatMessage;
import app.storage.ChatDatabase;
import app.ui.listeners.BaseVideoActivity;
import app.util.AudioPlayer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;
import tv.ip.my.gcm.MyFcmListenerService;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class MyPrivateMessageActivityTest {

    MockWebServer server;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.signIn("{}");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    // the chat screen with a user (EXTRA_TARGET_USER)
    static MyPrivateMessageActivity openChat(String user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class);
        intent.putExtra("EXTRA_TARGET_USER", user);
        return Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();
    }

    // bob, a contact, sent this message
    static void bobSent(String message) {
        ChatDatabase.instance.setUserName("bob", "Bob");
        ChatMessage received = new ChatMessage();
        received.targetUser = "bob";
        received.sender = "bob";
        received.message = message;
        ChatDatabase.instance.addPrivateMessage(received);
    }

    // the chat screen with bob, who sent this message
    static MyPrivateMessageActivity openChatAfterBobSent(String message) {
        bobSent(message);
        return openChat("bob");
    }

    @Test
    public void sendsATextMessageToTheContact() throws Exception {
        MyPrivateMessageActivity activity = openChatAfterBobSent("hi alice");

        PrivateChatFragment chat = (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        assertNotNull(chat);
        ((EditText) chat.getView().findViewById(R.id.chat_edit_text_message)).setText("hello bob");
        chat.getView().findViewById(R.id.chat_btn_send).performClick();

        RecordedRequest request = ApiServer.take(server, "POST", "/device/dev1/message");
        assertNotNull(request);
        assertTrue(request.getBody().readUtf8().contains("hello bob"));
        List<ChatMessage> sent = new ArrayList<>();
        for (ChatMessage m : ChatDatabase.instance.getMessages("bob", 10, 0)) {
            if (m.direction == 1) sent.add(m);
        }
        assertEquals(1, sent.size());
        assertEquals("hello bob", sent.get(0).message);
    }

    @Test
    public void anAudioStoppedWhileItsFileIsCheckedDoesNotStartLater() throws Exception {
        MyPrivateMessageActivity activity = openChatAfterBobSent("hi alice");
        PrivateChatFragment chat = (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        ChatMessage audio = new ChatMessage();
        audio.sender = "bob";
        audio.mediaUri = server.url("/media/voice.m4a").toString();
        ChatMessage.ChatItemHolder row = new ChatMessage.ChatItemHolder();
        row.seekBar = new AppCompatSeekBar(activity);
        row.buttonMore = new ImageButton(activity);
        row.textDuration = new TextView(activity);
        // the file's check runs at once; its result waits on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        chat.onItemPaused(audio, row);
        AudioPlayer player = chat.mediaPlayerHolder;
        chat.stopMediaPlayer(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.player);
    }

    @Test
    public void aChannelLinkOfAMessageOpensTheChannelTheServerLetsIn() throws Exception {
        MyPrivateMessageActivity activity = openChatAfterBobSent("vem pro #outro");
        PrivateChatFragment chat = (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());

        TextView text = chat.messageAdapter.getView(0, null, chat.messageList).findViewById(R.id.txt_message);
        Spanned shown = (Spanned) text.getText();
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(text);
        assertTrue(engine.calls.toString(), engine.calls.contains("requestChannelInfo outro-p"));
        engine.receive("srv_channel_list", "[{\"c\":\"outro-p\",\"fl\":0,\"us\":3}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(activity.getString(R.string.dialog_enter_channel_error), "#outro"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        engine.receive("srv_channel_list", "[{\"c\":\"outro-p\",\"fl\":1,\"us\":3}]");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseVideoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("outro-p", opened.getStringExtra("EXTRA_CHANNEL"));
    }

    @Test
    public void receivedMessagesByPushAndEnginesAreStoredAndShownOnceInTheOpenChat() throws Exception {
        ChatDatabase.instance.setUserName("bob", "Bob");
        MyPrivateMessageActivity activity = openChat("bob");
        PrivateChatFragment chat = (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);

        Bundle data = new Bundle();
        data.putString("push", "{\"type\":\"activity\",\"sequence\":\"501\",\"ts\":1700000000}");
        data.putString("source", "bob");
        data.putString("text", "by push");
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        // the app's engine, and the class rooms' engine
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        engine.receive("srv_privmsg", "{\"me\":\"by engine\",\"so\":\"bob\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMyEngine roomEngine = Shadow.extract(AppController.instance.chatRoomController.chatManager.engine.engine);
        roomEngine.receive("srv_privmsg", "{\"me\":\"by room engine\",\"so\":\"bob\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = new ArrayList<>();
        for (ChatMessage m : chat.messages) shown.add(m.message);
        assertEquals("[by push, by engine, by room engine]", shown.toString());
        List<String> stored = new ArrayList<>();
        for (ChatMessage m : ChatDatabase.instance.getMessages("bob", 10, 0)) stored.add(m.message);
        assertEquals("[by push, by engine, by room engine]", stored.toString());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aMessageToAnotherChatIsNotifiedAndOpensItsChat() throws Exception {
        ChatDatabase.instance.setUserName("carol", "Carol");
        openChat("carol");

        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        engine.receive("srv_privmsg", "{\"me\":\"oi alice\",\"so\":\"bob\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        Bundle data = new Bundle();
        data.putString("push", "{\"type\":\"activity\",\"sequence\":\"502\",\"ts\":1700000000}");
        data.putString("source", "dave");
        data.putString("text", "by push");
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ChatDatabase.instance.getMessages("bob", 10, 0).size());
        for (String sender : new String[]{"bob", "dave"}) {
            Notification notification = shadowOf(notifications()).getNotification(sender.hashCode());
            assertNotNull(sender, notification);
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MyUriActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("myiptv://privmsg?target=" + sender, open.getDataString());
        }
    }

    @Test
    public void aContactIsShownOnlineThenTyping() throws Exception {
        ChatDatabase.instance.setUserName("bob", "Bob");
        MyPrivateMessageActivity activity = openChat("bob");
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());

        engine.receive("srv_notify_online_users", "{\"ssv\":\"bob\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.onlineBadge.getVisibility());
        assertEquals(activity.getString(R.string.online), activity.subtitleView.getText().toString());
        assertTrue(AppController.instance.isUserOnline("bob"));

        // as the contact's PrivateChatFragment sends it (AppController.sendControlMessage), a CTCP
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001TYPING START\\u0001\",\"so\":\"bob\",\"cm\":0,\"m\":2}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.typing), activity.subtitleView.getText().toString());
        assertTrue(AppController.instance.isUserTyping("bob"));
        assertTrue(ChatDatabase.instance.getMessages("bob", 10, 0).isEmpty());

        // an answer to the chat's poll without him: offline again
        engine.receive("srv_notify_online_users", "{\"ssv\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.onlineBadge.getVisibility());
        assertFalse(AppController.instance.isUserOnline("bob"));
    }

    @Test
    public void typingInTheChatIsSentAsAControlMessage() throws Exception {
        ChatDatabase.instance.setUserName("bob", "Bob");
        MyPrivateMessageActivity activity = openChat("bob");
        PrivateChatFragment chat = (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);

        ((EditText) chat.getView().findViewById(R.id.chat_edit_text_message)).setText("olá");

        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());
        assertTrue(engine.calls.toString(), engine.calls.contains("sendPrivateMessage bob \u0001TYPING START\u0001"));
    }

    @Test
    public void anOfflineContactsHeaderIsHiddenAgainWhenHeStopsTyping() throws Exception {
        ChatDatabase.instance.setUserName("bob", "Bob");
        MyPrivateMessageActivity activity = openChat("bob");
        assertEquals(View.GONE, activity.subtitleView.getVisibility());
        ShadowMyEngine engine = Shadow.extract(AppController.instance.core());

        engine.receive("srv_privmsg", "{\"me\":\"\\u0001TYPING START\\u0001\",\"so\":\"bob\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.subtitleView.getVisibility());
        engine.receive("srv_privmsg", "{\"me\":\"\\u0001TYPING STOP\\u0001\",\"so\":\"bob\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.subtitleView.getVisibility());
        assertEquals(View.GONE, activity.onlineBadge.getVisibility());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void anImageIsUploadedThenSentWithTheUploadedFile() throws Exception {
        ChatDatabase.instance.setUserName("bob", "Bob");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"id\":\"f1\",\"file_full_url\":\"https://files.test/f1.jpg\"}");
            }
        });
        MyPrivateMessageActivity activity = openChat("bob");
        PrivateChatFragment chat = (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)).putExtra("mime", "image/jpeg"));

        assertNotNull(ApiServer.take(server, "POST", "/device/dev1/file"));
        assertTrue(ApiServer.await(() -> ChatDatabase.instance.getMessages("bob", 10, 0).get(0).fileId != null));
        RecordedRequest message = ApiServer.take(server, "POST", "/device/dev1/message");
        assertNotNull(message);
        JSONObject body = new JSONObject(message.getBody().readUtf8());
        assertEquals("image= https://files.test/f1.jpg", body.getString("text"));
        assertEquals("f1", body.getString("file_id"));
    }

    @Test
    public void aPickedVideoOfTheChatIsUploaded() throws Exception {
        ChatDatabase.instance.setUserName("bob", "Bob");
        MyPrivateMessageActivity activity = openChat("bob");
        PrivateChatFragment chat = (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        File picked = new File(activity.getExternalCacheDir(), "shared/beach.mp4");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("beach video".getBytes("UTF-8"));
        }
        // a FileProvider address (getUriForFile keeps the first test's folders for the sandbox)
        Uri uri = Uri.parse("content://tv.ip.mano.fileprovider/shared/beach.mp4");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));

        final int before = server.getRequestCount();
        chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri).putExtra("mime", "video/mp4"));

        assertTrue(ApiServer.await(() -> server.getRequestCount() > before));
        RecordedRequest upload = ApiServer.take(server, "POST", "/device/dev1/file");
        assertNotNull(upload);
        assertTrue(upload.getBody().readUtf8().contains("beach video"));
    }
}
