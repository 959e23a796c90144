package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MyUriActivityTest {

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
    public void groupInviteLinkJoinsTheGroup() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.mano.example/TOKEN42"),
                RuntimeEnvironment.getApplication(), MyUriActivity.class);
        Robolectric.buildActivity(MyUriActivity.class, link).setup();

        RecordedRequest request = ApiServer.take(server, "POST", "/device/dev1/group/member/join");
        assertNotNull(request);
        assertEquals("TOKEN42", new JSONObject(request.getBody().readUtf8()).getString("token"));
    }

    @Test
    public void sharedTextIsKeptForTheMainScreenAndTheAppRestarts() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "olha isso");

        MyUriActivity activity = Robolectric.buildActivity(MyUriActivity.class, share).create().get();

        SharedPreferences prefs = activity.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("action_send", false));
        assertEquals("olha isso", prefs.getString("shared_text", null));
        assertEquals("text/plain", prefs.getString("mime", null));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MyInitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(activity.isFinishing());
    }
}
