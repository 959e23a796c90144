package tv.ip.my.wallet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.wallet.WalletManagerTest;
import tv.ip.my.activities.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class OrderFormActivityTest {

    /**
     * Kept in a field so tearDown can shut the server down even when an assert fails.
     */
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void orderWithASavedDocumentIsPostedToTheLedger() throws Exception {
        server = WalletManagerTest.signInAndLoadWallet();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderFormActivity.class);
        // s1 is the season the order is placed for, and it reaches the body as season_id.
        intent.putExtra("id", "s1");
        OrderFormActivity form = Robolectric.buildActivity(OrderFormActivity.class, intent).setup().get();
        // The document is not entered on the form. doc1 comes from the wallet loaded above.
        form.findViewById(tv.ip.mano.R.id.btn_create_order).performClick();

        RecordedRequest order = ApiServer.take(server, "POST", "/ledger/order/");
        // The token goes in the query string, not the body, and must match the signed-in device
        // dev1 exactly.
        assertEquals("/ledger/order/?mas_token=sha1:dev1:E5E9FA1BA31ECD1AE84F75CAAA474F3A663F05F4", order.getPath());
        JSONObject body = new JSONObject(order.getBody().readUtf8());
        assertEquals("doc1", body.getString("document_id"));
        assertEquals("s1", body.getString("season_id"));
        assertEquals("dev1", body.getString("target"));
        assertEquals(500, body.getInt("from_value"));
    }
}
