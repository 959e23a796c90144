package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import app.storage.ChatDatabase;

@RunWith(RobolectricTestRunner.class)
public class MyAcceptTermsTest {

    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void termsAreFetchedAndTheirRevisionSavedWhenAccepted() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"revision\":\"12\"}"));
        // as MyRegistrationActivity.openTermsScreen starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAcceptTerms.class);
        intent.putExtra("revision", (String) null);
        intent.putExtra("url", (String) null);
        final MyAcceptTerms activity = Robolectric.buildActivity(MyAcceptTerms.class, intent).setup().get();

        RecordedRequest request = ApiServer.take(server);
        assertEquals("GET", request.getMethod());
        assertEquals("/terms", request.getPath());

        ApiServer.await(() -> activity.termsRevision != null);
        activity.findViewById(tv.ip.mano.R.id.btn_terms_agree).performClick();

        assertEquals("12", ChatDatabase.instance.getStringSetting("accepted_terms_version"));
        assertTrue(activity.isFinishing());
    }
}
