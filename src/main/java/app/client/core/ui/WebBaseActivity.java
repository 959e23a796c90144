package app.client.core.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.ui.listeners.BaseActivity;
import tv.ip.mano.R;

// In-app browser base: opens extra HREF when its host is whitelisted, else offers to open it outside the app
public class WebBaseActivity extends BaseActivity {
    public String url;
    public WebView webView;
    public Toolbar toolbar;
    // extra FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED: a link that is not whitelisted is confirmed before it leaves the app
    public boolean loggedIn;

    /**
     * JavaScript and DOM storage are turned on for every page, because the pages are expected to
     * run scripts and may call a JsBridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        url = getIntent().getStringExtra("HREF");
        if (url != null && !url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "http://" + url;
        }
        // Read from the same extra that the channel banner sets for link actions. False when the
        // extra is absent.
        loggedIn = getIntent().getBooleanExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", false);

        webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // This setting is why the class suppresses the SetJavaScriptEnabled lint warning.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // The toolbar takes the page title once a page finishes. Load errors go to the activity's
        // own onReceivedError so subclasses can react.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                toolbar.setTitle(view.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebBaseActivity.this.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    /**
     * Hook for subclasses. It does nothing here, so a failed load shows only what the WebView
     * itself shows.
     */
    public void onReceivedError(WebView view, int code, String message, String failingUrl) {
    }

    /**
     * With the whitelist switched off, every URL is allowed. Otherwise the host must match an
     * entry of webview_whitelist_hosts.
     */
    public boolean isAllowedUrl(String url) {
        if (!controller.isWhitelistEnabled()) {
            return true;
        }
        // The host list is read from resources again on every call. Duplicate entries collapse in
        // the set.
        Set<String> hosts = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.webview_whitelist_hosts)));
        // URLs without a host, such as a bare path or a "mailto:" link, give a null host and are
        // refused.
        String host = Uri.parse(url).getHost();
        if (host != null) {
            for (String pattern : hosts) {
                // An entry starting with "*" is a suffix rule. "*.x.y" becomes ".x.y", so "a.x.y"
                // passes but "x.y" alone needs its own entry. Exact entries compare without case;
                // suffix rules compare with case.
                if (host.equalsIgnoreCase(pattern) || (pattern.startsWith("*") && host.endsWith(pattern.replace("*", "")))) {
                    return true;
                }
            }
        }
        return false;
    }

    // asks first, then opens the link outside the app
    public void openLogin(final String url, final boolean finish) {
        // The dialog names the app and shows the full URL, so the user sees where the link leads
        // before leaving the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.open_page_outside_appname, getString(R.string.app_name)));
        builder.setMessage(getString(R.string.open_page_outside_appname_message, getString(R.string.app_name), url));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openLoginWithCallback(url, finish, null);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) finish();
            }
        });
        // Not cancelable: only Yes or Cancel closes it, and both honour the finish flag.
        builder.setCancelable(false);
        deprecatedDialog = builder.show();
    }

    // opens the link in another app
    public void openLoginWithCallback(String url, boolean finish, String mimeType) {
        // ACTION_VIEW lets another app handle the link. The type is set only when a MIME type is
        // given.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType != null) {
            intent.setDataAndType(Uri.parse(url), mimeType);
        } else {
            intent.setData(Uri.parse(url));
        }
        // NEW_TASK puts the chosen app in its own task, apart from this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser always shows the "open with" list, even if one app is the default. A failure
        // to start, such as no app for the URI, is only logged.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.open_with_)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not another app started, so a finishing caller closes either way.
        if (finish) finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the page history first. Only with no history left does it reach the
        // activity and close it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity's views still exist.
        webView.destroy();
        super.onDestroy();
    }

    // base of the page's JavaScript interface
    public abstract class JsBridge {
        /**
         * Context the bridge methods use. An inner class, so every bridge is bound to an instance
         * of this activity.
         */
        public Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public abstract void close();

        @JavascriptInterface
        public abstract String getNick();

        @JavascriptInterface
        public abstract String getObject(String key);

        @JavascriptInterface
        public abstract void sendObject(String type, String message);
    }
}
