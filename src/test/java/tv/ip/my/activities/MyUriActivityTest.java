package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MyUriActivityTest {

    MockWebServer server;

    @Before
    public void signIn() throws Exception {
        // Every request is answered with "{}"; the dev1 in the paths below is the device this
        // sign-in sets up.
        server = ApiServer.signIn("{}");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void groupInviteLinkJoinsTheGroup() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.mano.example/TOKEN42"),
                RuntimeEnvironment.getApplication(), MyUriActivity.class);
        Robolectric.buildActivity(MyUriActivity.class, link).setup();

        RecordedRequest request = ApiServer.take(server, "POST", "/device/dev1/group/member/join");
        assertNotNull(request);
        assertEquals("TOKEN42", new JSONObject(request.getBody().readUtf8()).getString("token"));
    }

    @Test
    public void friendInviteLinkPostsTheRelation() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://get.mano.example/INV7"),
                RuntimeEnvironment.getApplication(), MyUriActivity.class);
        Robolectric.buildActivity(MyUriActivity.class, link).setup();

        RecordedRequest request = ApiServer.take(server, "POST", "/device/dev1/relation");
        assertNotNull(request);
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("INV7", body.getString("token"));
        assertTrue(body.getBoolean("follower") && body.getBoolean("following"));
    }

    @Test
    public void sharedTextIsKeptForTheMainScreenAndTheAppRestarts() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "olha isso");

        // Only create() is run: the activity stores the share and finishes inside onCreate.
        MyUriActivity activity = Robolectric.buildActivity(MyUriActivity.class, share).create().get();

        SharedPreferences prefs = activity.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("action_send", false));
        assertEquals("olha isso", prefs.getString("shared_text", null));
        assertEquals("text/plain", prefs.getString("mime", null));
        // The app restarts through its launcher, which then picks the stored share up.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MyInitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSharedImageIsUploadedAndSentToTheChosenContact() throws Exception {
        // One answer serves both the upload and the message: the id f9 must reach the message as
        // file_id.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"id\":\"f9\",\"file_full_url\":\"https://files.test/f9.jpg\"}");
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Reading the shared file needs the storage permissions.
        Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 800x600 JPEG, so the upload has an image to read.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Robolectric.buildActivity(MyUriActivity.class, share).create();

        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        Intent picker;
        // Skips the screens the main screen starts on its own until the user picker; if the picker
        // is never started, this ends on null.
        while ((picker = Shadows.shadowOf(main).getNextStartedActivity()) != null
                && !MyUserListActivity.class.getName().equals(picker.getComponent().getClassName())) ;
        assertNotNull(picker);
        // 5 is the EXTRA_TYPE value the main screen gives the picker for this share.
        assertEquals(5, picker.getIntExtra("EXTRA_TYPE", 0));
        Shadows.shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("nick", "bob"));

        assertNotNull(ApiServer.take(server, "POST", "/device/dev1/file"));
        final int uploaded = server.getRequestCount();
        // The message is sent only after the upload's answer, so wait for a request beyond the
        // upload.
        assertTrue(ApiServer.await(() -> server.getRequestCount() > uploaded));
        RecordedRequest message = ApiServer.take(server, "POST", "/device/dev1/message");
        assertNotNull(message);
        JSONObject body = new JSONObject(message.getBody().readUtf8());
        assertEquals("bob", body.getString("target"));
        assertEquals("f9", body.getString("file_id"));
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("EXTRA_TARGET_USER"));
    }

    @Test
    public void aGroupLinkOpenedWithTheMainScreenUpOpensTheGroupChat() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"id\":\"g8\",\"name\":\"Class\",\"member_count\":2}");
            }
        });
        // Clears what the main screen started, so the peek below sees only what the link starts.
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.mano.example/TK8"),
                RuntimeEnvironment.getApplication(), MyUriActivity.class);
        Robolectric.buildActivity(MyUriActivity.class, link).setup();

        // MyUriActivity starts the launcher at once; the group's chat opens on the server's answer, on top
        assertTrue(ApiServer.await(() -> MyPrivateMessageActivity.class.getName().equals(
                Shadows.shadowOf(main).peekNextStartedActivity().getComponent().getClassName())));
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("g8", chat.getStringExtra("EXTRA_TARGET_USER"));
    }
}
