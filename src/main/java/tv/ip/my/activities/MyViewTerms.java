/*
 * Shows a web page, given by the url extra, in a zoomable WebView with JavaScript and storage
 * enabled, and reports whether the user agreed. The close button finishes without setting a
 * result, while the agree button returns RESULT_OK with an empty intent, so a caller that started
 * this activity for a result can tell the two apart.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import app.ui.listeners.BaseActivity;
import app.util.Logger2;

import tv.ip.mano.R;

public class MyViewTerms extends BaseActivity {

	public WebView webView;
	public WebSettings webSettings;
	public ProgressBar progressBar = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		requiresRegistration = false;
		super.onCreate(savedInstanceState);
		autoUpdateLocation = false;
		setContentView(R.layout.activity_view_terms);

		progressBar = (ProgressBar) findViewById(R.id.loadingInfo);
		webView = (WebView) findViewById(R.id.web_view);
		webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Together with the wide viewport, scale 1 starts the page zoomed out as far as allowed.
		webView.setInitialScale(1);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// The spinner is hidden after the first finished load and is never shown again,
				// even when the page navigates.
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cmsg) {
				// Page console output goes to Logger2 with its line and source, and the default
				// handling still runs.
				Logger2.log("WEBVIEWLOG", cmsg.message() + " -- From line "
						+ cmsg.lineNumber() + " of "
						+ cmsg.sourceId());
				return super.onConsoleMessage(cmsg);
			}
		});

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		webView.loadUrl(url);

		ImageButton btnCancel = (ImageButton) findViewById(R.id.btn_close);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Button btnTermsAgree = (Button) findViewById(R.id.btn_terms_agree);
		btnTermsAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
