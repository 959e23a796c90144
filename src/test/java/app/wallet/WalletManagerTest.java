package app.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.ip.my.activities.ApiServer;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.wallet.SeasonDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class WalletManagerTest {

    /**
     * Season s1 carries pts 500, which the wallet reports as its balance.
     */
    public static final String ACCOUNT = "{\"data\":{\"balance\":{},\"movements\":[],\"orders\":[],"
            + "\"seasons\":[{\"_id\":\"s1\",\"source\":\"quiz\",\"name\":\"Temporada\",\"from_currency\":\"pts\","
            + "\"to_currency\":\"R$C\",\"min_from_value\":100,\"currency_conversion\":1.0,\"start_at\":0,"
            + "\"end_at\":0,\"pts\":500}],"
            + "\"documents\":[{\"_id\":\"doc1\",\"full_name\":\"Ana\",\"cpf\":\"111.444.777-35\"}]}}";

    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Signs in with a saved account through the launcher; the session's confirmation loads the wallet. */
    public static MockWebServer signInAndLoadWallet() throws Exception {
        MockWebServer server = ApiServer.signIn(ACCOUNT);
        Robolectric.buildActivity(MyInitActivity.class).setup();
        // The wallet loads in the background; this waits until season s1 is known.
        assertTrue(ApiServer.await(() -> WalletManager.getInstance().findSeason("s1") != null));
        return server;
    }

    @Test
    public void signingInLoadsTheAccountsLedgerWithTheSha1Token() throws Exception {
        server = signInAndLoadWallet();

        RecordedRequest request = ApiServer.take(server, "GET", "/ledger/account/");
        // The token is sha1:, the device id and a 40-hex-digit digest, fixed for the saved
        // account.
        assertEquals("/ledger/account/dev1?mas_token=sha1:dev1:E5E9FA1BA31ECD1AE84F75CAAA474F3A663F05F4", request.getPath());
        WalletManager wallet = WalletManager.getInstance();
        assertEquals(500, wallet.findSeason("s1").balance);
        assertNotNull(wallet.profiles.get(0));
        Intent season = new Intent(RuntimeEnvironment.getApplication(), SeasonDetailActivity.class).putExtra("id", "s1");
        // The detail screen stays open only when the id names a loaded season.
        assertFalse(Robolectric.buildActivity(SeasonDetailActivity.class, season).setup().get().isFinishing());
    }
}
