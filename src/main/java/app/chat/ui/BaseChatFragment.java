package app.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.util.MessageActions;
import app.model.ActivityCallbacks;
import app.model.ChatMessage;
import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.call.audio.LinkPreviewCallback;
import app.call.audio.SyncListener;
import app.storage.ChatDatabase;
import app.chat.WebChatController;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.BaseVideoActivity;
import app.util.AudioPlayer;
import app.util.FileUtils;
import app.util.Logger2;
import app.util.ProgressDialogManager;
import app.util.VideoCompressTask;
import app.util.ChatNotification.NotificationMediaType;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.activities.MarketplaceWebViewActivity;
import tv.ip.my.activities.MyGroupMessageStatusActivity;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.MyWebViewActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.myheart.videocompressor.MediaController;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

public abstract class BaseChatFragment extends androidx.fragment.app.Fragment implements LocationListener, ProgressDialogManager.DismissListener,
        ActivityCallbacks, AudioPlayer.PlayerListener, VideoCompressTask.CompressionListener {

    public static final int DEFAULT_MODE;
    public SimpleDraweeView openGraphImage;
    public LocationManager locationManager;
    public ImageButton openGraphCloseButton;
    public ProgressDialog locationDialog;
    public View replyPanel;
    public TextView replyNickText;
    public TextView replyMessageText;
    public ImageButton replyCloseButton;
    public String openGraphUrl;
    public MediaRecorder mediaRecorder;
    public long recordStartTime;
    public ImageButton toolDeleteButton;
    public String recordFilePath;
    public ImageButton toolShareButton;
    public ImageButton toolCopyButton;
    public ImageButton toolForwardButton;
    public ImageButton toolInfoButton;
    public ImageButton toolAdminButton;
    public ImageButton toolReplyButton;
    public TextView topDateHeader;
    public FloatingActionButton scrollBottomButton;
    public String ogTitle;
    public View limitedMessagesView;
    public String ogDescription;
    public Button limitedMessagesButton;
    public String ogImageUrl;
    public MessageAdapter messageAdapter;
    public String ogLink;
    public String currentChatTitle;
    public AttachType attachType;
    public String chatJid;
    public AppController chatService;
    public EmptyCallbackListener chatListener;
    public AlertDialog dialog;
    public String chatTitle;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public String chatSubtitle;
    public AudioManager audioManager;
    public AudioPlayer mediaPlayerHolder;
    public ListView messageList;
    public BroadcastReceiver stickerReceiver;
    public String cameraPhotoPath;
    public List<ChatMessage> selectedMessages;
    public EditText messageEditText;
    public ImageButton sendButton;
    public ImageButton attachFileButton;
    public ImageButton takePhotoButton;
    public String attachMimeType;
    public ImageButton attachCloseButton;
    public ImageButton attachProposalButton;
    public ImageButton recordButton;
    public TextView proposalLabel;
    public Runnable typingUrlChecker;
    public View sendPanel;
    public View toolbarPanel;
    public SwipeRefreshLayout swipeRefresh;
    public View attachmentsPanel;
    public TypedArray nameColors;
    public View inputChoosePanel;
    public Map<String, Integer> nameColorMap;
    public TextView recordTimeText;
    public View recordPanel;
    public View recordSlidePanel;
    public TextView recordCancelInfo;
    public TextView toolTitleText;
    public View openGraphPanel;
    public TextView openGraphTitleText;
    public Animation slideInAnimation;
    public TextView openGraphLinkText;
    public Animation slideOutAnimation;
    public final List<ChatMessage> messages = Collections.synchronizedList(new ArrayList<>());
    public boolean replyActive = false;
    public boolean sendEnabledBeforeReply = false;
    public String replyNick = "";
    public String replyText = "";
    public boolean isGroupChat = false;
    public boolean isLimitedChat = false;
    public float touchStartX = 0.0F;
    public boolean hasSelection = false;
    public boolean autoScroll = true;
    public boolean dateHeaderShown = false;
    public boolean inputEnabled = true;
    public boolean replyAllowed = true;
    public Handler typingHandler = new Handler();
    public boolean firstResume = true;
    public boolean compactSendPanel = false;
    public boolean wideLayout = false;
    public boolean viewReady = false;
    public Boolean pendingSendEnabled = null;
    public boolean sendEnabled = true;
    public String channelLink = "";
    public boolean locationCancelled = false;
    public Handler locationHandler = new Handler();
    @SuppressLint("MissingPermission")
    public Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                locationManager.removeUpdates(BaseChatFragment.this);
            } catch (Exception e) {}
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (!isResumed()) {
                    return;
                }
                try {
                    if (locationManager.isProviderEnabled("network")) {
                        locationManager.removeUpdates(BaseChatFragment.this);
                        if (!locationCancelled) {
                            Location lastKnownLocation = locationManager.getLastKnownLocation("network");
                            if (lastKnownLocation != null && lastKnownLocation.getTime()
                                    > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5L)) {
                                sendLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                                if (locationDialog != null) {
                                    locationDialog.dismiss();
                                }
                            } else {
                                locationManager.requestSingleUpdate("network", BaseChatFragment.this, null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    public boolean recording = false;
    public boolean recordCancelled = false;
    public Handler recordHandler = new Handler();
    public Runnable recordTimer = new Runnable() {
        @Override
        public void run() {
            long elapsed = AppController.instance.getServerTime() - recordStartTime;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            recordTimeText.setText(String.format(Locale.ENGLISH, "%02d:%02d", unit.toMinutes(elapsed),
                    unit.toSeconds(elapsed) - TimeUnit.MINUTES.toSeconds(unit.toMinutes(elapsed))));
            recordHandler.postDelayed(BaseChatFragment.this.recordTimer, 1000L);
        }
    };
    public Runnable startRecordTask = new Runnable() {
        @Override
        public void run() {
            startRecord();
        }
    };
    public ChatMessage currentAudioMessage = null;
    public ChatMessage.ChatItemHolder currentAudioHolder = null;
    public int audioMode = 0;
    public boolean openGraphPending = false;
    public int colorIndex = 0;
    public PermissionListener recordPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> list) {}

        @Override
        public void onPermissionGranted() {}
    };
    public PermissionListener locationPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (getActivity() != null && !getActivity().isFinishing() && isResumed()) {
                LocationManager manager = locationManager = (LocationManager) getActivity().getSystemService("location");
                boolean providerEnabled;
                try {
                    providerEnabled = manager.isProviderEnabled("gps");
                } catch (Exception e) {
                    e.printStackTrace();
                    providerEnabled = false;
                }
                if (providerEnabled) {
                    Location lastKnownLocation = locationManager.getLastKnownLocation("gps");
                    if (lastKnownLocation != null
                            && lastKnownLocation.getTime() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1L)) {
                        sendLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                    } else {
                        locationCancelled = false;
                        locationManager.requestSingleUpdate("gps", BaseChatFragment.this, null);
                        if (locationDialog != null && locationDialog.isShowing()) {
                            locationDialog.dismiss();
                        }
                        locationDialog = new ProgressDialog(getActivity());
                        locationDialog.setTitle("Aguarde!");
                        locationDialog.setMessage("Procurando sinal GPS");
                        locationDialog.setCancelable(false);
                        locationDialog.setButton(-2, "Cancelar", new LocationUpdatesDismissListener(BaseChatFragment.this));
                        locationDialog.show();
                        // fall back to the network provider if no GPS fix arrives in time
                        locationHandler.postDelayed(locationTimeout, TimeUnit.SECONDS.toMillis(15L));
                    }
                } else {
                    Log.v("BaseChatFrag", "getLocation: NO LOCATION PROVIDER ENABLED");
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.precision_location_service_disabled))
                            .setMessage(getString(R.string.precision_location_service_disabled_message))
                            .setPositiveButton(getString(R.string.enable), new LocationSettingsListener(BaseChatFragment.this))
                            .setNegativeButton(getString(R.string.cancel),
                                    new CancelClickListener(BaseChatFragment.this)).show();
                }
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list) {}
    };
    public PermissionListener cameraPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    try {
                        File file = File.createTempFile("take_photo_" + timeStamp, ".jpg",
                                getActivity().getExternalFilesDir(null));
                        cameraPhotoPath = file.getAbsolutePath();
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        intent.putExtra("output", FileProvider.getUriForFile(context, "tv.ip.mano.fileprovider", file));
                        intent.setFlags(1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        startActivityForResult(intent, 2, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list) {}
    };
    public PermissionListener videoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                intent.putExtra("android.intent.extra.durationLimit", isLimitedChat ? 60 : 300);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    try {
                        startActivityForResult(intent, 4, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list) {}
    };
    public PermissionListener filePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            int ordinal = attachType.ordinal();
            if (ordinal != 0) {
                if (ordinal == 1) {
                    Intent intent = new Intent(getContext(), MyImageViewActivity.class);
                    intent.putExtra("REQUEST_PICK_IMAGE", true);
                    intent.putExtra("mime", attachMimeType);
                    startActivityForResult(intent, 1, null);
                }
            } else {
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("application/pdf");
                intent.addCategory("android.intent.category.OPENABLE");
                try {
                    startActivityForResult(Intent.createChooser(intent, "Selecione um arquivo PDF"), 5, null);
                } catch (Exception e) {
                    TextView view = new TextView(getContext());
                    SpannableString string = new SpannableString("Instale um aplicativo gerenciador de arquivos para selecionar o documento a ser enviado. https://play.google.com/store/search?q=file%20explorer");
                    Linkify.addLinks(string, 1);
                    view.setText(string);
                    view.setMovementMethod(LinkMovementMethod.getInstance());
                    LinearLayout layout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    int margin = (int) (getResources().getDisplayMetrics().density * 16.0F);
                    params.setMargins(margin, margin, margin, margin);
                    layout.addView(view, params);
                    dialog = new AlertDialog.Builder(getActivity()).setTitle("Gerenciador de arquivos n\u00e3o encontrado")
                            .setView(layout).setPositiveButton("Fechar", new CancelClickListener(BaseChatFragment.this))
                            .show();
                }
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list) {}
    };
    public PermissionListener audioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent("android.intent.action.PICK", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            try {
                startActivityForResult(intent, 3, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list) {}
    };

    static {
        DEFAULT_MODE = 0;
    }

    public static void requestCameraPermissions(BaseChatFragment fragment) {
        fragment.requestPermissions(fragment.cameraPermissionListener, "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public void onItemStateChanged(ChatMessage message, ChatMessage.ChatItemHolder holder) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Logger2.debug("LOGAUDIOPLAYER2", "resumeMediaPlayer");
            if (currentAudioHolder != null && currentAudioHolder.viewRoot != null) {
                currentAudioHolder.viewRoot.setKeepScreenOn(true);
            }
            chatService.prepareAudioPlayback();
            audioManager.setMode(0);
            audioManager.requestAudioFocus(audioFocusListener, 3, 2);
            if (mediaPlayerHolder != null) {
                mediaPlayerHolder.resume();
            }
            if (!chatService.isInCall()) {
                try {
                    if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                        ((MyPrivateMessageActivity) getActivity()).registerProximitySensor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatService = AppController.instance;
        chatListener = new ChannelNameHandler(this, null);
        chatService.registerListener(chatListener);
        currentChatTitle = chatService.getOwnNick();
        selectedMessages = new ArrayList<>();
        typingUrlChecker = new Runnable() {
            @Override
            public void run() {
                if (!ChatDatabase.instance.isIrmUser(chatJid)) {
                    Logger2.debug("OGLOG", "getTypingUr . . . . . . . . . . . . . . . . . . . ");
                    Spannable text = messageEditText.getText();
                    for (Object span : text.getSpans(0, text.length(), Object.class)) {
                        if (span instanceof URLSpan) {
                            text.removeSpan(span);
                        }
                    }
                    try {
                        Linkify.addLinks(text,
                                Pattern.compile("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+",
                                        2), "");
                    } catch (PatternSyntaxException e) {
                        e.printStackTrace();
                        Linkify.addLinks(text, 1);
                    }
                    URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
                    if (spans.length == 0) {
                        openGraphUrl = null;
                        openGraphPending = false;
                        openGraphPanel.setVisibility(8);
                    } else {
                        for (int i = 0; i < spans.length; i++) {
                            if (i == 0 && (openGraphUrl == null || !openGraphUrl.equalsIgnoreCase(spans[i].getURL()))) {
                                openGraphUrl = spans[i].getURL();
                                if (!openGraphUrl.toLowerCase().startsWith("http://")
                                        && !openGraphUrl.toLowerCase().startsWith("https://")) {
                                    openGraphUrl = "http://" + openGraphUrl;
                                }
                                Logger2.debug("OGLOG", "getTypingUr: " + openGraphUrl);
                                openGraphPanel.setVisibility(8);
                                if (Patterns.WEB_URL.matcher(openGraphUrl).matches()) {
                                    AppController service = chatService;
                                    String url = openGraphUrl;
                                    if (url != null && !url.isEmpty() && url.toLowerCase().startsWith("http")) {
                                        // fetch the page for its open graph preview
                                        LinkPreviewCallback callback = new LinkPreviewCallback(service, url);
                                        service.pendingUrl = url;
                                        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                                        requestBuilder.header("User-Agent",
                                                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.95 Safari/537.36");
                                        requestBuilder.header("Accept-Language", Locale.getDefault().getLanguage());
                                        requestBuilder.url(url);
                                        okhttp3.Request request = requestBuilder.build();
                                        okhttp3.Call previousCall = service.linkCall;
                                        if (previousCall != null) {
                                            previousCall.cancel();
                                        }
                                        (service.linkCall = new okhttp3.OkHttpClient().newCall(request)).enqueue(callback);
                                    } else {
                                        List<SyncListener> listeners = service.listeners;
                                        if (listeners != null && !listeners.isEmpty()) {
                                            for (SyncListener listener : service.listeners) {
                                                if (listener != null) {
                                                    listener.onOpenGraphParsed(null, null, null, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            int spanStart = text.getSpanStart(spans[i]);
                            int spanEnd = text.getSpanEnd(spans[i]);
                            text.removeSpan(spans[i]);
                            spans[i] = new NoUnderlineUrlSpan(spans[i].getURL());
                            if (spanStart >= 0 && spanEnd > spanStart) {
                                text.setSpan(spans[i], spanStart, spanEnd, 0);
                            }
                        }
                    }
                }
            }
        };
        audioManager = (AudioManager) getActivity().getSystemService("audio");
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Logger2.debug("LOGAUDIOPLAYER2", "onAudioFocusChange: " + focusChange);
            }
        };
        nameColors = getResources().obtainTypedArray(R.array.chat_name_colors);
        nameColorMap = new ConcurrentHashMap<>();
        slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_down);
        slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
        stickerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String path = intent.getStringExtra("EXTRA_PATH");
                    intent.getStringExtra("EXTRA_MIME");
                    if (!path.isEmpty()) {
                        sendSticker(path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (getContext() != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(stickerReceiver, new IntentFilter("ACTION_SEND_STICKER"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        messageList = view.findViewById(R.id.chat_list_view);
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(null);
        messageList.setTranscriptMode(1);
        messageList.setStackFromBottom(true);
        messageEditText = view.findViewById(R.id.chat_edit_text_message);
        messageEditText.setInputType(245761);
        messageEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != 0 && (keyCode == 23 || keyCode == 66 || keyCode == 160)) {
                    if (event.isShiftPressed()) {
                        messageEditText.getText().append("\n");
                    } else {
                        sendTextMessage();
                    }
                }
                return false;
            }
        });
        sendButton = view.findViewById(R.id.chat_btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    sendTextMessage();
                }
            }
        });
        takePhotoButton = view.findViewById(R.id.chat_btn_take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    BaseChatFragment.requestCameraPermissions(BaseChatFragment.this);
                }
            }
        });
        attachFileButton = view.findViewById(R.id.chat_btn_attach_file);
        attachFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu();
            }
        });
        ImageButton attachCameraButton = view.findViewById(R.id.btn_attach_camera);
        ImageButton attachVideoCameraButton = view.findViewById(R.id.btn_attach_video_camera);
        ImageButton attachGalleryButton = view.findViewById(R.id.btn_attach_gallery);
        ImageButton attachLocationButton = view.findViewById(R.id.btn_attach_location);
        ImageButton attachAudioButton = view.findViewById(R.id.btn_attach_audio);
        ImageButton attachFileBtn = view.findViewById(R.id.btn_attach_file);
        ImageButton attachContactButton = view.findViewById(R.id.btn_attach_contact);
        recordButton = view.findViewById(R.id.chat_btn_record);
        attachCloseButton = view.findViewById(R.id.btn_attach_close);
        attachProposalButton = view.findViewById(R.id.btn_attach_proposal);
        proposalLabel = view.findViewById(R.id.label_btn_attach_proposal);
        recordPanel = view.findViewById(R.id.chat_btn_record_view);
        recordSlidePanel = view.findViewById(R.id.chat_btn_record_slide_view);
        recordCancelInfo = view.findViewById(R.id.chat_btn_record_cancel_info);
        recordTimeText = view.findViewById(R.id.txt_record_time);
        scrollBottomButton = view.findViewById(R.id.btn_scroll_bottom);
        scrollBottomButton.hide(false);
        scrollBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
                messageList.smoothScrollBy(0, 0);
            }
        });
        toolDeleteButton = view.findViewById(R.id.btn_tool_delete);
        toolShareButton = view.findViewById(R.id.btn_tool_share);
        toolCopyButton = view.findViewById(R.id.btn_tool_copy);
        toolForwardButton = view.findViewById(R.id.btn_tool_forward);
        toolInfoButton = view.findViewById(R.id.btn_tool_info);
        toolAdminButton = view.findViewById(R.id.btn_tool_adm_functions);
        toolReplyButton = view.findViewById(R.id.btn_tool_reply);
        topDateHeader = view.findViewById(R.id.top_date_header);
        toolDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String localized_question;
                String localized_title;
                if (selectedMessages.size() > 1) {
                    localized_question = String.format("Deseja realmente excluir as %d mensagens selecionadas?",
                            Integer.valueOf(selectedMessages.size()));
                    localized_title = "Excluir mensagens";
                } else {
                    localized_question = "Deseja realmente excluir a mensagem selecionada?";
                    localized_title = "Excluir mensagem";
                }
                dialog = new AlertDialog.Builder(getActivity()).setTitle(localized_title).setMessage(localized_question)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        for (ChatMessage message : selectedMessages) {
                            if (message.isSent() || message.mediaDownloaded) {
                                int ordinal = NotificationMediaType.fromOrdinal(message.mediaType).ordinal();
                                if (ordinal == 1 || ordinal == 2 || ordinal == 3 || ordinal == 5 || ordinal == 13) {
                                    MessageActions.deleteFile(getActivity(), message.mediaUri);
                                }
                            }
                            ChatDatabase.instance.deletePrivateMessage(message.sequence);
                        }
                        AppController service = chatService;
                        String jid = chatJid;
                        List<ChatMessage> selected = selectedMessages;
                        try {
                            WebChatController messageSync = service.webChatController;
                            if (messageSync != null) {
                                messageSync.onDeletePrivateMessages(jid, new ArrayList<>(selected), false);
                            }
                        } catch (Exception ex) {}
                        onSelectionUpdate(false, true);
                        clearSelection();
                        di.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                    }
                }).show();
            }
        });
        toolShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Permission.hasPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    if (selectedMessages.size() == 1) {
                        ChatMessage message = selectedMessages.get(0);
                        if (!message.isSent() && !message.mediaDownloaded) {
                            dialog = new AlertDialog.Builder(getActivity()).setTitle("Download necessário")
                                    .setMessage("É necessário efetuar o download deste item antes de compartilhar.")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    di.dismiss();
                                }
                            }).show();
                        } else if (getContext() != null) {
                            Uri uri = FileProvider.getUriForFile(getContext(), "tv.ip.mano.fileprovider", new File(message.mediaUri));
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType(FileUtils.getMimeType(getContext(), Uri.parse("file://" + message.mediaUri)));
                            intent.putExtra("android.intent.extra.STREAM", uri);
                            intent.setFlags(1);
                            startActivity(Intent.createChooser(intent, "Compartilhar"));
                        }
                    }
                    clearSelection();
                } else {
                    requestPermissions(new PermissionListener() {
                        @Override
                        public void onPermissionDenied(ArrayList<String> list) {}

                        @Override
                        public void onPermissionGranted() {}
                    }, "android.permission.READ_EXTERNAL_STORAGE");
                }
            }
        });
        toolReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMessages.size() == 1) {
                    String text = selectedMessages.get(0).message;
                    // skip a quoted reply header wrapped in \u0002 markers
                    if (text.startsWith(String.valueOf('\u0002'))) {
                        text = text.substring(text.indexOf("]\u0002") + 1);
                    }
                    String preview = text.substring(0, Math.min(text.length(), 50)).trim();
                    replyText = preview.concat(text.length() > 50 ? "…" : "");
                    replyNick = selectedMessages.get(0).sender;
                    replyMessageText.setText(replyText);
                    replyNickText.setText(replyNick);
                    replyPanel.setVisibility(0);
                    sendEnabledBeforeReply = sendEnabled;
                    onActiveChanged(false);
                    showKeyboard();
                    replyActive = true;
                }
                clearSelection();
            }
        });
        toolCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService("clipboard");
                String text = "";
                for (ChatMessage message : selectedMessages) {
                    text = text.concat(message.sender).concat(": ").concat(message.message).concat("\r\n");
                }
                String clipText = text.endsWith("\r\n") ? text.substring(0, text.length() - 2) : text;
                clipboard.setPrimaryClip(ClipData.newPlainText(getActivity().getString(R.string.app_name), clipText));
                clearSelection();
            }
        });
        toolInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMessages.size() == 1) {
                    ChatMessage message = selectedMessages.get(0);
                    Intent intent = new Intent(getContext(), MyGroupMessageStatusActivity.class);
                    intent.putExtra("groupid", message.targetUser);
                    intent.putExtra("seq", message.sequence);
                    startActivity(intent);
                }
                clearSelection();
            }
        });
        toolForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMessages.size() > 0) {
                    boolean allAvailable = true;
                    for (ChatMessage message : selectedMessages) {
                        int type = message.mediaType;
                        if ((type == 1 || type == 2 || type == 3 || type == 5 || type == 13)
                                && !message.isSent() && !message.mediaDownloaded) {
                            allAvailable = false;
                            break;
                        }
                    }
                    if (allAvailable) {
                        Intent intent = new Intent(getActivity(), MyUserListActivity.class);
                        intent.putExtra("EXTRA_TYPE", 5);
                        intent.putExtra("ACTION_CHOSE", true);
                        startActivityForResult(intent, 7, null);
                        return;
                    }
                    dialog = new AlertDialog.Builder(getActivity()).setTitle("Download necessário")
                            .setMessage("É necessário efetuar o download deste item antes de compartilhar.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    }).show();
                }
            }
        });
        attachCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    BaseChatFragment.requestCameraPermissions(BaseChatFragment.this);
                }
                hideAttachments();
            }
        });
        attachVideoCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    requestPermissions(videoPermissionListener, "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                }
                hideAttachments();
            }
        });
        attachAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAttachments();
                if (!inputEnabled) {
                    return;
                }
                requestPermissions(audioPermissionListener, "android.permission.READ_EXTERNAL_STORAGE");
            }
        });
        attachFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAttachments();
                if (!inputEnabled) {
                    return;
                }
                attachType = AttachType.FILE;
                pickFile();
            }
        });
        attachContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    Intent intent = new Intent(getContext(), MyUserListActivity.class);
                    intent.putExtra("ACTION_CHOSE", true);
                    intent.putExtra("EXTRA_TYPE", 1);
                    startActivityForResult(intent, 6, null);
                }
                hideAttachments();
            }
        });
        attachGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAttachments();
                if (!inputEnabled) {
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = new AlertDialog.Builder(getActivity())
                        .setItems(new String[]{"Selecionar imagem", "Selecionar vídeo"},
                                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        String mime;
                        if (which == 0) {
                            attachType = AttachType.MEDIA;
                            mime = "image/jpeg";
                        } else if (which == 1) {
                            attachType = AttachType.MEDIA;
                            mime = "video/mp4";
                        } else {
                            return;
                        }
                        attachMimeType = mime;
                        pickFile();
                        di.dismiss();
                    }
                }).show();
            }
        });
        attachLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    requestPermissions(locationPermissionListener, "android.permission.ACCESS_COARSE_LOCATION",
                            "android.permission.ACCESS_FINE_LOCATION");
                }
                hideAttachments();
            }
        });
        attachCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAttachments();
            }
        });
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == 0 && (!Permission.hasPermission(getContext(), "android.permission.RECORD_AUDIO")
                        || !Permission.hasPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE"))) {
                    requestPermissions(recordPermissionListener, "android.permission.RECORD_AUDIO",
                            "android.permission.WRITE_EXTERNAL_STORAGE");
                    return false;
                }
                if (inputEnabled) {
                    if (event.getAction() == 0) {
                        touchStartX = event.getRawX();
                        stopMediaPlayer(false);
                        recordHandler.postDelayed(startRecordTask, 600L);
                        audioManager.requestAudioFocus(audioFocusListener, 3, 2);
                        if (getActivity() instanceof BaseVideoActivity) {
                            ((BaseVideoActivity) getActivity()).onRecordTouchStart();
                        }
                    } else if (event.getAction() != 1 && event.getAction() != 3) {
                        if (event.getAction() == 2 && recording) {
                            float rawX = event.getRawX();
                            float distance = touchStartX - rawX;
                            if (distance < 0.0F) {
                                distance = 0.0F;
                            }
                            Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
                            Point point = new Point();
                            defaultDisplay.getSize(point);
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            float width = point.x;
                            float density = displayMetrics.density;
                            // sliding far enough to the left cancels the recording
                            if (distance / density > (int) (width / density) - 240) {
                                touchStartX = 0.0F;
                                cancelRecord();
                                return true;
                            }
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recordSlidePanel.getLayoutParams();
                            layoutParams.rightMargin = (int) distance;
                            recordSlidePanel.setLayoutParams(layoutParams);
                        }
                    } else {
                        touchStartX = 0.0F;
                        recordHandler.removeCallbacks(startRecordTask);
                        synchronized (BaseChatFragment.this) {
                            Logger2.debug("LOGAUDIORECORD", "sendRecord");
                            if (!recording) {
                                audioManager.abandonAudioFocus(audioFocusListener);
                                chatService.endRecordingSession();
                            } else if (AppController.instance.getServerTime() - recordStartTime < 1000L) {
                                cancelRecord();
                            } else {
                                stopRecord();
                                sendPickedFile(recordFilePath, true);
                            }
                        }
                        if (getActivity() instanceof BaseVideoActivity) {
                            ((BaseVideoActivity) getActivity()).onRecordTouchEnd();
                        }
                    }
                    v.onTouchEvent(event);
                }
                return true;
            }
        });
        sendPanel = view.findViewById(R.id.send_message_panel);
        toolbarPanel = view.findViewById(R.id.chat_toolbar);
        ImageButton toolBackButton = view.findViewById(R.id.btn_tool_back);
        toolTitleText = view.findViewById(R.id.txt_tool_title);
        toolBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
        attachmentsPanel = view.findViewById(R.id.attachments_panel);
        attachmentsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAttachments();
            }
        });
        inputChoosePanel = view.findViewById(R.id.input_chose_view);
        openGraphPanel = view.findViewById(R.id.open_graph_panel);
        openGraphTitleText = view.findViewById(R.id.og_title);
        openGraphLinkText = view.findViewById(R.id.og_link);
        openGraphImage = view.findViewById(R.id.og_image);
        openGraphCloseButton = view.findViewById(R.id.btn_close_open_graph_view);
        openGraphCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGraphPanel.setVisibility(8);
                openGraphUrl = null;
                openGraphPending = false;
            }
        });
        replyPanel = view.findViewById(R.id.reply_message_panel);
        replyNickText = view.findViewById(R.id.reply_nick);
        replyMessageText = view.findViewById(R.id.reply_message);
        replyCloseButton = view.findViewById(R.id.btn_close_reply_view);
        replyCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyPanel.setVisibility(8);
                replyActive = false;
                replyText = "";
                replyNick = "";
                onActiveChanged(sendEnabledBeforeReply);
            }
        });
        if (messageEditText != null) {
            messageEditText.setEnabled(inputEnabled);
            messageEditText.setClickable(inputEnabled);
            messageEditText.requestFocus();
            messageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    if (sequence.length() > 0) {
                        updateSendButton(true);
                        onTypingStarted();
                        typingHandler.removeCallbacks(typingUrlChecker);
                        typingHandler.postDelayed(typingUrlChecker, 1000L);
                    } else {
                        updateSendButton(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            });
        }
        limitedMessagesView = view.findViewById(R.id.limited_messages_view);
        limitedMessagesButton = view.findViewById(R.id.limited_messages_btn);
        limitedMessagesView.setVisibility(8);
        if (sendButton != null) {
            sendButton.setEnabled(inputEnabled);
            sendButton.setClickable(inputEnabled);
        }
        getActivity().getWindow().setSoftInputMode(19);
        messages.clear();
        viewReady = true;
        if (pendingSendEnabled != null) {
            onActiveChanged(pendingSendEnabled);
        }
        updateSendButton(false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        chatService.unregisterListener(chatListener);
        stopMediaPlayer(true);
        if (getContext() != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stickerReceiver);
        }
    }

    public void hideAttachments() {
        attachmentsPanel.setVisibility(8);
    }

    @Override
    public void onItemPlaying(ChatMessage message, ChatMessage.ChatItemHolder holder) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Logger2.debug("LOGAUDIOPLAYER2", "pauseMediaPlayer");
            if (currentAudioHolder != null && currentAudioHolder.viewRoot != null) {
                currentAudioHolder.viewRoot.setKeepScreenOn(false);
            }
            if (mediaPlayerHolder != null) {
                mediaPlayerHolder.pause();
            }
            try {
                if (getActivity() instanceof BaseVideoActivity) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioManager.setMode(audioMode);
            if (!audioManager.isBluetoothA2dpOn()) {
                try {
                    if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                        ((MyPrivateMessageActivity) getActivity()).stopProximitySensor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onItemPaused(ChatMessage message, ChatMessage.ChatItemHolder holder) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Logger2.debug("LOGAUDIOPLAYER2", "startMediaPlayer");
            if (currentAudioMessage != null && currentAudioMessage.sequence == message.sequence
                    && mediaPlayerHolder != null && mediaPlayerHolder.isPlaying()) {
                onItemPlaying(message, holder);
                return;
            }
            currentAudioMessage = message;
            currentAudioHolder = holder;
            if (holder != null && holder.viewRoot != null) {
                holder.viewRoot.setKeepScreenOn(true);
            }
            audioMode = audioManager.getMode();
            chatService.prepareAudioPlayback();
            audioManager.setMode(0);
            audioManager.requestAudioFocus(audioFocusListener, 3, 2);
            if (mediaPlayerHolder != null) {
                mediaPlayerHolder.clear();
                mediaPlayerHolder = null;
                if (!chatService.isInCall()) {
                    try {
                        if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                            ((MyPrivateMessageActivity) getActivity()).stopProximitySensor();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            chatService.prepareAudioPlayback();
            mediaPlayerHolder = new AudioPlayer(getActivity(), this, 3, message, holder.seekBar, holder.buttonMore,
                    holder.textDuration);
            if (!chatService.isInCall()) {
                try {
                    if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                        ((MyPrivateMessageActivity) getActivity()).registerProximitySensor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onOpenGraphParsed(String url, String title, String description, String image) {
        String typedText = messageEditText.getText().toString();
        com.facebook.imagepipeline.request.ImageRequest imageRequest = null;
        if (url != null && typedText.contains(url)) {
            ChatMessage irmMessage = new ChatMessage();
            irmMessage.timestamp = AppController.instance.getServerTime();
            irmMessage.direction = 1;
            irmMessage.message = typedText;
            irmMessage.mediaThumbUri = image;
            irmMessage.optionalText1 = title;
            irmMessage.optionalText2 = description;
            irmMessage.optionalText3 = url;
            irmMessage.optionalText4 = openGraphUrl;
            irmMessage.mediaType = 8;
            int length;
            try {
                String irmText = irmMessage.getText();
                Logger2.debug("OGLOG", "onOpenGraphParsed: toIrmMessage: " + irmText);
                length = irmText.getBytes().length;
            } catch (JSONException ex) {
                ex.printStackTrace();
                length = 350;
            }
            Logger2.debug("OGLOG", "onOpenGraphParsed: size: " + length);
            if (openGraphUrl != null && title != null && (length < 350 || !isLimitedChat)) {
                openGraphPending = true;
                ogTitle = title;
                ogDescription = description;
                ogImageUrl = image;
                openGraphPanel.setVisibility(0);
                if (image != null) {
                    openGraphImage.setVisibility(0);
                    com.facebook.drawee.controller.BaseControllerListener ctrlListener = new com.facebook.drawee.controller.BaseControllerListener() {
                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            Logger2.error("OGLOG", "onFailure");
                            openGraphImage.setVisibility(8);
                            ogImageUrl = null;
                        }
                    };
                    com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                    controllerBuilder.setOldController(null);
                    if (image.isEmpty()) {
                        if (image.length() != 0) {
                            Uri uri = Uri.parse(image);
                            if (uri != null) {
                                imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri).build();
                            }
                        }
                        controllerBuilder.setImageRequest(imageRequest);
                    } else {
                        controllerBuilder.setUri(Uri.parse(image));
                    }
                    controllerBuilder.setControllerListener(ctrlListener);
                    com.facebook.drawee.controller.AbstractDraweeController controller = controllerBuilder.build();
                    openGraphImage.setController(controller);
                } else {
                    openGraphImage.setVisibility(8);
                }
                openGraphTitleText.setText(title);
                openGraphLinkText.setText(url);
                ogLink = openGraphLinkText.getText().toString();
            } else {
                openGraphPanel.setVisibility(8);
                openGraphPending = false;
                openGraphUrl = null;
                ogTitle = null;
                ogDescription = null;
                ogImageUrl = null;
            }
            return;
        }
        openGraphPanel.setVisibility(8);
        openGraphPending = false;
        openGraphUrl = null;
        ogTitle = null;
        ogDescription = null;
        ogImageUrl = null;
    }

    public void onProximityChanged(boolean near) {
        if (mediaPlayerHolder != null && mediaPlayerHolder.isPlaying() && audioManager != null) {
            Log.i("AUDIOPROXIMITYLOG", "onProximityChange: near: " + near);
            if (!near) {
                chatService.prepareAudioPlayback();
                MediaPlayer player = mediaPlayerHolder.player;
                int currentPosition;
                if (player != null) {
                    try {
                        currentPosition = player.getCurrentPosition();
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentPosition = 0;
                    }
                } else {
                    currentPosition = 0;
                }
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.setMode(0);
                audioManager.requestAudioFocus(audioFocusListener, 3, 2);
                mediaPlayerHolder.clear();
                mediaPlayerHolder = new AudioPlayer(getActivity(), this, 3, currentAudioMessage, currentAudioHolder.seekBar,
                        currentAudioHolder.buttonMore, currentAudioHolder.textDuration);
                audioManager.setSpeakerphoneOn(true);
                mediaPlayerHolder.seekTo(currentPosition);
                onItemPlaying(currentAudioMessage, currentAudioHolder);
            } else {
                MediaPlayer player = mediaPlayerHolder.player;
                int currentPosition;
                if (player != null) {
                    try {
                        currentPosition = player.getCurrentPosition();
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentPosition = 0;
                    }
                } else {
                    currentPosition = 0;
                }
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.setMode(3);
                audioManager.requestAudioFocus(audioFocusListener, 0, 2);
                mediaPlayerHolder.clear();
                mediaPlayerHolder = new AudioPlayer(getActivity(), this, 0, currentAudioMessage, currentAudioHolder.seekBar,
                        currentAudioHolder.buttonMore, currentAudioHolder.textDuration);
                audioManager.setSpeakerphoneOn(false);
                mediaPlayerHolder.seekTo(currentPosition);
            }
        }
    }

    @Override
    public void showMessage(String link) {
        try {
            if (link.startsWith(getString(R.string.share_transmission_link))
                    || link.startsWith(getString(R.string.share_call_link))
                    || link.startsWith(getString(R.string.share_videocall_link))) {
                Uri uri = Uri.parse(link);
                List<String> pathSegments = uri.getPathSegments();
                String channel = "";
                if (pathSegments.size() == 4) {
                    channel = pathSegments.get(2);
                    String password = pathSegments.get(3);
                    if (getActivity() != null) {
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MyIPTVPrefsFile", 0).edit();
                        editor.putString("last_password", password);
                        editor.apply();
                    }
                } else if (pathSegments.size() == 3) {
                    channel = pathSegments.get(2);
                }
                if (uri.toString().contains("/s/call")) {
                    AppController.instance.transmissionLink = false;
                    AppController.instance.callLink = true;
                } else {
                    AppController.instance.transmissionLink = true;
                    AppController.instance.callLink = false;
                }
                ((BaseActivity) getActivity()).openChannel(channel);
                return;
            }
        } catch (Exception e) {}
        Intent intent = new Intent(getContext(), MyWebViewActivity.class);
        intent.putExtra("HREF", link);
        intent.putExtra("ENABLE_CHAT", false);
        intent.putExtra("ENABLE_INVITE", false);
        intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
        startActivity(intent);
    }

    public void sendPickedFile(String path, boolean recorded) {
        File file = new File(path);
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(URLEncoder.encode(file.getPath()));
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        String audioDir = FileUtils.getAudioDir(AppController.instance.context);
        File dir = new File(audioDir);
        dir.mkdirs();
        String fileName = String.format("%s_%d.%s", currentChatTitle, Long.valueOf(AppController.instance.getServerTime()),
                extension);
        File copy = new File(dir, fileName);
        if (!path.startsWith(audioDir)) {
            try {
                FileUtils.copyFile(file, copy);
                file = copy;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        int duration = FileUtils.getMediaDuration(file);
        ChatMessage message = new ChatMessage();
        message.timestamp = AppController.instance.getServerTime();
        message.direction = 1;
        message.targetUser = chatJid;
        message.isGroup = isGroupChat;
        message.targetOverridden = isLimitedChat;
        message.mediaUri = file.getPath();
        message.optionalText5 = contentType;
        message.mediaSize = (int) file.length();
        message.mediaType = 2;
        message.mediaRecorded = recorded;
        message.mediaDuration = duration;
        message.mediaDownloaded = true;
        message.message = file.getName();
        sendMessage(message);
    }

    public void sendContact(String nick) {
        String userName = ChatDatabase.instance.getUserName(nick);
        ChatMessage message = new ChatMessage();
        message.timestamp = AppController.instance.getServerTime();
        message.direction = 1;
        message.message = "Contact=" + nick;
        message.mediaThumbUri = nick;
        message.mediaUri = userName;
        message.targetUser = chatJid;
        message.isGroup = isGroupChat;
        message.targetOverridden = isLimitedChat;
        message.mediaType = 6;
        sendMessage(message);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onPause() {
        super.onPause();
        locationCancelled = true;
        if (locationDialog != null) {
            try {
                if (locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }
            } catch (Exception e) {}
        }
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {}
        }
        locationHandler.removeCallbacks(locationTimeout);
    }

    public void sendPdf(String path) {
        File file = new File(path);
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(URLEncoder.encode(file.getPath()));
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        String documentPath = FileUtils.buildDocumentPath(getContext(), contentType, file.getName().replace("." + extension, ""));
        File copy = new File(documentPath);
        if (!path.startsWith(FileUtils.getDocumentDir(AppController.instance.context))) {
            try {
                FileUtils.copyFile(file, copy);
                file = copy;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        ChatMessage message = new ChatMessage();
        message.timestamp = AppController.instance.getServerTime();
        message.direction = 1;
        message.targetUser = chatJid;
        message.isGroup = isGroupChat;
        message.targetOverridden = isLimitedChat;
        message.mediaUri = file.getPath();
        message.optionalText5 = contentType;
        message.mediaSize = (int) file.length();
        message.mediaType = 5;
        message.mediaDownloaded = true;
        message.message = file.getName();
        sendMessage(message);
    }

    @Override
    public void showAlert(String nick) {
        if (chatService.settings.isEditProfileDisabled()) {
            return;
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                ((BaseVideoActivity) getActivity()).openProfile(nick, false, true);
            } catch (Exception e) {
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                androidx.fragment.app.FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.add(R.id.root, ProfileFragment.newInstance(nick, false));
                transaction.addToBackStack("profile_fragment");
                transaction.commit();
                ((InputMethodManager) getActivity().getSystemService("input_method"))
                        .hideSoftInputFromInputMethod(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
            }
        }
    }

    public void sendImage(String path, String mimeType) {
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            ChatMessage message = new ChatMessage();
            message.timestamp = AppController.instance.getServerTime();
            message.direction = 1;
            message.targetUser = chatJid;
            message.isGroup = isGroupChat;
            message.targetOverridden = isLimitedChat;
            message.mediaUri = path;
            message.optionalText5 = mimeType;
            message.mediaSize = (int) file.length();
            message.mediaType = 1;
            message.mediaDownloaded = true;
            message.message = file.getName();
            sendMessage(message);
        }
    }

    public void sendLocation(double latitude, double longitude) {
        ChatMessage message = new ChatMessage();
        message.timestamp = AppController.instance.getServerTime();
        message.direction = 1;
        message.message = "location=" + longitude + ":" + latitude;
        message.targetUser = chatJid;
        message.isGroup = isGroupChat;
        message.targetOverridden = isLimitedChat;
        message.mediaType = 4;
        sendMessage(message);
    }

    public void sendMessage(ChatMessage message) {
        message.sender = chatService.getOwnNick();
        message.direction = 1;
        if (!message.targetOverridden) {
            message.allocateSequence();
        } else {
            message.sequence = message.sourceId = AppController.instance.getServerTime();
        }
        message.status = 2;
        addMessage(message);
        chatService.sendMessage(message, false);
    }

    public boolean sendTextMessage() {
        String typedText = messageEditText.getText().toString();
        if (typedText.length() == 0) {
            return false;
        }
        String stripped = stripTags(typedText);
        String text = stripped.substring(0, Math.min(stripped.length(), 4096));
        if (replyActive) {
            String privateText;
            if (isLimitedChat) {
                privateText = String.format("%c[#%s: %s]%c \n\n%s", '\u0002', chatService.getOwnNick(), replyText,
                        '\u0002', text);
            } else if (isGroupChat) {
                String groupName = ChatDatabase.instance.getGroup(chatJid).name;
                privateText = String.format("%c[%s: %s]%c \n\n%s", '\u0002', groupName, replyText,
                        '\u0002', text);
            } else {
                privateText = text;
            }
            text = String.format("%c[@%s: %s]%c \n\n%s", '\u0002', replyNick, replyText, '\u0002', text);
            // in groups and limited chats the replied user also gets a private copy
            if (!chatService.settings.isRestricted() && (isLimitedChat || isGroupChat)
                    && !replyNick.equalsIgnoreCase(chatService.getOwnNick())) {
                ChatMessage privateReply = new ChatMessage();
                privateReply.timestamp = AppController.instance.getServerTime();
                privateReply.direction = 1;
                privateReply.message = privateText;
                privateReply.targetUser = replyNick;
                privateReply.sender = chatService.getOwnNick();
                privateReply.direction = 1;
                privateReply.status = 2;
                privateReply.allocateSequence();
                chatService.sendMessage(privateReply, false);
            }
            replyPanel.setVisibility(8);
            replyActive = false;
            replyText = "";
            replyNick = "";
            onActiveChanged(sendEnabledBeforeReply);
        }
        ChatMessage message;
        if (openGraphPending && openGraphUrl != null) {
            message = new ChatMessage();
            message.timestamp = AppController.instance.getServerTime();
            message.direction = 1;
            message.message = text;
            message.targetUser = chatJid;
            message.targetOverridden = isLimitedChat;
            message.isGroup = isGroupChat;
            message.mediaThumbUri = ogImageUrl;
            message.optionalText1 = ogTitle;
            message.optionalText2 = ogDescription;
            message.optionalText3 = ogLink;
            message.optionalText4 = openGraphUrl;
            message.mediaType = 8;
            openGraphPending = false;
            openGraphUrl = null;
            int length;
            try {
                String irmText = message.getText();
                Logger2.debug("OGLOG", "sendMessage: toIrmMessage: " + irmText);
                length = irmText.getBytes().length;
            } catch (JSONException e) {
                e.printStackTrace();
                length = 350;
            }
            Logger2.debug("OGLOG", "sendMessage: size: " + length);
            if (isLimitedChat && length >= 350) {
                message.mediaType = 0;
            }
        } else {
            message = new ChatMessage();
            message.timestamp = AppController.instance.getServerTime();
            message.direction = 1;
            message.message = text;
            message.targetUser = chatJid;
            message.targetOverridden = isLimitedChat;
            message.isGroup = isGroupChat;
        }
        messageEditText.setText(null);
        openGraphPanel.setVisibility(8);
        sendMessage(message);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!firstResume && !hasSelection) {
            onSelectionUpdate(false, true);
        }
        firstResume = false;
    }

    public void sendProduct(String name, String href, String price, String image) {
        ChatMessage message = new ChatMessage();
        message.timestamp = AppController.instance.getServerTime();
        message.direction = 1;
        message.message = name;
        message.proposalHref = href;
        message.proposalPrice = price;
        message.mediaThumbUri = image;
        message.targetUser = chatJid;
        message.isGroup = isGroupChat;
        message.targetOverridden = isLimitedChat;
        message.mediaType = 7;
        sendMessage(message);
    }

    public final void sendSticker(String path) {
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            ChatMessage message = new ChatMessage();
            message.timestamp = AppController.instance.getServerTime();
            message.direction = 1;
            message.targetUser = chatJid;
            message.isGroup = isGroupChat;
            message.targetOverridden = isLimitedChat;
            message.mediaUri = path;
            message.optionalText5 = "image/sticker";
            message.mediaSize = (int) file.length();
            message.mediaType = 13;
            message.mediaDownloaded = true;
            message.message = file.getName();
            sendMessage(message);
        }
    }

    public void sendVideo(String path, String mimeType) {
        File file = new File(path);
        String videoDir = FileUtils.getVideoDir(AppController.instance.context);
        File dir = new File(videoDir);
        dir.mkdirs();
        String fileName = String.format("%s_%d.%s", currentChatTitle, Long.valueOf(AppController.instance.getServerTime()),
                "mp4");
        File copy = new File(dir, fileName);
        if (!path.startsWith(videoDir)) {
            try {
                FileUtils.copyFile(file, copy);
                if (file.getAbsolutePath().contains("myiptv_transcode_file")) {
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            file = copy;
        }
        int duration = FileUtils.getMediaDuration(file);
        boolean limited = isLimitedChat;
        if (limited && duration > 180) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog = new AlertDialog.Builder(getContext()).setTitle(R.string.submission_not_allowed)
                        .setMessage(String.format(getString(R.string.submission_not_allowed_duration), "3 minutos"))
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                    }
                }).show();
            }
            return;
        }
        if (limited && file.length() > 26214400L) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog = new AlertDialog.Builder(getContext()).setTitle(R.string.submission_not_allowed)
                        .setMessage(String.format(getString(R.string.submission_not_allowed_size), "25 Mb"))
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                    }
                }).show();
            }
            return;
        }
        ChatMessage message = new ChatMessage();
        message.timestamp = AppController.instance.getServerTime();
        message.direction = 1;
        message.targetUser = chatJid;
        message.isGroup = isGroupChat;
        message.targetOverridden = isLimitedChat;
        message.mediaUri = file.getPath();
        message.optionalText5 = mimeType;
        message.mediaSize = (int) file.length();
        message.mediaType = 3;
        message.mediaDuration = duration;
        message.mediaDownloaded = true;
        message.message = file.getName();
        sendMessage(message);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Activity activity = chatService.currentActivity;
            if (activity != null && activity.getClass().getCanonicalName()
                    .equalsIgnoreCase(MyImageViewActivity.class.getCanonicalName())) {
                Bundle extras = chatService.currentActivity.getIntent().getExtras();
                if (extras != null && !extras.getString("mime", "image/jpeg").startsWith("video")) {
                    return;
                }
            }
            stopMediaPlayer(false);
        } catch (Exception e) {
            stopMediaPlayer(false);
        }
    }

    public void addMessage(ChatMessage message) {
        if (!dateHeaderShown) {
            message.auxFlag = true;
            if (getActivity() != null) {
                message.extraText = getActivity().getResources().getString(R.string.today).toUpperCase();
            }
            dateHeaderShown = true;
        }
        if (!nameColorMap.containsKey(message.sender)) {
            nameColorMap.put(message.sender, nextNameColor());
        }
        messages.add(message);
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void setState(int position, boolean selected) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ChatMessage message = messages.get(position);
            if (selected) {
                toolbarPanel.setVisibility(0);
                ((BaseActivity) getActivity()).hideToolbar();
                hasSelection = true;
                selectedMessages.add(message);
                try {
                    float density = getResources().getDisplayMetrics().density;
                    int height = isLimitedChat && !wideLayout ? (int) (density * 48.0F) : (int) (56.0F * density);
                    int toolbarHeight = isLimitedChat ? height : (compactSendPanel ? (int) (density * 48.0F) : height);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, toolbarHeight);
                    toolbarPanel.setLayoutParams(params);
                } catch (Exception e) {}
            } else if (selectedMessages.size() > 1) {
                selectedMessages.remove(message);
            } else {
                clearSelection();
            }
            Collections.sort(selectedMessages, new Comparator<ChatMessage>() {
                @Override
                public int compare(ChatMessage first, ChatMessage second) {
                    long firstTime = first.timestamp;
                    long secondTime = second.timestamp;
                    return firstTime < secondTime ? -1 : firstTime > secondTime ? 1 : 0;
                }
            });
            messageAdapter.notifyDataSetChanged();
            toolTitleText.setVisibility(0);
            toolTitleText.setText(String.format(Locale.ENGLISH, "(%d)", Integer.valueOf(selectedMessages.size())));
            updateToolbarButtons();
        }
    }

    public void updateToolbarButtons() {
        if (selectedMessages.size() == 0) {
            return;
        }
        if (isLimitedChat && !chatService.canModerate()) {
            toolDeleteButton.setVisibility(8);
        } else {
            toolDeleteButton.setVisibility(0);
        }
        toolAdminButton.setVisibility(8);
        if (isLimitedChat && chatJid.equalsIgnoreCase(chatService.getOwnNick()) && chatService.canModerate()) {
            toolAdminButton.setVisibility(0);
        }
        if (selectedMessages.size() <= 1) {
            boolean canForward = !chatService.settings.isRestricted();
            toolInfoButton.setVisibility(8);
            toolShareButton.setVisibility(8);
            toolCopyButton.setVisibility(8);
            toolForwardButton.setVisibility(8);
            toolReplyButton.setVisibility(8);
            int type = selectedMessages.get(0) != null ? selectedMessages.get(0).mediaType : 0;
            if (selectedMessages.get(0) != null && selectedMessages.get(0).isSent()
                    && (!isLimitedChat || chatService.roomDataCache.attachmentDisabled || chatService.canModerate())) {
                toolDeleteButton.setVisibility(0);
            }
            int ordinal = NotificationMediaType.fromOrdinal(type).ordinal();
            switch (ordinal) {
                case 0:
                    if (canForward) {
                        toolForwardButton.setVisibility(0);
                    }
                    toolCopyButton.setVisibility(0);
                    if (inputEnabled && replyAllowed) {
                        toolReplyButton.setVisibility(0);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 5:
                case 13:
                    if (canForward) {
                        toolForwardButton.setVisibility(0);
                    }
                    toolShareButton.setVisibility(0);
                    break;
                case 4:
                case 6:
                    if (canForward) {
                        toolForwardButton.setVisibility(0);
                    }
                    break;
                case 8:
                    if (canForward) {
                        toolForwardButton.setVisibility(0);
                    }
                    toolCopyButton.setVisibility(0);
                    break;
                default:
                    break;
            }
            return;
        }
        toolInfoButton.setVisibility(8);
        toolShareButton.setVisibility(8);
        toolCopyButton.setVisibility(8);
        toolForwardButton.setVisibility(8);
        toolAdminButton.setVisibility(8);
        toolReplyButton.setVisibility(8);
        boolean allText = true;
        boolean allMine = true;
        boolean canForward = true;
        for (ChatMessage message : selectedMessages) {
            if (message.mediaType != 0 && message.mediaType != 8) {
                allText = false;
            }
            if (!message.isSent()) {
                allMine = false;
            }
            if (message.mediaType == 10 || message.mediaType == 11) {
                canForward = false;
            }
            if (chatService.settings.isRestricted()) {
                canForward = false;
            }
        }
        if (allText) {
            toolCopyButton.setVisibility(0);
        }
        if (allMine) {
            if (isLimitedChat) {
                if (chatService.roomDataCache.attachmentDisabled || chatService.canModerate()) {
                    toolDeleteButton.setVisibility(0);
                }
            } else {
                toolDeleteButton.setVisibility(0);
            }
        }
        if (!canForward) {
            return;
        }
        toolForwardButton.setVisibility(0);
    }

    public void startRecord() {
        if (recording) {
            return;
        }
        chatService.beginRecordingSession();
        audioManager.requestAudioFocus(audioFocusListener, 3, 2);
        recording = true;
        recordPanel.setVisibility(0);
        recordPanel.setKeepScreenOn(true);
        recordCancelInfo.setVisibility(0);
        Logger2.debug("LOGAUDIORECORD", "startRecord");
        mediaRecorder = new MediaRecorder();
        ContentValues values = new ContentValues(3);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        values.put("title", currentChatTitle + "_" + timeStamp + ".m4a");
        mediaRecorder.setAudioSource(1);
        mediaRecorder.setOutputFormat(2);
        mediaRecorder.setAudioEncoder(3);
        mediaRecorder.setAudioEncodingBitRate(32000);
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setAudioSamplingRate(32000);
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder recorder, int what, int extra) {
                Logger2.error("LOGAUDIORECORD", "OnErrorListener: what: " + what + " - extra: " + extra);
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder recorder, int what, int extra) {
                Log.i("LOGAUDIORECORD", "OnInfoListener: what: " + what + " - extra: " + extra);
            }
        });
        String recordDir = FileUtils.getAudioDir(AppController.instance.context);
        new File(recordDir).mkdirs();
        String outputPath = recordFilePath = recordDir + "/" + values.get("title");
        mediaRecorder.setOutputFile(outputPath);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordStartTime = AppController.instance.getServerTime();
            recordHandler.post(recordTimer);
            recordCancelled = false;
        } catch (Exception e) {
            Logger2.error("LOGAUDIORECORD", "Exception: " + e.getMessage());
            e.printStackTrace();
            cancelRecord();
        }
    }

    public void stopMediaPlayer(boolean force) {
        if (!force && (getActivity() == null || getActivity().isFinishing())) {
            return;
        }
        if (mediaPlayerHolder == null) {
            return;
        }
        Logger2.debug("LOGAUDIOPLAYER2", "stopMediaPlayer");
        if (currentAudioHolder != null && currentAudioHolder.viewRoot != null) {
            currentAudioHolder.viewRoot.setKeepScreenOn(false);
        }
        if (mediaPlayerHolder != null) {
            mediaPlayerHolder.clear();
        }
        if (!chatService.isInCall()) {
            try {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName())) {
                    ((MyPrivateMessageActivity) getActivity()).stopProximitySensor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (getActivity() instanceof BaseVideoActivity) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        audioManager.setMode(audioMode);
    }

    public void updateDateHeader(int firstVisible, int visibleCount, int totalCount) {
        try {
            if (messages.size() > firstVisible) {
                topDateHeader.setText(messages.get(firstVisible).extraText);
            }
            int next = firstVisible + 1;
            if (messages.size() > next) {
                if (messages.get(next).auxFlag) {
                    topDateHeader.setVisibility(8);
                    View firstChild = messageList.getChildAt(0);
                    if (firstChild == null) {
                        topDateHeader.setVisibility(8);
                    } else {
                        float density = getResources().getDisplayMetrics().density;
                        if ((int) ((firstChild.getTop() + firstChild.getHeight()) / density) > 20) {
                            topDateHeader.setVisibility(0);
                        }
                    }
                } else {
                    topDateHeader.setVisibility(0);
                }
            }
            if (firstVisible + visibleCount >= totalCount) {
                topDateHeader.setVisibility(8);
            }
        } catch (Exception ex) {
            topDateHeader.setVisibility(8);
            ex.printStackTrace();
        }
    }

    @Override
    public void openChat(String href) {
        Intent intent = new Intent(getContext(), MarketplaceWebViewActivity.class);
        intent.putExtra("href", href);
        intent.putExtra("token", ChatDatabase.instance.getStringSetting("mymps_token_key"));
        startActivityForResult(intent, 8, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        AlertDialog.Builder builder;
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode != -1) {
                return;
            }
            if (requestCode != 1) {
                if (cameraPhotoPath != null) {
                    sendImage(FileUtils.resizeImage(getContext(), cameraPhotoPath, 1280, 1280, currentChatTitle, "image/jpeg"),
                            "image/jpeg");
                    try {
                        new File(cameraPhotoPath).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            String mime = data.getStringExtra("mime");
            if (mime == null) {
                return;
            }
            if (mime.startsWith("image")) {
                sendImage(FileUtils.resizeImage(getContext(), uri.getPath(), 1280, 1280, currentChatTitle, mime), mime);
                return;
            }
            if (mime.startsWith("video")) {
                handlePickedVideo(data);
                return;
            }
            builder = new AlertDialog.Builder(getContext()).setTitle(R.string.unsuported_video_format_title)
                    .setMessage(R.string.unsuported_video_format_msg)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                }
            });
        } else if (requestCode == 3) {
            if (resultCode == -1) {
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                String[] projection = {"_data"};
                Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                if (cursor == null) {
                    return;
                }
                if (cursor.moveToFirst()) {
                    sendPickedFile(cursor.getString(cursor.getColumnIndex(projection[0])), false);
                }
                cursor.close();
            }
            return;
        } else if (requestCode == 4) {
            if (resultCode != -1) {
                return;
            }
            data.putExtra("mime", "video/mp4");
            handlePickedVideo(data);
            return;
        } else if (requestCode == 5) {
            if (resultCode != -1) {
                return;
            }
            String fileType = null;
            Uri uri = data.getData();
            if (uri != null) {
                fileType = getActivity().getContentResolver().getType(uri);
            }
            if (fileType != null && fileType.equalsIgnoreCase("application/pdf")) {
                try {
                    String fileName = fileNameOnly(FileUtils.getFileName(getContext(), data.getData()));
                    String documentPath = FileUtils.buildDocumentPath(getContext(), fileType, fileName);
                    File file = new File(documentPath);
                    FileUtils.copyFile(FileUtils.copyUriToFile(getActivity(), data.getData(), fileName), file);
                    sendPdf(file.getPath());
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            builder = new AlertDialog.Builder(getActivity()).setTitle("Arquivo inválido")
                    .setMessage("Somente documentos no formato PDF são suportados.")
                    .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                }
            });
        } else if (requestCode == 6) {
            if (resultCode == -1) {
                String nick = null;
                if (data.hasExtra("nick")) {
                    nick = data.getStringExtra("nick");
                }
                if (nick != null) {
                    sendContact(nick);
                }
            }
            return;
        } else if (requestCode == 7) {
            if (resultCode == -1) {
                String nick = data.getStringExtra("nick");
                boolean isGroup = data.getBooleanExtra("IS_GROUP", false);
                if (nick == null || nick.isEmpty()) {
                    return;
                }
                if (!isGroup && chatService.settings.isRestricted()) {
                    return;
                }
                for (ChatMessage message : selectedMessages) {
                    ChatMessage copy = ChatMessage.copy(message);
                    copy.isGroup = isGroup;
                    copy.targetUser = nick;
                    sendMessage(copy);
                }
                try {
                    ((BaseActivity) getActivity()).openPrivateMessage(nick, isGroup);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            clearSelection();
            return;
        } else {
            if (requestCode == 8 && resultCode == -1) {
                String product = data.getStringExtra("data");
                if (product != null) {
                    try {
                        JSONObject object = new JSONObject(product);
                        sendProduct(object.getString("name"), object.getString("href"), object.getString("price"),
                                object.getString("image"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }
        dialog = builder.show();
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return mediaPlayerHolder;
    }

    @Override
    public void refreshMessages() {
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCompressionFailed(String msg) {
        Toast.makeText(getContext(), "Falhou", Toast.LENGTH_SHORT).show();
    }

    public synchronized void cancelRecord() {
        Logger2.debug("LOGAUDIORECORD", "cancelRecord");
        if (!recording) {
            return;
        }
        stopRecord();
        recordCancelled = true;
        try {
            new File(recordFilePath).delete();
        } catch (Exception e) {}
    }

    public void clearSelection() {
        toolbarPanel.setVisibility(8);
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).onPauseHook();
        }
        hasSelection = false;
        selectedMessages.clear();
        messageAdapter.notifyDataSetChanged();
        toolTitleText.setVisibility(8);
    }

    @Override
    public AudioPlayer.PlayerListener getAdapter() {
        return this;
    }

    public void hideKeyboard() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                ((InputMethodManager) getActivity().getSystemService("input_method"))
                        .hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void handlePickedVideo(Intent intent) {
        String mime = intent.getStringExtra("mime");
        if (mime != null && mime.startsWith("video/")) {
            if (intent.getData() == null) {
                return;
            }
            if (getContext() == null) {
                return;
            }
            Uri uri = intent.getData();
            if (Build.VERSION.SDK_INT >= 21) {
                Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null, null);
                if (cursor == null) {
                    return;
                }
                if (cursor.moveToFirst()) {
                    String displayName = fileNameOnly(cursor.getString(cursor.getColumnIndex("_display_name")));
                    if (displayName == null || displayName.isEmpty()) {
                        displayName = "arquivo selecionado";
                    }
                    if (AppController.DEBUG) {
                        Log.i("BaseChatFrag", "Display Name: " + displayName);
                    }
                    int sizeIndex = cursor.getColumnIndex("_size");
                    Log.i("BaseChatFrag",
                            "Size: " + (!cursor.isNull(sizeIndex) ? cursor.getString(sizeIndex) : "Unknown"));
                    String baseName = displayName.replace(".mp4", "");
                    String videoDir = FileUtils.getVideoDir(getContext());
                    File file = FileUtils.copyUriToFile(getContext(), uri, displayName);
                    new VideoCompressTask(getActivity(), this, file, videoDir, baseName, 900000, 800).execute(new Void[0]);
                }
                cursor.close();
            } else {
                String fileName = fileNameOnly(FileUtils.getFileName(getContext(), uri));
                String videoDir = FileUtils.getVideoDir(getContext());
                sendVideo(FileUtils.copyUriToFile(fileName, getContext(), uri, videoDir).getPath(), mime);
            }
            return;
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog = new AlertDialog.Builder(getContext()).setTitle(R.string.unsuported_video_format_title)
                    .setMessage(R.string.unsuported_video_format_msg)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                }
            }).show();
        }
    }

    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        return base.equals(".") || base.equals("..") ? "" : base;
    }

    public int nextNameColor() {
        int color = nameColors.getColor(colorIndex, 0);
        if (++colorIndex >= nameColors.length()) {
            colorIndex = 0;
        }
        return color;
    }

    public void onActiveChanged(boolean enabled) {
        if (!viewReady) {
            pendingSendEnabled = enabled;
            return;
        }
        if (sendEnabled == enabled) {
            return;
        }
        if (replyActive) {
            return;
        }
        sendEnabled = enabled;
        updateSendButton(messageEditText.getText().length() > 0);
    }

    public void onSelectionUpdate(boolean selected, boolean force) {}

    public abstract void showAttachMenu();

    @Override
    public void showToast(String link) {
        if (link != null && !link.isEmpty()) {
            Logger2.debug("CHANNELLINKLOG", "before: " + link);
            try {
                if (link.startsWith("#")) {
                    link = link.substring(1, link.length());
                }
                if (link.endsWith("-")) {
                    link = link.substring(0, link.length() - 1);
                } else if (!link.endsWith("-p")) {
                    link = link.concat("-p");
                }
                Logger2.debug("CHANNELLINKLOG", "after: " + link);
                chatService.saveChannelLink(link);
                channelLink = link;
            } catch (Exception e) {}
        }
    }

    @Override
    public void onCompressionStart(String link) {}

    public void showKeyboard() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                messageEditText.requestFocus();
                ((InputMethodManager) getActivity().getSystemService("input_method")).showSoftInput(messageEditText, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void requestPermissions(PermissionListener listener, String... permissions) {
        new Permission(getContext()).setPermissionListener(listener).setPermissions(permissions).setGotoSettingButton(true)
                .setDeniedMessage(getContext().getResources().getString(R.string.permission_denied))
                .setRationaleConfirmText(getContext().getResources().getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(getContext().getResources().getString(R.string.permission_close_button_text))
                .setSettingMsgButton(getContext().getResources().getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class).check();
    }

    public void pickFile() {
        requestPermissions(filePermissionListener, "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public String stripTags(String text) {
        try {
            text = text.replaceAll("(?i)location=", "");
            text = text.replaceAll("(?i)contact=", "");
            text = text.replaceAll("(?i)image=", "");
            text = text.replaceAll("(?i)audio=", "");
            text = text.replaceAll("(?i)video=", "");
            text = text.replaceAll("(?i)document=", "");
            text = text.replaceAll("(?i)proposal=", "");
            text = text.replaceAll("(?i)link=", "");
            text = text.replaceAll("(?i)input=", "");
            text = text.replaceAll("(?i)sticker=", "");
        } catch (Exception e) {}
        return text;
    }

    public void scrollToBottom() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageList.setSelection(messageAdapter.getCount() - 1);
                topDateHeader.setVisibility(8);
            }
        });
    }

    @Override
    public void onCompressionFinished(String path, MediaController.Status result) {
        sendVideo(path, "video/mp4");
    }

    @Override
    public void onStopped() {
        mediaPlayerHolder = null;
    }

    public abstract void updateSendButton(boolean hasText);

    @Override
    public void onCompleted() {
        stopMediaPlayer(false);
    }

    @Override
    public void onDismiss2(ProgressDialogManager manager, boolean cancelled) {}

    @Override
    public boolean handleRequest(ChatMessage message) {
        List<ChatMessage> selected = selectedMessages;
        return selected != null && selected.contains(message);
    }

    public abstract void onTypingStarted();

    @Override
    public void onCompressionCancelled(String msg) {
        Toast.makeText(getContext(), "Cancelado", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isActive() {
        return hasSelection;
    }

    public synchronized void stopRecord() {
        Logger2.debug("LOGAUDIORECORD", "stopRecord");
        if (!recording) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recordSlidePanel.getLayoutParams();
        layoutParams.rightMargin = 0;
        recordSlidePanel.setLayoutParams(layoutParams);
        recordPanel.setVisibility(8);
        recordPanel.setKeepScreenOn(false);
        recordCancelInfo.setVisibility(8);
        if (!recordCancelled) {
            recordHandler.removeCallbacks(recordTimer);
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    mediaRecorder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        recording = false;
        audioManager.abandonAudioFocus(audioFocusListener);
        chatService.endRecordingSession();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            locationManager.removeUpdates(this);
            locationHandler.removeCallbacks(locationTimeout);
            if (!locationCancelled) {
                sendLocation(location.getLatitude(), location.getLongitude());
            }
            if (locationDialog != null) {
                locationDialog.dismiss();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @SuppressLint("ParcelCreator")
    public class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setUnderlineText(false);
        }
    }

    public class MessageAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (messages.get(position).isSent()) {
                return messages.get(position).mediaType;
            }
            // incoming messages use the second half of the view types
            return NotificationMediaType.values().length + messages.get(position).mediaType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return messages.get(position).createRenderer(getActivity(), BaseChatFragment.this).createView2(position, convertView, parent);
        }

        public ChatMessage getMessageAt(int position) {
            return messages.get(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return NotificationMediaType.values().length * 2;
        }
    }

    public enum AttachType {
        FILE,
        MEDIA;

        private AttachType() {
        }
    }
}
