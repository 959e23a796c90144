package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import app.client.core.ui.WebBaseActivity;

// Proposals page (extras href, token); the proposal the page sends back is the result "data" for BaseChatFragment
public class MarketplaceWebViewActivity extends WebBaseActivity {
    public String token;

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("href");
        token = getIntent().getStringExtra("token");
        // Without href there is no page to load. token may still be null.
        if (url == null) {
            finish();
            return;
        }
        // The page sees this object as myiptvAppInterface. Only its @JavascriptInterface methods
        // can be called from it.
        webView.addJavascriptInterface(new MarketplaceInterface(this), "myiptvAppInterface");
        webView.loadUrl(url);
    }

    public class MarketplaceInterface extends JsBridge {

        public MarketplaceInterface(Context context) {
            super(context);
        }

        @Override
        @JavascriptInterface
        public String getNick() {
            return controller.getOwnNick();
        }

        @Override
        @JavascriptInterface
        public String getObject(String key) {
            // Only the token key is answered, ignoring case. Any other key, or a missing token,
            // gives an empty JSON object.
            if ("token".equalsIgnoreCase(key) && token != null) {
                return token;
            }
            return "{}";
        }

        @Override
        @JavascriptInterface
        public void sendObject(String type, String message) {
            // Any type is accepted. Only the message goes back, as the "data" extra, and the page
            // closes.
            Intent data = new Intent();
            data.putExtra("data", message);
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        @JavascriptInterface
        public void close() {
            finish();
        }
    }
}
