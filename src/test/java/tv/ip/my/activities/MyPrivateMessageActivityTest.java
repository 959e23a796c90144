package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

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

import app.call.audio.AppController;
import app.call.audio.ChatRoomController;
import app.chat.ui.PrivateChatFragment;
import app.model.ChatMessage;
import app.stream.EngineMessage;
import app.storage.ChatDatabase;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.ip.mano.R;
import tv.ip.my.gcm.MyFcmListenerService;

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

    @Test
    public void sendsATextMessageToTheContact() throws Exception {
        ChatDatabase.instance.setUserName("bob", "Bob");
        ChatMessage received = new ChatMessage();
        received.targetUser = "bob";
        received.sender = "bob";
        received.message = "hi alice";
        ChatDatabase.instance.addPrivateMessage(received);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class);
        intent.putExtra("EXTRA_TARGET_USER", "bob");
        MyPrivateMessageActivity activity = Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();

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
    public void receivedMessagesByPushAndEngineAreStoredAndShownInTheOpenChat() throws Exception {
        ChatDatabase.instance.setUserName("bob", "Bob");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class);
        intent.putExtra("EXTRA_TARGET_USER", "bob");
        MyPrivateMessageActivity activity = Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();
        PrivateChatFragment chat = (PrivateChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);

        Bundle data = new Bundle();
        data.putString("push", "{\"type\":\"activity\",\"sequence\":\"501\",\"ts\":1700000000}");
        data.putString("source", "bob");
        data.putString("text", "by push");
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        EngineMessage engine = new EngineMessage();
        engine.type = "srv_privmsg";
        engine.data = new JSONObject("{\"me\":\"by engine\",\"so\":\"bob\",\"cm\":0}");
        new ChatRoomController(activity, AppController.instance.roomDataCache).chatManager.onMyHeartEngineMessage(engine);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = new ArrayList<>();
        for (ChatMessage m : chat.messages) shown.add(m.message);
        assertTrue(shown.toString(), shown.contains("by push") && shown.contains("by engine"));
        List<String> stored = new ArrayList<>();
        for (ChatMessage m : ChatDatabase.instance.getMessages("bob", 10, 0)) stored.add(m.message);
        assertTrue(stored.toString(), stored.contains("by push") && stored.contains("by engine"));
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class);
        intent.putExtra("EXTRA_TARGET_USER", "bob");
        MyPrivateMessageActivity activity = Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class);
        intent.putExtra("EXTRA_TARGET_USER", "bob");
        MyPrivateMessageActivity activity = Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();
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
