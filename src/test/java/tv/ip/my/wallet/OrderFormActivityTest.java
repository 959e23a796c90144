package tv.ip.my.wallet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.call.audio.AppController;
import app.storage.UserConfDb;
import app.wallet.ApiClient;
import app.wallet.WalletManager;

@RunWith(RobolectricTestRunner.class)
public class OrderFormActivityTest {

    private final MockWebServer server = new MockWebServer();
    private WalletManager.LoadResult result;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void orderWithASavedDocumentIsPostedToTheLedger() throws Exception {
        server.enqueue(new MockResponse().setBody(app.wallet.WalletManagerTest.ACCOUNT));
        server.enqueue(new MockResponse().setBody("{\"data\":{}}"));
        server.start();
        UserConfDb.instance.addUser("ana", "dev1", "secret");
        AppController.instance.settings.serverInfo = UserConfDb.instance.getActiveUser();
        WalletManager wallet = WalletManager.getInstance();
        wallet.api = new ApiClient("ana", "secret", server.url("/").toString().replaceAll("/$", ""));
        wallet.accountId = "acc1";
        wallet.userId = "dev1";
        wallet.accountKey = "secret";
        wallet.context = new WeakReference<>(RuntimeEnvironment.getApplication());
        wallet.refresh(loaded -> result = loaded);
        server.takeRequest(5, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && result == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderFormActivity.class);
        intent.putExtra("id", "s1");
        OrderFormActivity form = Robolectric.buildActivity(OrderFormActivity.class, intent).setup().get();
        form.findViewById(tv.ip.mano.R.id.btn_create_order).performClick();

        RecordedRequest order = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", order.getMethod());
        assertEquals("/ledger/order/?mas_token=sha1:ana:E5E9FA1BA31ECD1AE84F75CAAA474F3A663F05F4", order.getPath());
        JSONObject body = new JSONObject(order.getBody().readUtf8());
        assertEquals("doc1", body.getString("document_id"));
        assertEquals("s1", body.getString("season_id"));
        assertEquals("dev1", body.getString("target"));
        assertEquals(500, body.getInt("from_value"));
    }
}
