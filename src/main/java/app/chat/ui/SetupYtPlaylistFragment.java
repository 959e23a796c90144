/*
 * Lets the user edit a working copy of the shared YouTube playlist and publish it to the current
 * channel. Typing a YouTube URL loads a preview player from an HTML asset into a WebView, and the
 * page reports back through PlayerJsInterface, whose callbacks decide whether the edit panel's
 * save button becomes usable. Saving an entry puts it into both the working PlaylistSync and the
 * adapter's list, which are kept in the same order, and reordering copies the adapter order back.
 * The bottom save button serializes the playlist together with window-focus data and sends it as a
 * channel mode change.
 */
package app.chat.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.audio.AppController;
import app.video.playlist.PlaybackListener;
import app.video.playlist.PlaylistEntry;
import app.video.playlist.PlaylistSync;
import app.video.playlist.YouTubePlayerController;
import app.util.BaseMedia;
import app.util.Logger2;
import app.util.MediaListAdapter;
import tv.ip.mano.R;
import tv.ip.my.util.DynamicListView;

public class SetupYtPlaylistFragment extends androidx.fragment.app.Fragment implements DynamicListView.ReorderListener, PlaybackListener {
    public DynamicListView listView;
    /**
     * Adapter backing list; it holds the same PlaylistEntry objects in the same order as
     * playlist.mediaList, because the save and reorder handlers mirror one list into the other.
     */
    public ArrayList<BaseMedia> mediaList;
    public MediaListAdapter playlistAdapter;
    /**
     * Working copy built in onCreateView; the channel sees it only when the bottom save button is
     * pressed.
     */
    public PlaylistSync playlist;
    /**
     * Position where the current drag started, or -1 when there is none; onItemReordered compares
     * the drop position with it.
     */
    public int selectedIndex = -1;

    /**
     * Set by onPlayerError and cleared by onPlayerReady; while it is true, state reports from the
     * page are ignored.
     */
    public boolean playerError = false;
    public YouTubePlayerController.PlayerState playerState = YouTubePlayerController.PlayerState.UNSTARTED;
    /**
     * Entry open in the edit panel, or null; the URL and name watchers create or update it.
     */
    public PlaylistEntry currentItem;
    public WebSettings webSettings;
    public WebView webView;
    public View videoDataView;
    public EditText nameEdit;
    public EditText urlEdit;
    public View loaderView;
    /**
     * Bottom save bar, shown whenever an option or the list order changes.
     */
    public View saveView;
    public CheckBox shuffleCheck;
    public CheckBox autoplayCheck;
    public CheckBox tvModeCheck;
    public CheckBox repeatCheck;
    public Button saveButton;
    public Button cancelButton;
    public View editVideoView;

    public class PlayerJsInterface {
        @JavascriptInterface
        public void log(String message) {
            if (AppController.DEBUG)
                Logger2.log("WEBVIEWLOG", "log: " + message);
        }

        public PlayerJsInterface(Context context) {
        }

        @JavascriptInterface
        public void onPlayerReady() {
            if (AppController.DEBUG)
                Log.d("WEBVIEWLOG", "onPlayerReady()");
            // Clearing the error flag lets onPlayerStateChange work again after an earlier URL
            // failed.
            playerState = YouTubePlayerController.PlayerState.UNSTARTED;
            playerError = false;

            // Pauses the app's shared player so that it does not play alongside the preview.
            AppController.instance.youTubePlayerController.pauseVideo();

            // playerState was set to UNSTARTED just above, so unless another callback changed it
            // in between, this posts PlayVideoRunnable and the preview starts.
            if (playerState == YouTubePlayerController.PlayerState.PLAYING)
                new Handler(Looper.getMainLooper()).post(new PauseVideoRunnable(SetupYtPlaylistFragment.this));
            else
                new Handler(Looper.getMainLooper()).post(new PlayVideoRunnable(SetupYtPlaylistFragment.this));
        }

        @JavascriptInterface
        public void onResize() {
            if (AppController.DEBUG) Log.d("WEBVIEWLOG", "onResize()");
        }

        @JavascriptInterface
        public void onPlayerStateChange(int state, String videoId,
                                        String title, int duration, int quality, boolean controls, int volume, boolean imageAnim) {

            if (AppController.DEBUG)
                Log.d("WYTPLAYERLOG", "onPlayerStateChange: " + YouTubePlayerController.PlayerState.fromCode(state).name() +
                        ", ID: " + videoId + ", " + quality + "/" + duration + " s" +
                        ", volume: " + volume + ", muted: " + controls);
            // After an error, reports are dropped until onPlayerReady clears the flag, so the save
            // button stays disabled for a bad URL.
            if (playerError) return;

            playerState = YouTubePlayerController.PlayerState.fromCode(state);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loaderView.setVisibility(View.GONE);
                    videoDataView.setVisibility(View.VISIBLE);
                    // A name the user already typed is kept; only an empty field receives the
                    // video title.
                    if (nameEdit.getText().toString().isEmpty())
                        nameEdit.setText(title);
                    // The first state report is what enables saving; alpha 1 restores the full
                    // look after the 0.5 set while disabled.
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1.f);

                    if (currentItem != null) {
                        // The entry's url field gets the name field's text, the same value the
                        // name watcher writes, and the duration comes from the page.
                        currentItem.url = nameEdit.getText().toString();
                        currentItem.durationSeconds = duration;
                    }
                }
            });
        }

        @JavascriptInterface
        public void onPlayerError(int error) {
            if (AppController.DEBUG) Log.d("WEBVIEWLOG", "onPlayerError() - " + error);

            playerState = YouTubePlayerController.PlayerState.UNSTARTED;
            playerError = true;
            // This default message is kept for any error code not listed below.
            String message = "URL inválida";
            // Codes 100, 101 or 150, and 5 each choose their own message; for example, 150 falls
            // through to the same text as 101.
            switch (error) {
                case 100:
                    message = "O vídeo solicitado não foi encontrado. Este erro ocorre quando um vídeo é removido (por qualquer motivo) ou marcado como privado.";
                    break;
                case 101:
                case 150:
                    message = "O proprietário do vídeo solicitado não permite que ele seja reproduzido em players incorporados.";
                    break;
                case 5:
                    message = "O conteúdo solicitado não pode ser reproduzido em um player HTML5 ou ocorreu outro erro relacionado ao player HTML5.";
                    break;
                default:
                    break;
            }
            final String finalMessage = message;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loaderView.setVisibility(View.GONE);
                    videoDataView.setVisibility(View.GONE);
                    // The dialog is built only while the fragment is attached, and shown only if
                    // the activity is not finishing, since a dialog cannot be shown for an
                    // activity that is going away.
                    if (getActivity() != null && getContext() != null) {
                        AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setMessage(finalMessage)
                                .setPositiveButton(R.string.close,
                                        new DismissDialogListener2(SetupYtPlaylistFragment.this))
                                .create();
                        if (!getActivity().isFinishing())
                            dialog.show();
                    }
                    // Disables save and drops the entry, so the failed URL can't be added to the
                    // list.
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(.5f);
                    currentItem = null;
                }
            });
        }

        @JavascriptInterface
        public void onPlayerTimeEvent(int timeSeconds) {
            if (AppController.DEBUG)
                Log.d("WEBVIEWLOG", "onPlayerTimeEvent() " + timeSeconds);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes this fragment the host of the shared player controller and pauses that player;
        // onDestroy clears the host again.
        YouTubePlayerController playerCtrl = AppController.instance.youTubePlayerController;
        playerCtrl.host = this;
        playerCtrl.pauseVideo();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setup_yt_playlist, container, false);

        listView = root.findViewById(R.id.listView);
        // Created empty before the adapter and filled further down from playlist.
        mediaList = new ArrayList<BaseMedia>();
        playlistAdapter = new MediaListAdapter(getContext(),
                R.layout.playlist_list_row, mediaList, listView);

        // This fragment receives drag-start and reorder events from the list.
        listView.setListener(this);
        listView.setAdapter(playlistAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ImageButton backButton = root.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zurück zum vorherigen Fragment
                try {
                    // Any exception, such as a null activity after detaching, is ignored.
                    SetupYtPlaylistFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                }
            }
        });

        ImageButton addButton = root.findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the edit panel for a new entry; save stays disabled until the preview
                // reports a state.
                editVideoView.setVisibility(View.VISIBLE);
                currentItem = null;
                saveButton.setEnabled(false);
                saveButton.setAlpha(.5f);
            }
        });

        editVideoView = root.findViewById(R.id.view_edit_video);
        urlEdit = root.findViewById(R.id.edit_video_txt_url);
        nameEdit = root.findViewById(R.id.edit_video_txt_name);
        cancelButton = root.findViewById(R.id.edit_video_btn_cancel);
        saveButton = root.findViewById(R.id.edit_video_btn_save);
        webView = root.findViewById(R.id.edit_video_webview);
        videoDataView = root.findViewById(R.id.video_data_view);//Das sind die Daten die man dann wie Titel usw sieht
        loaderView = root.findViewById(R.id.loader_view);
        videoDataView.setVisibility(View.GONE);
        loaderView.setVisibility(View.GONE);

        saveView = root.findViewById(R.id.view_save);
        // The checkboxes are bound to these ids as written; their values are read only when the
        // bottom save button is pressed.
        shuffleCheck = root.findViewById(R.id.check_auto_play);
        autoplayCheck = root.findViewById(R.id.check_show_controls);
        tvModeCheck = root.findViewById(R.id.check_tv_mode);
        repeatCheck = root.findViewById(R.id.check_loop);

        Button saveBtn = root.findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Copies the checkbox states into the working playlist before it is serialized.
                playlist.shuffle = shuffleCheck.isChecked();
                playlist.autoplay = autoplayCheck.isChecked();
                playlist.tvMode = tvModeCheck.isChecked();
                playlist.repeat = repeatCheck.isChecked();
                String js = playlist.toJson();
                // yt-Playlist und wf-Daten zu einem Befehl zusammenführen
                JSONObject command = new JSONObject();
                try {
                    // Window-focus data is optional; any failure while reading it just leaves the
                    // command without a wf key.
                    String wfJson = AppController.instance.windowFocusLog.toJson();
                    if (wfJson != null)
                        command.put("wf", new JSONObject(wfJson).getJSONObject("wf"));
                } catch (Exception e) {
                }
                if (js != null) {
                    try {
                        // Only the inner yt object is copied, so both parts sit side by side in
                        // one object with keys wf and yt.
                        command.put("yt", new JSONObject(js).getJSONObject("yt"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // If either key was set, the merged object replaces js; for example, a null toJson
                // with wf data present gives js {"wf":{...}} and mode +C.
                if (command.has("yt") || command.has("wf"))
                    js = command.toString();
                String co;
                // js stays null only when both sources are missing; that sends mode -C with an
                // empty argument, and every other case sends +C with the JSON.
                if (js == null) {
                    co = "-C";
                    js = "";
                } else {
                    co = "+C";
                }
                AppController appCtrl = AppController.instance;
                String roomId = appCtrl.channelName;
                // Applies the mode to the channel named by AppController.channelName, then hides
                // the save bar because the changes have been sent.
                appCtrl.setChannelMode(roomId, co, js);
                saveView.setVisibility(View.GONE);
            }

        });

        // Each option click only shows the save bar; nothing is applied until it is pressed.
        shuffleCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveView.setVisibility(View.VISIBLE);
            }
        });

        autoplayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveView.setVisibility(View.VISIBLE);
            }
        });

        tvModeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveView.setVisibility(View.VISIBLE);
            }
        });

        repeatCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveView.setVisibility(View.VISIBLE);
            }
        });

        //Eigentliche Eingabe Url
        urlEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                String url = urlEdit.getText().toString();
                // A non-YouTube URL hides both the preview and the loader, and leaves currentItem
                // as it is.
                if (!YouTubePlayerController.isYoutubeUrl(url)) {
                    videoDataView.setVisibility(View.GONE);
                    loaderView.setVisibility(View.GONE);
                    return;
                }
                String urlType = YouTubePlayerController.getUrlType(url);
                String videoId = YouTubePlayerController.extractId(url);
                final boolean isPlaylist = YouTubePlayerController.isPlaylistUrl(url);
                // An entry already being edited keeps its name and only gets a new title, which is
                // the URL type prefix joined with the id; a new entry starts with an empty first
                // argument.
                if (currentItem == null)
                    currentItem = new PlaylistEntry("", urlType.concat(videoId), isPlaylist);
                else
                    currentItem.title = urlType.concat(videoId);
                // The loader stays visible until the page calls onPlayerStateChange or
                // onPlayerError.
                loaderView.setVisibility(View.VISIBLE);//Bricht laden an
                videoDataView.setVisibility(View.GONE);
                String htmlString = "";
                try {
                    InputStream inputStream = getContext().getAssets().open("yt_player.html");//Dateien öffnen
                    // The buffer is sized from available() and filled with one read, then decoded
                    // as UTF-8.
                    int size = inputStream.available();//Nach Größe schauen
                    byte[] buffer = new byte[size];
                    inputStream.read(buffer);//Datei lesen
                    htmlString = new String(buffer, "UTF-8");//Datei nach UTF8 tranportieren
                } catch (Exception e) {
                    e.printStackTrace();//Wenn es nicht klappt whatherror und return
                    // If the asset can't be read, no preview is loaded.
                    return;
                }
                // Template for the JS player options: each %% becomes a literal %, the two %s take
                // the videoId and list parameters, and the two %d take autoplay and start.
                String playerSettings = "{height: '100%%',width: '100%%',%splayerVars: {%s" +
                        "'autoplay': %d,'start': %d,'controls': 1,'color': 'white','fs': 0,'rel': 0,'showinfo': 0}," +
                        "events: {'onReady': onPlayerReady,'onStateChange': onPlayerStateChange," +
                        "'onPlaybackQualityChange': onPlayerPlaybackQualityChange,'onError': onPlayerError}}";
                // Exactly one of the two parameters is non-empty; for example, a playlist URL with
                // id X gives 'listType': 'list','list': 'X', and no videoId entry.
                String listParam = isPlaylist ?
                        String.format("'listType': 'list','list': '%s',", videoId) : "";
                String videoIdParam = !isPlaylist ?
                        String.format("videoId: '%s',", videoId) : "";
                // Locale.ENGLISH keeps the numbers in ASCII digits; the values 1 and 0 make the
                // preview autoplay from second 0.
                playerSettings = String.format(Locale.ENGLISH, playerSettings,
                        videoIdParam, listParam, 1, 0);
                // The HTML asset is itself used as a format string, so the options fill its first
                // %s and any literal % in it must be written as %%, or format throws.
                htmlString = String.format(htmlString, playerSettings);
                // The page's script reaches Java through the bridge registered under
                // WebAppPlayerInterface at the end of onCreateView.
                webView.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");//mit diesen netten dateien wird nun vom webview der inhalt geladn
                // Pauses the shared player again as the new preview loads.
                AppController.instance.youTubePlayerController.pauseVideo();

            }

            @Override
            public void beforeTextChanged(
                    CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // With no entry yet, the typed name creates one, serving both as the first
                // argument and as input to the playlist check; otherwise it updates the entry's
                // url field.
                if (currentItem == null)
                    currentItem = new PlaylistEntry(nameEdit.getText().toString(), "",
                            YouTubePlayerController.isPlaylistUrl(nameEdit.getText().toString()));
                else
                    currentItem.url = nameEdit.getText().toString();
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {//Speicher button
            @Override
            public void onClick(View v) {
                // An entry is not saved if it is missing, has no playlist id, or has an empty url
                // field, which holds the name.
                if (currentItem == null)
                    return;
                if (currentItem.getPlaylistId().isEmpty())
                    return;
                if (currentItem.url.isEmpty())
                    return;

                // This local index shadows the field. An entry already in the list keeps its
                // place: one at index 2 is removed and put back at 2, while a new entry gives -1
                // and is appended.
                int selectedIndex = playlist.mediaList.indexOf(currentItem);

                playlist.mediaList.remove(currentItem);
                if (selectedIndex < 0) {
                    playlist.mediaList.add(currentItem);
                } else {
                    playlist.mediaList.add(selectedIndex, currentItem);
                }

                // The adapter list is updated with the same index, which relies on both lists
                // having the same order.
                mediaList.remove(currentItem);
                if (selectedIndex < 0) {
                    mediaList.add(currentItem);
                } else {
                    mediaList.add(selectedIndex, currentItem);
                }

                // currentItem is nulled before the fields are cleared, so clearing nameEdit fires
                // its watcher, which creates a fresh entry with empty strings.
                currentItem = null;

                editVideoView.setVisibility(View.GONE);
                // The list changed, so the save bar is shown for publishing.
                saveView.setVisibility(View.VISIBLE);

                playlistAdapter.notifyDataSetChanged();

                urlEdit.setText("");
                nameEdit.setText("");
                Handler handler = new Handler(Looper.getMainLooper());
                // Stops the preview through the posted runnable, then replaces the page with an
                // empty document to unload the player.
                handler.post(new StopVideoRunnable(SetupYtPlaylistFragment.this));
                //Vorschau URL closen
                webView.stopLoading();
                webView.loadDataWithBaseURL("", "<html></html>", "text/html", "UTF-8", "");//Webview wird geclosed hierdurch
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the edited entry without touching either list.
                currentItem = null;

                urlEdit.setText("");
                nameEdit.setText("");

                editVideoView.setVisibility(View.GONE);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new StopVideoRunnable(SetupYtPlaylistFragment.this));
                //Vorschau url beenden
                webView.stopLoading();
                webView.loadDataWithBaseURL("","<html></html>", "text/html", "UTF-8", "");
            }
        });

        // Builds the working copy as a new PlaylistSync with a new list holding the controller's
        // entries and options, so edits stay local until they are published; without a controller
        // playlist it starts empty.
        PlaylistSync p = AppController.instance.youTubePlayerController.playlist;
        if (p != null) {
            playlist = new PlaylistSync("");
            playlist.mediaList = new ArrayList<PlaylistEntry>(p.mediaList);
            playlist.repeat = p.repeat;
            playlist.autoplay = p.autoplay;
            playlist.tvMode = p.tvMode;
            playlist.shuffle = p.shuffle;
        } else {
            playlist = new PlaylistSync("");
        }
        // From here on, mediaList mirrors playlist.mediaList.
        mediaList.clear();

        if (playlist != null) {
            mediaList.addAll(playlist.mediaList);
            shuffleCheck.setChecked(playlist.shuffle);
            autoplayCheck.setChecked(playlist.autoplay);
            tvModeCheck.setChecked(playlist.tvMode);
            repeatCheck.setChecked(playlist.repeat);
        }

        listView.setMediaList(mediaList);
        playlistAdapter.notifyDataSetChanged();

        // Cookies are accepted for the embedded player, including third-party ones from API 21 on.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // JavaScript is needed for the player page and the bridge; with no user gesture required,
        // playVideo() called from Java can start playback.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Below API 19, a database path under the app's data directory is set.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
            webSettings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        if (AppController.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);
        // Hardware layers are used from API 19 on and software layers below it; the inner check
        // repeats the outer one.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Registered here, before any page loads, because the bridge becomes visible to script
        // only on the next load, which the URL watcher triggers.
        webView.addJavascriptInterface(new PlayerJsInterface(getContext()), "WebAppPlayerInterface");


        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the host that onCreate set and releases the WebView.
        AppController.instance.youTubePlayerController.host = null;
        webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemReordered(int newPosition) {
        // Dropping an item on the position where the drag started counts as no move, so the marker
        // is reset and nothing else changes.
        if (newPosition == selectedIndex) {
            selectedIndex = -1;
            return;
        }
        // Otherwise mediaList's current order is copied into the working playlist; each cast to
        // PlaylistEntry holds because only PlaylistEntry objects are ever added to mediaList.
        playlist.mediaList.clear();
        for (BaseMedia m : mediaList) {
            playlist.mediaList.add((PlaylistEntry) m);
        }
        saveView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDragStarted(int position) {
        // Remembered so that onItemReordered can tell whether the item actually moved.
        selectedIndex = position;
    }
}
