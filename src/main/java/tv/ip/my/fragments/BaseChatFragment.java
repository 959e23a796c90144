/*
 * Base chat screen that shows a conversation list and an input panel, and sends text, link
 * previews, photos, videos, audio files, voice notes, PDFs, contacts, locations and proposals.
 * Every outgoing message, forwarded copies included, goes through sendMessage(ChatMessage), which
 * stamps it, appends it to convList through setMessage and hands it to AppController.
 * BaseChatAdapter renders convList, and selectedMessages drives the selection toolbar. Link
 * previews are a chain: typing debounces into getTypingUrl, which requests Open Graph data,
 * onOpenGraphParsed fills the og fields, and sendMessage() reads them. onCreate must run before
 * onCreateView and setMessage, because it creates the selection list, audio manager and color
 * tables they use. Subclasses supply startTyping and, by overriding loadMessages, what reload and
 * delete actually refresh.
 */
package tv.ip.my.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MarketplaceWebViewActivity;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyGroupMessageStatusActivity;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.MyWebViewActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.my.util.AudioPlayer;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.FileUtils;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.view.DialogInfo;

/**
 * Abstract base for the chat fragments. It listens for location fixes, owns the only audio player
 * for voice messages, and acts as the IChatFragment that each ChatMessage calls back into.
 * Subclasses must implement startTyping. The base loadMessages does nothing, so reload and the
 * delete action refresh nothing unless a subclass overrides it.
 */
public abstract class BaseChatFragment extends Fragment implements LocationListener, DialogInfo.DialogInfoListener, IChatFragment, AudioPlayer.AudioPlayerInterface {

    private static final String TAG = "BaseChatFrag";
    /**
     * Request codes given to startActivityForResult. onActivityResult branches on them, so they
     * must stay distinct, and REQUEST_PICK_IMAGE is used for both the image and the video gallery
     * choice.
     */
    protected static final int REQUEST_TAKE_PHOTO = 2;
    protected static final int REQUEST_PICK_AUDIO = 3;
    protected static final int REQUEST_TAKE_VIDEO = 4;
    protected static final int REQUEST_PICK_FILE = 5;
    protected static final int REQUEST_PICK_CONTACT = 6;
    protected static final int REQUEST_FORWARD_USER = 7;
    protected static final int REQUEST_MARKET_PLACE_ATTACH = 8;
    protected static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Both flags are copied into every message built here. isChannel also switches sendMessage to
     * the no-save path and turns on the 380-byte size limit for link previews.
     */
    protected boolean isGroup = false;
    protected boolean isChannel = false;
    /**
     * Raw screen X of the touch-down on the record button, used as the origin for slide-to-cancel.
     * It is reset to 0 on release and on cancel.
     */
    protected float startX = 0;
    /**
     * Adapter over convList. It is not created in this class, so a subclass must assign it before
     * anything calls refreshList, setMessage or the selection methods.
     */
    protected BaseChatAdapter adp;
    /**
     * Backing list for the adapter. It is created empty in onCreateView and grows through
     * setMessage, so positions in the ListView match indexes here one to one.
     */
    protected List<ChatMessage> convList;
    /**
     * Messages currently ticked in selection mode. selectMessage keeps them sorted by timestamp,
     * and the toolbar buttons act on all of them.
     */
    protected List<ChatMessage> selectedMessages;
    protected AppController mAppController;
    protected Future<Void> mFuture;
    protected boolean selectionMode = false;
    protected boolean scrollToLastReadMessage = true;
    /**
     * Set by the first setMessage call so that only the first message appended after the fragment
     * is created carries the "today" header.
     */
    protected boolean hasTodayHeader = false;
    protected View attachmentsView;
    protected View inputChoseView;
    /**
     * Recipient put into every outgoing message. It also identifies the conversation when
     * deletions are reported to AppController.
     */
    protected String target;
    /**
     * Gate for sending, camera, attachments and recording. It is also applied to the input box and
     * send button when the view is built.
     */
    protected boolean chatEnabled = true;
    protected ListView listView;
    protected SwipeRefreshLayout swipeContainer;
    protected EditText txtMessage;
    protected View chatToolbarView;
    protected View chatView;
    protected ImageButton btnSend;
    protected ImageButton btnAttachFile;
    protected ImageButton btnTakePhoto;
    protected ImageButton btnRecord;
    protected ImageButton btnAttachClose;
    protected ImageButton btnAttachProposal;
    protected TextView labelBtnAttachProposal;
    /**
     * Debounce timer for the typing URL check. Each keystroke removes the pending runnable and
     * posts it again, so getTypingUrl runs only after one second with no change.
     */
    private Handler typingTimerHandler = new Handler();
    private Runnable stopTypingRunnable;
    protected String nickName;
    protected FloatingActionButton btnScrollToBottom;
    /**
     * Sender to name color map, filled lazily in setMessage. A ConcurrentHashMap rejects null
     * keys, so every message passed to setMessage needs a non-null sender.
     */
    protected Map<String, Integer> colorName;
    protected AlertDialog mAlertDialog;
    protected ProgressDialog mProgressDialog;
    protected TypedArray colorList;
    protected String mName;
    /**
     * Lets onResume skip the reload that would otherwise repeat the initial load when the fragment
     * first appears.
     */
    protected boolean firstResume = true;
    /**
     * When false, the camera and record buttons stay hidden even with an empty input box, and the
     * send button stays visible.
     */
    protected boolean attachmentsEnabled = true;
    protected String initialMessage;
    protected String initialSendMessage;
    protected LocationManager mLocationManager;
    private AudioManager audioManager;
    /**
     * Temporary file that the camera app writes into. openCamera sets it before launching the
     * camera, and the REQUEST_TAKE_PHOTO result reads it, resizes it and deletes it.
     */
    protected String lastPicturePath;
    /**
     * Output path of the current voice recording. sendRecord sends it, and cancelRecord deletes
     * it.
     */
    protected String lastAudioFilePath;

    /**
     * Sends the current location. A GPS fix younger than one minute is sent at once. Otherwise it
     * asks for a single GPS update behind a progress dialog the user cannot dismiss, and after 15
     * seconds fallbackLocationRunnable tries the network provider. With GPS off, it offers to open
     * the location settings instead.
     */
    protected void getLocation() {
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        // If the provider query throws, gpsEnabled stays false and the user sees the settings
        // prompt, as if GPS were off.
        try {
            gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (gpsEnabled) {
            Location lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Freshness check. For example, a fix taken 40 seconds ago passes and is sent
            // immediately; one taken 90 seconds ago fails and triggers a new single update.
            if (lastKnownLocation != null && lastKnownLocation.getTime() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1)) {
                sendLocationMessage(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                return;
            }
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            // Dismisses any earlier progress dialog so a second location request does not leave a
            // stale dialog on screen.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Aguarde!");
            mProgressDialog.setMessage("Procurando sinal GPS");
            mProgressDialog.setCancelable(false);
            // The only way out of the non-cancelable dialog. It drops the pending GPS request and
            // the scheduled fallback, so no location message is sent later.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mLocationManager.removeUpdates(BaseChatFragment.this);
                    fallbackLocationHandler.removeCallbacks(fallbackLocationRunnable);
                }
            });
            mProgressDialog.show();
            // The fallback must be removed by onLocationChanged or by the cancel button. Otherwise
            // it runs 15 seconds after the request.
            fallbackLocationHandler.postDelayed(fallbackLocationRunnable, TimeUnit.SECONDS.toMillis(15));
        } else {
            Log.v(TAG, "getLocation: NO LOCATION PROVIDER ENABLED");
            // GPS is off. The positive button opens the system location settings and registers a
            // GPS single update at the same moment. That path has no progress dialog and no
            // network fallback; a fix that arrives later goes through onLocationChanged.
            mAlertDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.precision_location_service_disabled))
                    .setMessage(getString(R.string.precision_location_service_disabled_message))
                    .setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.cancel();
                            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, BaseChatFragment.this, null);
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment, so the fallback runs on that thread.
     */
    Handler fallbackLocationHandler = new Handler();
    /**
     * Runs when GPS gave no fix within 15 seconds. It removes the GPS request. If the network
     * provider is enabled, it sends a network fix younger than five minutes and closes the dialog,
     * or else asks the network for one single update. If the network provider is disabled, nothing
     * more is requested and the dialog stays until the user cancels.
     */
    Runnable fallbackLocationRunnable = new Runnable() {
        @Override
        public void run() {
            mLocationManager.removeUpdates(BaseChatFragment.this);
            try {
                boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (networkEnabled) {
                    mLocationManager.removeUpdates(BaseChatFragment.this);
                    Location lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // The network fix gets a wider window than GPS. A fix three minutes old is
                    // sent here, though getLocation would have rejected it.
                    if (lastKnownLocation != null && lastKnownLocation.getTime() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)) {
                        sendLocationMessage(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    } else {
                        mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, BaseChatFragment.this, null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mLocationManager.removeUpdates(BaseChatFragment.this);
            fallbackLocationHandler.removeCallbacks(fallbackLocationRunnable);
            sendLocationMessage(location.getLatitude(), location.getLongitude());
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Provider state changes need no handling, because each request is a single update that either
     * arrives or is cancelled.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Stores the display name. Only nickName, not this field, is used for file names and outgoing
     * senders here.
     */
    public void setUserName(String name) {
        this.mName = name;
    }

    /**
     * The nick goes into generated media file names, such as nick_millis.mp4 and
     * nick_timestamp.m4a.
     */
    protected void setNickName(String nick) {
        nickName = nick;
    }

    /**
     * Hides the keyboard for the input box's window. Any exception, for example when called before
     * the view exists or while detached, is logged and ignored.
     */
    public void closeKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focuses the input box before asking for the keyboard, since showSoftInput acts on the
     * focused view. Errors are logged and ignored.
     */
    public void openKeyboard() {
        try {
            txtMessage.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(txtMessage, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshList() {
        adp.notifyDataSetChanged();
    }

    /**
     * Posted so that the selection is applied after the list has processed the latest data change.
     * With an empty adapter the index passed is -1.
     */
    protected void scrollListViewToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adp.getCount() - 1);
            }
        });
    }

    /**
     * Reloads the whole conversation. In this class it reaches the empty loadMessages, so the
     * effect depends entirely on the subclass.
     */
    public void reload() {
        loadMessages(false, true);
    }

    /**
     * Hook for subclasses to fill convList. fromStart and reload carry no meaning in this class.
     */
    protected void loadMessages(boolean fromStart, boolean reload) {
    }

    /**
     * Wraps an incoming notification in a ChatMessage and appends it like any other message.
     */
    public void setMessage(NotificationParams notificationParams) {
        setMessage(new ChatMessage(notificationParams));
    }

    /**
     * Appends one message, incoming or just sent, to the visible list. It gives the first appended
     * message the "today" header, assigns a color to a sender not seen before, and notifies the
     * adapter so the transcript-mode list scrolls when it is already at the bottom.
     */
    public void setMessage(ChatMessage message) {
        if (!hasTodayHeader) {
            message.setHasHeader(true);
            message.setHeaderText(getActivity().getResources().getString(R.string.today).toUpperCase());
            hasTodayHeader = true;
        }
        Log.d("LOGAUDIOPLAYER2", "setMessage ChatMessage: " + message.getMediaUri());
        // Colors are assigned in order of first appearance. The first new sender gets color 0, the
        // next color 1, and so on, wrapping via getNextColor.
        if (!colorName.containsKey(message.getSender())) {
            colorName.put(message.getSender(), getNextColor());
        }
        convList.add(message);
        adp.notifyDataSetChanged();
    }

    /**
     * Runs one second after the last keystroke and maintains the link preview. It strips the old
     * URL spans, links the text again, and for the first URL found requests Open Graph data when
     * that URL differs from the last one. Every URL span is swapped for a non-underlined one. When
     * no URL remains, all preview state is reset.
     */
    protected void getTypingUrl() {
        // For targets the database reports as isIrmUser, no link detection or preview happens.
        if (MyDatabaseHelper.getInstance().isIrmUser(target)) {
            return;
        }
        Log.d("OGLOG", "getTypingUr . . . . . . . . . . . . . . . . . . . ");
        Spannable sallText = txtMessage.getText();

        // Clear all the urlspans
        for (Object span : sallText.getSpans(0, sallText.length(), Object.class)) {
            if (span instanceof URLSpan) {
                sallText.removeSpan(span);
            }
        }

        // Find the span again, using linkify, set on accept Http urls only.
        try {
            Pattern urlPattern = Pattern.compile("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+",
                    Pattern.CASE_INSENSITIVE);
            Linkify.addLinks(sallText, urlPattern, "");
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
            // Fallback to Android's built-in web URL detection if the custom pattern fails to
            // compile.
            Linkify.addLinks(sallText, Linkify.WEB_URLS);
        }
        URLSpan[] urls = sallText.getSpans(0, sallText.length(), URLSpan.class);
        if (urls.length == 0) {
            lastUrlFound = null;
            ogEnabled = false;
            openGraphView.setVisibility(View.GONE);
        } else {
            // Replace the spans
            for (int i = 0; i < urls.length; i++) {
                if (i == 0) {
                    // Only a change in the first URL triggers a new request. The same URL typed
                    // again, ignoring case, leaves the current preview alone.
                    if (lastUrlFound == null || !lastUrlFound.equalsIgnoreCase(urls[i].getURL())) {
                        lastUrlFound = urls[i].getURL();
                        if (!lastUrlFound.toLowerCase().startsWith("http://") && !lastUrlFound.toLowerCase().startsWith("https://")) {
                            lastUrlFound = "http://" + lastUrlFound;
                        }
                        Log.d("OGLOG", "getTypingUr: " + lastUrlFound);
                        // Hides the old preview while the new URL's data is fetched, so a preview
                        // for a previous link is never shown next to a new one.
                        openGraphView.setVisibility(View.GONE);
                        // The request goes to AppController only when the normalized text passes
                        // Android's WEB_URL pattern.
                        if (Patterns.WEB_URL.matcher(lastUrlFound).matches()) {
                            mAppController.getOGInfo(lastUrlFound);
                        }
                    }
                }

                // Records the span's range before removing it so that the non-underlined
                // replacement covers exactly the same characters.
                int start = sallText.getSpanStart(urls[i]);
                int end = sallText.getSpanEnd(urls[i]);
                sallText.removeSpan(urls[i]);
                urls[i] = new URLSpanNoUnderline(urls[i].getURL());
                sallText.setSpan(urls[i], start, end, 0);
            }
        }
    }

    /**
     * Link preview state. lastUrlFound is the normalized first URL in the input box. The og fields
     * are filled by onOpenGraphParsed, which also sets ogEnabled, the flag sendMessage checks
     * before sending a LINK message.
     */
    protected String lastUrlFound;
    protected String ogTitle;
    protected String ogDescription;
    protected String ogImage;
    protected String ogLink;
    protected boolean ogEnabled = false;

    /**
     * Sends the trimmed input text; whitespace-only text is ignored. With an accepted preview it
     * builds a LINK message carrying the image, title, description, site and URL, then measures
     * its serialized size. Otherwise it builds a plain text message. Clearing the input box resets
     * the buttons and preview through the text watcher before the message is sent.
     */
    protected void sendMessage() {
        String text = txtMessage.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        ChatMessage chatMessage;
        if (ogEnabled && lastUrlFound != null) {
            chatMessage = new ChatMessage.Builder()
                    .setMessage(text)
                    .setTargetUser(target)
                    .setChannelMessage(isChannel)
                    .setGroupMessage(isGroup)
                    .setMediaThumbUri(ogImage)
                    .setOptionalText1(ogTitle)
                    .setOptionalText2(ogDescription)
                    .setOptionalText3(ogLink)
                    .setOptionalText4(lastUrlFound)
                    .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LINK.ordinal())
                    .build();
            // The preview flags are cleared right away so a later plain message cannot reuse this
            // preview. ogTitle and the other fields are only overwritten by the next accepted
            // preview.
            ogEnabled = false;
            lastUrlFound = null;
            int size;
            try {
                String toIrmMessage = chatMessage.toIrmMessage();
                Log.d("OGLOG", "sendMessage: toIrmMessage: " + toIrmMessage);
                size = toIrmMessage.getBytes().length;
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed serialization is treated as exactly at the limit, so a channel message
                // falls back to plain text instead of risking an oversized LINK.
                size = 380;
            }
            Log.d("OGLOG", "sendMessage: size: " + size);
            // Oversized link previews are sent to channels as plain text
            if (isChannel && size >= 380) {
                // Only the type changes. The og fields stay on the message, but it is sent as type
                // NONE. For example, a 420-byte serialized preview to a channel goes out as plain
                // text, while the same message to a private chat keeps type LINK.
                chatMessage.setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_NONE.ordinal());
            }
        } else {
            chatMessage = new ChatMessage.Builder()
                    .setMessage(text)
                    .setTargetUser(target)
                    .setChannelMessage(isChannel)
                    .setGroupMessage(isGroup)
                    .build();
        }
        // Setting empty text fires onTextChanged with length 0, which restores the camera and
        // record buttons and clears lastUrlFound and ogEnabled.
        txtMessage.setText(null);
        openGraphView.setVisibility(View.GONE);
        sendMessage(chatMessage);
    }

    protected boolean isRecording = false;
    protected boolean recordCanceled = false;
    protected ImageButton btnCloseOpenGraphView;
    protected TextView recordCancelMessage;
    protected TextView txtRecordTime;
    protected SimpleDraweeView openGraphImage;
    protected TextView openGraphSiteUrl;
    protected TextView openGraphTitle;
    protected ImageButton btnToolDelete;
    protected ImageButton btnToolShare;
    protected ImageButton btnToolCopy;
    protected ImageButton btnToolForward;
    protected ImageButton btnToolInfo;
    protected TextView txtToolTitle;
    /**
     * Main-thread handler used for both the delayed recording start and the one-second timer, so
     * removing callbacks here cancels either one.
     */
    protected Handler recordHandler = new Handler();
    /**
     * Updates the mm:ss recording timer and posts itself again every second until stopRecord
     * removes it. For example, diff = 75,000 ms gives 1 minute and 75 - 60 = 15 seconds, shown as
     * "01:15".
     */
    protected Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("LOGAUDIORECORD", "recordRunnable: run");
            long now = AppController.getInstance().getCurrentTimeMillis();
            long diff = now - startRecordTime;

            txtRecordTime.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(diff),
                    TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))));
            recordHandler.postDelayed(recordRunnable, 1000);
        }
    };
    protected View openGraphView;
    /**
     * Set only after the recorder actually starts. sendRecord measures the recording length from
     * it.
     */
    protected long startRecordTime;
    protected View recordView;
    /**
     * Posted 600 ms after touch-down, so a press released sooner never starts the recorder.
     */
    protected Runnable startRecordRunnable = new Runnable() {
        @Override
        public void run() {
            startRecord();
        }
    };
    protected View slideRecordView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppController = AppController.getInstance();
        setNickName(mAppController.getAppSettings().getUserInfo().getNick());
        selectedMessages = new ArrayList<>();
        stopTypingRunnable = new Runnable() {
            @Override
            public void run() {
                getTypingUrl();
            }
        };
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The focus listener ignores all focus changes. It exists because requestAudioFocus and
        // abandonAudioFocus must be paired with the same listener object.
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
        colorList = getResources().obtainTypedArray(R.array.chat_name_colors);
        colorName = new ConcurrentHashMap<String, Integer>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        convList = new ArrayList<>();
        listView = (ListView) view.findViewById(R.id.chat_list_view);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh starts off, with no listener attached.
        swipeContainer.setRefreshing(false);
        swipeContainer.setEnabled(false);
        swipeContainer.setOnRefreshListener(null);

        // With the list stacked from the bottom and transcript mode NORMAL, new messages scroll
        // into view only when the last row is already visible, so reading older messages is not
        // interrupted.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setStackFromBottom(true);
        boolean isGlass = mAppController.getAppSettings().isGlass();
        // On glass devices, item taps are routed to the message's own onClick. The tap index
        // equals the convList index because the adapter maps positions directly.
        if (isGlass) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    BaseChatFragment.this.onClick(BaseChatFragment.this.convList.get(index), view);
                }
            });
        }
        txtMessage = (EditText) view.findViewById(R.id.chat_edit_text_message);
        // Multi-line text with sentence capitalization, auto-correct and auto-complete.
        txtMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        btnSend = (ImageButton) view.findViewById(R.id.chat_btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatEnabled) {
                    sendMessage();
                }
            }
        });
        btnTakePhoto = (ImageButton) view.findViewById(R.id.chat_btn_take_photo);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatEnabled) {
                    openCamera();
                }
            }
        });
        btnAttachFile = (ImageButton) view.findViewById(R.id.chat_btn_attach_file);
        btnAttachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the attachment panel always works, but opening it requires chatEnabled.
                if (attachmentsView.getVisibility() == View.VISIBLE) {
                    attachmentsView.setVisibility(View.GONE);
                } else if (chatEnabled) {
                    attachmentsView.setVisibility(View.VISIBLE);
                }
            }
        });
        ImageButton mBtnAttachCamera = (ImageButton) view.findViewById(R.id.btn_attach_camera);
        ImageButton mBtnAttachVideoCamera = (ImageButton) view.findViewById(R.id.btn_attach_video_camera);
        ImageButton mBtnAttachGallery = (ImageButton) view.findViewById(R.id.btn_attach_gallery);
        ImageButton btnAttachLocation = (ImageButton) view.findViewById(R.id.btn_attach_location);
        ImageButton mBtnAttachAudio = (ImageButton) view.findViewById(R.id.btn_attach_audio);
        ImageButton mBtnAttachFile = (ImageButton) view.findViewById(R.id.btn_attach_file);
        ImageButton mBtnAttachContact = (ImageButton) view.findViewById(R.id.btn_attach_contact);
        btnRecord = (ImageButton) view.findViewById(R.id.chat_btn_record);
        btnAttachClose = (ImageButton) view.findViewById(R.id.btn_attach_close);
        btnAttachProposal = (ImageButton) view.findViewById(R.id.btn_attach_proposal);
        labelBtnAttachProposal = (TextView) view.findViewById(R.id.label_btn_attach_proposal);
        recordView = view.findViewById(R.id.chat_btn_record_view);
        slideRecordView = view.findViewById(R.id.chat_btn_record_slide_view);
        recordCancelMessage = (TextView) view.findViewById(R.id.chat_btn_record_cancel_info);
        txtRecordTime = (TextView) view.findViewById(R.id.txt_record_time);
        btnScrollToBottom = (FloatingActionButton) view.findViewById(R.id.btn_scroll_bottom);
        // Starts hidden without animation. Code outside this class decides when it appears.
        btnScrollToBottom.hide(false);

        btnScrollToBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollListViewToBottom();
                // A zero-distance smooth scroll stops any fling in progress, so the posted jump to
                // the last row is not overridden by leftover momentum.
                listView.smoothScrollBy(0, 0);
            }
        });

        btnToolDelete = (ImageButton) view.findViewById(R.id.btn_tool_delete);
        btnToolShare = (ImageButton) view.findViewById(R.id.btn_tool_share);
        btnToolCopy = (ImageButton) view.findViewById(R.id.btn_tool_copy);
        btnToolForward = (ImageButton) view.findViewById(R.id.btn_tool_forward);
        btnToolInfo = (ImageButton) view.findViewById(R.id.btn_tool_info);

        // Asks for confirmation with singular or plural wording; for example, three selected
        // messages produce a count of 3 in the prompt. On confirm, it deletes local media files,
        // removes database rows, reports the deletion, reloads and clears the selection.
        btnToolDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                String title;
                if (selectedMessages.size() > 1) {
                    message = String.format("Deseja realmente excluir as %d mensagens selecionadas?", selectedMessages.size());
                    title = "Excluir mensagens";
                } else {
                    title = "Excluir mensagem";
                    message = "Deseja realmente excluir a mensagem selecionada?";
                }
                mAlertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (ChatMessage message : selectedMessages) {
                                    // Local files are deleted only for media this device has,
                                    // meaning sent by the user or downloaded. Every selected
                                    // message, media or not, is removed from the database by seq.
                                    if (message.isMyMessage() || message.wasDownloaded()) {
                                        NotificationParams.NotificationMediaType type = NotificationParams.NotificationMediaType.fromInt(message.getType());
                                        switch (type) {
                                            case NOTIFICATION_MEDIA_TYPE_IMAGE:
                                            case NOTIFICATION_MEDIA_TYPE_AUDIO:
                                            case NOTIFICATION_MEDIA_TYPE_VIDEO:
                                            case NOTIFICATION_MEDIA_TYPE_FILE:
                                                ChatUtils.safeDeleteMediaFile(getActivity(), message.getMediaUri());
                                                break;
                                        }
                                    }
                                    MyDatabaseHelper.getInstance().removePrivateMessage(message.getSeq());
                                }
                                // Must run before clearSelection, since clearSelection empties the
                                // same list that is passed here.
                                mAppController.onDeletePrivateMessages(target, selectedMessages, false);
                                loadMessages(false, true);
                                Log.d("CHATLOG", "btnToolDelete.setOnClickListener");
                                clearSelection();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        btnToolShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMessages.size() == 1) {
                    ChatMessage message = selectedMessages.get(0);
                    if (message.isMyMessage() || message.wasDownloaded()) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType(FileUtils.getMimeType(getContext(), Uri.parse("file://" + message.getMediaUri())));
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + message.getMediaUri()));
                        startActivity(Intent.createChooser(sharingIntent, "Compartilhar"));
                    } else {
                        mAlertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Download necessário")
                                .setMessage("É necessário efetuar o download deste item antes de compartilhar.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();

                    }
                }
                clearSelection();
            }
        });

        // One message copies its bare text. Several messages copy "sender: text" lines, each
        // ending in "\n\r", in timestamp order. For example, two messages give "ana: hi\n\rbia:
        // ok\n\r".
        btnToolCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (selectedMessages.size() == 1) {
                    ChatMessage message = selectedMessages.get(0);
                    ClipData clip = ClipData.newPlainText(getActivity().getString(R.string.app_name), message.getMessage());
                    clipboard.setPrimaryClip(clip);
                } else {
                    String text = "";
                    for (ChatMessage message : selectedMessages) {
                        text = text.concat(message.getSender()).concat(": ").concat(message.getMessage()).concat("\n\r");
                    }
                    ClipData clip = ClipData.newPlainText(getActivity().getString(R.string.app_name), text);
                    clipboard.setPrimaryClip(clip);
                }
                clearSelection();
            }
        });

        // Opens delivery status for a single selected group message, passing its target as the
        // group id and its seq. Selection is cleared either way.
        btnToolInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMessages.size() == 1) {
                    ChatMessage message = selectedMessages.get(0);
                    Intent intent = new Intent(getContext(), MyGroupMessageStatusActivity.class);
                    intent.putExtra("groupid", message.getTargetUser());
                    intent.putExtra("seq", message.getSeq());
                    startActivity(intent);
                }
                clearSelection();
            }
        });

        // Forwarding is refused when any selected media message is neither the user's own nor
        // downloaded, because its file is not on the device. Otherwise a user chooser opens, and
        // the selection stays alive until the REQUEST_FORWARD_USER result is handled.
        btnToolForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMessages.size() > 0) {
                    boolean forward = true;
                    for (ChatMessage message : selectedMessages) {
                        if ((message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal() ||
                                message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal() ||
                                message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal() ||
                                message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal()) &&
                                !message.isMyMessage() && !message.wasDownloaded()) {
                            forward = false;
                            break;
                        }
                    }
                    if (forward) {
                        Intent intent = new Intent(getActivity(), MyUserListActivity.class);
                        intent.putExtra("EXTRA_TYPE", 5);
                        intent.putExtra("ACTION_CHOSE", true);
                        startActivityForResult(intent, REQUEST_FORWARD_USER);
                    } else {
                        mAlertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Download necessário")
                                .setMessage("É necessário efetuar o download deste item antes de compartilhar.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        });

        // Each attachment button closes the panel whether or not chatEnabled lets the action run.
        mBtnAttachCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatEnabled) {
                    openCamera();
                }
                attachmentsView.setVisibility(View.GONE);
            }
        });
        mBtnAttachVideoCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatEnabled) {
                    openVideoCamera();
                }
                attachmentsView.setVisibility(View.GONE);
            }
        });
        mBtnAttachAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsView.setVisibility(View.GONE);
                if (chatEnabled) {
                    // Lets the user pick from the device audio library. The result is resolved to
                    // a file path in onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    try {
                        startActivityForResult(intent, REQUEST_PICK_AUDIO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Asks for a PDF through any openable-content picker. If no app can handle the intent, the
        // resulting exception shows a dialog with a linkified message about installing a file
        // manager.
        mBtnAttachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsView.setVisibility(View.GONE);
                if (chatEnabled) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/pdf");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(
                                Intent.createChooser(intent, "Selecione um arquivo PDF"),
                                REQUEST_PICK_FILE);
                    } catch (Exception e) {
                        TextView link = new TextView(getContext());
                        final SpannableString s =
                                new SpannableString("Instale um aplicativo gerenciador de arquivos para selecionar o documento a ser enviado. " +
                                        "https://play.google.com/store/search?q=file%20explorer");
                        Linkify.addLinks(s, Linkify.WEB_URLS);
                        link.setText(s);
                        link.setMovementMethod(LinkMovementMethod.getInstance());

                        LinearLayout container = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Converts 16 dp to pixels. At density 2.0 the margin is 32 px.
                        int margin = (int) (16 * getResources().getDisplayMetrics().density);
                        lp.setMargins(margin, margin, margin, margin);
                        container.addView(link, lp);
                        mAlertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Gerenciador de arquivos não encontrado")
                                .setView(container)
                                .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }
        });
        mBtnAttachContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatEnabled) {
                    // Opens the user chooser in pick mode. The chosen nick comes back under
                    // REQUEST_PICK_CONTACT.
                    Intent contactIntent = new Intent(getContext(), MyUserListActivity.class);
                    contactIntent.putExtra("ACTION_CHOSE", true);
                    contactIntent.putExtra("EXTRA_TYPE", 1);
                    startActivityForResult(contactIntent, REQUEST_PICK_CONTACT);
                }
                attachmentsView.setVisibility(View.GONE);
            }
        });
        btnAttachLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatEnabled) {
                    getLocation();
                }
                attachmentsView.setVisibility(View.GONE);
            }
        });
        mBtnAttachGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsView.setVisibility(View.GONE);
                if (chatEnabled) {
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    // Both choices launch the same picker with REQUEST_PICK_IMAGE and differ only
                    // in the mime extra, so onActivityResult tells image from video by the mime
                    // extra on the result.
                    mAlertDialog = new AlertDialog.Builder(getActivity()).setItems(new String[]{"Selecionar imagem", "Selecionar vídeo"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getContext(), MyImageViewActivity.class);
                            intent.putExtra("REQUEST_PICK_IMAGE", true);
                            switch (which) {
                                case 0:
                                    intent.putExtra("mime", "image/*");
                                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                                    dialog.dismiss();
                                    break;
                                case 1:
                                    intent.putExtra("mime", "video/*");
                                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    }).show();
                }
            }
        });
        btnAttachClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsView.setVisibility(View.GONE);
            }
        });

        // Press and hold to record. Touch-down records the start X, stops playback, schedules the
        // start after 600 ms, takes audio focus, and locks tab paging in the video activity.
        // Release or cancel removes a pending start and calls sendRecord. Dragging left far enough
        // cancels; otherwise the slide view follows the finger.
        btnRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (chatEnabled) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.d("LOGAUDIORECORD", "onTouch: ACTION_DOWN");
                        startX = event.getRawX();
                        stopMediaPlayer();
                        recordHandler.postDelayed(startRecordRunnable, 600);
                        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        // Exact class-name match, so the cast to VideoActivityInterface happens
                        // only for MyVideoActivity itself.
                        if (getActivity().getClass().getName().equalsIgnoreCase(MyVideoActivity.class.getName())) {
                            VideoActivityInterface videoActivityInterface = (VideoActivityInterface) getActivity();
                            videoActivityInterface.lockTabPaging();
                        }
                    } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        Log.d("LOGAUDIORECORD", "onTouch: ACTION_UP | ACTION_CANCEL");
                        startX = 0;
                        recordHandler.removeCallbacks(startRecordRunnable);
                        // Also runs when the recorder never started, because sendRecord then just
                        // releases audio focus and resumes audio input.
                        sendRecord();
                        if (getActivity().getClass().getName().equalsIgnoreCase(MyVideoActivity.class.getName())) {
                            VideoActivityInterface videoActivityInterface = (VideoActivityInterface) getActivity();
                            videoActivityInterface.unlockTabPaging();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (isRecording) {
                            float currX = event.getRawX();
                            float diff = startX - currX;
                            // Dragging to the right of the start point counts as no slide.
                            if (diff < 0) {
                                diff = 0;
                            }
                            Display display = getActivity().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            int width = (int) (size.x / metrics.density);
                            // The cancel distance is the screen width minus 240 dp. For example,
                            // on a 360 dp wide screen at density 3, a 400 px drag is about 133 dp,
                            // which is more than 120, so the recording is cancelled. Cancelling
                            // resets startX, and the later release finds isRecording false.
                            if (diff / metrics.density > width - 240) {
                                Log.d("LOGAUDIORECORD", "onTouch: ACTION_MOVE slide to cancel");
                                startX = 0;
                                cancelRecord();
                                return true;
                            }
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideRecordView.getLayoutParams();
                            // The margin is the raw pixel distance, so the slide view moves
                            // exactly with the finger.
                            params.rightMargin = (int) diff;
                            slideRecordView.setLayoutParams(params);
                        }
                    }
                    // Forwarding the event keeps the button's pressed visuals. When chatEnabled is
                    // false the listener still returns true, so touches are consumed with no
                    // effect.
                    v.onTouchEvent(event);
                }
                return true;
            }
        });

        chatView = view.findViewById(R.id.send_message_panel);
        chatToolbarView = view.findViewById(R.id.chat_toolbar);
        ImageButton btnToolBack = (ImageButton) view.findViewById(R.id.btn_tool_back);
        txtToolTitle = (TextView) view.findViewById(R.id.txt_tool_title);
        btnToolBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        attachmentsView = view.findViewById(R.id.attachments_panel);
        // Tapping the panel outside its buttons closes it.
        attachmentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsView.setVisibility(View.GONE);
            }
        });

        inputChoseView = view.findViewById(R.id.input_chose_view);
        openGraphView = view.findViewById(R.id.open_graph_panel);
        openGraphTitle = (TextView) view.findViewById(R.id.og_title);
        openGraphSiteUrl = (TextView) view.findViewById(R.id.og_link);
        openGraphImage = (SimpleDraweeView) view.findViewById(R.id.og_image);
        btnCloseOpenGraphView = (ImageButton) view.findViewById(R.id.btn_close_open_graph_view);
        // Dismissing a preview forgets lastUrlFound, so the next debounce that sees the same URL
        // requests it again.
        btnCloseOpenGraphView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGraphView.setVisibility(View.GONE);
                lastUrlFound = null;
                ogEnabled = false;
            }
        });

        // Non-empty text swaps the camera and record buttons for send, reports typing, restarts
        // the one-second debounce and closes the attachment panel. Empty text puts the buttons
        // back only when attachments are enabled, and resets the preview. For example, typing "hi"
        // quickly calls startTyping twice but getTypingUrl only once, one second after the last
        // letter.
        if (txtMessage != null) {
            // chatEnabled is applied once, as it stands when the view is built.
            txtMessage.setEnabled(chatEnabled);
            txtMessage.setClickable(chatEnabled);
            txtMessage.requestFocus();
            txtMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        btnTakePhoto.setVisibility(View.GONE);
                        btnRecord.setVisibility(View.GONE);
                        btnSend.setVisibility(View.VISIBLE);
                        // Called on every non-empty change, so the subclass receives one call per
                        // keystroke, not per typing burst.
                        startTyping();
                        Log.d("OGLOG", "onTextChanged");
                        typingTimerHandler.removeCallbacks(stopTypingRunnable);
                        typingTimerHandler.postDelayed(stopTypingRunnable, 1000);
                        attachmentsView.setVisibility(View.GONE);
                    } else {
                        if (attachmentsEnabled) {
                            btnTakePhoto.setVisibility(View.VISIBLE);
                            btnRecord.setVisibility(View.VISIBLE);
                            btnSend.setVisibility(View.GONE);
                        }
                        openGraphView.setVisibility(View.GONE);
                        lastUrlFound = null;
                        ogEnabled = false;
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        if (btnSend != null) {
            btnSend.setEnabled(chatEnabled);
            btnSend.setClickable(chatEnabled);
        }
        // The keyboard stays hidden on entry, and the window resizes when it opens so the input
        // panel stays above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        convList.clear();
        return view;
    }

    /**
     * Lets the message decide what a tap does, with this fragment as its callback target.
     */
    private void onClick(ChatMessage chatMessage, View view) {
        chatMessage.onClick(getContext(), this, view);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CHATLOG", "BaseChatFragonResume");
        if (!firstResume && !selectionMode) {
            reload();
        }
        firstResume = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mAppController.getCurrentActivity() != null) {
                if (mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyImageViewActivity.class.getCanonicalName())) {
                    Bundle extras = mAppController.getCurrentActivity().getIntent().getExtras();
                    if (extras != null) {
                        String mime = extras.getString("mime", "image/jpeg");
                        if (mime.startsWith("video")) {
                            stopMediaPlayer();
                        }
                    } else {
                        stopMediaPlayer();
                    }

                } else {
                    stopMediaPlayer();
                }
            } else {
                stopMediaPlayer();
            }
        } catch (Exception ex) {
            stopMediaPlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMediaPlayer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_PICK_IMAGE) {
                    if (data == null) {
                        return;
                    }
                    Uri selectedImage = data.getData();
                    String mime = data.getStringExtra("mime");
                    if (mime == null) {
                        return;
                    }
                    if (mime.startsWith("image")) {
                        // Gallery images are resized to at most 1280 by 1280 before sending, using
                        // the nick for the new file.
                        String path = FileUtils.saveResizedImage(getContext(), selectedImage.getPath(), 1280, 1280, nickName);
                        sendImageMessage(path);
                    } else if (mime.startsWith("video")) {
                        // Videos go through decodeAndSendVideo, which accepts only "video/mp4".
                        decodeAndSendVideo(data);
                    } else {
                        mAlertDialog = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.unsuported_video_format_title)
                                .setMessage(R.string.unsuported_video_format_msg)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else if (requestCode == REQUEST_TAKE_PHOTO) {
                    if (lastPicturePath != null) {
                        // The camera wrote full-size into lastPicturePath. A resized copy is sent,
                        // and the temporary original is deleted afterwards.
                        String path = FileUtils.saveResizedImage(getContext(), lastPicturePath, 1280, 1280, nickName);
                        sendImageMessage(path);
                        try {
                            new File(lastPicturePath).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_PICK_AUDIO) {
            if (resultCode == Activity.RESULT_OK) {
                // Resolves the picked audio item to its file path through the MediaStore DATA
                // column, then sends it as a non-recorded audio file.
                Uri contentUri = data.getData();
                String[] projection = {MediaStore.Audio.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, null);
                cursor.moveToFirst();
                String path = cursor.getString(cursor.getColumnIndex(projection[0]));
                cursor.close();
                sendAudioFile(path, false);
            }
        } else if (requestCode == REQUEST_TAKE_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera capture result has no mime extra, so it is tagged mp4 to pass
                // decodeAndSendVideo's check.
                data.putExtra("mime", "video/mp4");
                decodeAndSendVideo(data);
            }
        } else if (requestCode == REQUEST_PICK_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only content the resolver reports as "application/pdf" is accepted. The picked
                // item is copied through a temporary file into the app's own path and sent from
                // there. Any error shows the same "PDF only" dialog as a wrong type does.
                String mime = null;
                try {
                    mime = getContext().getContentResolver().getType(data.getData());
                } catch (Exception ignored) {
                }
                if (mime != null && mime.equalsIgnoreCase("application/pdf")) {
                    try {
                        String fileName = FileUtils.getFileName(getContext(), data.getData());
                        String path = FileUtils.createPath(getContext(), mime, fileName);
                        File dest = new File(path);
                        FileUtils.copyFile(FileUtils.createTempFileFromUri(getContext(), data.getData(), fileName), dest);
                        sendFile(dest.getPath());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mAlertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Arquivo inválido")
                                .setMessage("Somente documentos no formato PDF são suportados.")
                                .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    mAlertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Arquivo inválido")
                            .setMessage("Somente documentos no formato PDF são suportados.")
                            .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        } else if (requestCode == REQUEST_PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                String nick = null;
                // A result without a nick sends nothing.
                if (data.hasExtra("nick")) {
                    nick = data.getStringExtra("nick");
                }
                if (nick != null) {
                    sendContact(nick);
                }
            }
        } else if (requestCode == REQUEST_FORWARD_USER) {
            if (resultCode == Activity.RESULT_OK) {
                // Forwards each selected message as a copy retargeted at the chosen nick, in
                // timestamp order. sendMessage restamps sender, direction and status. The host
                // activity is then asked to open the conversation with that nick, and failures of
                // that step are only logged.
                String nick = data.getStringExtra("nick");
                data.getStringExtra("name");
                boolean isGroup = data.getBooleanExtra("IS_GROUP", false);
                if (nick == null || nick.isEmpty()) {
                    return;
                }
                for (ChatMessage message : selectedMessages) {
                    NotificationParams.NotificationMediaType.fromInt(message.getType());
                    ChatMessage duplicatedMessage = ChatMessage.createCopy(message);
                    duplicatedMessage.setGroupMessage(isGroup);
                    duplicatedMessage.setTargetUser(nick);
                    sendMessage(duplicatedMessage);
                }
                try {
                    ((MyBaseActivity) getActivity()).onCreatePrivateMessage(nick, isGroup);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            clearSelection();
        } else if (requestCode == REQUEST_MARKET_PLACE_ATTACH) {
            if (resultCode == Activity.RESULT_OK) {
                // The marketplace returns a JSON object that must hold name, href, price and
                // image. A missing key throws JSONException, which is logged, and nothing is sent.
                String data1 = data.getStringExtra("data");
                if (data1 != null) {
                    try {
                        JSONObject proposal = new JSONObject(data1);
                        sendProposal(proposal.getString("name"), proposal.getString("href"), proposal.getString("price"), proposal.getString("image"));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Accepts only "video/mp4" and hands the Uri to FileUtils.decodeVideo. The callback sends
     * whatever path comes back in the message bundle, so a result without a path sends nothing.
     * Other types show the unsupported-format dialog.
     */
    protected void decodeAndSendVideo(Intent data) {
        String mime = data.getStringExtra("mime");
        if (mime != null && mime.equalsIgnoreCase("video/mp4")) {
            Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    String path = msg.getData().getString("path");
                    msg.getData().getBoolean("decoded");
                    if (path != null) {
                        sendVideoFile(path);
                    }
                    return false;
                }
            };
            FileUtils.decodeVideo(getContext(), data.getData(), callback, 4, 1500000, 24);
        } else {
            mAlertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.unsuported_video_format_title)
                    .setMessage(R.string.unsuported_video_format_msg)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void showProfile(String nick) {
        if (mAppController.getAppSettings().isGlass()) {
            return;
        }
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root, ProfileFragment.newInstance(nick, false)).addToBackStack("profile_fragment").commit();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromInputMethod(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * The parameter shadows the field, so the dialog names whoever the caller passes, not
     * necessarily the current target. Any previous dialog is dismissed first.
     */
    protected void showErrorDialogDialog(String target) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        String msg = String.format("Desculpe, este arquivo parece não estar disponível." +
                " Por favor, solicite a %s para reenviá-lo", target);
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Falha no Download")
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Single exit for outgoing messages. It stamps the user's nick as sender and marks the message
     * as sent. Non-channel messages are saved; channel messages get sourceId and seq from the
     * current time in milliseconds. All messages are then marked SENDING, appended to the list,
     * and handed to AppController. Sender and direction are set before save so the stored record
     * has them.
     */
    protected void sendMessage(ChatMessage chatMessage) {
        chatMessage.setSender(mAppController.getAppSettings().getUserInfo().getNick());
        chatMessage.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
        if (!chatMessage.isChannelMessage()) {
            chatMessage.save();
        } else {
            chatMessage.setSourceId(AppController.getInstance().getCurrentTimeMillis());
            chatMessage.setSeq(chatMessage.getSourceId());
            try {
                // For channels on non-glass devices with channel notifications off, channel
                // activity is refreshed with the default period. The host activity must implement
                // VideoActivityInterface, and a failed cast is only logged.
                if (!mAppController.getAppSettings().isGlass() && (!mAppController.getChannelData().isNotificationEnabled())) {
                    mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(),
                            AppSettings.CHANNEL_ACTIVITY_DEFAULT_PERIOD, ((VideoActivityInterface) getActivity()).getResponseListener());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        chatMessage.setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal());
        setMessage(chatMessage);
        mAppController.sendChatMessage(chatMessage);
    }

    /**
     * A null or empty path sends nothing. The file name becomes the message text, and the size is
     * truncated to int.
     */
    protected void sendImageMessage(String path) {
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            ChatMessage message = new ChatMessage.Builder()
                    .setTargetUser(target)
                    .setGroupMessage(isGroup)
                    .setChannelMessage(isChannel)
                    .setMediaUri(path)
                    .setMediaSize((int) file.length())
                    .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal())
                    .setWasDownloaded(true)
                    .setMessage(file.getName())
                    .build();
            sendMessage(message);
        }
    }

    /**
     * Copies the video into the app's video directory as nick_millis.mp4 unless it already lives
     * there, then sends it with its duration. For example, nick "ana" at time 123456 gives
     * "ana_123456.mp4". A failed copy aborts without sending.
     */
    protected void sendVideoFile(String path) {
        File file = new File(path);
        String outputDirPath = FileUtils.getVideoExternalPath(AppController.getInstance().getContext());
        File outputDir = new File(outputDirPath);
        outputDir.mkdirs();
        String name = String.format("%s_%d.%s", nickName, AppController.getInstance().getCurrentTimeMillis(), "mp4");

        File outFile = new File(outputDir, name);

        if (!path.startsWith(outputDirPath)) {
            try {
                FileUtils.copyFile(file, outFile);
                // The source is deleted after copying only when its path contains the transcode
                // marker. Other originals are left in place.
                if (file.getAbsolutePath().contains("myiptv_transcode_file")) {
                    file.delete();
                }
                file = outFile;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        int duration = FileUtils.getMediaDuration(AppController.getInstance().getContext(), file);
        ChatMessage message = new ChatMessage.Builder()
                .setTargetUser(target)
                .setGroupMessage(isGroup)
                .setChannelMessage(isChannel)
                .setMediaUri(file.getPath())
                .setMediaSize((int) file.length())
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal())
                .setMediaDuration(duration)
                .setWasDownloaded(true)
                .setMessage(file.getName())
                .build();
        sendMessage(message);
    }

    /**
     * Same copy-then-send flow as video, but the extension is derived from the MIME type guessed
     * from the file name. Recorded voice notes are already written into the audio directory, so
     * they are sent in place with the recorded flag set.
     */
    protected void sendAudioFile(String path, boolean isRecording) {
        File file = new File(path);
        String type = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        String outputDirPath = FileUtils.getAudioExternalPath(AppController.getInstance().getContext());
        File outputDir = new File(outputDirPath);
        outputDir.mkdirs();
        String name = String.format("%s_%d.%s", nickName, AppController.getInstance().getCurrentTimeMillis(), extension);

        File outFile = new File(outputDir, name);

        if (!path.startsWith(outputDirPath)) {
            try {
                FileUtils.copyFile(file, outFile);
                file = outFile;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        int duration = FileUtils.getMediaDuration(AppController.getInstance().getContext(), file);
        ChatMessage message = new ChatMessage.Builder()
                .setTargetUser(target)
                .setGroupMessage(isGroup)
                .setChannelMessage(isChannel)
                .setMediaUri(file.getPath())
                .setMediaSize((int) file.length())
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal())
                .setRecorded(isRecording)
                .setMediaDuration(duration)
                .setWasDownloaded(true)
                .setMessage(file.getName())
                .build();
        sendMessage(message);
    }

    /**
     * Builds the destination with createPath from the guessed MIME type and the file name with its
     * extension removed. For example, "report.pdf" is passed as "report". The copy is skipped when
     * the file is already under the app's root external path.
     */
    protected void sendFile(String path) {
        File file = new File(path);
        String type = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        String outFilePath = FileUtils.createPath(getContext(), type, file.getName().replace("." + extension, ""));
        File outFile = new File(outFilePath);

        if (!path.startsWith(FileUtils.getRootExternalPath(AppController.getInstance().getContext()))) {
            try {
                FileUtils.copyFile(file, outFile);
                file = outFile;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        ChatMessage message = new ChatMessage.Builder()
                .setTargetUser(target)
                .setGroupMessage(isGroup)
                .setChannelMessage(isChannel)
                .setMediaUri(file.getPath())
                .setMediaSize((int) file.length())
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal())
                .setWasDownloaded(true)
                .setMessage(file.getName())
                .build();
        sendMessage(message);
    }

    /**
     * The message text is "Contact=" plus the nick, the thumb field holds the nick, and the media
     * field holds the user name the database returns for that nick.
     */
    protected void sendContact(String nick) {
        String msisdn = MyDatabaseHelper.getInstance().getUserName(nick);
        ChatMessage message = new ChatMessage.Builder()
                .setMessage("Contact=" + nick)
                .setMediaThumbUri(nick)
                .setMediaUri(msisdn)
                .setTargetUser(target)
                .setGroupMessage(isGroup)
                .setChannelMessage(isChannel)
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_CONTACT.ordinal())
                .build();
        sendMessage(message);
    }

    /**
     * The proposal's link and price go in dedicated fields, and the image URL goes in the thumb
     * field.
     */
    protected void sendProposal(String name, String href, String price, String image) {
        ChatMessage message = new ChatMessage.Builder()
                .setMessage(name)
                .setProposalHref(href)
                .setProposalPrice(price)
                .setMediaThumbUri(image)
                .setTargetUser(target)
                .setGroupMessage(isGroup)
                .setChannelMessage(isChannel)
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_PROPOSAL.ordinal())
                .build();
        sendMessage(message);
    }

    /**
     * The placeholder is stored both as the text and as optional text 1, and the input type goes
     * in optional text 3.
     */
    protected void sendInputText(String placeholder, String inputType) {
        ChatMessage message = new ChatMessage.Builder()
                .setMessage(placeholder)
                .setOptionalText1(placeholder)
                .setOptionalText3(inputType)
                .setTargetUser(target)
                .setGroupMessage(isGroup)
                .setChannelMessage(isChannel)
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_TEXT.ordinal())
                .build();
        sendMessage(message);
    }

    /**
     * Longitude comes first in the text. For example, latitude -23.5 and longitude -46.6 give
     * "location=-46.6:-23.5".
     */
    protected void sendLocationMessage(double latitude, double longitude) {
        ChatMessage message = new ChatMessage.Builder()
                .setMessage("location=" + longitude + ":" + latitude)
                .setTargetUser(target)
                .setGroupMessage(isGroup)
                .setChannelMessage(isChannel)
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LOCATION.ordinal())
                .build();
        sendMessage(message);
    }

    /**
     * Launches only when some app handles image capture. The temp JPEG lives in the app's external
     * files directory, and its path is remembered for the result. If the file cannot be created,
     * nothing is launched.
     */
    protected void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File photoFile = null;
            try {
                photoFile = File.createTempFile("take_photo_" + timeStamp, ".jpg", getActivity().getExternalFilesDir(null));
                lastPicturePath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No output file is given, so the capture app returns the video Uri in the result data, which
     * decodeAndSendVideo reads.
     */
    protected void openVideoCamera() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                startActivityForResult(takeVideoIntent, REQUEST_TAKE_VIDEO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a voice note 600 ms after the press. A second call while recording does nothing. It
     * pauses the app's audio input, takes focus, shows the recording UI, and records mono AAC in
     * MPEG-4 at 32 kHz and 32 kbps into nick_timestamp.m4a in the audio directory.
     */
    protected void startRecord() {
        if (isRecording) {
            return;
        }
        mAppController.pauseAudioInput();
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Set before prepare so that, if prepare or start throws, cancelRecord passes its guard
        // and tears the UI and focus back down.
        isRecording = true;
        recordView.setVisibility(View.VISIBLE);
        recordView.setKeepScreenOn(true);
        recordCancelMessage.setVisibility(View.VISIBLE);
        Log.d("LOGAUDIORECORD", "startRecord");
        recorder = new MediaRecorder();
        // The ContentValues only carries the file title used to build the output path.
        ContentValues values = new ContentValues(3);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        values.put(MediaStore.Audio.Media.TITLE, nickName + "_" + timeStamp + ".m4a");
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(32000);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(32000);
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e("LOGAUDIORECORD", "OnErrorListener: what: " + what + " - extra: " + extra);
            }
        });
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.i("LOGAUDIORECORD", "OnInfoListener: what: " + what + " - extra: " + extra);
            }
        });
        String outputDirPath = FileUtils.getAudioExternalPath(AppController.getInstance().getContext());
        File outputDir = new File(outputDirPath);
        outputDir.mkdirs();
        lastAudioFilePath = outputDirPath + "/" + values.get(MediaStore.Audio.Media.TITLE);
        recorder.setOutputFile(lastAudioFilePath);
        try {
            recorder.prepare();
            recorder.start();
            startRecordTime = AppController.getInstance().getCurrentTimeMillis();
            recordHandler.post(recordRunnable);
            // A successful start clears the flag left by an earlier cancel, so stopRecord will
            // stop and release this recorder.
            recordCanceled = false;
        } catch (Exception ex) {
            Log.e("LOGAUDIORECORD", "Exception: " + ex.getMessage());
            ex.printStackTrace();
            cancelRecord();
        }

    }

    protected MediaRecorder recorder;

    /**
     * Tears down the recording UI, resets the slide offset, and unless already cancelled stops the
     * timer and stops and releases the recorder. A stop that throws is logged, and release still
     * runs. Focus and audio input are always given back. Synchronized with cancelRecord and
     * sendRecord.
     */
    protected synchronized void stopRecord() {
        Log.d("LOGAUDIORECORD", "stopRecord");
        if (!isRecording) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideRecordView.getLayoutParams();
        params.rightMargin = 0;
        slideRecordView.setLayoutParams(params);
        recordView.setVisibility(View.GONE);
        recordView.setKeepScreenOn(false);
        recordCancelMessage.setVisibility(View.GONE);
        if (!recordCanceled) {
            recordHandler.removeCallbacks(recordRunnable);
            try {
                recorder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    recorder.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        isRecording = false;
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        mAppController.resumeAudioInput();
    }

    /**
     * Stops first, while recordCanceled is still false, so the recorder is stopped and released.
     * Only then is the flag set and the partial file deleted.
     */
    protected synchronized void cancelRecord() {
        Log.d("LOGAUDIORECORD", "cancelRecord");
        if (!isRecording) {
            return;
        }
        stopRecord();
        recordCanceled = true;
        try {
            new File(lastAudioFilePath).delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * A press shorter than 600 ms never started recording, so only focus and audio input are
     * released. A recording under one second is discarded. For example, holding for 1.4 s starts
     * recording at 0.6 s and gives 0.8 s of audio, which is cancelled. Otherwise the recorder is
     * stopped before sending so the file is complete.
     */
    protected synchronized void sendRecord() {
        Log.d("LOGAUDIORECORD", "sendRecord");
        if (!isRecording) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            mAppController.resumeAudioInput();
            return;
        }
        // Recordings shorter than one second are discarded
        if (AppController.getInstance().getCurrentTimeMillis() - startRecordTime < 1000) {
            cancelRecord();
            return;
        }
        stopRecord();
        sendAudioFile(lastAudioFilePath, true);
    }

    /**
     * The one player for voice messages. It is replaced on each new start and set to null when the
     * player reports it has stopped.
     */
    protected AudioPlayer currentAudioPlayer;

    /**
     * The message and row now playing, kept so that onProximityChange can rebuild the player for
     * them.
     */
    ChatMessage currentAudioMessage = null;
    ChatMessage.ChatViewHolder currentAudioHolder = null;
    /**
     * Audio mode saved at playback start and restored by stop and pause.
     */
    int lastAudioMode = AudioManager.MODE_NORMAL;

    @Override
    public void startMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder holder) {
        Log.d("LOGAUDIOPLAYER2", "startMediaPlayer");
        if (currentAudioMessage != null && currentAudioMessage.getSeq() == chatMessage.getSeq() && currentAudioPlayer != null && currentAudioPlayer.isPlaying()) {
            pauseMediaPlayer(chatMessage, holder);
            return;
        }
        currentAudioMessage = chatMessage;
        currentAudioHolder = holder;
        if (currentAudioHolder != null && currentAudioHolder.rootView != null) {
            currentAudioHolder.rootView.setKeepScreenOn(true);
        }
        lastAudioMode = audioManager.getMode();
        if (mAppController.forceCommunicationMode()) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.MODE_NORMAL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        audioManager.setSpeakerphoneOn(true);
        if (currentAudioPlayer != null) {
            currentAudioPlayer.clear();
            currentAudioPlayer = null;
            // Without Bluetooth A2DP, the proximity sensor is toggled around the player swap, but
            // only when hosted by MyPrivateMessageActivity.
            if (!audioManager.isBluetoothA2dpOn()) {
                try {
                    if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                        ((MyPrivateMessageActivity) getActivity()).unregisterProximitySensor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        currentAudioPlayer = new AudioPlayer(getActivity(), this, mAppController.forceCommunicationMode() ? AudioManager.MODE_NORMAL : AudioManager.STREAM_MUSIC, chatMessage, holder.progress, holder.btnPlay, holder.duration);
        if (!audioManager.isBluetoothA2dpOn()) {
            try {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                    ((MyPrivateMessageActivity) getActivity()).registerProximitySensor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stopMediaPlayer() {
        Log.d("LOGAUDIOPLAYER2", "stopMediaPlayer");
        if (currentAudioHolder != null && currentAudioHolder.rootView != null) {
            currentAudioHolder.rootView.setKeepScreenOn(false);
        }
        if (currentAudioPlayer != null) {
            currentAudioPlayer.clear();
        }
        if (!audioManager.isBluetoothA2dpOn()) {
            try {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                    ((MyPrivateMessageActivity) getActivity()).unregisterProximitySensor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (mAppController.getAppSettings().isGlass()) {
                if (getActivity().getClass().getName().equalsIgnoreCase(Class.forName("tv.ip.my.activities.GlassVideoActivity").getName())) {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
            } else {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyVideoActivity.class.getName())) {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        audioManager.setMode(lastAudioMode);
    }

    @Override
    public void resumeMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder holder) {
        Log.d("LOGAUDIOPLAYER2", "resumeMediaPlayer");
        if (currentAudioHolder != null && currentAudioHolder.rootView != null) {
            currentAudioHolder.rootView.setKeepScreenOn(true);
        }
        if (mAppController.forceCommunicationMode()) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.MODE_NORMAL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        if (currentAudioPlayer != null) {
            currentAudioPlayer.resume();
        }
        if (!audioManager.isBluetoothA2dpOn()) {
            try {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                    ((MyPrivateMessageActivity) getActivity()).registerProximitySensor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pauseMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder holder) {
        Log.d("LOGAUDIOPLAYER2", "pauseMediaPlayer");
        if (currentAudioHolder != null && currentAudioHolder.rootView != null) {
            currentAudioHolder.rootView.setKeepScreenOn(false);
        }
        if (currentAudioPlayer != null) {
            currentAudioPlayer.pause();
        }
        try {
            if (mAppController.getAppSettings().isGlass()) {
                if (getActivity().getClass().getName().equalsIgnoreCase(Class.forName("tv.ip.my.activities.GlassVideoActivity").getName())) {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
            } else {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyVideoActivity.class.getName())) {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        audioManager.setMode(lastAudioMode);
        if (!audioManager.isBluetoothA2dpOn()) {
            try {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                    ((MyPrivateMessageActivity) getActivity()).unregisterProximitySensor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides which toolbar actions fit the selection. Delete starts hidden in channels when the
     * user is not an operator, but later checks can show it again. With several messages: copy
     * when all are text or link, delete when all are the user's own, forward unless any is an
     * input choice or input text, never info or share. With one message, the rules follow below.
     */
    protected void setupToolbar() {
        if (selectedMessages.size() == 0) {
            return;
        }
        if (isChannel && !mAppController.isIAmOperator()) {
            btnToolDelete.setVisibility(View.GONE);
        } else {
            btnToolDelete.setVisibility(View.VISIBLE);
        }
        if (selectedMessages.size() > 1) {
            boolean allowCopy = true;
            boolean allowDelete = true;
            boolean allowForward = true;
            btnToolInfo.setVisibility(View.GONE);
            btnToolShare.setVisibility(View.GONE);
            btnToolCopy.setVisibility(View.GONE);
            btnToolForward.setVisibility(View.GONE);
            for (ChatMessage message : selectedMessages) {
                if (message.getType() != NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_NONE.ordinal() &&
                        message.getType() != NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LINK.ordinal()) {
                    allowCopy = false;
                }
                if (!message.isMyMessage()) {
                    allowDelete = false;
                }
                if (message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_CHOICE.ordinal() ||
                        message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_INPUT_TEXT.ordinal()) {
                    allowForward = false;
                }
            }
            if (allowCopy) {
                btnToolCopy.setVisibility(View.VISIBLE);
            }
            if (allowDelete) {
                btnToolDelete.setVisibility(View.VISIBLE);
            }
            if (allowForward) {
                btnToolForward.setVisibility(View.VISIBLE);
            }
        } else {
            btnToolInfo.setVisibility(View.GONE);
            btnToolShare.setVisibility(View.GONE);
            btnToolCopy.setVisibility(View.GONE);
            btnToolForward.setVisibility(View.GONE);
            // If the single entry is null, type value 0 is used for the switch.
            int selectedMessageType = selectedMessages.get(0) != null ? selectedMessages.get(0).getType() : 0;
            if (selectedMessages.get(0) != null && selectedMessages.get(0).isMyMessage()) {
                btnToolDelete.setVisibility(View.VISIBLE);
                // Info is offered only for the user's own group messages.
                if (selectedMessages.get(0).isGroupMessage()) {
                    btnToolInfo.setVisibility(View.VISIBLE);
                }
            }
            NotificationParams.NotificationMediaType type = NotificationParams.NotificationMediaType.fromInt(selectedMessageType);
            switch (type) {
                // NONE has no break and falls into LINK, so plain text also gets copy along with
                // forward.
                case NOTIFICATION_MEDIA_TYPE_NONE:
                    btnToolForward.setVisibility(View.VISIBLE);
                case NOTIFICATION_MEDIA_TYPE_LINK:
                    btnToolCopy.setVisibility(View.VISIBLE);
                    btnToolForward.setVisibility(View.VISIBLE);
                    break;
                // Media messages can be shared and forwarded; share itself checks again that the
                // file is on the device.
                case NOTIFICATION_MEDIA_TYPE_IMAGE:
                case NOTIFICATION_MEDIA_TYPE_AUDIO:
                case NOTIFICATION_MEDIA_TYPE_VIDEO:
                case NOTIFICATION_MEDIA_TYPE_FILE:
                    btnToolShare.setVisibility(View.VISIBLE);
                    btnToolForward.setVisibility(View.VISIBLE);
                    break;
                case NOTIFICATION_MEDIA_TYPE_CONTACT:
                case NOTIFICATION_MEDIA_TYPE_LOCATION:
                    btnToolForward.setVisibility(View.VISIBLE);
                    break;
            }

        }
    }

    @Override
    public void notifyDataSetChanged() {
        adp.notifyDataSetChanged();
    }

    @Override
    public boolean isSelectionModeActive() {
        return selectionMode;
    }

    @Override
    public boolean isMessageSelected(ChatMessage message) {
        return selectedMessages != null && selectedMessages.contains(message);
    }

    @Override
    public void selectMessage(int position, boolean select) {
        ChatMessage chatMessage = adp.getItem(position);
        if (select) {
            chatToolbarView.setVisibility(View.VISIBLE);
            ((MyBaseActivity) getActivity()).hideToolbar();
            selectionMode = true;
            // There is no duplicate check; selecting the same position twice adds the message
            // twice.
            selectedMessages.add(chatMessage);
        } else {
            if (selectedMessages.size() > 1) {
                if (selectedMessages.contains(chatMessage)) {
                    selectedMessages.remove(chatMessage);
                }
            } else {
                clearSelection();
            }
        }
        // Keeping the selection in timestamp order makes multi-copy text and forwarded copies
        // follow the conversation order.
        Collections.sort(selectedMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                if (o1.getTimestamp() < o2.getTimestamp()) {
                    return -1;
                } else if (o1.getTimestamp() > o2.getTimestamp()) {
                    return 1;
                }
                return 0;
            }
        });
        adp.notifyDataSetChanged();
        txtToolTitle.setVisibility(View.VISIBLE);
        txtToolTitle.setText(String.format("(%d)", selectedMessages.size()));
        setupToolbar();
    }

    /**
     * Returns the same flag as isSelectionModeActive.
     */
    public boolean isSelctionModeActive() {
        return selectionMode;
    }

    @Override
    public void onDlgInfoEventDismiss(DialogInfo dlg, boolean cancel) {

    }

    /**
     * Leaves selection mode: restores the activity toolbar, empties the list and redraws the rows
     * without their selected state.
     */
    public void clearSelection() {
        chatToolbarView.setVisibility(View.GONE);
        ((MyBaseActivity) getActivity()).showToolbar();
        selectionMode = false;
        selectedMessages.clear();
        adp.notifyDataSetChanged();
        txtToolTitle.setVisibility(View.GONE);
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return currentAudioPlayer;
    }

    @Override
    public void onStopMediaPlayer() {
        currentAudioPlayer = null;
    }

    /**
     * Acts only while a voice message is playing. Moving away from the ear, with communication
     * mode not forced, switches to normal mode and the loudspeaker, rebuilds the player on the
     * music stream at the same position, and pauses so playback resumes on the next tap. Moving
     * near, or any change when communication mode is forced, switches to communication mode with
     * the speaker off and rebuilds the player at the saved position.
     */
    public void onProximityChange(boolean near) {
        if (currentAudioPlayer == null || !currentAudioPlayer.isPlaying()) {
            return;
        }
        if (audioManager != null) {
            Log.i("AUDIOPROXIMITYLOG", "onProximityChange: near: " + near);
            if (!near && !mAppController.forceCommunicationMode()) {
                int position = currentAudioPlayer.getCurrentPositionMs();
                audioManager.abandonAudioFocus(audioFocusChangeListener);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                currentAudioPlayer.clear();

                // Rebuilding needs the remembered row's views, so currentAudioHolder must still be
                // set.
                currentAudioPlayer = new AudioPlayer(getActivity(), this, AudioManager.STREAM_MUSIC, currentAudioMessage, currentAudioHolder.progress, currentAudioHolder.btnPlay, currentAudioHolder.duration);
                audioManager.setSpeakerphoneOn(true);
                currentAudioPlayer.setCurrentPositionMs(position);

                pauseMediaPlayer(currentAudioMessage, currentAudioHolder);
            } else {
                int position = currentAudioPlayer.getCurrentPositionMs();
                audioManager.abandonAudioFocus(audioFocusChangeListener);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.MODE_NORMAL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                currentAudioPlayer.clear();

                currentAudioPlayer = new AudioPlayer(getActivity(), this, AudioManager.MODE_NORMAL, currentAudioMessage, currentAudioHolder.progress, currentAudioHolder.btnPlay, currentAudioHolder.duration);
                audioManager.setSpeakerphoneOn(false);
                currentAudioPlayer.setCurrentPositionMs(position);
            }
        }
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    @Override
    public void openWebView(String url) {
        openWebView(url, false, false);
    }

    /**
     * Links that start with the app's transmission, call or video call share prefixes open a
     * channel in the app. The channel is path segment 2, and with four segments, segment 3 is
     * stored as "last_password" in shared preferences. "/s/call" links enter audio-only with the
     * camera off; the others enable the camera. Any other URL, or any exception along the way,
     * opens MyWebViewActivity with the chat and invite flags.
     */
    protected void openWebView(String url, boolean enableChat, boolean enableInvite) {
        try {
            if (url.startsWith(getString(R.string.share_transmission_link)) || url.startsWith(getString(R.string.share_call_link)) ||
                    url.startsWith(getString(R.string.share_videocall_link))) {
                Uri uri = Uri.parse(url);
                List<String> pathSegments = uri.getPathSegments();
                String channel = "";
                // For example, the path /a/b/chan/pw has four segments, giving channel "chan" and
                // password "pw". /a/b/chan gives only the channel, and any other count leaves the
                // channel empty.
                if (pathSegments.size() == 4) {
                    channel = pathSegments.get(2);
                    String password = pathSegments.get(3);
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("last_password", password);
                    editor.apply();
                } else if (pathSegments.size() == 3) {
                    channel = pathSegments.get(2);
                }
                if (uri.toString().contains("/s/call")) {
                    AppController.getInstance().setCameraEnabled(false);
                    AppController.getInstance().setAudioOnly(true);
                } else {
                    AppController.getInstance().setCameraEnabled(true);
                    AppController.getInstance().setAudioOnly(false);
                }
                ((MyBaseActivity) getActivity()).requestEnterChannel(channel, channel);
                return;
            }
        } catch (Exception ignored) {
        }
        Intent intent;
        intent = new Intent(getContext(), MyWebViewActivity.class);
        intent.putExtra("href", url);
        intent.putExtra("enableChat", enableChat);
        intent.putExtra("enableInvite", enableInvite);
        startActivity(intent);
    }

    @Override
    public void openChannel(String channel) {
        if (channel == null || channel.isEmpty()) {
            return;
        }
        Log.d("CHANNELLINKLOG", "before: " + channel);
        try {
            if (channel.startsWith("#")) {
                channel = channel.substring(1, channel.length());
            }
            if (channel.endsWith("-")) {
                channel = channel.substring(0, channel.length() - 1);
            } else if (!channel.endsWith("-p")) {
                channel = channel.concat("-p");
            }
            Log.d("CHANNELLINKLOG", "after: " + channel);
            ((MyBaseActivity) getActivity()).requestEnterChannel(channel, channel);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the marketplace at its built-in default address.
     */
    protected void openMarketplaceView() {
        openMarketplaceView("https://admin.proposals-portal.example/webview/proposals/");
    }

    @Override
    public void openMarketplaceView(String url) {
        Intent intent = new Intent(getContext(), MarketplaceWebViewActivity.class);
        intent.putExtra("href", url);
        String token = MyDatabaseHelper.getInstance().getConfigStringValue("mymps_token_key");
        intent.putExtra("token", token);
        startActivityForResult(intent, REQUEST_MARKET_PLACE_ATTACH);
    }

    @Override
    public AudioPlayer.AudioPlayerInterface getAudioPlayerInterface() {
        return this;
    }

    /**
     * Adapter that reads convList directly and lets each ChatMessage build its own row. There are
     * two view types per media type, one for own messages and one for others, so rows are recycled
     * only between messages of the same type and direction.
     */
    protected class BaseChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return convList.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return convList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return NotificationParams.NotificationMediaType.values().length * 2;
        }

        /**
         * Own messages use their type value, and others are shifted by the number of types. For
         * example, with N types, an incoming message of type 2 gets view type 2 + N. Types must
         * lie in 0..N-1 to stay within getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            if (getItem(position).isMyMessage()) {
                return getItem(position).getType();
            }
            return getItem(position).getType() + NotificationParams.NotificationMediaType.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(getActivity(), BaseChatFragment.this, position, convertView, parent);
        }
    }

    /**
     * Accepts or rejects Open Graph data for the pending link. It builds a trial LINK message from
     * the current text only to measure its serialized size, and rejects when there is no pending
     * URL, no title, or a channel message of 380 bytes or more. On accept it stores the fields,
     * shows the preview, loads the image, and sets the site line.
     */
    public void onOpenGraphParsed(String url, String title, String description, String imageUrl) {
        String text = txtMessage.getText().toString().trim();
        ChatMessage message = new ChatMessage.Builder()
                .setMessage(text)
                .setMediaThumbUri(imageUrl)
                .setOptionalText1(title)
                .setOptionalText2(description)
                .setOptionalText3(url)
                .setOptionalText4(lastUrlFound)
                .setType(NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LINK.ordinal())
                .build();
        int size;
        try {
            String toIrmMessage = message.toIrmMessage();
            Log.d("OGLOG", "onOpenGraphParsed: toIrmMessage: " + toIrmMessage);
            size = toIrmMessage.getBytes().length;
        } catch (JSONException e) {
            e.printStackTrace();
            size = 380;
        }
        Log.d("OGLOG", "onOpenGraphParsed: size: " + size);
        if (lastUrlFound == null || title == null || (size >= 380 && isChannel)) {
            openGraphView.setVisibility(View.GONE);
            ogEnabled = false;
            lastUrlFound = null;
            ogTitle = null;
            ogDescription = null;
            ogImage = null;
        } else {
            ogEnabled = true;
            ogTitle = title;
            ogDescription = description;
            ogImage = imageUrl;
            openGraphView.setVisibility(View.VISIBLE);

            if (imageUrl != null) {
                openGraphImage.setVisibility(View.VISIBLE);
                // If the image fails to load, it is hidden and ogImage is cleared so the sent
                // message carries no broken thumbnail.
                BaseControllerListener controllerListener = new BaseControllerListener() {
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        Log.d("OGLOG", "onFailure");
                        openGraphImage.setVisibility(View.GONE);
                        ogImage = null;
                    }
                };
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(imageUrl)
                        .setControllerListener(controllerListener)
                        .build();
                openGraphImage.setController(controller);
            } else {
                openGraphImage.setVisibility(View.GONE);
            }

            openGraphTitle.setText(title);
            if (url != null) {
                openGraphSiteUrl.setText(url);
            } else {
                openGraphSiteUrl.setText(Uri.parse(lastUrlFound).getHost().toLowerCase());
            }
            // ogLink is taken from what is displayed, so it is either the given URL or the host
            // derived above.
            ogLink = openGraphSiteUrl.getText().toString();
        }
    }

    /**
     * Shows or hides the attachment controls; calling it with the current state does nothing.
     * Enabling restores camera and record in place of send only when the input box is empty.
     * Disabling hides attach, camera and record, shows send, and closes the attachment panel.
     */
    public void enableAttachments(boolean enabled) {
        if (attachmentsEnabled == enabled) {
            return;
        }
        attachmentsEnabled = enabled;
        if (attachmentsEnabled) {
            btnAttachFile.setVisibility(View.VISIBLE);
            if (txtMessage.getText().length() == 0) {
                btnSend.setVisibility(View.GONE);
                btnTakePhoto.setVisibility(View.VISIBLE);
                btnRecord.setVisibility(View.VISIBLE);
            }
        } else {
            btnAttachFile.setVisibility(View.GONE);
            btnTakePhoto.setVisibility(View.GONE);
            btnRecord.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
            attachmentsView.setVisibility(View.GONE);
        }
    }

    /**
     * Round-robin cursor into colorList, shared by all senders.
     */
    private int nextColorIndex = 0;

    /**
     * Returns the next color and wraps around. With three colors, successive calls give entries 0,
     * 1, 2, 0. An entry that is not a color yields 0.
     */
    protected int getNextColor() {
        int color = colorList.getColor(nextColorIndex, 0);
        nextColorIndex++;
        if (nextColorIndex >= colorList.length()) {
            nextColorIndex = 0;
        }
        return color;
    }

    /**
     * Called on every non-empty text change in the input box.
     */
    protected abstract void startTyping();

    @SuppressLint("ParcelCreator")
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
