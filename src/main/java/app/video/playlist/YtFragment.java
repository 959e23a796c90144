/*
 * Hosts a YouTube player page in a WebView and keeps it in step with the app-wide
 * YouTubePlayerController. onCreateView binds the views, onResume configures the web view once and
 * runs any deferred load, and loadVideo fills the HTML asset template with player settings for the
 * controller's current item and loads it. The page calls back through PlayerBridge, which caches
 * state, duration, position, volume and the last flag in fields, may restart playback, and
 * forwards the state to the controller; the mute tasks reuse those cached fields. Playback
 * commands are posted to the main looper as script calls, with requestedState recording whether
 * play or pause was asked for last.
 */
package app.video.playlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.call.audio.AppController;
import app.ui.listeners.BaseVideoActivity;
import app.util.ChatNotification;
import app.util.Logger2;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import tv.ip.mano.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.ytPlayer.YtWebView;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.os.Build.VERSION_CODES.KITKAT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

public class YtFragment extends Fragment implements MyMainActivity.TabContent, BaseVideoActivity.ControlsListener {
    public WebSettings settings;

    /**
     * Taken from the AppController singleton when the fragment is constructed; it supplies the
     * current item and the loaded and repeat flags, and it receives the state changes the page
     * reports.
     */
    public YouTubePlayerController playerModel = AppController.instance.youTubePlayerController;
    public YouTubePlayerController.PlayerState playerState;
    /**
     * Both start as UNSTARTED through the chained assignment. playerState mirrors what the page
     * last reported; requestedState is what was last asked for (PLAYING from togglePlayback or a
     * PLAYING report, PAUSED from pauseVideo) and drives the auto-resume in onPlayerStateChange.
     */
    public YouTubePlayerController.PlayerState requestedState = playerState = YouTubePlayerController.PlayerState.UNSTARTED;

    /**
     * Read by loadVideo and the certificate dialog; a cleared reference makes loadVideo defer
     * through pendingLoad.
     */
    public WeakReference<Context> context;
    public YtWebView webView;
    public ViewGroup container;

    /**
     * Reset to false in onCreateView so that each newly inflated web view gets configured in
     * onResume.
     */
    public boolean initialized = false;
    /**
     * Set by any progress report and cleared when a page finishes, so it stays true only for a
     * load that started and did not finish; onTabResumed then reloads.
     */
    public boolean pageProgressed = false;
    /**
     * Set after a load error and cleared before each new load; it also makes onTabResumed reload.
     */
    public boolean needsReload = false;
    /**
     * Id of the loaded item; state reports for other ids are ignored unless the item is a
     * playlist.
     */
    public String videoId = "";

    /**
     * Must be set before a long press on the web view, since the long-click listener calls it.
     */
    public BaseVideoActivity.ConferenceListener conferenceListener;

    /**
     * Inflates the layout, keeps the root and web view, and marks the fragment uninitialized; the
     * long-click listener returns true so the press is consumed after being forwarded to
     * conferenceListener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(AppController.DEBUG) Log.d(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_yt_view, container, false);

        this.container = view.findViewById(R.id.root);
        webView = view.findViewById(R.id.web_view);
        initialized = false;

        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                conferenceListener.onTouch(-2L, null);
                return true;
            }
        });

        return view;
    }

    /*************
     **** LIFECYCLE
     ************/
    @Override
    public void onAttach(Context context) {
        if(AppController.DEBUG) Log.d(LOG_TAG, "onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        if(AppController.DEBUG) Log.d(LOG_TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(AppController.DEBUG) Log.d(LOG_TAG, "onPause()");
    }

    @Override
    public void onDestroy() {
        if(AppController.DEBUG) Log.d(LOG_TAG, "onDestroy()");

        // Releases the web view's resources before the superclass teardown.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Configures the web view only on the first resume after a view is created, then runs a load
     * that loadVideo deferred while the context or web view was missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(AppController.DEBUG) Log.d(LOG_TAG, "onResume()");

        if(AppController.DEBUG) Log.d(LOG_TAG, "init()");
        // set up the web view only once
        if(!initialized) {

            if(AppController.DEBUG) Log.d(LOG_TAG, "init - NOT initlized YET");

            // Accepts cookies globally; the third-party setting is per web view and exists only
            // from Lollipop.
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= LOLLIPOP)
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            // Set before the configuration below, so a later resume with the same view skips it.
            initialized = true;

            settings = webView.getSettings();
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            // JavaScript is required because playback control and the bridge callbacks all run as
            // page script.
            settings.setJavaScriptEnabled(true);

            // Lets the player start without a tap, which the autoplay value and togglePlayback
            // calls depend on.
            settings.setMediaPlaybackRequiresUserGesture(false);

            // Database path
            if (Build.VERSION.SDK_INT < KITKAT) {
                // Before KitKat an explicit database directory is set, built from the app's
                // package name.
                String databasePath = "/data/data/" + webView.getContext().getPackageName() + "/databases/";
                settings.setDatabasePath(databasePath);
            }

            // Remote debugging of page script is enabled only in debug builds on KitKat and later.
            if(AppController.DEBUG && Build.VERSION.SDK_INT >= KITKAT)
                WebView.setWebContentsDebuggingEnabled(true);

            // Lollipop and later also allow mixed HTTP content inside the page; KitKat and later
            // render in a hardware layer, older versions in a software layer.
            if (Build.VERSION.SDK_INT >= LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            } else if (Build.VERSION.SDK_INT >= KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            } else {
                if (Build.VERSION.SDK_INT < KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            // Clients are installed before any load so errors, progress and fullscreen requests
            // are seen; the chrome client is also kept in a field.
            webView.setWebViewClient(new YtWebViewClient());
            chromeClient = new YtChromeClient();
            webView.setWebChromeClient(chromeClient);
            // Exposes PlayerBridge to page script under the global name WebAppPlayerInterface;
            // ready, state, error and time events arrive through it.
            webView.addJavascriptInterface(new PlayerBridge(getContext()), "WebAppPlayerInterface");
        }

        // Cleared before calling so a load that defers again sets it anew.
        if(pendingLoad) {
            pendingLoad = false;
            loadVideo();
        }
    }


    /**
     * Set when loadVideo could not run yet; consumed by the next onResume.
     */
    public boolean pendingLoad = false;
    /**
     * Builds the player page for the controller's current item and loads it into the web view.
     * Returns quietly with no current item, defers when the context or web view is missing, and
     * gives up if the asset can't be read.
     */
    public void loadVideo() {

        if(AppController.DEBUG) Log.d(LOG_TAG, "loadVideo()");

        // do not allow videos without info
        if(playerModel.getCurrentItem() == null) {
            return;
        }


        // Deferral rather than failure: onResume replays the load once the view exists.
        if(context.get() == null || webView == null) {
            pendingLoad = true;
            return;
        }

        videoId = playerModel.getCurrentItem().getPlaylistId();
        // The start second comes from the item's position, which onPlayerTimeEvent keeps updating,
        // so a rebuilt page resumes near where playback was.
        int starSeconds =  playerModel.getCurrentItem().position;
        boolean isPlaylist =  playerModel.getCurrentItem().isPlaylist;

        String html = "";

        // The asset is sized by available() and read in one call; any exception returns early
        // without touching the web view or needsReload.
        try {
            InputStream is = context.get().getAssets().open("yt_player.html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            html = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // config depending on type - list or rawVideoId
        String videoIdParam = "", playlist = "";
        // A playlist id goes inside playerVars as a list parameter, a single video id goes before
        // playerVars. Example: video id abc gives videoId: 'abc', with an empty list part;
        // playlist abc gives 'listType': 'list','list': 'abc', inside playerVars.
        if (isPlaylist) playlist = String.format("'listType': 'list','list': '%s',", videoId);
        else videoIdParam = String.format("videoId: '%s',", videoId);

        // additional config
        int loadPlayback = playerModel.isLoaded() ? 1 : 0; // request to auto-play
        // Repeat mode hides the player controls and, further down, blocks touches on the web view;
        // a loaded model sets autoplay to 1.
        int showControls = playerModel.isRepeat() ? 0 : 1; // allowed controls

        // Locale.ENGLISH keeps the %d numbers in ASCII digits on any device locale, and %% yields
        // the literal percent in the 100% sizes. Example: not loaded, start 42, not repeating
        // gives 'autoplay': 0,'start': 42,'controls': 1.
        String params = String.format(Locale.ENGLISH,
                "{height: '100%%',width: '100%%',%splayerVars: {%s'autoplay': %d,'start': %d,'controls': %d,'color': 'white','fs': 0,'rel': 0,'showinfo': 0,'modestbranding': 1},events: {'onReady': onPlayerReady,'onStateChange': onPlayerStateChange,'onPlaybackQualityChange': onPlayerPlaybackQualityChange,'onError': onPlayerError}}",
                videoIdParam, playlist, loadPlayback,  starSeconds, showControls);

        // The asset itself is a format string whose placeholder receives the params object, so any
        // literal percent sign in it must be written as %%.
        html = String.format(html, params);

        if(AppController.DEBUG) Log.d(LOG_TAG, "loadPage");

        // Cleared before loading; onReceivedError sets it again if this load fails.
        needsReload = false;
        // Empty base and history URLs; the page comes from the string rather than being fetched.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

        // Touch blocking follows repeat mode, matching the hidden controls.
        webView.setBlockTouch(playerModel.isRepeat());
    }

    @Override
    public void onStop() {
        if(AppController.DEBUG) Log.d(LOG_TAG, "onStop()");
        super.onStop();
    }




    /*****************
     **** UI
     *******************/
    public void setContainerVisibility(int visibility) {
        // Ignored until onCreateView has set the container.
        if(container != null) container.setVisibility(visibility);
    }

    /**
     * Hides the status bar, and from KitKat also the navigation bar in sticky immersive mode;
     * needs the fragment to be attached to an activity.
     */
    public void setImmersiveMode() {
        int options = View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= KITKAT) {
            options |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        final View decorView = getActivity().getWindow().getDecorView();
        decorView.setSystemUiVisibility(options);
    }


    /*****************
     **** INTERFAZ
     *******************/

    @Override
    public boolean isPlaying() {
        // Steps the web view back in its history when possible and returns true to report the call
        // handled; otherwise returns false.
        if(webView.canGoBack()) {webView.goBack(); return true;}
        else return false;
    }

    /**
     * The interface callbacks from here to onHideKeyboard have no effect on this fragment.
     */
    @Override
    public void onNetworkAvailable(boolean visible) {

    }

    @Override
    public void onConnectionChanged(boolean showCCButton, boolean showBits, boolean showAudioOnly) {}

    @Override
    public void filter(CharSequence s, boolean dismissed) {}

    @Override
    public void onMessageStatusChanged(long remoteUserId, int newStatus, boolean screenStreaming) {}

    @Override
    public void onMessageReceived(ChatNotification message) {}

    @Override
    public void onUserRelationsReceived(ChatNotification message) {}

    @Override
    public void onCtcpAck(ChatNotification message) {}

    @Override
    public void onSearchStarted() {}

    @Override
    public void onSearchCleared() {}

    @Override
    public void onSearchClosed() {}

    @Override
    public void onAccepted() {}

    @Override
    public void onHideKeyboard() {}

    /**
     * Called when the tab comes back; reloads the page if a load was left unfinished
     * (pageProgressed) or failed (needsReload). Exceptions from reload, including a null web view,
     * are swallowed.
     */
    @Override
    public void onTabResumed() {

        if(AppController.DEBUG) Log.d(LOG_TAG, "refreshView()");

        // reload page in some accepted error cases
        if(pageProgressed || needsReload) {
            try {
                if(AppController.DEBUG) Log.e(LOG_TAG, "NEED RELOAD PAGE");
                webView.reload();
            } catch (Exception ex) {}
        }
    }

    @Override
    public void onTabPaused() {}

    @Override
    public void hide() {}



    /*****************
     **** WEB VIEW
     *******************/
    public void onPageLoaded() {}

    /**
     * Called by onReceivedError; the flag is read by onTabResumed and cleared by loadVideo.
     */
    public void markReloadNeeded() {
        this.needsReload = true;
    }

    /**
     * Returned from shouldOverrideUrlLoading, where true tells the web view not to load the URL
     * itself.
     */
    public boolean isNavigationAllowed() {return true;}

    private static final String LOG_TAG = "WEBVIEWLOG";

    /**
     * Set in onResume along with the rest of the web view configuration.
     */
    public YtChromeClient chromeClient;
    /**
     * The fullscreen view shown by onShowCustomView, null when none is shown; a non-null value
     * turns the next show request into a hide.
     */
    public View customView;

    /**
     * Methods called from page script through WebAppPlayerInterface. The web view calls these on
     * its own background thread rather than the main thread, which is why pauseVideo and
     * togglePlayback post their script calls to the main looper.
     */
    public class PlayerBridge {
        public PlayerBridge(Context context) {}

        /**
         * The page signals the player is ready: state resets to UNSTARTED and, when the model is
         * loaded, togglePlayback starts playback because the state is not PLAYING.
         */
        @JavascriptInterface
        public void onPlayerReady() {
            if(AppController.DEBUG) Log.d(LOG_TAG, "onPlayerReady()");
            playerState = YouTubePlayerController.PlayerState.UNSTARTED;

            if(playerModel.isLoaded()) togglePlayback();
        }

        /**
         * Receives each player state report. Reports are accepted for playlists or when the id
         * matches videoId ignoring case; accepted ones update the cached fields, may restart
         * playback, and are forwarded to the controller.
         */
        @JavascriptInterface
        public void onPlayerStateChange(int state, String rawVideoId, String title, int duration, int position, boolean muted, int volume, boolean last) {

            YouTubePlayerController.PlayerState playerState = YouTubePlayerController.PlayerState.PAUSED;

            // Milliseconds since the last touch on the web view; a pause reported within 1000 ms
            // of a touch is left alone by the resume check below unless repeating.
            long tsDiffFromLastTouchView = System.currentTimeMillis() - webView.getLastTouchTs();

            if(AppController.DEBUG) Log.d("WYTPLAYERLOG", "onPlayerStateChange: " + YouTubePlayerController.PlayerState.fromCode(state).name() +
                    ", ID: " + rawVideoId + ", " + position + "/" + duration + " s, volume: " + volume + ", muted: " + muted + " - tsDiffFromLastTouchView: " + tsDiffFromLastTouchView + " - last: " + last);

            if(playerModel.getCurrentItem().isPlaylist || videoId.equalsIgnoreCase(rawVideoId)) {
                playerState = YouTubePlayerController.PlayerState.fromCode(state);
                // Fields are updated before togglePlayback can run, so it sees the new state: a
                // PAUSED report makes it play rather than pause.
                YtFragment.this.playerState = playerState;
                YtFragment.this.duration = duration;
                YtFragment.this.position = position;
                YtFragment.this.volume = volume;
                YtFragment.this.lastFlag = last;

                // update requestedState
                if (playerState.equals(YouTubePlayerController.PlayerState.PLAYING)) requestedState = playerState;

                // resume playback when paused without a recent touch, or when repeating
                if ((tsDiffFromLastTouchView > 1000 && requestedState.equals(YouTubePlayerController.PlayerState.PLAYING) && playerState.equals(YouTubePlayerController.PlayerState.PAUSED))
                    || playerState.equals(YouTubePlayerController.PlayerState.PAUSED) && AppController.instance.youTubePlayerController.isRepeat()) {
                    // Example: touch 1500 ms ago, requestedState PLAYING, report PAUSED:
                    // togglePlayback sees PAUSED, keeps requestedState PLAYING and posts
                    // playVideo(). With a touch 400 ms ago the pause stays unless repeat mode is
                    // on.
                    togglePlayback();
                }

                // The muted flag is forwarded as reported but not cached, so MuteTask and
                // UnmuteTask pass their own value.
                AppController.instance.youTubePlayerController.onPlayerStateChange(YtFragment.this.playerState, duration, position, muted, volume, last);
            }
        }

        @JavascriptInterface
        public void onPlayerError(int error) {
            if(AppController.DEBUG) Log.d(LOG_TAG, "onPlayerError() - " + error);
        }

        @JavascriptInterface
        public void onPlayerPlaybackQualityChange(String quality) {
            if(AppController.DEBUG) Log.d(LOG_TAG, "onPlayerPlaybackQualityChange() - " + quality);
        }

        @JavascriptInterface
        public void onResize() {
            if(AppController.DEBUG) Log.d(LOG_TAG, "onResize()");
        }

        @JavascriptInterface
        public void log(String string) {
            if(AppController.DEBUG) Logger2.log(LOG_TAG, "log: " + string);
        }

        /**
         * Stores the current second on the controller's item so a later loadVideo starts there;
         * exceptions, such as from a missing current item, are ignored.
         */
        @JavascriptInterface
        public void onPlayerTimeEvent(int seconds) {
            try {
                playerModel.getCurrentItem().position = seconds;
            } catch (Exception ex) {}
        }
    }

    /**
     * Decides on navigation, flags reloads after load errors and asks the user about certificate
     * errors.
     */
    public class YtWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            if(AppController.DEBUG) Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + urlString);

            boolean allow = isNavigationAllowed();

            if(AppController.DEBUG) Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + allow + " - " + urlString);

            // A true result means the web view does not navigate, so with isNavigationAllowed
            // returning true, link navigations from the page are not loaded here.
            return allow;
        }

        @Override
        @SuppressLint("AddJavascriptInterface")
        public void onPageFinished(WebView view, String url) {
            if(AppController.DEBUG) Log.d(LOG_TAG, "onPageFinished: " + view.getTitle());
            if(AppController.DEBUG) Log.d(LOG_TAG, "onPageFinished: " + url);
            // onPageLoaded runs first, then the progress flag is cleared so onTabResumed treats
            // the load as complete.
            onPageLoaded();

            pageProgressed = false;
        }

        /**
         * Flags the page for reload on the next tab resume.
         */
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            if(AppController.DEBUG) Log.e(LOG_TAG, "onReceivedError: " + failingUrl + " - errorCode: " + errorCode);

            markReloadNeeded();
        }

        /**
         * HTTP errors are only logged and do not set needsReload; a failure while building the log
         * text is swallowed.
         */
        @Override
        public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            try {
                if(AppController.DEBUG) Log.e(LOG_TAG, "onReceivedHttpError: " + errorResponse.getData().toString());
            } catch (Exception ex) {}
        }

        /**
         * Shows a dialog naming the primary certificate problem; OK calls proceed() and Cancel
         * calls cancel() on the handler, and the load waits until one is chosen. Example:
         * SSL_EXPIRED gives "Certificate has expired. Do you want to continue anyway?"; unlisted
         * codes keep the generic text.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            try{if(AppController.DEBUG) Log.e(LOG_TAG, "onReceivedSslError: " + error.toString());} catch( Exception ex) {ex.printStackTrace();}

            // prefix
            final Context appContext = context.get();
            // Built on the weakly held context, which must still be present for the dialog to be
            // created.
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            String message = "Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:message = "Certificate has expired.";break;
                case SslError.SSL_IDMISMATCH:message = "Certificate ID is mismatched.";break;
                case SslError.SSL_NOTYETVALID:message = "Certificate is not yet valid.";break;
                case SslError.SSL_UNTRUSTED:message = "Certificate is untrusted.";break;
            }
            // posfix
            message += " Do you want to continue anyway?";
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            };
            builder.setPositiveButton("OK", okListener);
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            };
            builder.setNegativeButton("Cancel", cancelListener);
            builder.create().show();
        }
    }

    /**
     * Tracks load progress, supplies the video poster, swallows console output and handles
     * fullscreen by placing the player's custom view over the activity's decor view.
     */
    public class YtChromeClient extends WebChromeClient {

        public WebChromeClient.CustomViewCallback customViewCallback;
        /**
         * Orientation saved when entering fullscreen and restored when leaving it.
         */
        public int requestedOrientation;

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Any progress marks a load as under way until onPageFinished clears it.
            pageProgressed = true;
        }

        /**
         * Returns the launcher foreground image as the poster shown before playback; null when the
         * activity is gone or finishing, and the default poster if decoding throws.
         */
        @Override
        public Bitmap getDefaultVideoPoster()
        {
            if(getActivity() == null || getActivity().isFinishing()) return null;
            if(AppController.DEBUG) Log.d(LOG_TAG, "getDefaultVideoPoster()");

            try {
                return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return super.getDefaultVideoPoster();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg)
        {
            String message = cmsg.message() + " -- From line "
                    + cmsg.lineNumber() + " of "
                    + cmsg.sourceId();
            if(AppController.DEBUG) Log.d(LOG_TAG, message);
            // true marks the message handled, so the web view does not log it itself.
            return true;
        }

        /**
         * Reverses onShowCustomView: removes the view, notifies the web view through the callback,
         * restores normal system UI and the saved orientation. Expects a prior show, since the
         * callback is dereferenced.
         */
        @Override
        public void onHideCustomView() {
            if(AppController.DEBUG) Log.d(LOG_TAG, "onHideCustomView()- orientation: " + requestedOrientation);

            ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;

            View decorView = getActivity().getWindow().getDecorView();
            int options = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(options);

            getActivity().setRequestedOrientation(requestedOrientation);
        }

        /**
         * Enters fullscreen by adding the player's view over the whole decor view, hiding the
         * system bars and forcing sensor landscape. A request while a view is already shown hides
         * the current one and does not show the new one.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            customViewCallback = callback;
            ((ViewGroup) getActivity().getWindow().getDecorView()).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if(AppController.DEBUG) Log.d(LOG_TAG, "onShowCustomView()- orientation: " + requestedOrientation);

            setImmersiveMode();
            // Saved before landscape is forced, so onHideCustomView can restore the earlier
            // setting.
            requestedOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        }
    }

    /**
     * Last values accepted by PlayerBridge.onPlayerStateChange, reused by MuteTask and UnmuteTask
     * when they report to the controller.
     */
    public boolean lastFlag;
    public int volume;
    public int duration;
    public int position;

    /**
     * Records PAUSED as requested even when there is no web view, which stops the auto-resume in
     * onPlayerStateChange from restarting playback, then posts pauseVideo() to the main thread.
     */
    public void pauseVideo() {

        // do not let play back before playVideo
        requestedState = YouTubePlayerController.PlayerState.PAUSED;

        if(webView == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the public field can change between posting and running.
                if(webView == null) return;
                if (Build.VERSION.SDK_INT >= KITKAT) webView.evaluateJavascript("pauseVideo();", null);
                else webView.loadUrl("javascript:pauseVideo();");
            }
        });
    }

    /**
     * Pauses when the last reported state is PLAYING; otherwise, including UNSTARTED, records
     * PLAYING as requested and posts playVideo() to the main looper.
     */
    public void togglePlayback() {

        if(this.playerState == YouTubePlayerController.PlayerState.PLAYING) {pauseVideo(); return;}

        // allow play back
        requestedState = YouTubePlayerController.PlayerState.PLAYING;

        if(webView == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(webView == null) return;

                if (Build.VERSION.SDK_INT >= KITKAT) webView.evaluateJavascript("playVideo();", null);
                else webView.loadUrl("javascript:playVideo();");
            }
        });
    }
}
