package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewActivityTest {

    @Test
    public void linkOpensInTheWebView() throws Exception {
        ApiServer.signIn("{}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWebViewActivity.class)
                .putExtra("HREF", "https://news.portal.example/today");
        MyWebViewActivity activity = Robolectric.buildActivity(MyWebViewActivity.class, intent).setup().get();

        assertFalse(activity.isFinishing());
        // The HREF extra is loaded into the activity's own web view.
        assertEquals("https://news.portal.example/today", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void aLinkTheWebViewCannotLoadOpensOutsideTheApp() throws Exception {
        ApiServer.signIn("{}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWebViewActivity.class)
                .putExtra("HREF", "https://news.portal.example/today");
        MyWebViewActivity activity = Robolectric.buildActivity(MyWebViewActivity.class, intent).setup().get();

        // Called directly, as the web view would report a scheme it cannot load.
        activity.onReceivedError(activity.webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", "whatsapp://send?text=hi");

        // The failing URL is handed to other apps through a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the VIEW intent in EXTRA_INTENT; its data is the failing URL.
        assertEquals("whatsapp://send?text=hi", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }
}
