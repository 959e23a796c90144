package app.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import app.call.audio.AppController;
import app.ui.listeners.BaseVideoActivity;
import app.util.ChatNotification;
import app.util.FileUtils;
import app.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import tv.ip.mano.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyWebViewActivity;
import tv.ip.my.util.AppWebView;
import tv.ip.my.util.CustomImageButton;

/**
 * Registered on the host activity in onAttach. Many of the interface callbacks below have empty
 * bodies; the ones with behaviour are isPlaying, disableRefresh, enableRefresh, hide and
 * onAccepted.
 */
public class WebViewFragment extends Fragment implements MyMainActivity.MainActivityListener,
        BaseVideoActivity.ControlsListener, AppWebView.WebViewListener {

    private static final String WEBVIEW_LOG = "WEBVIEWLOG";

    /**
     * Home page: loaded by the first initWebView call and by the home button, and compared against
     * in clearHistoryIfHome.
     */
    public String mainUrl = "";
    /**
     * Last URL passed to loadPage or let through by shouldOverrideUrlLoading. It is saved in
     * onSaveInstanceState, and a recreated fragment reads it back into mainUrl, so after
     * recreation the last page becomes the home page.
     */
    public String currentUrl = "";

    public WebSettings webSettings;
    public AppWebView webView;
    public ChromeClient chromeClient;
    /**
     * Pending callback from onShowFileChooser; completed and set to null in onActivityResult, or
     * completed with null when a newer chooser request replaces it.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * "file:" plus the absolute path of the temporary camera photo; used as the chooser result
     * when the returned intent carries no data.
     */
    public String cameraImagePath;
    public View reloadView;

    /**
     * Weak reference to the attaching context, used for dialogs and startActivity; each user
     * checks both the reference and its referent for null before use.
     */
    public WeakReference<Context> contextRef;
    public Button reloadButton;
    public AppBarLayout appBar;
    public CustomImageButton homeButton;
    public CustomImageButton backButton;
    public CustomImageButton forwardButton;
    public CustomImageButton reloadButtonNav;

    //web view
    public ViewGroup webViewParent;

    /**
     * True keeps one WebView in AppController across fragment instances; set from arguments or
     * saved state.
     */
    public boolean sharedMode = false;
    /**
     * True shows the app bar with navigation buttons and keeps pull-to-refresh disabled in
     * enableRefresh.
     */
    public boolean toolbarMode = false;

    /**
     * Set in onCreate together with whitelistHosts; while false and whitelisting is enabled,
     * isWhitelistedUrl returns false for every URL.
     */
    public boolean whitelistReady = false;
    /**
     * Exact host names or patterns starting with "*", read from a string-array resource.
     */
    public Set<String> whitelistHosts;

    public SwipeRefreshLayout swipeRefresh;

    /**
     * Thin horizontal bar built in code in onCreateView rather than taken from the layout.
     */
    public ProgressBar topProgressBar;

    public ViewGroup progressRoot;

    public ProgressBar progressIcon;

    /**
     * Requested orientation of the activity before onResume switched it to
     * SCREEN_ORIENTATION_USER; put back in onPause.
     */
    public int savedOrientation;

    /**
     * Requested orientation before a full-screen custom view forced landscape; put back in
     * onHideCustomView.
     */
    public int customViewOrientation;

    /**
     * Full-screen view given by ChromeClient.onShowCustomView and added to the window's decor
     * view; null while none is shown.
     */
    public View customView;

    /**
     * Guards initWebView so the settings and clients are applied only once per fragment instance.
     */
    public boolean webViewInitialized = false;

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Uses the same keys ("url", "shared", "toolbar") as onSaveInstanceState, so onCreate reads
     * arguments and saved state the same way.
     */
    public static WebViewFragment newInstance(String url,
                                              boolean shared, boolean toolbar) {
        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "createInstance: url: " + url);

        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("shared", shared);
        args.putBoolean("toolbar", toolbar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onAttach()");

        // initialize the weak reference for holding a reference of the context
        if (contextRef != null && contextRef.get() != null) {
            contextRef.clear();
            contextRef = null;
        }

        // Each attach replaces the reference, so it always points to the context of the current
        // host.
        contextRef = new WeakReference<>(context);

        try {
            // A host that is not a MyMainActivity throws ClassCastException here; it is caught and
            // printed, so the fragment can attach to hosts of either type or of neither.
            MyMainActivity activity = (MyMainActivity) context;
            activity.extraTab = this;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        try {
            // Same pattern for BaseVideoActivity: on success the fragment becomes its
            // controlsListener.
            BaseVideoActivity activity = (BaseVideoActivity) context;
            activity.controlsListener = this;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onDetach()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onCreate");

        // Saved state wins over arguments, but only when it holds "url"; onSaveInstanceState
        // removes that key when no page is known, so in that case the arguments are used again.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            mainUrl = savedInstanceState.getString("url", "");
            sharedMode = savedInstanceState.getBoolean("shared", false);
            toolbarMode = savedInstanceState.getBoolean("toolbar", false);

            if (AppController.DEBUG)
                Log.d(WEBVIEW_LOG, new StringBuilder("onCreate - savedInstanceState: mainUrl: ")
                        .append(mainUrl).toString());
        } else if (getArguments() != null) {
            mainUrl = getArguments().getString("url", "");
            sharedMode = getArguments().getBoolean("shared", false);
            toolbarMode = getArguments().getBoolean("toolbar", false);

            if (AppController.DEBUG)
                Log.d(WEBVIEW_LOG, new StringBuilder("onCreate - getArguments: mainUrl: ")
                        .append(mainUrl).toString());
        }

        // Filled here so the list is ready before any view exists and before the first navigation
        // can reach isWhitelistedUrl.
        whitelistReady = true;
        // Duplicate entries in the resource collapse into one set element.
        whitelistHosts = new HashSet<>(Arrays.asList(getResources().
                getStringArray(R.array.webview_whitelist_hosts)));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onSaveInstanceState()");
        // State is only written when a page URL is known; otherwise "url" is removed so onCreate
        // falls back to the arguments.
        if (currentUrl != null && !currentUrl.isEmpty()) {
            outState.putString("url", currentUrl);
            outState.putBoolean("shared", sharedMode);
            outState.putBoolean("toolbar", toolbarMode);
            if (AppController.DEBUG)
                Log.d(WEBVIEW_LOG, new StringBuilder("onSaveInstanceState saved: url")
                        .append(currentUrl).toString());
        } else {
            outState.remove("url");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebView(boolean firstUse) {

        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "init()");

        // onResume calls this on every resume; without the guard the WebView would be reconfigured
        // and mainUrl loaded again each time.
        if (webViewInitialized) return;

        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "init - NOT initlized YET");

        // cookies enabled
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webViewInitialized = true;

        webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);//set this to true
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true); // html5 -> local storage
        webSettings.setDatabaseEnabled(true);
        webView.setInitialScale(1);
        // Lets the AppWebView report its events back to this fragment through WebViewListener.
        webView.setListener(this);

        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // The database path is only set on versions below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }

        // Lollipop and later block mixed content and use a hardware layer; below KitKat a software
        // layer is used; KitKat itself takes the last branch with a hardware layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else { //version 4.4+ (19+)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // New client objects are created on each configuration; the chrome client is also kept in
        // a field.
        webView.setWebViewClient(new WebClient());

        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        // firstUse loads mainUrl. Otherwise the WebView comes from AppController with its page
        // already loaded: it is reloaded if a reload is pending, or, if it is still loading below
        // 100 percent, the progress bar and icon are shown again at the stored progress.
        if (firstUse) {
            loadPage(mainUrl);
        } else {
            if (webView.reloadPending) {
                webView.reload();
            } else if (webView.loading && webView.getLoadProgress() < 100) {
                topProgressBar.setProgress(webView.getLoadProgress());
                topProgressBar.setVisibility(View.VISIBLE);
                progressIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true for every URL when whitelisting is turned off in AppController. Otherwise the
     * URL's host must equal an entry ignoring case, or end with a "*" entry's text after all "*"
     * are removed; a null host or any exception during parsing gives false.
     */
    public boolean isWhitelistedUrl(String url) {
        if (!AppController.instance.isWhitelistEnabled()) {
            return true;
        }

        if (!whitelistReady) return false;

        try {
            String urlHost = Uri.parse(url).getHost();
            Iterator<String> iterator = whitelistHosts.iterator();
            if (urlHost != null) {
                while (iterator.hasNext()) {
                    String hostPattern = iterator.next();
                    if (urlHost.equalsIgnoreCase(hostPattern)) {
                        return true;
                    }
                    // Example: entry "*.example.com" becomes ".example.com", so host
                    // "a.example.com" matches but "example.com" does not unless listed on its own.
                    // This suffix comparison is case-sensitive, unlike the exact comparison above.
                    if (hostPattern.startsWith("*") &&
                            urlHost.endsWith(hostPattern.replace("*", ""))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onCreateView()");

        View v;

        // Inflated without attaching; the fragment manager attaches the returned view to the
        // container.
        v = inflater.inflate(R.layout.fragment_web_view, container, false);

        webViewParent = v.findViewById(R.id.webview_parent);

        progressRoot = v.findViewById(R.id.progress_root);
        progressIcon = v.findViewById(R.id.progress_icon);

        webView = v.findViewById(R.id.web_view);

        swipeRefresh = v.findViewById(R.id.swipeContainer);
        reloadView = v.findViewById(R.id.reload_view);
        reloadButton = v.findViewById(R.id.reload_btn);
        appBar = v.findViewById(R.id.app_bar);
        backButton = v.findViewById(R.id.btn_nav_back);
        forwardButton = v.findViewById(R.id.btn_nav_fwd);
        homeButton = v.findViewById(R.id.btn_nav_home);
        reloadButtonNav = v.findViewById(R.id.btn_nav_reload);

        // Refreshing is switched off at once, so the spinner does not wait for the reload to
        // finish; the error view is hidden because a new load starts.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "swipeContainer -> onRefresh");

                webView.reload();
                reloadView.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });

        reloadView.setVisibility(View.GONE);

        // The reload button inside the error view and the reload button in the app bar do the same
        // thing.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    webView.reload();
                    reloadView.setVisibility(View.GONE);
                } catch (Exception ignore) {
                }
            }
        });

        reloadButtonNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    webView.reload();
                    reloadView.setVisibility(View.GONE);
                } catch (Exception ignore) {
                }
            }
        });

        // The back and forward buttons are also enabled or disabled in onResume and
        // onPageFinished; the toasts cover a tap that arrives while the state is stale.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        Toast.makeText(requireContext(), "can't Go Back", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignore) {
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    } else {
                        Toast.makeText(requireContext(), "can't Go Forward", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignore) {
                }
            }
        });

        // Goes through loadPage, so currentUrl is updated and the error view hidden as well.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    loadPage(mainUrl);
                } catch (Exception ignore) {
                }
            }
        });

        // The app bar with the navigation buttons only appears in toolbar mode.
        if (toolbarMode) {
            appBar.setVisibility(View.VISIBLE);
        } else {
            appBar.setVisibility(View.GONE);
        }

        // Downloads are handed to startDownload; they are ignored while the activity is missing or
        // finishing.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                if (getActivity() == null || getActivity().isFinishing()) return;

                if (AppController.DEBUG)
                    Log.d(WEBVIEW_LOG, "onDownloadStart: " + mimetype + ", " + contentDisposition +
                            ", " + userAgent + ", " + downloadUrl);

                startDownload(downloadUrl, mimetype);
            }
        });

        // progress bar

        // Get screen density
        float density = getResources().getDisplayMetrics().density;

        // Initialize progress bar
        topProgressBar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
        // Height is 2 dp converted to pixels, e.g. density 3.0 gives 6 px.
        topProgressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (2 * density)));
        topProgressBar.setProgress(0);

        topProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_bar_webview, requireContext().getTheme()));

        topProgressBar.setY(0);

        // Added as a child of the progress container from the layout, at the top since Y is 0.
        progressRoot.addView(topProgressBar);

        return v;
    }

    /**
     * Called from WebClient.onReceivedError: marks the page as failed on the AppWebView, shows the
     * reload view and hides the spinner icon.
     */
    public void showLoadError() {
        webView.setPageError(true);
        reloadView.setVisibility(View.VISIBLE);
        progressIcon.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onResume()");

        if (getActivity() != null)
            if (AppController.DEBUG)
                Log.d(WEBVIEW_LOG, new StringBuilder("onResume()")
                        .append(getActivity().getClass().getCanonicalName()).toString());

        // In shared mode the first instance configures its own WebView and stores it in
        // AppController. Later instances add the stored view to their parent and configure it
        // without loading, so the page keeps its state. webView is only replaced after addView
        // succeeds, so if addView throws, the fallback configures and loads the layout's own
        // WebView.
        if (sharedMode) {
            if (AppController.instance.sharedWebView == null) {
                initWebView(true);
                AppController.instance.sharedWebView = webView;
            } else {
                if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onResume - webView from controller");

                if (AppController.DEBUG)
                    Log.d(WEBVIEW_LOG, "onResume - webView isAttachedToWindow: " +
                            AppController.instance.sharedWebView.isAttachedToWindow());
                try {
                    webViewParent.addView(AppController.instance.sharedWebView);
                    webView = AppController.instance.sharedWebView;
                    initWebView(false);
                } catch (Exception e) {
                    if (AppController.DEBUG) Log.e(WEBVIEW_LOG, "onResume()", e);
                    initWebView(true);
                }
            }
        } else {
            initWebView(true);
        }

        // Lets the user rotate freely while this page is showing; the previous value is kept for
        // onPause.
        if (getActivity() != null && !getActivity().isFinishing())
            try {
                savedOrientation = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } catch (Exception ignore) {
            }

        // Buttons reflect the history of whichever WebView ended up in use above.
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView must leave this parent so another instance can add it in its own onResume.
        if (sharedMode) {
            webViewParent.removeView(webView);
            AppController.instance.sharedWebView = webView;
        }

        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onPause()");

        // Undoes the orientation change made in onResume.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                getActivity().setRequestedOrientation(savedOrientation);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Steps back in the page history when possible and returns true; returns false when there
        // is no history to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void disableRefresh() {
        Logger2.debug(WEBVIEW_LOG, "disableRefresh");
        swipeRefresh.setEnabled(false);
    }

    @Override
    public void enableRefresh() {
        Logger2.debug(WEBVIEW_LOG, "enableRefresh");
        // In toolbar mode pull-to-refresh stays off; the app bar reload button is used instead.
        if (toolbarMode) {
            Logger2.debug(WEBVIEW_LOG, "disableRefresh");
            swipeRefresh.setEnabled(false);
        } else {
            swipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void hide() {
        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "refreshView()");
        // Reloads only when a load was still running or a reload is pending, and hides the error
        // view since a new load starts.
        if (webView.loading || webView.reloadPending) {
            try {
                // need reload page
                if (AppController.DEBUG) Log.e(WEBVIEW_LOG, "NEED RELOAD PAGE");
                webView.reload();
                reloadView.setVisibility(View.GONE);
            } catch (Exception ex) {
                Logger2.error(WEBVIEW_LOG, "refreshView - reload", ex);
            }
        }
    }

    @Override
    public void onNetworkAvailable(boolean available) {

    }

    @Override
    public void onConnectionChanged(boolean server, boolean connected, boolean connecting) {

    }

    @Override
    public void filter(CharSequence text, boolean submit) {

    }

    @Override
    public void onMessageStatusChanged(long messageId, int status, boolean fileMessage) {

    }

    @Override
    public void onMessageReceived(ChatNotification notification) {

    }

    @Override
    public void onMessageReceivedNotification(ChatNotification notification) {

    }

    @Override
    public void onChatNotification(ChatNotification notification) {

    }

    @Override
    public void onTabResumed() {

    }

    @Override
    public void onTabPaused() {

    }

    @Override
    public void onAccepted() {
        // Runs on the main thread. Builds a down event at x -100000, y 0 and an up event at x 0, y
        // -100000, both far outside the view, dispatches them to the WebView in that order, then
        // recycles both because MotionEvent.obtain takes them from a shared pool.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "dispatchOffScreenTouchEvent()");
                    MotionEvent motionDown = MotionEvent.obtain(0, 1,
                            MotionEvent.ACTION_DOWN, -100000.0f, 0.0f, 0);
                    MotionEvent motionUp = MotionEvent.obtain(0, 1,
                            MotionEvent.ACTION_UP, 0, -100000.0f, 0);
                    webView.dispatchTouchEvent(motionDown);
                    webView.dispatchTouchEvent(motionUp);
                    motionUp.recycle();
                    motionDown.recycle();
                } catch (Exception e) {
                    Logger2.error(WEBVIEW_LOG, "dispatchOffScreenTouchEvent()", e);
                }
            }
        });
    }

    @Override
    public void onHideKeyboard() {

    }

    @Override
    public void onSearchClosed() {

    }

    @Override
    public void onSearchCleared() {

    }

    /**
     * Browser-side callbacks: load progress, console output, full-screen custom views and file
     * selection.
     */
    public class ChromeClient extends WebChromeClient {

        /**
         * Returns the app's launcher foreground bitmap as the poster; null when the activity is
         * missing or finishing, and the platform default if decoding throws.
         */
        public Bitmap getDefaultVideoPoster() {
            if (getActivity() == null || getActivity().isFinishing()) return null;

            if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "getDefaultVideoPoster()");
            try {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground);
                return icon;
            } catch (Exception e) {
                e.printStackTrace();
                return super.getDefaultVideoPoster();
            }
        }

        /**
         * Progress below 100 shows the bar and icon; every value is stored on the AppWebView so
         * initWebView(false) can restore the bar later. Example: calls with 10, 60, 100 show the
         * bar, move it to 60, then hide both and clear the loading flag.
         */
        public void onProgressChanged(WebView view, int progress){
            if (progress < 100){

                if (topProgressBar.getVisibility() == View.GONE) {
                    topProgressBar.setVisibility(View.VISIBLE);
                }

                if (progressIcon.getVisibility() == View.GONE) {
                    progressIcon.setVisibility(View.VISIBLE);
                }
            }

            if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onProgressChanged: progress: " + progress
                    + " - " + view.getTitle());

            webView.setLoadProgress(progress);
            topProgressBar.setProgress(progress);
            webView.setLoading(true);

            if (progress == 100) {
                topProgressBar.setVisibility(View.GONE);
                progressIcon.setVisibility(View.GONE);
                webView.setLoading(false);
            }
        }

        /**
         * Messages are only logged in debug builds; returning true tells the WebView the message
         * was handled.
         */
        public boolean onConsoleMessage(ConsoleMessage msg) {
            String text = new StringBuilder()
                    .append(msg.message())
                    .append(" -- From line ")
                    .append(msg.lineNumber())
                    .append(" of ")
                    .append(msg.sourceId()).toString();
            if (AppController.DEBUG) Log.d(WEBVIEW_LOG, text);
            return true;
        }

        /**
         * When a custom view is already showing, the current one is hidden and this call returns
         * without showing the new view or storing its callback.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            customViewCallback = callback;

            // -1 is MATCH_PARENT for width and height, so the view covers the whole decor view.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
            ViewGroup decorView = (ViewGroup) getActivity()
                    .getWindow().getDecorView();
            decorView.addView(customView, params);

            if (AppController.DEBUG)
                Log.d(WEBVIEW_LOG, new StringBuilder("onShowCustomView()- orientation: ")
                        .append(customViewOrientation).toString());

            enableFullscreen();

            // The current orientation is stored before forcing sensor landscape, and
            // onHideCustomView sets it back.
            if (getActivity() != null && !getActivity().isFinishing()) {
                customViewOrientation = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        /**
         * Order: remove the view from the decor view, clear the field, tell the WebView through
         * the stored callback, then leave full screen and restore the orientation.
         */
        @Override
        public void onHideCustomView() {
            if (AppController.DEBUG)
                Log.d(WEBVIEW_LOG, new StringBuilder("onHideCustomView()- orientation: ")
                        .append(customViewOrientation).toString());

            ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;

            disableFullscreen();

            getActivity().setRequestedOrientation(customViewOrientation);
        }

        /**
         * Callback of the custom view currently shown; set in onShowCustomView and cleared in
         * onHideCustomView.
         */
        public CustomViewCallback customViewCallback;

        /**
         * Returning true takes ownership of filePathCallback, which must later receive exactly one
         * value; the answer comes through onActivityResult with the request code used below.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {

            if (getActivity() == null || getActivity().isFinishing()) return false;

            // Double check that we don't have any existing callbacks
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = filePathCallback;

            // Set up the intent to take a new photo with the camera
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is only offered when an app can handle image capture and the
            // temporary file could be created.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                } catch (IOException ex) {
                    if (AppController.DEBUG) Log.e(WEBVIEW_LOG, "Image file creation failed", ex);
                }

                if (photoFile != null) {
                    // The "file:" prefix lets onActivityResult turn the path straight into a file
                    // Uri, while the camera app receives a FileProvider content Uri with read
                    // permission.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    Uri photoURI = FileProvider.getUriForFile(requireContext(),
                            "tv.ip.mano.fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    // File creation failed, so the camera entry is left out of the chooser.
                    takePictureIntent = null;
                }
            }

            // Set up the intent to choose the options
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any openable content of any MIME type is accepted.
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{ takePictureIntent };
            } else {
                intentArray = new Intent[0];
            }

            // Set up intent chooser and display it
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // onActivityResult checks for this same request code.
            startActivityForResult(chooserIntent, 555, null);

            return true;
        }
    }

    /**
     * Creates an empty .jpg in the app's image directory named "img_" plus a yyyyMMdd_HHmmss stamp
     * and "_", followed by a unique part that File.createTempFile adds; throws IOException when
     * the file cannot be created.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File imagePath = new File(FileUtils.getImageDir(requireContext()));
        return File.createTempFile(imageFileName, ".jpg", imagePath);
    }

    /**
     * Page-side callbacks: errors, SSL problems, navigation filtering and page completion.
     */
    public class WebClient extends WebViewClient {

        /**
         * HTTP errors are only logged; the WebView still shows whatever response it received.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                if (AppController.DEBUG)
                    Log.e(WEBVIEW_LOG, "onReceivedHttpError: " + errorResponse.getData().toString());
            } catch (Exception ignore) {
            }
        }

        /**
         * Returns without calling proceed or cancel when the context or activity is gone.
         * Otherwise it asks the user, and the handler is only resolved by the dialog buttons.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {

            if (contextRef == null) return;
            if (contextRef.get() == null) return;
            if (getActivity() == null || getActivity().isFinishing()) return;

            final Context activityContext = contextRef.get();

            try {
                if (AppController.DEBUG) Log.e(WEBVIEW_LOG, "onReceivedSslError: " + error.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (activityContext == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

            // Known primary error codes pick a specific text; any other code keeps the generic
            // one. Example: SSL_EXPIRED gives "Certificate has expired. Do you want to continue
            // anyway?".
            String message = "Certificate error.";
            try {
                int errCode = error.getPrimaryError();
                if (errCode == SslError.SSL_NOTYETVALID) {
                    message = "Certificate is not yet valid.";
                } else if (errCode == SslError.SSL_EXPIRED) {
                    message = "Certificate has expired.";
                } else if (errCode == SslError.SSL_IDMISMATCH) {
                    message = "Certificate ID is mismatched.";
                } else if (errCode == SslError.SSL_UNTRUSTED) {
                    message = "Certificate is untrusted.";
                }
            } catch (Exception ignored) {
            }
            message = message + " Do you want to continue anyway?";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        handler.proceed();
                    } catch (Exception ex) {
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        handler.cancel();
                    } catch (Exception ex) {
                    }
                }
            });

            try {
                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception ex) {
            }
        }

        /**
         * Returning true means the app handled the URL and the WebView does not load it; false
         * lets the WebView load it. When the context is gone, every navigation is blocked.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "shouldOverrideUrlLoading: " + url);

            boolean result = false;

            if (AppController.DEBUG) Log.d(WEBVIEW_LOG, url);

            if (contextRef != null && contextRef.get() != null) {

                final Context activityContext = contextRef.get();
                // Each navigation attempt clears the error flag of the previous page.
                webView.setPageError(false);

                if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            view.stopLoading();
                            PackageManager packageManager = activityContext.getPackageManager();
                            ResolveInfo info =
                                    packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                try {
                                    activityContext.startActivity(intent);
                                } catch (Exception e) {
                                }
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (isWhitelistedUrl(fallbackUrl)) {
                                    webView.loadUrl(fallbackUrl);
                                } else {
                                    showExternalLinkDialog(fallbackUrl);
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        // not an intent uri
                        Logger2.error(WEBVIEW_LOG, "Can't resolve intent://", e);
                    }
                    result = true;
                } else if (!isWhitelistedUrl(url)) {
                    if (AppController.DEBUG) {
                        Log.e(WEBVIEW_LOG, "onMyshouldOverrideUrlLoading: NOT canOpen: " + url);
                    }
                    showExternalLinkDialog(url);
                    result = true;
                } else {

                    if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "needChangeUrl: " + url);

                    boolean needChangeUrl = false;

                    final String urlHost = Uri.parse(url).getHost();

                    // Google sign-in pages whose URL contains the classroom address get the
                    // configured account email appended and are loaded through loadPage. The
                    // "&Email=" check stops it being appended twice: with email "x", a URL already
                    // containing "&Email=x" is let through unchanged.
                    if (urlHost != null && urlHost.equalsIgnoreCase("accounts.google.com")) {
                        if (url.contains("https://classroom.google.com")) {

                            String email = AppController.instance.settings.serverInfo.email;

                            if (email != null && !email.isEmpty() && !url.contains("&Email=" + email)) {
                                needChangeUrl = true;
                                if (AppController.DEBUG) Log.e(WEBVIEW_LOG, "needChangeUrl URL CHANGED");
                                loadPage(url + "&Email=" + email);
                            }
                        }
                    }

                    boolean needLoadInCustomTab = false;

                    // The rewrite above already started a load, so the meet check is skipped in
                    // that case.
                    if (!needChangeUrl) {
                        final String urlHost2 = Uri.parse(url).getHost();
                        if (urlHost2 != null && urlHost2.equalsIgnoreCase("meet.google.com")) {
                            needLoadInCustomTab = true;
                        }
                    }

                    // show url in MyWebViewActivity
                    if (needLoadInCustomTab) {
                        // meet.google.com pages open in MyWebViewActivity with chat and invite
                        // turned off, and this WebView does not navigate.
                        Intent intent = new Intent(activityContext, MyWebViewActivity.class);
                        intent.putExtra("HREF", url);
                        intent.putExtra("ENABLE_CHAT", false);
                        intent.putExtra("ENABLE_INVITE", false);
                        intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
                        try {
                            activityContext.startActivity(intent);
                        } catch (Exception ex) {
                        }
                        result = true;
                    } else if (needChangeUrl) {
                        result = true;
                    } else {
                        // Only allowed URLs that needed neither a rewrite nor the separate
                        // activity reach this branch and load in place.
                        result = false;
                    }
                }
            } else {
                result = true;
            }
            if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "shouldOverrideUrlLoading: " + result + " - " + url);
            // When the WebView is going to load the URL, it becomes currentUrl and the app bar
            // scrolls back into view.
            if (!result) {
                currentUrl = url;
                // reset appBar scroll to top
                appBar.setExpanded(true, true);
            }
            return result;
        }

        /**
         * Hides progress, clears history when the home page finished loading, marks loading as
         * done, and updates the navigation buttons.
         */
        @SuppressLint("AddJavascriptInterface")
        public void onPageFinished(WebView view, String url) {

            if (AppController.DEBUG) Log.d(WEBVIEW_LOG, new StringBuilder("onPageFinished: ").append(view.getTitle()).toString());

            super.onPageFinished(view, url);

            if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "onPageFinished: " + url);

            topProgressBar.setVisibility(View.GONE);
            progressIcon.setVisibility(View.GONE);

            // Runs before canGoBack below, so the back button is disabled once the home page is
            // reached.
            clearHistoryIfHome(url);

            webView.setLoading(false);

            backButton.setEnabled(webView.canGoBack());
            forwardButton.setEnabled(webView.canGoForward());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Any load error reported through this callback shows the reload view.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (AppController.DEBUG) Log.e(WEBVIEW_LOG, "onReceivedError: " + failingUrl + " - errorCode: " + errorCode);
            showLoadError();
        }
    }

    public void clearHistoryIfHome(String url) {
        try {
            // compare ignoring the scheme
            String a = url.replaceAll("http[s]?://", "");
            String b = mainUrl.replaceAll("http[s]?://", "");
            if (a.equalsIgnoreCase(b)) {
                webView.clearHistory();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Shared entry point for initWebView, the home button and the sign-in email rewrite: clears
     * the error flag, records currentUrl, starts the load, and hides the reload view.
     */
    public void loadPage(final String url) {
        if (AppController.DEBUG) Log.d(WEBVIEW_LOG, "loadPage - url: " + url);
        webView.setPageError(false);
        currentUrl = url;
        webView.loadUrl(url);

        webViewParent.setEnabled(false);
        reloadView.setVisibility(View.GONE);
    }

    /**
     * Nothing is downloaded here: the URL is sent in an ACTION_VIEW intent through a chooser, with
     * the MIME type only when it is non-empty. If no app can take it, the exception is ignored.
     */
    public void startDownload(String downloadUrl, String mimetype) {

        if (contextRef == null || contextRef.get() == null || getActivity() == null || getActivity().isFinishing())
            return;

        final Context activityContext = contextRef.get();

        Intent i = new Intent(Intent.ACTION_VIEW);

        if (mimetype != null && !mimetype.isEmpty()) {
            i.setDataAndType(Uri.parse(downloadUrl), mimetype);
        } else {
            i.setData(Uri.parse(downloadUrl));
        }

        // Both intents get FLAG_ACTIVITY_NEW_TASK so they can be started from the stored context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Intent intentChooser = Intent.createChooser(i, getString(R.string.open_with_)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityContext.startActivity(intentChooser);
        } catch (Exception ignore) {
        }
    }

    /**
     * Asks whether to open the URL outside the app, with title and message built from string
     * resources, the app name and the URL. The Yes button gets ConfirmActionListener with this
     * fragment and the URL; Cancel gets CloseDialogListener.
     */
    public final void showExternalLinkDialog(String urlToOpen) {

        if (contextRef == null || contextRef.get() == null || getActivity() == null || getActivity().isFinishing())
            return;

        final Context actContext = contextRef.get();

        if (actContext == null) return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(actContext);

        String title = getResources().getString(R.string.open_page_outside_appname, getString(R.string.app_name));
        String message = getResources().getString(R.string.open_page_outside_appname_message,
                getString(R.string.app_name), urlToOpen);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.yes, new ConfirmActionListener(this, urlToOpen, null));
        alertDialog.setNegativeButton(R.string.cancel, new CloseDialogListener(this));

        try {
            alertDialog.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * On Lollipop and later, a successful result for the chooser request delivers one Uri: the
     * returned data string, or the camera photo path when no data came back. Any other result
     * passes null, which tells the WebView nothing was chosen. The callback is then cleared so a
     * new chooser can start.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;

                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK && requestCode == 555) {
                    if (fileCallback == null) {
                        return;
                    }
                    // When the intent or its data string is null, the camera file path is used as
                    // the result.
                    if (data == null || data.getDataString() == null) {
                        // If there is not data, then we may have taken a photo
                        if (cameraImagePath != null) {
                            results = new Uri[]{Uri.parse(cameraImagePath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }

                fileCallback.onReceiveValue(results);
                fileCallback = null;
            } else {
                if (requestCode == 555) {
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On KitKat and later, hides both status and navigation bars in sticky immersive mode; older
     * versions only hide the status bar. Skipped while the activity is missing or finishing.
     */
    public void enableFullscreen() {

        if (getActivity() == null || getActivity().isFinishing()) return;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Setting 0 clears every system UI flag that enableFullscreen set.
     */
    public void disableFullscreen() {

        if (getActivity() == null || getActivity().isFinishing()) return;

        getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
    }

}
