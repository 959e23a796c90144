/*
 * Reads a URL from the "href" extra, shows page titles and hosts in a toolbar, and lays a thin
 * loading bar over the window decor for an abstract WebView activity that subclasses extend.
 * onCreate configures the WebView and installs two nested clients. The WebViewClient forwards
 * page-finished, URL-override and error events to the protected onMy* hooks that subclasses may
 * override. The WebChromeClient moves the loading bar, keeps the toolbar text current and opens
 * file choosers. Each chooser stores the page's callback in a field and starts an activity with
 * request code FCR. onActivityResult later hands the picked or captured URI to that stored
 * callback and clears it.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tv.ip.my.R;
import tv.ip.platform.util.SysInfo;

public abstract class MyBaseWebViewActivity extends MyBaseActivity {

    private static final String TAG = "MyWebViewActivity";

    /**
     * Request code used by every chooser launch in this class; onActivityResult only delivers
     * results whose code matches it.
     */
    private static final int FCR = 1;
    /**
     * Heights are in dp and are multiplied by the display density to get pixels; the loading bar
     * is placed below the status bar and toolbar using these values.
     */
    private static final int TOOLBAR_PORTRAIT_HEIGHT = 56;
    private static final int TOOLBAR_LANDSCAPE_HEIGHT = 48;
    private static final int LOADERBAR_HEIGHT = 2;
    private static final int STATUSBAR_HEIGHT = 24;

    /**
     * Pending callback from the openFileChooser variants; it is handed a single Uri and set back
     * to null once answered.
     */
    private ValueCallback<Uri> mFileChooserCallback;
    /**
     * Pending callback from onShowFileChooser; it is handed a Uri array, or null when nothing was
     * chosen.
     */
    private ValueCallback<Uri[]> mFileChooserCallbackLollipop;
    /**
     * "file:" URI string of the temp photo given to the camera, used when the chooser result
     * carries no data.
     */
    private String mCameraPhotoPath;

    protected WebView webView;
    protected ViewGroup webViewParent;

    protected WebSettings webSettings;
    protected String mainUrl;

    protected Toolbar appBar;

    protected ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        appBar = (Toolbar) findViewById(R.id.app_bar);
        if (appBar != null) {
            appBar.setTitle("\r\n");
            appBar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(appBar);
            appBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The extra may be absent, in which case mainUrl stays null and the prefixing and subtitle
        // steps below are skipped.
        mainUrl = getIntent().getStringExtra("href");

        // Any exception from parsing a malformed URL is printed rather than thrown, so the rest of
        // onCreate still runs.
        try{
            if (mainUrl != null) {
                if (!mainUrl.toLowerCase().startsWith("http://") && !mainUrl.toLowerCase().startsWith("https://")) {
                    mainUrl = "http://" + mainUrl;
                }
                String host = Uri.parse(mainUrl).getHost();
                if (host != null) appBar.setSubtitle(host.toLowerCase());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        //Init WebView
        webView = (WebView) findViewById(R.id.web_view);
        webViewParent = (ViewGroup) findViewById(R.id.webview_parent);

        webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        // File URLs and their cross-origin access are switched off, while JavaScript, DOM storage
        // and databases stay on for the page.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Starts the page at 100 percent scale; the zoom settings above let the user change it by
        // gesture without on-screen buttons.
        webView.setInitialScale(100);

        // Only below API 19 is a database path set explicitly, under the app's own data directory.
        if (Build.VERSION.SDK_INT < 19) webSettings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");

        //No mixed content: http content stays out of https pages
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // API 21 and up also gets the hardware layer, the same as the KitKat branch below.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // older android version, disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Both clients are inner classes, so they can reach appBar, progressBar and the
        // file-chooser fields of this activity.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // The horizontal bar is built in code at LOADERBAR_HEIGHT dp tall and full width, starting
        // at zero progress.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(LOADERBAR_HEIGHT * density)));
        progressBar.setProgress(0);

        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.progress_bar_webview, getTheme());
        progressBar.setProgressDrawable(d);

        // Adding it to the decor view lets the bar overlay the toolbar area; its position comes
        // only from the setY call below.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.addView(progressBar);

        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Places the bar on the toolbar's bottom edge: on a density-3 portrait screen y = (56
            // + (24 - 2)) * 3 = 234 px.
            progressBar.setY((TOOLBAR_PORTRAIT_HEIGHT + (STATUSBAR_HEIGHT - LOADERBAR_HEIGHT))  * density);
        } else {
            progressBar.setY((TOOLBAR_LANDSCAPE_HEIGHT + (STATUSBAR_HEIGHT - LOADERBAR_HEIGHT))  * density);
        }
    }

    /**
     * Recomputes the toolbar height and bar position for the new orientation; Android calls this
     * only when the activity handles configuration changes itself instead of being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("WEBVIEWLOG", "onConfigurationChanged");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        int newAppbarHeight = 0;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            newAppbarHeight = (int)(TOOLBAR_PORTRAIT_HEIGHT * density);
        } else {
            newAppbarHeight = (int)(TOOLBAR_LANDSCAPE_HEIGHT * density);
        }
        // Same placement as in onCreate, but from the new orientation: landscape at density 2
        // gives 96 + 22 * 2 = 140 px.
        progressBar.setY(newAppbarHeight + ( (STATUSBAR_HEIGHT - LOADERBAR_HEIGHT) * density));
        // The toolbar's minimum and layout heights are both set so it actually shrinks or grows to
        // match the new bar position.
        appBar.setMinimumHeight(newAppbarHeight);
        ViewGroup.LayoutParams layoutParams = appBar.getLayoutParams();
        layoutParams.height = newAppbarHeight;
        appBar.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent and emptied before destroy(), and all of this
        // happens before super.onDestroy().
        webViewParent.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Empty hook called from MyWebViewClient.onReceivedError; subclasses override it to react to
     * load failures.
     */
    protected void onMyReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    protected void onMyPageFinished(WebView view, String url) {
        // Once the starting URL has finished loading, earlier history entries are dropped, so the
        // back key on that page closes the activity instead of going back.
        if (url.equalsIgnoreCase(mainUrl)) webView.clearHistory();
    }

    protected boolean onMyshouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("intent://")) {
            try {
                String packageName = "";
                String scheme = "";

                String schemes[] = getResources().getStringArray(R.array.app_scheme_list);
                String packages[] = getResources().getStringArray(R.array.package_list);

                // The fragment is read as ";"-separated key=value pairs:
                // "Intent;scheme=foo;package=a.b;end" gives scheme "foo" and package "a.b".
                // Entries without "=" are skipped, while a missing fragment, or a package or
                // scheme key with no value, throws and ends in finish().
                String[] arr = Uri.parse(url).getFragment().split(";");
                for (String t : arr) {
                    String[] sep = t.split("=");
                    String key = sep[0];
                    if (key.equals("package")) packageName = sep[1];
                    else if (key.equals("scheme")) scheme = sep[1];
                }

                // The two resource arrays are read in parallel, so index i of packages pairs with
                // index i of schemes; both must match, ignoring case.
                for (int i = 0, l = packages.length; i < l; i++) {
                    String pckg = packages[i];
                    String scm = schemes[i];
                    if (packageName.equalsIgnoreCase(pckg) && scheme.equalsIgnoreCase(scm)) {
                        if (isPackageInstalled(packageName, getPackageManager())) {
                            String newurl = url.replace("intent", scm);
                            Intent getHiiSIntent = new Intent(Intent.ACTION_VIEW);
                            getHiiSIntent.setData(Uri.parse(newurl));
                            startActivity(getHiiSIntent);
                            finish();
                        } else {
                            // If the app is not installed, its store page opens instead; in both
                            // cases this activity closes.
                            SysInfo.launchStore(MyBaseWebViewActivity.this, packageName);
                            finish();
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                finish();
            }
        }
        return false;
    }

    // checks if an app is installed or not
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        // getPackageInfo throws NameNotFoundException for an unknown package, which is what turns
        // into false.
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private File createImageFile() throws IOException {
        // The file name is "img_" plus a second-level timestamp, and createTempFile adds a unique
        // suffix, so two photos in the same second still get different files.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // An IOException here reaches onShowFileChooser, which logs it and drops the camera
        // option.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public abstract class AbstractWebAppInterface {
        protected Context mContext;

        AbstractWebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public abstract void close();

        @JavascriptInterface
        public abstract String getNick();

        @JavascriptInterface
        public abstract String getObject(String obj);

        @JavascriptInterface
        public abstract void sendObject(String obj, String val);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back walks the WebView history while there is any and only closes the activity from the
        // first entry; returning true consumes the key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On API 21 and up, the stored callback is answered on every result that reaches the
        // Lollipop branch; it gets null when the user cancels or the code is not FCR, so the
        // page's request is still completed.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                if (resultCode == RESULT_OK && requestCode == FCR) {
                    if (mFileChooserCallbackLollipop == null) {
                        return;
                    }
                    // A camera capture written to EXTRA_OUTPUT returns no data string, so the
                    // saved photo path is used in that case.
                    if (data == null || data.getDataString() == null) {
                        //Capture Photo if no image available
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Clearing the field after answering stops the same callback from being answered
                // twice.
                mFileChooserCallbackLollipop.onReceiveValue(results);
                mFileChooserCallbackLollipop = null;
            } else {
                // Below API 21, only FCR results are handled, and a cancelled or empty result
                // gives the callback null.
                if (requestCode == FCR) {
                    if (mFileChooserCallback == null) {
                        return;
                    }
                    Uri result = null;
                    if (data != null && resultCode == RESULT_OK) {
                        result = data.getData();
                    }

                    mFileChooserCallback.onReceiveValue(result);
                    mFileChooserCallback = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the toolbar and loading bar on WebView events and passes each one on to the matching
     * onMy* hook.
     */
    protected class MyWebViewClient extends WebViewClient {

        public MyWebViewClient() {
            super();
        }

        @Override
        @SuppressLint({"AddJavascriptInterface", "DefaultLocale"})
        public void onPageFinished(WebView view, String url) {
            Log.d("WEBVIEWLOG", "onPageFinished: " + view.getTitle());
            Log.d("MyApplication", "onPageFinished: " + url);

            // The title and host are refreshed before the bar is hidden and the subclass hook
            // runs.
            appBar.setTitle(view.getTitle());

            // URLs without a host, such as about:blank, leave the current subtitle unchanged.
            if (url != null && !url.isEmpty() && Uri.parse(url) != null && Uri.parse(url).getHost() != null)
                appBar.setSubtitle(Uri.parse(url).getHost().toLowerCase());

            progressBar.setVisibility(View.GONE);

            onMyPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("MyApplication", "shouldOverrideUrlLoading: " + url);
            return onMyshouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only logs; an exception while reading the response body is swallowed so a bad
            // response cannot crash the callback.
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                Log.d("MyApplication", "onReceivedHttpError: " + errorResponse.getData().toString());
            } catch (Exception e) {
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // This older error signature is the one forwarded to onMyReceivedError.
            Log.d("MyApplication", "onReceivedError: " + failingUrl);
            onMyReceivedError(view, errorCode, description, failingUrl);
        }

    }

    /**
     * Keeps the loading bar and toolbar current, opens image choosers, and routes page console
     * output to the log.
     */
    private class MyWebChromeClient extends WebChromeClient {

        // For Lollipop 5.0+ Devices
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // A callback that is still pending is answered with null before being replaced, so the
            // earlier request is completed.
            if (mFileChooserCallbackLollipop != null) {
                mFileChooserCallbackLollipop.onReceiveValue(null);
            }
            mFileChooserCallbackLollipop = filePathCallback;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    Log.e(TAG, "Image file creation failed", ex);
                }
                // When the photo file could not be created, the camera intent is dropped and the
                // chooser offers only the content picker.
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }
            // The chooser wraps an image picker and adds the camera intent, when present, as an
            // extra initial option.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, FCR);

            // Returning true tells the WebView that this code owns the callback and will answer it
            // in onActivityResult.
            return true;
        }

        // openFileChooser for Android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Update message
            mFileChooserCallback = uploadMsg;
            // Like the other openFileChooser variants, this has no @Override; its result is read
            // only in the pre-Lollipop branch of onActivityResult.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);
        }

        //openFileChooser for other Android versions
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType,
                                    String capture) {
            // Update message
            mFileChooserCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);
        }

        //openFileChooser for Android 3.0+
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            //Update message
            mFileChooserCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Unlike the two variants above, this one accepts any file type, not only images.
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FCR);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar reappears as soon as a new load reports less than 100, e.g. 30 shows it at
            // 30 percent; reaching 100 hides it again.
            if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            Log.d("WEBVIEWLOG", "onProgressChanged: progress: " + newProgress + " - " + view.getTitle());
            // The title and host are updated on each progress step, so they change while the page
            // is still loading, not only when it finishes.
            if (view.getTitle() != null && !view.getTitle().isEmpty()) appBar.setTitle(view.getTitle());

            if (view.getUrl() != null && !view.getUrl().isEmpty() && Uri.parse(view.getUrl()).getHost() != null)
                appBar.setSubtitle(Uri.parse(view.getUrl()).getHost().toLowerCase());

            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            // Writes the page's console messages to the log with their line and source; returning
            // true marks each message as handled by the app.
            Log.d("MyApplication", "" + cmsg.message() + " -- From line "
                    + cmsg.lineNumber() + " of "
                    + cmsg.sourceId());
            return true;
        }
    }
}
