package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MyUriActivityTest {

    MockWebServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.start();
    }

    @After
    public void stop() throws Exception {
        SignedIn.stop(server);
    }

    @Test
    public void groupInviteLinkJoinsTheGroup() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.mano.example/TOKEN42"),
                RuntimeEnvironment.getApplication(), MyUriActivity.class);
        Robolectric.buildActivity(MyUriActivity.class, link).setup();

        RecordedRequest request = SignedIn.take(server, "POST", "/device/dev1/group/member/join");
        assertNotNull(request);
        assertEquals("TOKEN42", new JSONObject(request.getBody().readUtf8()).getString("token"));
    }
}
