package tv.ip.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import app.call.audio.AppController;
import app.storage.UserConfDb;
import tv.ip.my.activities.ApiServer;
import tv.ip.platform.login.LoginActivity;

// A family app asks for this app's account as LoginRetriever does: the action <package>.PlatformAuth, for a result.
@RunWith(RobolectricTestRunner.class)
public class PlatformAuthTest {

    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the activity as a family app would start it: through the manifest, with a known
     * caller, fully set up.
     */
    PlatformAuth request() {
        Intent intent = new Intent("tv.ip.mano.PlatformAuth").setPackage("tv.ip.mano");
        // The action must resolve to PlatformAuth through the manifest, or the test would pass on
        // an activity other apps cannot reach.
        assertEquals(PlatformAuth.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<PlatformAuth> controller = Robolectric.buildActivity(PlatformAuth.class, intent);
        // The caller is set before setup so the activity sees it on creation; tv.ip.sibling is the
        // package the server lists second.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("tv.ip.sibling", "tv.ip.sibling.Main"));
        return controller.setup().get();
    }

    @Test
    public void aFamilyAppGetsTheSignedInAccount() throws Exception {
        UserConfDb.instance.addUser("alice", "dev1", "secret");
        AppController.instance.settings.serverInfo = UserConfDb.instance.getActiveUser();
        // MockWebServer answers in queue order: first the family app list, then the account the
        // registration creates.
        server.enqueue(new MockResponse().setBody("[{\"android\":\"tv.ip.other\"},{\"android\":\"tv.ip.sibling\"}]"));
        server.enqueue(new MockResponse().setBody("{\"nick\":\"alice\",\"device_id\":\"dev9\",\"password\":\"pw9\"}"));
        final PlatformAuth auth = request();

        // the caller is one of the family apps that the server lists: the wait dialog goes
        assertTrue(ApiServer.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        auth.findViewById(tv.ip.platform.R.id.login).performClick();

        // The registration on behalf of the caller goes to the signed-in device's path, dev1 from
        // addUser.
        RecordedRequest behalf = ApiServer.take(server, "POST", "/device/dev1/registration");
        assertEquals("mano", new JSONObject(behalf.getBody().readUtf8()).getString("realm"));
        assertTrue(ApiServer.await(auth::isFinishing));
        Intent result = shadowOf(auth).getResultIntent();
        assertEquals(LoginActivity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(LoginActivity.REASON_ACCOUNT_CREATED, result.getIntExtra(LoginActivity.REASON, 0));
        assertEquals("alice", result.getStringExtra(LoginActivity.NICK));
        assertEquals("dev9", result.getStringExtra(LoginActivity.DEVICE_ID));
        assertEquals("pw9", result.getStringExtra(LoginActivity.PASSWORD));
    }

    @Test
    public void aPlainStartWithoutCallerIsRefused() {
        UserConfDb.instance.addUser("alice", "dev1", "secret");
        AppController.instance.settings.serverInfo = UserConfDb.instance.getActiveUser();
        // No calling activity is set, so there is no caller package to check against the family
        // list.
        PlatformAuth auth = Robolectric.buildActivity(PlatformAuth.class,
                new Intent("tv.ip.mano.PlatformAuth").setPackage("tv.ip.mano")).setup().get();

        assertTrue(auth.isFinishing());
        assertEquals(LoginActivity.RESULT_ERROR, shadowOf(auth).getResultCode());
        assertEquals(LoginActivity.REASON_ERROR_REALM,
                shadowOf(auth).getResultIntent().getIntExtra(LoginActivity.REASON, 0));
        // The refusal comes before any request, not even the family list.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void noSignedInAccountIsRefused() {
        // No addUser here, so there is no active account; this is refused before any request.
        PlatformAuth auth = request();

        assertTrue(auth.isFinishing());
        assertEquals(LoginActivity.RESULT_ERROR, shadowOf(auth).getResultCode());
        assertEquals(LoginActivity.REASON_ERROR_NOT_REGISTERED,
                shadowOf(auth).getResultIntent().getIntExtra(LoginActivity.REASON, 0));
        assertEquals(0, server.getRequestCount());
    }
}
