package tv.ip.my.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.github.clans.fab.FloatingActionButton;
import java.util.ArrayList;
import java.util.List;
import lib.video.base.activity.BaseActivity;
import lib.video.base.activity.ChannelHost;
import lib.video.base.call.CallController;
import lib.video.base.call.CallSession;
import lib.video.base.core.AppController;
import lib.video.base.core.TransferSession;
import lib.video.base.fragment.ChannelTx;
import lib.video.base.fragment.ChannelUpdater;
import lib.video.base.fragment.PhoneStateFragment;
import lib.video.base.fragment.VideoFragment;
import lib.video.base.fragment.VideoView;
import lib.video.base.model.ChannelInfo;
import lib.video.base.model.MediaUser;
import lib.video.base.model.ViewController;
import lib.video.base.session.MediaCallManager;
import lib.video.base.session.SessionManager;
import lib.video.base.util.Logger;
import lib.video.common.ShareSource;
import lib.video.common.TxStatus;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.permission.PermissionListener;

public class MyVideoActivity extends BaseActivity implements CallController.CallControllerListener, ChannelHost, MediaCallManager.MediaCallListener, SessionManager.SessionListener, PhoneStateFragment.ChannelListener {

    public List<MediaUser> allUsers;
    public ImageButton clsFirstButton;
    public ImageButton clsSecondButton;
    public ImageButton clsThirdButton;
    public ImageButton clsFourthButton;
    public ImageButton clsFifthButton;
    public ImageButton clsSixthButton;
    public ImageButton clsSeventhButton;
    public boolean overlayShown;
    public ImageButton headerButton;
    public boolean bottomControlsShown;
    public String stateText;
    public FloatingActionButton mainFab;
    public FloatingActionButton secondaryFab;
    public TextView titleText;
    public int currentPage;
    public ImageView previewImage;
    public ImageView iconImage;
    public ViewGroup rootLayout;
    public ViewGroup contentLayout;
    public ViewGroup overlayContainer;
    public CallController callController;
    public ViewGroup bottomControls;
    public Runnable hideOverlayRunnable;
    public Runnable hideBottomControlsTask;
    public ChannelViewPager channelPager;
    public VideoFragment channelState;
    public ViewController chatFragment;
    public ChannelInfo channelInfo;
    public ActivityMarker channelListView;
    public ImageButton controlButton;
    public ContentListener mediaListener;
    public ImageButton toggleButton;
    public ChannelTx channelTx;
    public ImageButton optionButton;
    public List<MediaUser> usersList;
    public List<MediaUser> channelList;
    public boolean userInteracted = false;
    public boolean videoStarted = false;
    public Handler hideControlsHandler = new Handler();
    public Handler bottomHideHandler = new Handler();
    public Handler uiHandler = new Handler();
    public int selectedPosition = 0;
    public boolean fullscreen = false;
    public boolean audioMuted = false;
    public boolean chatOpen = false;
    public CallSession callSession = null;
    public TransferSession transferSession = null;
    public MediaCallManager mediaCallManager = null;
    public boolean dialogShowing = false;
    public SessionManager sessionController = null;
    public NotificationManager notificationManager = null;
    public boolean clsControlsLocked = false;
    public PermissionListener phoneStatePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> list) {
            MyVideoActivity.this.app.onPhoneStatePermissionResult();
        }

        @Override
        public void onPermissionGranted() {
            MyVideoActivity.this.app.onPhoneStatePermissionResult();
        }
    };

    public interface ChatListener {

        void onChannelReady();

        void onCountChanged(int count);

        void onPositionChanged(Long channelId, int position, int duration);

        void onChannelChanged(ShareSource.Info channel);

        void onClose();

        void onMessageReceived(TxStatus message);

        void onUsersChanged(List<MediaUser> users);

        void onPause2();

        void onResume2();

        void onVolumeChanged(int vol);

        void onMediaChanged(VideoFragment.MediaInfo channel, Long identified);

        void onMediaUpdated(Long race, int mediaId, int position);

        void onChatMessage(Long userId, String message, boolean read, boolean selfComment);

        void onTouch(Long channelId, MotionEvent ev);

        void onRefresh();
    }

    public interface ActivityMarker {
    }

    public interface ChannelListListener {
        void onChannelListUpdated(List<MediaUser> list);
    }

    public interface ContentListener {

    }

    @Override
    public void onMediaIdReceived(int result) {

        if (AppController.DEBUG) {
            Log.d("MyVideoActivity", "onMessageMediaIdRx - mediaId: " + result);
        }

        channelState.setMediaId((long) result, result == 0);

        onMediaIdReceived2(result);
    }

    @Override
    public void showControls() {
        if (!overlayShown) {
            fadeInTopControls(3000);
            fadeInBottomControls(3000);
        }
    }

    @Override
    public SessionManager getSessionController() {
        return sessionController;
    }

    @Override
    public void onChannelReady() {
    }

    @Override
    public void requestPhoneStatePermission() {
        requestPermission(phoneStatePermissionListener, "android.permission.READ_PHONE_STATE");
    }

    @Override
    public void setMediaListener(ContentListener l) {
        mediaListener = l;
        try {
            applyChannelState(false, null, null);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public final void fadeInTopControls(long fadeOutDelay) {
        hideControlsHandler.removeCallbacks(hideOverlayRunnable);
        overlayContainer.setVisibility(View.VISIBLE);
        try{if (this.overlayContainer.getAnimation() != null) { this.overlayContainer.getAnimation().cancel(); }}catch (Exception e){
            e.printStackTrace();
        }
        overlayContainer.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                overlayShown = true;
                hideControlsHandler.removeCallbacks(hideOverlayRunnable);
                hideControlsHandler.postDelayed(hideOverlayRunnable, fadeOutDelay);
            }
        });
    }

    public final void fadeInBottomControls(long fadeOutDelay) {
        bottomHideHandler.removeCallbacks(hideBottomControlsTask);
        bottomControls.setVisibility(View.VISIBLE);
        try{if (this.bottomControls.getAnimation() != null) { this.bottomControls.getAnimation().cancel(); }}catch (Exception e){
            e.printStackTrace();
        }
        bottomControls.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bottomControlsShown = true;
                bottomHideHandler.removeCallbacks(hideBottomControlsTask);

                // a non-positive delay keeps the bottom controls visible
                if (fadeOutDelay > 0) {
                    bottomHideHandler.postDelayed(hideBottomControlsTask, fadeOutDelay);
                }
            }
        });
    }

    @Override
    public void enablePaging() {
        channelPager.setPagingEnabled(true);
    }

    @Override
    public void showQuestionTooLateDialog() {

        if (isFinishing()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this);
                View view = getLayoutInflater().inflate(tv.ip.mano.R.layout.fragment_question_too_late, null);
                Button buttonOk = (Button) view.findViewById(tv.ip.mano.R.id.btn_close);
                builder.setView(view);
                builder.setCancelable(false);

                try {
                    final AlertDialog alert= builder.show();
                    dialogShowing=true;

                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogShowing=false;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            alert.dismiss();
                        }
                    });
                }catch (Exception e){

                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                if (chatFragment != null) {
                    ((VideoView) chatFragment).closeQuestion();
                }
                if (channelTx != null) {
                    channelTx.closeQuestion();
                }
            }
        });
    }

    @Override
    public String getChannelPath() {
        return "ppcs/channel";
    }

    public void openInviteUsers() {
        final Intent intent = new Intent(this, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 5);
        intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        intent.putExtra("EXTRA_TITLE","Convidar");
        startActivityForResult(intent,1);
    }

    @Override
    public void notifyChannelLists() {
        if (channelListView != null) {
            ((ChannelUpdater) channelListView).updateLists(channelList, allUsers, usersList);
        }
    }

    @Override
    public boolean isMediaPlaying() {
        if (channelState != null) {
            return channelState.isPlaying();
        }
        return false;
    }

    @Override
    public void notifyListenersVisible() {
        if (listeners != null && !listeners.isEmpty()) {
            for (Object listener : listeners) {
                if (listener != null) {
                    ((ChatListener) listener).onPause2();
                }
            }
        }
    }

    public void unlockClsControls(boolean force) {
        if (AppController.DEBUG) {
            Log.d("CLSLOG", "unlockClsControls");
        }
        if (clsControlsLocked && !force) {
            return;
        }
        if (force) {
            clsControlsLocked = false;
        }
        clsFifthButton.setEnabled(true);
        clsSixthButton.setEnabled(true);
        clsSeventhButton.setEnabled(true);
        clsSecondButton.setEnabled(true);
        clsThirdButton.setEnabled(true);
        clsFourthButton.setEnabled(true);
        clsFirstButton.setEnabled(true);
        clsFifthButton.setAlpha(1.0F);
        clsSixthButton.setAlpha(1.0F);
        clsSeventhButton.setAlpha(1.0F);
        clsSecondButton.setAlpha(1.0F);
        clsThirdButton.setAlpha(1.0F);
        clsFourthButton.setAlpha(1.0F);
        clsFirstButton.setAlpha(1.0F);
    }

    @Override
    public void notifyListenersPaused() {
        if (listeners != null && !listeners.isEmpty()) {
            for (Object listener : listeners) {
                if (listener != null) {
                    ((ChatListener) listener).onResume2();
                }
            }
        }
    }

}
