/*
 * Shows a channel's live video as tiles inside one FrameLayout: one tile per remote media or
 * screen-share id, plus local camera and YouTube entries under fixed negative ids, with the
 * channel avatar shown when there is nothing to watch. onUsersUpdated tears down and rebuilds the
 * videoViews and nameViews maps from the user list. Every change funnels through scheduleLayout
 * into onCalculateView, which places tiles in a grid or a single selected tile, optionally with
 * one small picture-in-picture tile pinned to a corner. Camera and YouTube fragment transactions
 * are deferred through pending flags while the fragment is not resumed, and onResume replays them.
 */
package app.chat.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import app.audio.input.VideoTextureView;
import app.call.audio.AppController;
import app.model.CachedChannel;
import app.model.ChannelListItem;
import app.stream.BitrateProfiles;
import app.stream.ChatMessage;
import app.ui.listeners.ActivityCallbacks;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.BaseVideoActivity.ConferenceListener;
import app.util.Logger2;
import app.video.playlist.PlayerView;
import app.video.playlist.StopVideoTask;
import app.video.playlist.YouTubePlayerController;
import app.video.playlist.YtFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Listener for several sources at once: every VideoTextureView is built with this fragment, the
 * camera stream's callback is set to it, and the YouTube fragment's conferenceListener is set to
 * it.
 */
public class VideoFragment extends androidx.fragment.app.Fragment
        implements
        ConferenceListener,
        BasePlayerFragment.Callback,
        View.OnClickListener,
        PlayerView {
    private final static String TAG = "VideoFragment";

    /**
     * displayPip switches on ordinal(), so the declaration order here must stay TOP_LEFT,
     * TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT or the pip lands in the wrong corner.
     */
    public enum PipCorner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Parent of every tile and name label; onUsersUpdated and onDestroyView call removeAllViews on
     * it.
     */
    public FrameLayout rootLayout;
    /** 视图宽。 */
    public int viewWidth;
    /**
     * Last measured root height, stored only by layoutListener and zero until the first layout;
     * grid cells, pip size and pip corner margins are all derived from this and viewWidth.
     */
    public int viewHeight;

    /**
     * Registered in onCreateView; it starts a layout pass only when the root size really changed,
     * so ordinary relayouts do not loop.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public DisplayMetrics displayMetrics;

    public CachedChannel channelInfo;

    public PercentRelativeLayout avatarContainer;
    public SimpleDraweeView avatarView;

    public interface MediaListener {
        void onMediaUpdate(ChatMessage chatMessage);
    }

    /**
     * Timer that shows the avatar once no tile traffic has arrived for noVideoTimeout ms;
     * onMessage restarts it on each message for a registered media id.
     */
    public Handler noVideoHandler;
    public Runnable noVideoTimerRunnable;
    public int noVideoTimeout = 7000;

    /**
     * Pseudo-entries for the local camera and YouTube. They are created once in onCreate and
     * appended to the rebuilt list, so their views are reused across rebuilds rather than
     * recreated.
     */
    public ChannelListItem cameraMedia;
    public VideoTextureView cameraView = null;
    public ChannelListItem youtubeMedia;
    public VideoTextureView youtubeView = null;

    /**
     * Ids are boxed Longs and are always compared with equals(); == would compare object identity.
     */
    public Long cameraMediaId = -1L;
    /**
     * Both fixed ids are negative, so in the TreeMap-backed views they sort before every
     * non-negative id.
     */
    public Long youtubeMediaId = -2L;
    /**
     * Non-null from onReady until onDismiss; its presence decides whether the camera entry is
     * added to the tile list and whether a remote tile's visible flag is honoured.
     */
    public BasePlayerFragment stream = null;
    /**
     * Non-null from loadPlayer until removeYoutubeFragment succeeds; its presence adds the YouTube
     * entry and hides the avatar on rebuild.
     */
    public YtFragment youtubePlayer = null;

    /**
     * Recomputed on each layout pass; when true the camera tile is taken out of the grid and
     * shrunk to a 2 dp square.
     */
    public boolean pipEnabled = false;
    public boolean pipVisible = false;
    /**
     * True means only selectedMediaId is shown full size; selectMedia hides every other tile.
     */
    public boolean mediaSelected = false;

    /**
     * Set by selectMedia only when the id is already a key of videoViews; otherwise it stays null.
     */
    public Long selectedMediaId = null;

    /**
     * Geometry of the pip tile as computed by displayPip. When the pip video size is still unknown
     * the previous values are reused.
     */
    public Long pipMediaId = null;
    public int pipTopMargin = 0;
    public int pipLeftMargin = 0;
    public int pipWidth = 0;
    public int pipHeight = 0;
    public PipCorner pipCorner = PipCorner.BOTTOM_RIGHT;

    /**
     * The list applied by the last onUsersUpdated, including any camera and YouTube entries; the
     * noVideo timer reads only its size.
     */
    public List<ChannelListItem> mediaList = new ArrayList<>();
    /**
     * All three maps are keyed by media id, so iteration runs in ascending id order. Each id in
     * videoViews has a matching label in nameViews.
     */
    public Map<Long, VideoTextureView> videoViews;
    public Map<Long, TextView> nameViews;
    public Map<Long, MediaListener> mediaListeners;

    public AppController appState;

    /**
     * Each pending flag records a fragment transaction that could not run because the fragment was
     * not resumed; onResume retries it and clears the flag on success.
     */
    public boolean stopPending = false;
    public boolean startPending = false;
    public boolean loadPending = false;
    public boolean unloadPending = false;
    /**
     * The camera fragment to remove later. onDismiss nulls stream at once, so the instance is kept
     * here for the deferred removal.
     */
    private BasePlayerFragment pendingStopStream = null;

    /**
     * Runs on the main looper, so layout passes always touch views on the UI thread whatever
     * thread scheduled them.
     */
    public Handler calculateViewHandler;
    public Runnable calculateViewRunnable;

    /**
     * Mirrors whether avatarContainer is visible. onMessage reads it to hide the avatar as soon as
     * video arrives.
     */
    public boolean avatarShown = false;
    public boolean pipAnimating = false;
    public Runnable hideAvatarRunnable = new Runnable() {
        @Override
        public void run() {
            avatarContainer.setVisibility(View.GONE);
            avatarShown = false;
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    public Handler hideAvatarHandler = new Handler();

    /**
     * Registers the fragment in the host activity's pendingObjects list; the contains check keeps
     * it from being added twice. Any exception, such as a host that is not a BaseActivity, is only
     * logged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            BaseActivity baseAppActivity = (BaseActivity) getActivity();
            if (!baseAppActivity.pendingObjects.contains(this)) {
                baseAppActivity.pendingObjects.add(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = AppController.instance;
        // Sorted, synchronized maps. The sorted key order gives the ascending iteration that
        // layout and stream requests depend on.
        videoViews = Collections.synchronizedMap(new TreeMap<Long, VideoTextureView>());
        nameViews = Collections.synchronizedMap(new TreeMap<Long, TextView>());
        mediaListeners = Collections.synchronizedMap(new TreeMap<Long, MediaListener>());
        // Makes this fragment the YouTube controller's player view; onDestroy clears it again.
        appState.youTubePlayerController.playerView = this;

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: rotating from 1080x1920 to 1920x1080 passes this check once, stores the
                // new size and schedules one layout. Later callbacks with the same size return
                // here.
                if ((viewWidth == rootLayout.getWidth() && (viewHeight == rootLayout.getHeight()))) {
                    return;
                }
                Log.d("RESIZELOG", "onGlobalLayout");
                Log.d("RESIZELOG", "viewWidth: " + viewWidth + " - viewHeight: " + viewHeight);
                Log.d("RESIZELOG", "rootView.getWidth(): " + rootLayout.getWidth() + " - rootView.getHeight(): " + rootLayout.getHeight());
                viewHeight = rootLayout.getHeight();
                viewWidth = rootLayout.getWidth();
                scheduleLayout();
            }
        };

        cameraMedia = new ChannelListItem("#camera#");
        // unread set to true makes onUsersUpdated read order as a media id, so these entries get
        // ids -1 and -2.
        cameraMedia.unread = true;
        cameraMedia.order = cameraMediaId.intValue();
        cameraView = new VideoTextureView(this, getActivity(), cameraMediaId, appState.getOwnNick(), false, false);

        youtubeMedia = new ChannelListItem("#youtube#");
        youtubeMedia.unread = true;
        youtubeMedia.order = youtubeMediaId.intValue();
        youtubeView = new VideoTextureView(this, getActivity(), youtubeMediaId, appState.getOwnNick(), false, false);

        // May be null when the channel is not found; onCreateView checks for that before reading
        // its URLs.
        channelInfo = appState.findChannel(appState.channelName);
        noVideoHandler = new Handler();
        noVideoTimerRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "noVideoTimerRunnable");
                // Returns without showing the avatar when several entries are listed or the camera
                // stream is active. It shows the avatar only when the list is empty, or has
                // exactly one entry and stream is null.
                if (VideoFragment.this.mediaList.size() > 0) {
                    if (VideoFragment.this.mediaList.size() != 1 || stream != null) {
                        return;
                    }
                }
                VideoFragment.this.showChannelAvatar();
            }
        };

        calculateViewHandler = new Handler(Looper.getMainLooper());

        calculateViewRunnable = new Runnable() {
            @Override
            public void run() {
                // Removing itself first drops any duplicate post, so a burst of scheduleLayout
                // calls yields a single pass.
                calculateViewHandler.removeCallbacks(calculateViewRunnable);
                VideoFragment.this.onCalculateView();
            }
        };
    }

    /**
     * Lays out all tiles from viewWidth and viewHeight. In selected mode it fills the root with
     * the selected tile and, in a two-tile call, pips the other. Otherwise it builds a grid of the
     * remaining ids, pips the main window's tile, and shrinks the camera tile when pip is enabled.
     */
    private void onCalculateView() {
        Log.d("RESIZELOG", "onCalculateView");

        int videoViewsCount = this.videoViews.size();
        if (videoViewsCount > 0) {
            // The camera goes out of the grid only when the preview-hiding setting is on, there
            // are several tiles, multi-voice is enabled, the local stream is supported, and the
            // user's own nick is not pinned.
            pipEnabled = appState.settings.hideCameraPreview
                            && videoViews.size() > 1
                            && appState.channelSettings.multiVoiceEnabled
                            && isStreamPlaying()
                            && !appState.isSelfPinned(appState.getOwnNick());
            pipVisible = false;
            if (mediaSelected) {
                if (selectedMediaId != null) {
                    // -1 is MATCH_PARENT and 51 is Gravity.TOP|LEFT (48|3), so the selected tile
                    // fills the root from its top-left corner.
                    layoutVideoView(selectedMediaId, this.videoViews.get(selectedMediaId), -1, -1, 0, 0, 51, false);
                    layoutNameView(this.nameViews.get(selectedMediaId), -1, 0, 0);
                    // Only a call with exactly two tiles gets a pip: the first id in ascending
                    // order that is not the selected one. The return then skips the camera shrink
                    // block at the end.
                    if (videoViewsCount == 2 && appState.isInCall()) {
                        pipVisible = true;
                        for (Long l : new TreeSet<>(this.videoViews.keySet())) {
                            if (!selectedMediaId.equals(l)) {
                                displayPip(l);
                                return;
                            }
                        }
                    }
                }
                return;
            }
            if (pipEnabled) {
                videoViewsCount--;
            }
            // descendingSet puts higher ids into the first grid cells. The camera id leaves the
            // set here, and the count was already reduced above.
            Set<Long> keySet = new TreeSet<>(this.videoViews.keySet()).descendingSet();
            if (pipEnabled) {
                keySet.remove(cameraMediaId);
            }
            Long primaryMediaId = 0L;
            String str = appState.windowFocusLog.mainWindow;
            // The main window's item, if its order is positive, leaves the grid and becomes the
            // pip tile. pipVisible is set whenever that order is positive, whether or not the id
            // was among the tiles.
            if (!str.isEmpty()) {
                ChannelListItem channelItem = appState.getChannelItem(str);
                if (channelItem != null) {
                    int order = channelItem.order;
                    if (order > 0) {
                        primaryMediaId = (long) order;
                        if (keySet.remove(primaryMediaId)) {
                            videoViewsCount--;
                        }
                        pipVisible = true;
                    }
                }
            }
            if (videoViewsCount > 0) {
                int width = viewWidth;
                int height = viewHeight;
                // Grid columns: 1 for up to 2 tiles, 2 for 3 to 10, 3 for 11 to 24, 4 above 24.
                // Example: 5 tiles gives 2 columns and ceil(5/2) = 3 rows.
                int columns = 2;
                if (videoViewsCount > 24) {
                    columns = 4;
                } else if (videoViewsCount > 10) {
                    columns = 3;
                } else if (videoViewsCount <= 2) {
                    columns = 1;
                }
                int rows = (int) Math.ceil((float) videoViewsCount / columns);
                List<Long> arrayList = new ArrayList<>(keySet);
                String secondaryNick = appState.windowFocusLog.pipWindow;
                // The pip-window item, if it is present in the grid, moves to index 0 and so takes
                // the top-left cell.
                if (!secondaryNick.isEmpty()) {
                    ChannelListItem channelItem2 = appState.getChannelItem(secondaryNick);
                    if (channelItem2 != null) {
                        int order = channelItem2.order;
                        if (order > 0 && arrayList.remove(Long.valueOf(order))) {
                            arrayList.add(0, Long.valueOf(channelItem2.order));
                        }
                    }
                }
                // 横屏时交换行列
                if (!(height > width)) {
                    // A square root also counts as landscape here. Example: 5 tiles on 1920x1080
                    // become 3 columns by 2 rows, so cells are 640x540.
                    int swap = columns;
                    columns = rows;
                    rows = swap;
                }
                // Integer division leaves any remainder pixels at the right and bottom edges
                // unused.
                int cellWidth = width / columns;
                int cellHeight = height / rows;
                int index = 0;
                for (Long mediaId : arrayList) {
                    VideoTextureView videoTextureView2 = this.videoViews.get(mediaId);
                    // Cells fill row by row. Example with 3 columns of 640x540: index 4 sits at
                    // left 640, top 540.
                    int left = index % columns * cellWidth;
                    int top = index / columns * cellHeight;
                    layoutVideoView(mediaId, videoTextureView2, cellWidth, cellHeight, left, top, 51, false);
                    layoutNameView(this.nameViews.get(mediaId), cellWidth, left, top);
                    index++;
                }
            }
            if (pipVisible && primaryMediaId > 0L) {
                displayPip(primaryMediaId);
            }
            if (pipEnabled) {
                // The camera tile is not hidden but kept visible at 2 dp square in the top-left
                // corner, still in pip mode; its label gets zero width.
                int size = (int) (displayMetrics.density * 2.0f);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
                layoutParams.gravity = 51;
                try {
                    videoViews.get(cameraMediaId).setLayoutParams(layoutParams);
                    videoViews.get(cameraMediaId).setVisibility(View.VISIBLE);
                    videoViews.get(cameraMediaId).bringToFront();
                    videoViews.get(cameraMediaId).setInPipMode(true);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                layoutNameView(this.nameViews.get(cameraMediaId), 0, 0, 0);
            }
        }
    }

    /**
     * Inflates the layout and picks the avatar image. A call with media suppressed uses the call
     * drawable. Outside room mode the order is featured URL, channel thumbnail, the user's custom
     * avatar, then the channel's full avatar URL. Room mode uses the classes drawable.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(tv.ip.mano.R.layout.fragment_video_channel, viewGroup, false);
        rootLayout = (FrameLayout) inflate.findViewById(tv.ip.mano.R.id.fragment_video);

        avatarContainer = (PercentRelativeLayout) inflate.findViewById(tv.ip.mano.R.id.avatar_container);

        avatarView = (SimpleDraweeView) inflate.findViewById(tv.ip.mano.R.id.img_avatar);

        if (this.appState.isInCall() && this.appState.suppressMedia) {
            com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithResourceId(tv.ip.mano.R.drawable.ic_screen_avatar_call_big).build();
            this.avatarView.setImageURI(imageRequest.getSourceUri());
        } else if (!this.appState.isRoomMode()) {
            String str;
            if (this.channelInfo != null && !this.channelInfo.featuredUrl.isEmpty()) {
                com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = this.avatarView.getHierarchy();
                // The featured image gets a black placeholder and no circular rounding, since the
                // second setRoundAsCircle call overrides the first. It is then stretched to 100%
                // of its percent container.
                hierarchy.setPlaceholderImage(tv.ip.mano.R.color.black);
                com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
                roundingParams.setRoundAsCircle(true);
                roundingParams.setRoundAsCircle(false);
                com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy2 = this.avatarView.getHierarchy();
                hierarchy2.setRoundingParams(roundingParams);
                androidx.percentlayout.widget.PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = ((PercentRelativeLayout.LayoutParams) this.avatarView.getLayoutParams()).getPercentLayoutInfo();
                percentLayoutInfo.heightPercent = 1.0f;
                percentLayoutInfo.widthPercent = 1.0f;
                this.avatarView.requestLayout();
                str = this.channelInfo.featuredUrl;
            } else if (this.channelInfo != null && !this.channelInfo.avatarThumbUrl.isEmpty()) {
                str = this.channelInfo.avatarThumbUrl;
            } else if (this.appState.hasCustomAvatar()) {
                str = AppController.instance.settings.getUserAvatarUrl(this.appState.getOwnNick());
            } else {
                str = AppController.instance.settings.getChannelAvatarFullUrl(this.appState.channelName);
            }
            this.avatarView.setImageURI(str);
        } else {
            com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithResourceId(tv.ip.mano.R.drawable.classes_avatar).build();
            this.avatarView.setImageURI(imageRequest.getSourceUri());
        }
        ViewTreeObserver viewTreeObserver = this.rootLayout.getViewTreeObserver();
        // The listener is only attached while the observer is alive; adding it to a dead observer
        // would throw.
        if (viewTreeObserver.isAlive()) {
            Log.d("RESIZELOG", "calculateView - viewTreeObserver.isAlive()");
            viewTreeObserver.addOnGlobalLayoutListener(this.layoutListener);
        }
        this.avatarContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    ((ActivityCallbacks) VideoFragment.this.getActivity()).pauseMedia();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The avatar starts visible until onUsersUpdated or onMessage hides it.
        showChannelAvatar();
        // displayMetrics must be set before createNameView, displayPip or a pip-enabled layout
        // pass, since they all read density.
        this.displayMetrics = getResources().getDisplayMetrics();
        // A zero duration makes any pip offset for the selected tab apply at once; it does nothing
        // while pipVisible is false.
        onTabSelected(0);
        this.rootLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!((ActivityCallbacks) VideoFragment.this.getActivity()).isMuted()) {
                    ((ActivityCallbacks) VideoFragment.this.getActivity()).pauseMedia();
                }
            }
        });
        return inflate;
    }

    /**
     * Clears the controller's player view so it no longer holds this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.appState.youTubePlayerController.playerView = null;
    }

    /**
     * Sizes the pip to half the root's shorter side, fitted to the video's aspect ratio, then
     * anchors it in pipCorner. Example: root 1080x1920 with 640x480 video gives pipSize 540, ratio
     * 1.333 and a 540x405 pip; BOTTOM_RIGHT puts it at top 1515, left 540.
     */
    public final void displayPip(Long l) {
        Log.d("RESIZELOG", "displayPip");
        pipMediaId = l;
        VideoTextureView videoView = this.videoViews.get(l);
        if (videoView != null) {
            int videoWidth = videoView.getVideoWidth();
            int videoHeight = videoView.getVideoHeight();
            Log.d("RESIZELOG", "displayPip: w=" + videoWidth + ", h=" + videoHeight);
            // With no decoded frame yet the size is 0, and the last computed pip size and margins
            // are reused as they are.
            if (videoWidth > 0 && videoHeight > 0) {
                Log.d("RESIZELOG", "updatePipSize: w=" + videoWidth + ", h=" + videoHeight);
                int pipSize;
                if (this.viewWidth >= this.viewHeight) {
                    pipSize = this.viewHeight / 2;
                } else {
                    pipSize = this.viewWidth / 2;
                }
                float f = ((float) videoWidth) / videoHeight;
                if (videoWidth >= videoHeight) {
                    this.pipWidth = pipSize;
                    this.pipHeight = (int) (pipSize / f);
                } else {
                    this.pipHeight = pipSize;
                    this.pipWidth = (int) (pipSize * f);
                }
                Log.d("RESIZELOG", "updatePipSize: pipWidth=" + this.pipWidth + ", pipHeight=" + this.pipHeight);
                switch (this.pipCorner.ordinal()) {
                    case 0:
                        this.pipTopMargin = 0;
                        this.pipLeftMargin = 0;
                        break;
                    case 1:
                        this.pipTopMargin = 0;
                        this.pipLeftMargin = this.viewWidth - this.pipWidth;
                        break;
                    case 2:
                        this.pipTopMargin = this.viewHeight - this.pipHeight;
                        this.pipLeftMargin = 0;
                        break;
                    case 3:
                        this.pipTopMargin = this.viewHeight - this.pipHeight;
                        this.pipLeftMargin = this.viewWidth - this.pipWidth;
                        break;
                }
                Log.d("RESIZELOG", "updatePipMargins: pipTopMargin=" + this.pipTopMargin + ", pipLeftMargin=" + this.pipLeftMargin);
            }
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.pipWidth, this.pipHeight);
        layoutParams.gravity = 51;
        layoutParams.topMargin = this.pipTopMargin;
        // When the activity is muted during a call the pip shifts 56 dp down if it is in the upper
        // half, or 72 dp up otherwise. Example at density 3: a top margin of 1515 becomes 1515 -
        // 216 = 1299. onTabSelected uses the same offsets.
        if (this.getActivity() != null && ((ActivityCallbacks) this.getActivity()).isMuted() && this.appState.isInCall()) {
            int adjustmentPx;
            // pipTopMargin < 一半屏幕高度
            if (this.pipTopMargin < this.viewHeight / 2) {
                adjustmentPx = 56;
            } else {
                adjustmentPx = -72;
            }
            layoutParams.topMargin = (int) (adjustmentPx * this.displayMetrics.density + (float) this.pipTopMargin);
        }
        layoutParams.leftMargin = this.pipLeftMargin;
        try {
            videoViews.get(l).setLayoutParams(layoutParams);
            // The pip is sized and positioned either way; the showPip setting only decides whether
            // it is visible.
            if (appState.showPip) {
                videoViews.get(l).setVisibility(View.VISIBLE);
            } else {
                videoViews.get(l).setVisibility(View.GONE);
            }
            videoViews.get(l).bringToFront();
            videoViews.get(l).setInPipMode(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Width 0 leaves the pip tile's name label with zero width.
        layoutNameView(nameViews.get(l), 0, 0, 0);
    }

    /**
     * Releases each tile and drops every view and map entry, so a new view hierarchy starts with
     * empty maps.
     */
    @Override
    public void onDestroyView() {
        for (Long l : this.videoViews.keySet()) {
            VideoTextureView videoTextureView = this.videoViews.get(l);
            videoTextureView.release();
            this.rootLayout.removeView(videoTextureView);
            TextView textView = this.nameViews.get(l);
            this.rootLayout.removeView(textView);
        }

        this.rootLayout.removeAllViews();

        this.mediaListeners.clear();
        this.videoViews.clear();
        // 手动清空
        this.nameViews.clear();
        super.onDestroyView();
    }

    /**
     * Undoes the registration made in onAttach; failures are only logged.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            BaseActivity baseAppActivity = (BaseActivity) getActivity();
            if (baseAppActivity.pendingObjects.contains(this)) {
                baseAppActivity.pendingObjects.remove(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always creates a fresh YtFragment. If the fragment is not resumed, or adding the player
     * fails, onResume retries with this same instance.
     */
    public void loadPlayer() {
        if (AppController.DEBUG) {
            Log.d("WYTPLAYERLOG", "loadPlayer()");
        }
        this.youtubePlayer = new YtFragment();

        if (!isResumed() || !addYoutubeFragment()) {
            loadPending = true;
        }
    }

    /**
     * Replaces the content of yt_content_frame with the player, then hands it a weak context
     * reference and this listener before asking it to load. Any exception, such as the
     * IllegalStateException from committing after state is saved, returns false so the caller can
     * set the pending flag.
     */
    public final boolean addYoutubeFragment() {
        if (AppController.DEBUG) {
            Log.d(TAG, "addYtFragmentToView");
        }
        try {
            androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(tv.ip.mano.R.id.yt_content_frame, this.youtubePlayer);
            fragmentTransaction.commit();

            Context context = this.getContext();
            this.youtubePlayer.context = new WeakReference<>(context);

            this.youtubePlayer.conferenceListener = this;
            this.youtubePlayer.loadVideo();
            if (AppController.DEBUG) {
                Log.d(TAG, "addYtFragmentToView success");
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * The requested state is reset to UNSTARTED in every case; the stop task is posted to the main
     * looper only once the player has a webView.
     */
    public void stopVideo() {

        if (AppController.DEBUG) {
            Log.d("WYTPLAYERLOG", "stopVideo()");
        }
        YtFragment youtubePlayer = this.youtubePlayer;
        if (youtubePlayer != null) {
            youtubePlayer.requestedState = YouTubePlayerController.PlayerState.UNSTARTED;
            if (youtubePlayer.webView != null) {
                new Handler(Looper.getMainLooper()).post(new StopVideoTask(youtubePlayer));
            }
        }
    }

    /**
     * Reuses an existing player, otherwise goes through loadPlayer and its deferral logic.
     */
    public void loadVideo() {
        if (AppController.DEBUG) {
            Log.d("WYTPLAYERLOG", "loadVideo()");
        }
        if (this.youtubePlayer != null) {
            this.youtubePlayer.loadVideo();
        } else {
            loadPlayer();
        }
    }

    /**
     * Removal is deferred the same way as loading: unloadPending is set until onResume succeeds.
     */
    public void unloadPlayer() {
        if (AppController.DEBUG) {
            Log.d("WYTPLAYERLOG", "unloadPlayer()");
        }
        if (!isResumed() || !removeYoutubeFragment()) {
            unloadPending = true;
        }
    }

    /**
     * Picks the Camera2 or legacy camera fragment from settings and gives it cameraView. It
     * commits the fragment into the cameraview container now when resumed, or sets startPending.
     */
    @Override
    public void onReady() {
        Log.d("CAMERALOG", "VideoFragment: startTx");
        if (appState.settings.camera2) {
            stream = new Camera2VideoFragment();
        } else {
            stream = new CameraVideoFragment();
        }
        stream.callback = this;
        stream.onItemChosen(cameraView);

        try {
            if (isResumed()) {
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(tv.ip.mano.R.id.cameraview, stream);
                fragmentTransaction.commit();
                return;
            }
            startPending = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The message's duration field serves as the media id key. Only ids with a registered listener
     * count: each such message goes to its tile, restarts the no-video timer, and hides the avatar
     * at once on the UI thread, cancelling any delayed hide.
     */
    @Override
    public void onMessage(ChatMessage chatMessage) {
        if (mediaListeners.containsKey(chatMessage.duration)) {
            mediaListeners.get(chatMessage.duration).onMediaUpdate(chatMessage);
            noVideoHandler.removeCallbacks(noVideoTimerRunnable);
            noVideoHandler.postDelayed(noVideoTimerRunnable, (long) noVideoTimeout);
            if (avatarShown) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    VideoFragment.this.hideAvatarHandler.removeCallbacks(VideoFragment.this.hideAvatarRunnable);
                    VideoFragment.this.hideAvatarRunnable.run();
                    }
                });
            }
        }
    }

    /**
     * Rebuilds every tile from the user list unless media is suppressed. If window names are set,
     * only users matching them (case-insensitively, in window-name order, first match each) are
     * kept. Camera and YouTube entries are then appended and all views recreated.
     */
    @Override
    public void onUsersUpdated(List<ChannelListItem> list) {
        Log.d(TAG, "onMediaStateChange: " + list.size());
        if (!this.appState.suppressMedia) {
            List<ChannelListItem> arrayList;
            List<String> windowNames = this.appState.windowFocusLog.windowNames;
            if (windowNames.isEmpty()) {
                arrayList = list;
            } else {
                List<ChannelListItem> arrayList2 = new ArrayList<>();

                for (String windowName : windowNames) {
                    for (ChannelListItem channelListItem : list) {
                        if (channelListItem.key.equalsIgnoreCase(windowName)) {
                            arrayList2.add(channelListItem);
                            break;
                        }
                    }
                }
                arrayList = new ArrayList<>(arrayList2);
            }

            // These counts are taken before the camera and YouTube entries are added: an empty
            // list shows the avatar, two or more entries or an active camera stream hide it after
            // 1500 ms, and a single entry with no stream re-arms the no-video timer for 1000 ms.
            if (arrayList.size() <= 0) {
                showChannelAvatar();
            } else if (arrayList.size() != 1 || this.stream != null) {
                Log.d(TAG, "hideChannelAvatar");
                this.hideAvatarHandler.postDelayed(this.hideAvatarRunnable, 1500);
            } else {
                this.noVideoHandler.removeCallbacks(this.noVideoTimerRunnable);
                this.noVideoHandler.postDelayed(this.noVideoTimerRunnable, 1000);
            }

            // With a YouTube player present the avatar is hidden on the next loop, with no delay.
            if (youtubePlayer != null) {
                this.hideAvatarHandler.removeCallbacks(this.hideAvatarRunnable);
                this.hideAvatarHandler.post(this.hideAvatarRunnable);
            }

            if (stream != null) {
                arrayList.add(this.cameraMedia);
            }
            if (youtubePlayer != null) {
                arrayList.add(this.youtubeMedia);
            }

            // Every existing tile is released and removed before rebuilding; the camera and
            // YouTube views are re-added below, while remote tiles are constructed anew.
            for (Long l : this.videoViews.keySet()) {
                VideoTextureView videoTextureView = this.videoViews.get(l);
                videoTextureView.release();
                this.rootLayout.removeView(videoTextureView);
                TextView textView = this.nameViews.get(l);
                this.rootLayout.removeView(textView);
            }

            this.rootLayout.removeAllViews();

            this.mediaListeners.clear();
            this.videoViews.clear();
            this.nameViews.clear();

            if (arrayList.size() > 0) {
                for (ChannelListItem channelListItem2 : arrayList) {
                    // The user's own entry is skipped; the local camera is represented only by the
                    // #camera# entry.
                    if (channelListItem2.key.equalsIgnoreCase(this.appState.getOwnNick())) {
                        continue;
                    }

                    Log.d("CAMERALOG", "onMediaStateChange: nick: " +  channelListItem2.key);
                    Log.d("CAMERALOG", "onMediaStateChange: mediaId: " + channelListItem2.order);
                    Log.d("CAMERALOG", "onMediaStateChange: sharingId: " + channelListItem2.level);

                    TextView textView;
                    int position;

                    // unread marks that order holds a media id, and selected marks that level
                    // holds a screen-share id. One user can therefore produce two tiles.
                    Long mediaId = channelListItem2.unread ? Long.valueOf((long) channelListItem2.order) : null;
                    Long sharingId = channelListItem2.selected ? Long.valueOf((long) channelListItem2.level) : null;
                    if (mediaId != null && mediaId.equals(this.cameraMediaId)) {
                        try {
                            rootLayout.addView(cameraView, new ViewGroup.LayoutParams(-1, -1));
                            cameraView.initView();
                            this.videoViews.put(mediaId, this.cameraView);
                            textView = createNameView(channelListItem2.key);
                            rootLayout.addView(textView);
                            this.nameViews.put(mediaId, textView);
                            ActivityCallbacks activityCallbacks = (ActivityCallbacks) this.getActivity();
                            // The position passed to the activity is the selected id only if that
                            // id is already back in the maps being rebuilt, otherwise 0.
                            if (!this.mediaSelected || this.selectedMediaId == null || !this.videoViews.containsKey(this.selectedMediaId)) {
                                position = 0;
                            } else {
                                position = this.selectedMediaId.intValue();
                            }
                            activityCallbacks.setPosition(position);
                        } catch (Exception ignored) {
                        }
                    } else if (mediaId == null || !mediaId.equals(this.youtubeMediaId)) {
                        if (mediaId != null) {
                            // A remote tile's visible flag is passed on only while no local camera
                            // stream exists.
                            VideoTextureView videoTextureView2 = new VideoTextureView(this, getActivity(), mediaId, channelListItem2.key, false, channelListItem2.visible && stream == null);
                            videoTextureView2.initView();
                            rootLayout.addView(videoTextureView2, new ViewGroup.LayoutParams(-1, -1));
                            this.videoViews.put(mediaId, videoTextureView2);
                            textView = createNameView(channelListItem2.key);
                            rootLayout.addView(textView);
                            this.nameViews.put(mediaId, textView);
                        }
                        if (sharingId != null) {
                           // The share tile differs from the media tile only in its two boolean
                           // flags, and it gets its own label with the same nick.
                           VideoTextureView videoTextureView3 = new VideoTextureView(this, getActivity(), sharingId, channelListItem2.key, true, false);
                           videoTextureView3.initView();
                           rootLayout.addView(videoTextureView3, new ViewGroup.LayoutParams(-1, -1));
                           this.videoViews.put(sharingId, videoTextureView3);
                           textView = createNameView(channelListItem2.key);
                           rootLayout.addView(textView);
                           this.nameViews.put(sharingId, textView);
                        }
                    } else {
                        try {
                             this.rootLayout.addView(this.youtubeView, new ViewGroup.LayoutParams(-1, -1));
                             this.youtubeView.initView();
                             this.videoViews.put(mediaId, this.youtubeView);
                             textView = createNameView(channelListItem2.key);
                             this.rootLayout.addView(textView);
                             this.nameViews.put(mediaId, textView);
                             ActivityCallbacks kVar = (ActivityCallbacks) this.getActivity();
                             if (!this.mediaSelected || this.selectedMediaId == null || !this.videoViews.containsKey(this.selectedMediaId)) {
                                 position = 0;
                             } else {
                                 position = this.selectedMediaId.intValue();
                             }
                             kVar.setPosition(position);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // mediaList keeps the final list, including the appended pseudo-entries, for the
            // no-video timer.
            this.mediaList.clear();
            this.mediaList.addAll(arrayList);
            arrayList.clear();
            ActivityCallbacks kVar2 = (ActivityCallbacks) this.getActivity();
            int position = 0;
            if (this.mediaSelected && this.selectedMediaId != null && this.videoViews.containsKey(this.selectedMediaId)) {
                position = this.selectedMediaId.intValue();
            }
            kVar2.setPosition(position);
        }
    }

    /**
     * Replays deferred work in a fixed order: start camera, stop camera, load YouTube, unload
     * YouTube. Each flag clears only when its step succeeds; the stop step also clears when there
     * was no fragment to remove.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.startPending) {
            try {
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(tv.ip.mano.R.id.cameraview, stream);
                fragmentTransaction.commit();
                this.startPending = false;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (this.stopPending) {
            try {
                if (pendingStopStream != null) {
                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                    fragmentTransaction2.remove(this.pendingStopStream);
                    fragmentTransaction2.commit();
                }
                this.pendingStopStream = null;
                this.stopPending = false;
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }

        if (this.loadPending && addYoutubeFragment()) {
            loadPending = false;
        }
        if (this.unloadPending && removeYoutubeFragment()) {
            unloadPending = false;
        }
    }

    /**
     * Removes the player fragment if there is one and nulls youtubePlayer; it returns false,
     * leaving the player in place, only when an exception is thrown.
     */
    public final boolean removeYoutubeFragment() {
        if (AppController.DEBUG) {
            Log.d(TAG, "removeYtFragmentFromView");
        }
        try {
            if (youtubePlayer != null) {
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(youtubePlayer);
                fragmentTransaction.commit();
            }
            youtubePlayer = null;
            if (AppController.DEBUG) {
                Log.d(TAG, "removeYtFragmentFromView success");
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * During a call, taps are ignored while the pip animates. A tap on the pip with exactly two
     * tiles toggles selection, and any other tap pauses media. Outside a call, with pip disabled,
     * no window filter and no transmission, a tap toggles single-tile mode when the activity is
     * visible.
     */
    @Override
    public void onTouch(Long mediaId, MotionEvent motionEvent) {
        Log.d("CAMERALOG", "VideoFragment: onTextureViewTouch - mediaId: " + mediaId);
        try {
            if (appState.isInCall()) {
                if (!this.pipAnimating) {
                    if (mediaId.equals(this.pipMediaId) && this.videoViews.size() == 2) {
                        selectMedia(mediaId, this.mediaSelected);
                    } else {
                        ((ActivityCallbacks) getActivity()).pauseMedia();
                    }
                }
            } else if (!this.pipEnabled) {
                if (this.appState.windowFocusLog.windowNames.isEmpty() && !this.appState.isTransmitting()) {
                    if (((ActivityCallbacks) getActivity()).isVisible()) {
                        // Trace: mediaSelected false and the activity visible makes it true, then
                        // selectMedia(id, false) keeps it true and shows only that tile. When the
                        // activity is not visible the flag is left unchanged and only reapplied.
                        this.mediaSelected = !this.mediaSelected;
                    }
                    selectMedia(mediaId, !this.mediaSelected);
                }
                if (!((ActivityCallbacks) getActivity()).isMuted()) {
                    ((ActivityCallbacks) getActivity()).pauseMedia();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * displayAllMedia false means single-tile mode. With one tile and single mode, nothing beyond
     * the fields changes. Otherwise it sets tile and label visibility (8 = GONE, 0 = VISIBLE),
     * lays out again, and asks the channel core which streams to receive.
     */
    public void selectMedia(Long mediaId, boolean displayAllMedia) {
        Log.d("WINDOWFOCUSLOG", "VideoFragment: selectMedia - mediaId: " + mediaId + " - displayAllMedia: " + displayAllMedia);
        this.mediaSelected = !displayAllMedia;
        this.selectedMediaId = null;

        if (mediaId != null && this.videoViews.containsKey(mediaId)) {
            this.selectedMediaId = mediaId;
        }
        if (this.mediaSelected && this.videoViews.size() == 1) {

        } else {
            for (Long l2 : this.videoViews.keySet()) {
                this.videoViews.get(l2).setVisibility(this.mediaSelected ? 8 : 0);
                if (youtubePlayer != null && l2.equals(this.youtubeMediaId)) {
                    youtubePlayer.setContainerVisibility(this.mediaSelected ? 8 : 0);
                }
                // Labels are hidden in single mode or when nick labels are turned off in settings.
                this.nameViews.get(l2).setVisibility((this.mediaSelected || !this.appState.settings.showNickLabel) ? 8 : 0);
            }
            if (!(mediaId == null || !this.videoViews.containsKey(mediaId))) {
                this.videoViews.get(mediaId).setVisibility(0);

                if (youtubePlayer != null && mediaId.equals(this.youtubeMediaId)) {
                    youtubePlayer.setContainerVisibility(View.VISIBLE);
                }
            }
            scheduleLayout();
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Receive requests, in order of precedence: only the selected id, all ids
                        // when no window filter is set, or else the exact set of current tile ids.
                        if (VideoFragment.this.mediaSelected && VideoFragment.this.selectedMediaId != null) {
                            AppController controller = VideoFragment.this.appState;
                            int intValue = VideoFragment.this.selectedMediaId.intValue();
                            Logger2.log("WINDOWFOCUSLOG", "requestMediaIdStream: " + intValue);
                            controller.channelCore().requestSelectMediaIdRx(intValue);
                        } else if (VideoFragment.this.appState.windowFocusLog.windowNames.isEmpty()) {
                            AppController controller2 = VideoFragment.this.appState;
                            Logger2.log("WINDOWFOCUSLOG", "requestSelectMediaIdRxAll");
                            controller2.channelCore().requestSelectMediaIdRxAll();
                        } else {
                            Set<Long> keySet = VideoFragment.this.videoViews.keySet();
                            // The ids come from videoViews in ascending order and include any
                            // negative camera and YouTube ids. The bounds check stops writes past
                            // the array if the map grows during iteration.
                            int[] mediaIds = new int[keySet.size()];
                            int i = 0;
                            for (Long l : keySet) {
                                if (i < mediaIds.length) {
                                    mediaIds[i] = l.intValue();
                                }
                                i++;
                            }
                            VideoFragment.this.appState.channelCore().requestSelectMediaIdRxSet(mediaIds, true, false);
                        }
                    }
                });
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Id 0 never gets a listener, so messages keyed 0 are never delivered by onMessage. Selecting
     * the camera tile also refreshes the camera stream.
     */
    @Override
    public void onItemSelected(MediaListener mediaListener, Long mediaId) {
        if (mediaId.longValue() != 0) {
            this.mediaListeners.put(mediaId, mediaListener);
        }
        if (mediaId.equals(this.cameraMediaId) && this.stream != null) {
            this.stream.onRefresh();
        }
        scheduleLayout();
    }

    /**
     * Picks the pip corner by where the long press ends, compared with the root centre shifted by
     * half the pip size. Example: a 1080x1920 root with a 540x405 pip gives thresholds x < 270 and
     * y < 758, so (200, 1500) chooses BOTTOM_LEFT.
     */
    @Override
    public void onItemLongClicked(Long mediaId, int x, int y) {
        Log.d("CAMERALOG", "VideoFragment: onTextureViewMove - mediaId: " + mediaId + ", x : " + x + ", y: " + y);
        boolean left = x < (this.viewWidth / 2) - (this.pipWidth / 2);
        boolean top = y < (this.viewHeight / 2) - (this.pipHeight / 2);
        this.pipCorner = left && top ? PipCorner.TOP_LEFT : left && !top ? PipCorner.BOTTOM_LEFT : !left && top ? PipCorner.TOP_RIGHT : PipCorner.BOTTOM_RIGHT;
        scheduleLayout();
    }

    /**
     * Coalesces any number of calls into one onCalculateView on the main thread.
     */
    public final void scheduleLayout() {
        this.calculateViewHandler.removeCallbacks(this.calculateViewRunnable);
        this.calculateViewHandler.post(this.calculateViewRunnable);
    }

    /**
     * The same params are also applied to the YouTube player's container when this is the YouTube
     * tile, so the player follows its tile.
     */
    public final void layoutVideoView(Long mediaId, VideoTextureView videoTextureView, int width, int height, int leftMargin, int topMargin, int gravity, boolean inPipMode) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = gravity;
        layoutParams.topMargin = topMargin;
        layoutParams.leftMargin = leftMargin;
        try {
            videoTextureView.setInPipMode(inPipMode);
            videoTextureView.setLayoutParams(layoutParams);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // 设置 YouTube 对应的视图
        if (this.youtubePlayer != null && mediaId.equals(this.youtubeMediaId)) {
            ViewGroup container = this.youtubePlayer.container;
            if (container != null) {
                container.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Height is wrap_content (-2) and width is as given: -1 fills the root and 0 collapses the
     * label. Visibility is reset from the nick-label setting on every call.
     */
    public final void layoutNameView(View view, int width, int leftMargin, int topMargin) {
        if (view != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, -2);
            layoutParams.gravity = 51;
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;
            view.setVisibility(this.appState.settings.showNickLabel ? View.VISIBLE : View.GONE);
            try {
                view.setLayoutParams(layoutParams);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * The #camera# entry is labelled with the user's own nick. Text is 14 dp (unit 1 is
     * COMPLEX_UNIT_DIP), white (-1), horizontally centred (gravity 1), with 4 dp of vertical
     * padding.
     */
    public final TextView createNameView(String text) {
        if (text.equalsIgnoreCase("#camera#")) {
            text = appState.getOwnNick();
        }

        TextView infoTextView = new TextView(this.getContext());
        infoTextView.setTextSize(1, 14.0f);
        infoTextView.setTextColor(-1);
        infoTextView.setText(text);
        infoTextView.setGravity(1);
        infoTextView.setBackgroundResource(tv.ip.mano.R.drawable.gradient_black_transp_top_bottom);

        float f = this.displayMetrics.density;
        infoTextView.setPadding(0, (int) (4.0f * f), 0, (int) (f * 4.0f));
        return infoTextView;
    }

    /**
     * True only when a camera stream exists and reports itself supported; this feeds the
     * pipEnabled decision.
     */
    public boolean isStreamPlaying() {
        if (this.stream != null) {
            return this.stream.isSupported();
        }
        return false;
    }

    /**
     * Animates the pip tile from its current top margin to pipTopMargin plus the same offset
     * displayPip uses: 56 dp down from the upper half, or 72 dp up from the lower half.
     */
    @Override
    public void onTabSelected(int duration) {
        if (this.pipVisible) {
            Long l = this.pipMediaId;
            if (l != null) {
                final View view = this.videoViews.get(l);
                if (view == null) {
                    return;
                }
                final int startTopMargin = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
                int adjustmentPx = startTopMargin < this.viewHeight / 2 ? 56 : -72;
                final int endTopMargin = (int) (adjustmentPx * this.displayMetrics.density + (float) this.pipTopMargin);
                Animation animation = new Animation() {
                    @Override
                    public void applyTransformation(float f, Transformation transformation) {
                        int topMargin = (int) ((endTopMargin - startTopMargin) * f + startTopMargin);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.topMargin = topMargin;
                        view.setLayoutParams(layoutParams);
                    }
                };
                animation.setDuration((long) duration);
                view.startAnimation(animation);
            }
        }
    }

    /**
     * Animates the pip back to pipTopMargin. pipAnimating stays true until the end so in-call taps
     * are ignored meanwhile.
     */
    @Override
    public void onTabUnselected(int duration) {
        if (this.pipVisible) {
            Long l = this.pipMediaId;
            if (l != null) {
                final View view = this.videoViews.get(l);
                if (view == null) {
                    return;
                }
                this.pipAnimating = true;
                final int endTopMargin = this.pipTopMargin;
                final int startTopMargin = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
                Animation animation = new Animation() {
                    @Override
                    public void applyTransformation(float f, Transformation transformation) {
                        int topMargin = (int) ((endTopMargin - startTopMargin) * f + startTopMargin);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.topMargin = topMargin;
                        view.setLayoutParams(layoutParams);
                    }
                };
                animation.setDuration((long) duration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        VideoFragment.this.pipAnimating = false;
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                view.startAnimation(animation);
            }
        }
    }

    /**
     * Only a size change of the visible pip tile triggers a relayout, so displayPip can refit the
     * pip to the new aspect ratio.
     */
    @Override
    public void onChannelUpdate(Long mediaId, int width, int height) {
        if (this.pipVisible && this.pipMediaId != null && this.pipMediaId.equals(mediaId)) {
            Log.d("RESIZELOG", "onSizeChanged: w=" + width + ", h=" + height);
            scheduleLayout();
        }
    }

    /**
     * Forwards the bitrate profile to the camera stream, if one is running.
     */
    @Override
    public void onError(BitrateProfiles.BitrateProfile bitrateProfile) {
        if (this.stream != null) {
            this.stream.onEventReceived(bitrateProfile);
        }
    }

    @Override
    public void release() {
        if (this.stream != null) {
            this.stream.release();
        }
    }

    /**
     * Cancelling the pending hide first keeps a delayed hide posted earlier from undoing this
     * show.
     */
    public void showChannelAvatar() {
        Log.d(TAG, "showChannelAvatar");
        this.hideAvatarHandler.removeCallbacks(this.hideAvatarRunnable);
        this.avatarContainer.setVisibility(View.VISIBLE);
        this.avatarShown = true;
    }

    /**
     * Removes the camera fragment now when resumed, or saves it for onResume. stream is nulled
     * either way, so the next rebuild leaves out the camera entry.
     */
    @Override
    public void onDismiss() {
        Log.d("CAMERALOG", "VideoFragment: stopTx");
        try {
            if (isResumed()) {
                if (stream != null) {
                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(this.stream);
                    fragmentTransaction.commit();
                }
            } else {
                this.pendingStopStream = stream;
                this.stopPending = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        stream = null;
    }

    /**
     * onClose and onOpen act only while a camera stream exists, each forwarding to it and toggling
     * the camera tile's avatar.
     */
    @Override
    public void onClose() {
        if (this.stream != null) {
            this.stream.onPrepare();
            cameraView.showAvatar();
        }
    }

    @Override
    public void onOpen() {
        if (this.stream != null) {
            this.stream.onReset();
            cameraView.hideAvatar();
        }
    }

    /**
     * Any click routed here pauses media through the host activity.
     */
    @Override
    public void onClick(View view) {
        try {
            ((ActivityCallbacks) getActivity()).pauseMedia();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces one tile and its label on the UI thread without a full rebuild or a new layout
     * pass. Its listener entry is dropped, and entries are only added back through onItemSelected.
     * If no tile exists for the id, release throws and the exception is logged, leaving the maps
     * unchanged.
     */
    @Override
    public void onUserUpdated(final Long l, final String str, final boolean z, final boolean z2) {
        if (l != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        VideoTextureView videoTextureView = VideoFragment.this.videoViews.get(l);
                        videoTextureView.release();
                        VideoFragment.this.rootLayout.removeView(videoTextureView);
                        VideoFragment.this.mediaListeners.remove(l);
                        VideoFragment.this.videoViews.remove(l);
                        videoTextureView = new VideoTextureView(VideoFragment.this, VideoFragment.this.getActivity(), l, str, z, z2 && VideoFragment.this.stream == null);
                        videoTextureView.initView();
                        VideoFragment.this.rootLayout.addView(videoTextureView, new ViewGroup.LayoutParams(-1, -1));
                        VideoFragment.this.videoViews.put(l, videoTextureView);
                        TextView textView = VideoFragment.this.nameViews.get(l);
                        VideoFragment.this.rootLayout.removeView(textView);
                        VideoFragment.this.nameViews.remove(l);
                        textView = VideoFragment.this.createNameView(str);
                        VideoFragment.this.rootLayout.addView(textView);
                        VideoFragment.this.nameViews.put(l, textView);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }
}
