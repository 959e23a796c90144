/*
 * Runnable that stops any page load in progress on the controller's WebView, if one exists, then
 * loads the URL from settings; any exception is swallowed.
 */
package app.call.audio;

import android.webkit.WebView;

public class WebViewReloadTask implements Runnable {

    public final AppController controller;

    public WebViewReloadTask(AppController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            WebView view = controller.webView;
            if (view != null) {
                view.stopLoading();
                controller.webView.loadUrl(controller.settings.getWebViewUrl());
            }
        } catch (Exception e) {}
    }
}
