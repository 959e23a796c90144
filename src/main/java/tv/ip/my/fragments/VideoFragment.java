/*
 * Shows remote video streams and the local camera preview as texture views inside one frame
 * layout, and arranges them as a grid, a single full view or a single view with a
 * picture-in-picture thumbnail. onMediaStateChange rebuilds the views, keyed by media id, from the
 * channel's user list. Incoming frames go through onVideoData to the delegate registered for that
 * media id. Each setDelegate, selectMedia or root size change recomputes the layout. A channel
 * avatar covers the area while no video arrives, and camera fragment transactions requested while
 * the fragment is not resumed wait until onResume.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelDescription;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.myheart.MyTextureView;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;

/**
 * Acts at once as the channel callback target of the activity, as the camera's view delegate and
 * as a click listener, so its state is changed both by the host activity and by the camera
 * fragment.
 */
public class VideoFragment extends Fragment implements MyVideoActivity.ChannelActivityInterface, CameraFragment.CameraViewInterface, View.OnClickListener {

    private AppController mAppCtrl;
    private MyTextureView cameraTextureView = null;
    /**
     * Key of the local camera preview in both maps; -1 keeps it apart from remote media ids, and
     * because it is not 0 setDelegate still stores its delegate.
     */
    private Long cameraMediaId = (long) -1; // client mediaID

    /**
     * Media id to frame receiver; setDelegate skips id 0, and onVideoData and onCameraData read
     * from it.
     */
    private Map<Long, MediaViewInterface> mDelegates;
    /**
     * Media id to shown view. Layout methods number views in keySet order, which for a Hashtable
     * is not the order the views were added.
     */
    private Map<Long, MyTextureView> mTextureViews;
    private FrameLayout rootView;
    private PercentRelativeLayout avatarView;
    private SimpleDraweeView avatarImage;
    private MyTextureView mCameraPreview;
    private CameraFragment camera = null;
    private boolean cameraPip = true;
    /**
     * Set by onCalculateView only when exactly two views exist during a call; onTextureViewTouch
     * reads it to decide between swapping the focus and leaving single mode.
     */
    private boolean displayPip = false;
    private boolean displaySingle = false;
    /**
     * Media id that fills the screen in single mode; selectMedia keeps it only if a view with that
     * id exists.
     */
    private Long displaySingleId = null;
    /**
     * Last user list applied, including cameraUser while a camera is active; used to skip
     * identical updates and by the no-video timer.
     */
    private List<ChannelUser> mUserList = new ArrayList<ChannelUser>();

    /**
     * These three fields defer camera fragment transactions requested while the fragment is not
     * resumed; onResume runs them.
     */
    private boolean needRemoveCameraViewOnResume = false;
    private boolean needAddCameraViewOnResume = false;
    private CameraFragment cameraToRemove = null;

    /**
     * Last measured root size. Both start at 0, so the first layout pass with a real size triggers
     * a layout calculation.
     */
    private int viewWidth;
    private int viewHeight;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private DisplayMetrics metrics;

    private boolean displayingChannelAvatar = false;
    private ChannelDescription mChannel;

    private Handler noVideoTimer;
    private Runnable noVideoTimerRunnable;
    /**
     * Delay after the last remote frame before the avatar may reappear.
     */
    private int NO_VIDEO_TIMER_MS = 5000;
    /**
     * Placeholder user appended to the list while the camera runs, so the local preview gets a
     * layout slot like a remote stream.
     */
    private ChannelUser cameraUser;



    /**
     * Queued with a 1500 ms delay by hideChannelAvatar; showChannelAvatar and onVideoData cancel
     * it.
     */
    private Runnable hideChannelAvatarRunnable = new Runnable() {
        @Override
        public void run() {
            avatarView.setVisibility(View.GONE);
            displayingChannelAvatar = false;
        }
    };
    /**
     * Handler() binds to the looper of the thread that constructs the fragment.
     */
    private Handler hideChannelAvatarHandler = new Handler();

    public static VideoFragment newInstance() {
        VideoFragment fragment = new VideoFragment();
        return fragment;
    }


    /**
     * Receiver of the frames for one media id, registered through setDelegate.
     */
    public interface MediaViewInterface{
        public void onVideoData(VideoBucket bucket);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppCtrl = AppController.getInstance();
        // Every single call on both maps is synchronized.
        mTextureViews = Collections.synchronizedMap(new Hashtable<Long, MyTextureView>());
        mDelegates = Collections.synchronizedMap(new Hashtable<Long, MediaViewInterface>());

        // Recomputes the layout only when the root's size really changes, e.g. when a rotation
        // turns 1080x1920 into 1920x1080; layout passes at the same size do nothing.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if((viewWidth != rootView.getWidth()) || (viewHeight != rootView.getHeight())){
                    Log.d("RESIZELOG", "onGlobalLayout");
                    Log.d("RESIZELOG", "viewWidth: " + viewWidth + " - viewHeight: " + viewHeight);
                    Log.d("RESIZELOG", "rootView.getWidth(): " + rootView.getWidth() + " - rootView.getHeight(): " + rootView.getHeight());
                    viewHeight = rootView.getHeight();
                    viewWidth = rootView.getWidth();
                    onCalculateView();
                }
            }
        };

        // The nickname "#camera#" differs from the user's own nick, so the self-skip in
        // onMediaStateChange does not drop the camera entry.
        cameraUser =  new ChannelUser("#camera#");
        cameraUser.setTxEnabled(true);
        // Narrowing the long -1 to int keeps -1, so onMediaStateChange reads back the same camera
        // key.
        cameraUser.setMediaId((int) (long) cameraMediaId);
        // Created once and reused on every rebuild, so the camera preview survives user list
        // changes that recreate all remote views.
        cameraTextureView = new MyTextureView(this, getActivity(), cameraMediaId, mAppCtrl.getAppSettings().getUserInfo().getNick());
        // Can be null; onCreateView checks it before reading the channel's image URLs.
        mChannel = mAppCtrl.getChannelListController().getChannelListModel().getChannel(mAppCtrl.getChannel());

        noVideoTimer = new Handler();
        // Fires NO_VIDEO_TIMER_MS after the last remote frame. It shows the avatar when no users
        // are listed, or when one is listed and no camera runs.
        noVideoTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (mUserList.size() <= 0) {
                    VideoFragment.this.showChannelAvatar();
                } else if (mUserList.size() == 1) {
                    if (camera == null) {
                        VideoFragment.this.showChannelAvatar();
                    }
                }
            }
        };





    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_channel, container, false);
        rootView = (FrameLayout) view.findViewById(R.id.fragment_video);
        avatarView = (PercentRelativeLayout) view.findViewById(R.id.avatar_container);
        avatarImage = (SimpleDraweeView) view.findViewById(R.id.img_avatar);

        // Picks the avatar image in this order: the call icon for audio-only calls, the channel's
        // featured image, the channel avatar, the owner's avatar for personal channels, and
        // finally the channel thumbnail.
        if(mAppCtrl.isCall() && mAppCtrl.isAudioOnly()){
            ImageRequest thumbImgRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.ic_screen_avatar_call_big).build();
            avatarImage.setImageURI(thumbImgRequest.getSourceUri());
        }
        else if(mChannel != null && !mChannel.getFeaturedImageUrl().isEmpty()){
            // The featured image gets a black placeholder, rounding with the circle turned off and
            // 100% width and height of its percent container; requestLayout applies the changed
            // percentages.
            avatarImage.getHierarchy().setPlaceholderImage(R.color.black);
            RoundingParams params = RoundingParams.asCircle();
            params.setRoundAsCircle(false);
            avatarImage.getHierarchy().setRoundingParams(params);
            PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = ((PercentRelativeLayout.LayoutParams) avatarImage.getLayoutParams()).getPercentLayoutInfo();
            percentLayoutInfo.heightPercent = 1;
            percentLayoutInfo.widthPercent = 1;
            avatarImage.requestLayout();
            avatarImage.setImageURI(mChannel.getFeaturedImageUrl());
        }
        else if (mChannel != null && !mChannel.getAvatarUrl().isEmpty()){
            avatarImage.setImageURI(mChannel.getAvatarUrl());
        }
        else if (mAppCtrl.isPersonal()) {
            avatarImage.setImageURI(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(mAppCtrl.getChannelOwnerNick()));
        }
        else {
            avatarImage.setImageURI(AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(mAppCtrl.getChannel()));
        }

        // Adding a listener to an observer that is no longer alive throws, hence the check.
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            Log.d("RESIZELOG", "calculateView - viewTreeObserver.isAlive()");
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        }

        // Tapping the avatar toggles the activity overlay; a host that does not implement
        // VideoActivityInterface only produces a printed stack trace.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((VideoActivityInterface)getActivity()).toggleOverlay();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // The avatar stays up from the start until remote video arrives or onMediaStateChange
        // schedules its hiding.
        showChannelAvatar();



        // displayPip uses these metrics to turn dp sizes into pixels.
        metrics = getResources().getDisplayMetrics();
        return view;
    }



    /**
     * Registers with the base activity so it receives channel and media callbacks; onDetach
     * unregisters. A host that is not a MyBaseActivity only logs the cast failure.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            ((MyBaseActivity) getActivity()).addDelegate(this);
        }
        catch (Exception e) {

            e.printStackTrace();

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            ((MyBaseActivity) getActivity()).removeDelegate(this);
        }
        catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Runs camera transactions deferred by startTx or stopTx, the add before the remove. A flag is
     * cleared only after its commit succeeds, so a failed commit is retried on the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(needAddCameraViewOnResume) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.cameraview, camera).commit();
                needAddCameraViewOnResume = false;
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        if(needRemoveCameraViewOnResume){
            try {
                if (cameraToRemove != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(cameraToRemove).commit();
                    cameraToRemove = null;
                }
                needRemoveCameraViewOnResume = false;
            }catch(Exception e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Destroys every texture view before dropping the maps, so their resources are released and
     * not just detached.
     */
    @Override
    public void onDestroyView() {
        for(Long id : mTextureViews.keySet()) {
            MyTextureView titleView = mTextureViews.get(id);
            titleView.destroy();
            rootView.removeView(titleView);
        }
        rootView.removeAllViews();
        mDelegates.clear();
        mTextureViews.clear();

        mCameraPreview = null;
        super.onDestroyView();
    }

    /**
     * Forwards a frame to the delegate of its media id and restarts the no-video countdown,
     * removing the old post first so at most one is pending. If the avatar is shown, it is hidden
     * at once on the UI thread, and any pending delayed hide is cancelled.
     */
    @Override
    public void onVideoData(VideoBucket videoBucket) {
        if(mDelegates.containsKey(videoBucket.getMediaId())) {
            mDelegates.get(videoBucket.getMediaId()).onVideoData(videoBucket);
        }
        noVideoTimer.removeCallbacks(noVideoTimerRunnable);
        noVideoTimer.postDelayed(noVideoTimerRunnable, NO_VIDEO_TIMER_MS);

        if (displayingChannelAvatar) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideChannelAvatarHandler.removeCallbacks(hideChannelAvatarRunnable);
                    avatarView.setVisibility(View.GONE);
                    displayingChannelAvatar = false;
                }
            });
        }
    }

    /**
     * Rebuilds the video views from the current media users. Audio-only sessions return before
     * anything changes. The avatar is shown for zero users, or for one user with no camera, and
     * otherwise is hidden after 1.5 s; these counts are taken before cameraUser is appended.
     */
    @Override
    public void onMediaStateChange(List<ChannelUser> userList) {
        Log.d("VideoFragment", "onMediaStateChange");
        if(mAppCtrl.isAudioOnly()) {
            return;
        }

        if (userList.size() <= 0) {
            showChannelAvatar();
        } else if (userList.size() == 1) {
            if (camera == null) {
                showChannelAvatar();
            } else {
                hideChannelAvatar();
            }
        } else {
            hideChannelAvatar();
        }



        // Appends to the caller's list, which is cleared again at the end of this method.
        if(camera != null)
            userList.add(cameraUser);

        // If the comparison throws, equals stays false and the views are rebuilt anyway.
        boolean equals = false;
        try {
            equals = ((VideoActivityInterface) getActivity()).compareMediaUsersListsAreEquals(userList, mUserList);
        }
        catch(Exception e){

        }
        if(equals)
            return;


        // Tears down all views, including the reused camera view, before building the new set.
        for(Long id : mTextureViews.keySet()) {
            MyTextureView titleView = mTextureViews.get(id);
            titleView.destroy();
            rootView.removeView(titleView);
        }
        rootView.removeAllViews();
        mDelegates.clear();
        mTextureViews.clear();

        mCameraPreview = null;

        // Each user may add up to two views, one for its transmit media id and one for its
        // app-sharing id. Example: alice transmitting on 12, bob on 15 and sharing on 16, plus the
        // camera, gives the keys 12, 15, 16 and -1, which is four views and so the two-column
        // grid. The layout itself is computed later, by setDelegate, selectMedia or a size change.
        if(userList.size() > 0) {
            for (ChannelUser user : userList) {
                // The local user's own stream is never shown as a remote view; its picture comes
                // from the camera entry.
                if (user.getNickname().equalsIgnoreCase(mAppCtrl.getAppSettings().getUserInfo().getNick())){
                    continue;
                }

                Log.d("CAMERALOG", "onMediaStateChange: nick: "+ user.getNickname());
                Log.d("CAMERALOG", "onMediaStateChange: mediaId: "+ user.getMediaId());
                Log.d("CAMERALOG", "onMediaStateChange: sharingId: "+ user.getAppSharingId());

                // Ids stay null when the matching feature is off, so no view is made for it.
                Long mediaId = null;
                if (user.isTxEnabled()) {
                    mediaId = (long) user.getMediaId();
                }

                Long appSharingMediaId = null;
                if (user.isAppSharringEnabled()) {
                    appSharingMediaId = (long) user.getAppSharingId();
                }
                // Only the camera placeholder carries mediaId -1; it reuses cameraTextureView in
                // place of a new view.
                if ((mediaId != null) && (mediaId.equals(cameraMediaId))) {
                    try{
                        rootView.addView(cameraTextureView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        cameraTextureView.init();
                        mTextureViews.put(mediaId, cameraTextureView);
                        ((VideoActivityInterface)getActivity()).setMediaIdRx(displaySingle && displaySingleId != null && mTextureViews.containsKey(displaySingleId) ? (int) (long) displaySingleId : 0);
                    }
                    catch (Exception e){

                    }

                } else {
                    if(mediaId != null) {
                        final MyTextureView titleView = new MyTextureView(this, getActivity(), mediaId, user.getNickname());
                        titleView.init();
                        rootView.addView(titleView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        mTextureViews.put(mediaId, titleView);
                    }
                    if(appSharingMediaId != null) {
                        final MyTextureView titleView = new MyTextureView(this, getActivity(), appSharingMediaId,user.getNickname());
                        titleView.init();
                        rootView.addView(titleView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        mTextureViews.put(appSharingMediaId, titleView);
                    }
                }
            }
        }
        // Keeps a copy for the next comparison, because the caller's list is emptied next.
        mUserList.clear();
        mUserList.addAll(userList);

        userList.clear();
        ((VideoActivityInterface)getActivity()).setMediaIdRx(displaySingle && displaySingleId != null && mTextureViews.containsKey(displaySingleId) ? (int) (long) displaySingleId : 0);
    }


    /**
     * Makes sure the overlay is shown and, in full screen, switches the focus. In grid mode a
     * touch fills the screen with the touched view. In single mode without a thumbnail a touch
     * returns to the grid. In thumbnail mode, touching the main view returns to the grid, while
     * touching the thumbnail keeps single mode and swaps the touched view into focus.
     */
    @Override
    public void onTextureViewTouch(Long mediaId, MotionEvent event) {
        Log.d("CAMERALOG", "VideoFragment: onTextureViewTouch - mediaId: "+mediaId);
        try {
            if (!((VideoActivityInterface) getActivity()).isOverlayActive()) {
                ((VideoActivityInterface) getActivity()).toggleOverlay();
            }
        }
        catch (Exception e) {

            e.printStackTrace();

        }

        if (((VideoActivityInterface)getActivity()).isFullScreen()) {
            // alterna focus como frente/atras
            if(!displaySingle || !displayPip || mediaId.equals(displaySingleId))
                displaySingle = !displaySingle;
            selectMedia(mediaId, !displaySingle);
        }
    }

    /**
     * Replaces the view of one media id with a new one on the UI thread and drops its delegate.
     * The new view is added last, so it is drawn above the others until the next layout. An
     * unknown id makes get return null, and the resulting exception is only printed.
     */
    @Override
    public void recreateView(final Long mediaId, final String nick) {
        if (mediaId != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyTextureView view = mTextureViews.get(mediaId);
                        view.destroy();
                        rootView.removeView(view);
                        mDelegates.remove(mediaId);
                        mTextureViews.remove(mediaId);
                        MyTextureView newView = new MyTextureView(VideoFragment.this, getActivity(), mediaId, nick);
                        newView.init();
                        rootView.addView(newView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        mTextureViews.put(mediaId, newView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns false when no camera is active.
     */
    @Override
    public boolean changeFlashState(boolean turnOn) {
        if (camera != null)
            return camera.changeFlashState(turnOn);
        return false;
    }

    /**
     * Id 0 is never stored, and 0 is also what getSelectedMedia returns when nothing is selected.
     * A delegate for the camera id starts capture once the preview view is ready to take frames.
     * Each registration recomputes the layout so the new view gets its place.
     */
    @Override
    public void setDelegate(MediaViewInterface delegate, Long mediaId) {
        if(mediaId != 0) {
            mDelegates.put(mediaId, delegate);
        }

        if (mediaId.equals(cameraMediaId) && camera != null) {
            camera.startCamera();
        }

        calculateView();
    }

    @Override
    public void removeDelegate(Long mediaId) {
        if(mDelegates.containsKey(mediaId)) {
            mDelegates.remove(mediaId);
        }
    }

    /**
     * Returns the focused media id only in single mode, and 0 otherwise.
     */
    public long getSelectedMedia() {
        if (this.displaySingle && this.displaySingleId != null) {
            return this.displaySingleId;
        }
        return 0;
    }

    /**
     * Sets the display mode, hides or shows views, relayouts and asks the controller for one
     * stream or for all of them. With single mode and only one view it returns early, so no
     * visibility change, layout or stream request happens. If single mode is asked for an unknown
     * id, every view is hidden, onCalculateView returns without a selection and all streams are
     * requested.
     */
    public void selectMedia(Long mediaId, boolean displayAllMedia) {
        Log.d("CAMERALOG", "VideoFragment: selectMedia - mediaId: " + mediaId + " - displayAllMedia: " + displayAllMedia);
        displaySingle = !displayAllMedia;
        displaySingleId = null;
        if (mediaId != null && mTextureViews.containsKey(mediaId)) {
            displaySingleId = mediaId;
        }

        if (displaySingle && mTextureViews.size() == 1) {
            return;
        }

        for(Long id : mTextureViews.keySet()) {
            MyTextureView textureView = mTextureViews.get(id);
            textureView.setVisibility(displaySingle ? View.GONE : View.VISIBLE);
        }
        if(displaySingleId != null && mTextureViews.containsKey(displaySingleId)) {
            mTextureViews.get(displaySingleId).setVisibility(View.VISIBLE);
        }


        calculateView();
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (displaySingle && displaySingleId != null) {
                        mAppCtrl.requestMediaIdStream(displaySingleId.intValue());
                    }
                    else {
                        mAppCtrl.requestSelectMediaIdRxAll();
                    }

                }
            });

        }
        catch (Exception e) {

            e.printStackTrace();

        }

    }

    @Override
    public void hideRemoteView() {
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void showRemoteView() {
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void changeCameraProfile(MyHeartTransmissor.Profile profile) {
        if (camera != null) {
            camera.changeCameraProfile(profile);
        }
    }

    /**
     * Plain alias of onCalculateView, used by callers outside the layout listener.
     */
    private void calculateView(){
        onCalculateView();
    }


    /**
     * Chooses a layout from the number of views. Single mode fills the screen with the selected
     * view and, when displayPip is true, shows the other view as a thumbnail. Otherwise counts 1,
     * 2, 3, 5 and 7 have their own layouts, and every other count (4, 6, 8 and up) uses the
     * two-column or two-row grid.
     */
    private void onCalculateView() {
        Log.d("RESIZELOG", "onCalculateView");
        int childCount = mTextureViews.size();
        if(childCount <= 0)
            return;

        displayPip = ((childCount == 2) && mAppCtrl.isCall());
        if(displaySingle) {
            if(displaySingleId == null)
                return;
            // executa exibicao em modo de camera unica.
            displaySingle(displaySingleId);
            if(!displayPip) {
                return;
            }
            // pip
            for(Long id : mTextureViews.keySet()) {
                if(!displaySingleId.equals(id)) {
                    displayPip(id);
                }
            }
            return;
        }
        // executa exibicao em varios quadrantes
        switch(childCount) {
            case 1:
            case 2:
                displayOneOrTwo(childCount);
                break;
            case 3:
                displayThree();
                break;
            case 5:
                displayFive();
                break;
            case 7:
                displaySeven();
                break;
            default:
                displayMultipleOfTwo(childCount);
                break;
        }
    }


    /**
     * Full-size view at the top left, leaving thumbnail mode.
     */
    private void displaySingle(Long id) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP|Gravity.LEFT;
        params.topMargin = 0;
        params.leftMargin = 0;
        try {
            mTextureViews.get(id).setInPipMode(false);
            mTextureViews.get(id).setLayoutParams(params);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Thumbnail of 75 dp square in the bottom left, 16 dp from the edges; at density 2.0 that is
     * 150 px with 32 px margins. bringToFront keeps it above the full-size view, and it is made
     * visible because selectMedia hid it.
     */
    private void displayPip(Long id) {
        int size = (int) (75 * metrics.density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.BOTTOM|Gravity.LEFT;
        params.bottomMargin = params.leftMargin = (int) (16 * metrics.density);
        try {
            mTextureViews.get(id).setLayoutParams(params);
            mTextureViews.get(id).setVisibility(View.VISIBLE);
            mTextureViews.get(id).bringToFront();
            mTextureViews.get(id).setInPipMode(true);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Portrait stacks the views vertically and landscape puts them side by side. Example: two
     * views in 1080x1920 get a height of 960 each, at top margins 0 and 960. With one view the
     * whole area is used.
     */
    private void displayOneOrTwo(int childCount) {

        int w = viewWidth;
        int h = viewHeight;
        if (viewHeight > viewWidth) {
        	// grids verticais
            h /= childCount;
            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = index * h;
                params.height = h;
                try {
                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }
        else {
        	// grids horizontais
            w /= childCount;
            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                params.leftMargin = index * w;
                try {
                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }

    }

    /**
     * Portrait places the first view across the top half and the other two side by side below it;
     * landscape places the first in the left half and stacks two on the right. The +1 makes halves
     * meet or overlap by a pixel when integer division drops a remainder: for a width of 1081,
     * 540+540 would leave 1 px uncovered, while 541 covers it.
     */
    private void displayThree() {

        int w = viewWidth;
        int h = viewHeight;
        if (viewHeight > viewWidth) {
            int upperHeight = h/2+1;
            int inferiorWidth = w/2+1;
            final int axisY = upperHeight;
            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params;
                if (index == 0) {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, axisY);
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else {
                    params = new FrameLayout.LayoutParams(inferiorWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.topMargin = axisY;
                    params.leftMargin = (index - 1) * inferiorWidth;
                    params.gravity = Gravity.BOTTOM|Gravity.LEFT;
                }
                try {
                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }
        else {
            // Right gravity anchors the two right tiles to the right edge, so for that gravity the
            // left margin does not set their horizontal position.
            int leftWidth = w/2+1;
            int rightHeight = h/2+1;
            final int axisX =leftWidth;
            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params;
                if (index == 0) {
                    // esquerda
                    params = new FrameLayout.LayoutParams(axisX, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                    params.topMargin = 0;
                    params.leftMargin = 0;
                }
                else {
                    // um setor da direita
                    params = new FrameLayout.LayoutParams(axisX, rightHeight);
                    params.gravity = Gravity.TOP|Gravity.RIGHT;
                    params.leftMargin = axisX;
                    params.topMargin = (index-1) * rightHeight;
                }
                try {

                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);

                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }
    }

    /**
     * Portrait uses three rows: two tiles in the top row, one full-width tile in the middle and
     * two tiles at the bottom. Example at 1080x1920: tiles of 541x641 and a middle tile starting
     * at y 641. The bottom pair uses bottom gravity, so its zero top margin still leaves it at the
     * lower edge.
     */
    private void displayFive() {
        int w = viewWidth;
        int h = viewHeight;
        if (viewHeight > viewWidth) {
            int upperWidth = w/2+1;
            int upperHeight = h/3+1;
            int lowerHeight = h/3+1;
            int index = 0;
            for(Long id : mTextureViews.keySet()) {

                FrameLayout.LayoutParams params;
                if (index <= 1) {
                    params = new FrameLayout.LayoutParams(upperWidth, upperHeight);
                    params.topMargin = 0;
                    params.leftMargin = upperWidth * index;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else if (index == 2) {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, lowerHeight);
                    params.topMargin = lowerHeight;
                    params.leftMargin = 0;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else {
                    params = new FrameLayout.LayoutParams(upperWidth,  upperHeight);
                    params.topMargin = 0;
                    params.leftMargin = (index - 3) * upperWidth;
                    params.gravity = Gravity.BOTTOM|Gravity.LEFT;
                }
                try {
                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }
        else {
            // Landscape mirrors this as three columns: two stacked tiles on the left, one
            // full-height tile in the middle at x = upperWidth and two stacked tiles at x = 2 *
            // upperWidth; at 1920x1080 the tiles are 641x541.
            int upperWidth = w/3+1;
            int upperHeight = h/2+1;
            int leftWidth, leftHeight, rightWidth, rightHeight;
            leftWidth = rightWidth = upperWidth;
            leftHeight = rightHeight = upperHeight;
            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params;
                if (index <= 1) {
                    params = new FrameLayout.LayoutParams(leftWidth, leftHeight);
                    params.topMargin = leftHeight * index;
                    params.leftMargin = 0;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else if (index == 2) {
                    params = new FrameLayout.LayoutParams(upperWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.topMargin = 0;
                    params.leftMargin = upperWidth;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else {
                    params = new FrameLayout.LayoutParams(rightWidth, rightHeight);
                    params.topMargin = (index - 3) * rightHeight;
                    params.leftMargin = upperWidth * 2;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                try {
                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }
    }

    /**
     * Portrait uses a 2x4 grid of cells, w/2+1 by h/4+1. Views 0 and 1 take the left column of
     * rows 0 and 1, view 2 spans both of those rows on the right, and views 3 to 6 fill rows 2 and
     * 3.
     */
    private void displaySeven() {
        int w = viewWidth;
        int h = viewHeight;
        if (viewHeight > viewWidth) {
            int upperWidth = w/2+1;
            int upperHeight = h/4+1;
            int underHeight = upperHeight*2;
            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params;
                if (index <= 1) {
                    // view cameraId 0 e 1 largura metade view altura total/4
                    params = new FrameLayout.LayoutParams(upperWidth, upperHeight);
                    params.topMargin = index * upperHeight;
                    params.leftMargin = 0;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else if (index == 2) {
                    // view cameraId 2 ao lado das cameraId 0 e 1, largura metade e altura total/4*2
                    params = new FrameLayout.LayoutParams(upperWidth, underHeight);
                    params.topMargin = 0;
                    params.leftMargin = upperWidth;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else {
                    // demais views largura metade altura total/4
                    params = new FrameLayout.LayoutParams(upperWidth, upperHeight);
                    // ceil(index/2) gives rows 2, 2, 3, 3 for indexes 3 to 6, and index % 2 puts 3
                    // and 5 on the right and 4 and 6 on the left.
                    params.topMargin = ((int) Math.ceil(index/2.0)) * upperHeight;
                    params.leftMargin = (index % 2) * upperWidth;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                try {

                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);

                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }
        else {
            // Landscape uses a 4x2 grid: column 0 holds views 0 and 1, view 2 spans columns 1 and
            // 2 of the top row, views 3 and 4 fill the bottom row there, and views 5 and 6 stack
            // in column 3.
            int upperWidth =  w/4+1;
            int upperHeight = h/2+1;
            int leftWidth = upperWidth*2;
            int leftHeight = upperHeight;
            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params;
                if(index <= 1) {
                    // dois na coluna esquerda
                    params = new FrameLayout.LayoutParams(upperWidth, upperHeight);
                    params.topMargin = upperHeight * index;
                    params.leftMargin = 0;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else if (index == 2) {
                    // parte de cima central, largura dupla
                    params = new FrameLayout.LayoutParams(leftWidth, leftHeight);
                    params.topMargin = 0;
                    params.leftMargin = upperWidth;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else if (index == 3) {
                    // parte de baixo, segunda coluna
                    params = new FrameLayout.LayoutParams(upperWidth, upperHeight);
                    params.topMargin = upperHeight;
                    params.leftMargin = upperWidth;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else if (index == 4) {
                    // parte de baixo, terceira coluna
                    params = new FrameLayout.LayoutParams(upperWidth, upperHeight);
                    params.topMargin = upperHeight;
                    params.leftMargin = upperWidth*2;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }
                else {
                    // coluna mais a direita altura metade
                    params = new FrameLayout.LayoutParams(upperWidth,  upperHeight);
                    // (index-1) % 2 gives row 0 for index 5 and row 1 for index 6.
                    params.topMargin = ((index-1) % 2) * upperHeight;
                    params.leftMargin = upperWidth*3;
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                }

                try {
                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }

    }

    /**
     * Portrait uses two columns and ceil(n/2) rows, filled row by row; landscape uses two rows and
     * ceil(n/2) columns, filled column by column. Example: six views at 1080x1920 give cells of
     * 541x641, and index 5 lands in row 2, column 1, at top 1282 and left 541. With an odd count
     * such as 9, the last row or column holds one view and the other slot stays empty.
     */
    private void displayMultipleOfTwo(int childCount) {
        int w = viewWidth;
        int h = viewHeight;
        if (viewHeight > viewWidth) {
            // Division happens before the +1: 1920 / 3 + 1 = 641.
            h = viewHeight / (int) Math.ceil(childCount/2.0)+1;
            w = viewWidth / 2+1;

            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                // ceil((index+1)/2) - 1 is index / 2 rounded down, the row number.
                params.topMargin = (int) (Math.ceil((index + 1)/2.0) - 1) * h;
                params.leftMargin = (index % 2) * w;
                params.gravity = Gravity.TOP|Gravity.LEFT;
                try {
                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                index++;
            }
        }
        else {
            h = viewHeight / 2+1;
            w = viewWidth / (int) Math.ceil(childCount/2.0)+1;

            int index = 0;
            for(Long id : mTextureViews.keySet()) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                params.topMargin = (index % 2) * h;
                // The pre-increment here is the loop's only increment of index, and topMargin
                // above reads the old value. Indexes 0 and 1 fill column 0 (top, then bottom), and
                // 2 and 3 fill column 1.
                params.leftMargin = (int) (Math.ceil((++index)/2.0) - 1) * w;
                params.gravity = Gravity.TOP|Gravity.LEFT;
                try {
                    mTextureViews.get(id).setInPipMode(false);
                    mTextureViews.get(id).setLayoutParams(params);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false once stopTx has cleared the camera.
     */
    public boolean hasVideoTx() {
        if (camera != null)
            return camera.isRunning();
        return false;
    }

    /**
     * Pauses capture and puts the avatar over the local preview; does nothing without a camera.
     */
    @Override
    public void pauseVideoTx() {
        if (camera != null) {
            camera.pauseCamera();
            cameraTextureView.showAvatar();
        }
    }

    @Override
    public void resumeVideoTx() {
        if (camera != null) {
            camera.resumeCamera();
            cameraTextureView.hideAvatar();
        }
    }

    /**
     * Creates the camera fragment chosen by the Camera2 setting and feeds it the shared preview
     * view. The fragment goes into the cameraview container at once if this fragment is resumed,
     * and otherwise at the next onResume. The camera entry appears in the layout on the next
     * onMediaStateChange, since only that method appends cameraUser.
     */
    @Override
    public void startTx() {
        Log.d("CAMERALOG", "VideoFragment: startTx");

        if (mAppCtrl.getAppSettings().isCamera2Enabled()) {
            camera = Camera2VideoFragment.newInstance();
        }
        else {
            camera = CameraVideoFragment.newInstance();

        }
        camera.setDelegate(this);
        camera.setPreviewTexture(cameraTextureView);

        try {
            if (isResumed()) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.cameraview, camera).commit();
            }
            else {
                needAddCameraViewOnResume = true;
            }
        }
        catch (Exception e) {

            e.printStackTrace();

        }
    }

    @Override
    public void onTxStateChange(boolean audioOnly, boolean isTransmiting) {

    }

    /**
     * Local camera frames go to the delegate under the camera key. They do not restart the
     * no-video timer and do not hide the avatar.
     */
    @Override
    public void onCameraData(VideoBucket videoBucket) {
        if (mDelegates.containsKey(cameraMediaId)) {
            mDelegates.get(cameraMediaId).onVideoData(videoBucket);
        }
    }

    /**
     * Removes the camera fragment now, or when the fragment is next resumed. The camera is cleared
     * in every case, so later pause, resume, flip and flash calls do nothing, and the next
     * onMediaStateChange leaves the camera entry out.
     */
    @Override
    public void stopTx() {
        Log.d("CAMERALOG", "VideoFragment: stopTx");
        try {
            if (isResumed()) {
                if (camera != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(camera).commit();
                }
            }
            else {
                if (camera != null) {
                    cameraToRemove = camera;
                }
                needRemoveCameraViewOnResume = true;
            }
        }
        catch (Exception e) {

            e.printStackTrace();

        }
        camera = null;
    }



    @Override
    public void flipCamera() {
        if (camera != null)
            camera.flipCamera();
    }

    /**
     * Cancelling the delayed hide first makes a show win over an earlier scheduled hide.
     */
    @Override
    public void showChannelAvatar() {
        hideChannelAvatarHandler.removeCallbacks(hideChannelAvatarRunnable);
        avatarView.setVisibility(View.VISIBLE);
        displayingChannelAvatar = true;
    }

    @Override
    public void hideChannelAvatar() {
        // Repeated calls queue the runnable several times; each run only hides, and one
        // showChannelAvatar cancels all of them.
        hideChannelAvatarHandler.postDelayed(hideChannelAvatarRunnable, 1500);
    }


    /**
     * Toggles the activity overlay; a host without VideoActivityInterface only produces a printed
     * stack trace.
     */
    @Override
    public void onClick(View v) {

        try {
            ((VideoActivityInterface)getActivity()).toggleOverlay();
        }
        catch (Exception e) {

            e.printStackTrace();

        }

    }
}
