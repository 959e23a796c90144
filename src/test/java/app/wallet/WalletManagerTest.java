package app.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WalletManagerTest {

    public static final String ACCOUNT = "{\"data\":{\"balance\":{},\"movements\":[],\"orders\":[],"
            + "\"seasons\":[{\"_id\":\"s1\",\"source\":\"quiz\",\"name\":\"Temporada\",\"from_currency\":\"pts\","
            + "\"to_currency\":\"R$C\",\"min_from_value\":100,\"currency_conversion\":1.0,\"start_at\":0,"
            + "\"end_at\":0,\"pts\":500}],"
            + "\"documents\":[{\"_id\":\"doc1\",\"full_name\":\"Ana\",\"cpf\":\"111.444.777-35\"}]}}";

    private final MockWebServer server = new MockWebServer();
    private WalletManager.LoadResult result;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void loadAccountReadsTheLedgerWithTheSha1Token() throws Exception {
        server.enqueue(new MockResponse().setBody(ACCOUNT));
        server.start();
        WalletManager wallet = WalletManager.getInstance();
        wallet.api = new ApiClient("ana", "secret", server.url("/").toString().replaceAll("/$", ""));
        wallet.accountId = "acc1";
        wallet.userId = "dev1";
        wallet.accountKey = "secret";
        wallet.context = new WeakReference<>(RuntimeEnvironment.getApplication());

        wallet.refresh(loaded -> result = loaded);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("/ledger/account/acc1?mas_token=sha1:ana:E5E9FA1BA31ECD1AE84F75CAAA474F3A663F05F4", request.getPath());
        for (int i = 0; i < 50 && result == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(WalletManager.LoadResult.SUCCESS, result);
        assertEquals(500, wallet.findSeason("s1").balance);
        assertNotNull(wallet.profiles.get(0));
    }
}
