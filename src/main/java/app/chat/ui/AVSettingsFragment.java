/*
 * Presents a panel of toggle buttons that read and change audio, video, picture-in-picture,
 * nick-label and sharing state. That state is held on the shared AppController singleton and on
 * the hosting activity, which is reached through ActivityCallbacks. Each click handler changes the
 * state and then either sets its own icon directly or calls setupButtons, which redraws every icon
 * from the current state. While the fragment is resumed, a handler task repeats setupButtons about
 * once a second so the icons follow changes made elsewhere. The view fields are only filled by
 * onCreateView, so setupButtons must not run before the view exists.
 */
package app.chat.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import app.call.audio.AppController;
import app.call.audio.EmptyCallbackListener;
import app.ui.listeners.ActivityCallbacks;
import app.ui.listeners.BaseVideoActivity.ShareMode;
import androidx.fragment.app.Fragment;
import tv.ip.mano.R;

/**
 * Fragment with video settings
 */
public class AVSettingsFragment extends Fragment{

    /**
     * Toggle buttons filled in onCreateView; each one's top compound drawable shows the current on
     * or off state and is rewritten on every setupButtons pass.
     */
    public Button screenShareButton;
    public Button videoTxButton;
    public Button audioTxButton;
    public Button nickLabelButton;
    public Button pipButton;
    public Button videoRxButton;
    public Button audioRxButton;
    /**
     * Container for the transmit controls, shown only while callSession.canTransmit() is true.
     */
    public View txView;

    public static final int NO_DELAY = 0;
    /**
     * Created in onCreate on the calling thread's looper, so refreshTask runs on the thread that
     * created the fragment, which is where its views may be touched.
     */
    public Handler handler;
    public Runnable refreshTask;
    /**
     * Same object as AppController.instance, cached once in onCreate; every click handler and
     * setupButtons reads and writes its flags.
     */
    public AppController callSession;

    /**
     * Registered with callSession in onCreate and unregistered in onDestroy; keeping this same
     * instance in a field is what lets unregisterListener remove the one that was added.
     */
    public EmptyCallbackListener sessionListener;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        callSession = AppController.instance;
        sessionListener = new ChatRoomListener(this);
        callSession.registerListener(sessionListener);
        handler = new Handler();
        // Redraws the buttons and then posts itself again after 1000 ms, so while the fragment
        // stays resumed the icons refresh at roughly 1 s, 2 s, 3 s and so on after onResume.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                setupButtons();
                // Reposting only while resumed means a pass that runs after the fragment has left
                // the resumed state ends the loop instead of extending it.
                if(AVSettingsFragment.this.isResumed()) {
                    handler.postDelayed(refreshTask, 1000);
                }
            }
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_audio_video_settings, container, false);
        // Every lookup below assumes the layout contains these ids; a missing id would leave a
        // null field, and the setOnClickListener calls below would then throw.
        audioRxButton = (Button) view.findViewById(R.id.btn_toggle_audio_rx);
        audioTxButton = (Button) view.findViewById(R.id.btn_toggle_audio_tx);
        videoRxButton = (Button) view.findViewById(R.id.btn_toggle_video_rx);
        pipButton = (Button) view.findViewById(R.id.btn_toggle_video_pip);
        nickLabelButton = (Button) view.findViewById(R.id.btn_toggle_nick_label);
        videoTxButton = (Button) view.findViewById(R.id.btn_toggle_video_tx);
        screenShareButton = (Button) view.findViewById(R.id.btn_toggle_screen_share);
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.btn_close);
        View frameView = view.findViewById(R.id.frame_view);
        txView = view.findViewById(R.id.tx_view);

        // Flips receive audio and records in audioRxOffByUser whether this button turned it off;
        // the icon is not changed here and is picked up by the next setupButtons pass.
        audioRxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callSession.audioRxEnabled){
                    callSession.audioRxOffByUser = true;
                    callSession.setAudioRxEnabled(false);
                }else{
                    callSession.audioRxOffByUser = false;
                    callSession.setAudioRxEnabled(true);
                }
            }
        });

        // Same pattern as the audio receive toggle, using the video receive flags.
        videoRxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callSession.videoRxEnabled){
                    callSession.videoRxOffByUser = true;
                    callSession.setVideoRxEnabled(false);
                }else{
                    callSession.videoRxOffByUser = false;
                    callSession.setVideoRxEnabled(true);
                }
            }
        });

        // Flips showPip on the session, sets the matching icon at once, then asks the activity to
        // scroll to the bottom; the cast assumes the hosting activity implements ActivityCallbacks
        // and throws ClassCastException otherwise.
        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callSession.showPip){
                    callSession.showPip = false;
                    pipButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_picture_in_picture_off_36), null, null);
                }else{
                    callSession.showPip = true;
                    pipButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_picture_in_picture_36), null, null);
                }
                ((ActivityCallbacks) getActivity()).scrollToBottom();
            }
        });

        // Same toggle-and-redraw pattern for the nick label flag kept in callSession.settings.
        nickLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callSession.settings.showNickLabel){
                    callSession.settings.showNickLabel = false;
                    nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_nick_label_off_36dp), null, null);
                }else{
                    callSession.settings.showNickLabel = true;
                    nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_nick_label_36dp), null, null);
                }
                ((ActivityCallbacks) getActivity()).scrollToBottom();
            }
        });

        // Leaves the microphone untouched when canTransmit() is false; otherwise it flips the mute
        // state and the icon together.
        audioTxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callSession.canTransmit()) {
                    if (callSession.micMuted) {
                        callSession.unmuteMic();
                        audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic_on_36dp), null, null);
                    } else {
                        callSession.muteMic();
                        audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic_off_36dp), null, null);
                    }
                }
                try {
                    if(getActivity() != null) {
                        ((ActivityCallbacks) getActivity()).disconnect();
                    }
                }catch(Exception ex){}
            }
        });

        // Acts on the activity's current share mode: in CAMERA it toggles the camera itself; in
        // SCREEN or SCREEN_CAMERA it switches the activity to CAMERA and then redraws all buttons;
        // in NONE it does nothing.
        videoTxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callSession.canTransmit()) {
                    if (!callSession.txBlocked) {
                        // NONE is the fallback, so if getChatModel throws, the click reaches the
                        // final else and returns without any change.
                        ShareMode model = ShareMode.NONE;
                        try {
                            model = ((ActivityCallbacks) getActivity()).getChatModel();
                        }catch(Exception ex){}
                        if (model == ShareMode.CAMERA) {
                            try {
                                boolean videoOn = false;
                                try {
                                    // isLoading() is read as the current camera-on state: true
                                    // makes this click turn the camera off, and false turns it on.
                                    videoOn = ((ActivityCallbacks) getActivity()).isLoading();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (videoOn) {
                                    callSession.videoTxOffByUser = true;
                                    ((ActivityCallbacks) getActivity()).dismissAll();
                                    videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_off_36dp), null, null);
                                } else {
                                    callSession.videoTxOffByUser = false;
                                    ((ActivityCallbacks) getActivity()).onStop2();
                                    videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_on_36dp), null, null);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Returns here because this branch has already set the icon, so the
                            // shared setupButtons call below is skipped.
                            return;
                        } else if (model == ShareMode.SCREEN) {
                            // The second argument to updateModel is true when leaving SCREEN and
                            // false when leaving SCREEN_CAMERA; if the switch throws, the handler
                            // returns so the buttons are not redrawn.
                            try {
                                ((ActivityCallbacks) getActivity()).updateModel(ShareMode.CAMERA, true);
                            }catch(Exception ex){
                                return;
                            }
                        }else if (model == ShareMode.SCREEN_CAMERA) {
                            try {
                                ((ActivityCallbacks) getActivity()).updateModel(ShareMode.CAMERA, false);
                            }catch(Exception ex){
                                return;
                            }
                        } else
                            return;
                        // Redraws every button from the new mode; any exception is swallowed so a
                        // failed redraw does not end the click with an error.
                        try {
                            setupButtons();
                        }catch(Exception ex){}
                    }
                }
            }
        });

        //Desabilita Botao
        if(!callSession.settings.isScreenShareAllowed()){
            // Hidden once at view creation when settings disallow screen sharing; setupButtons
            // never makes it visible again, though it still sets its icon.
            screenShareButton.setVisibility(View.GONE);
        }

        screenShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callSession.canTransmit()) {
                    if (!callSession.txBlocked) {
                        ShareMode model = ShareMode.NONE;
                        try {
                            model = ((ActivityCallbacks) getActivity()).getChatModel();
                        }catch(Exception ex){}
                        // From CAMERA the activity moves to SCREEN with true. From SCREEN the flag
                        // equals isConnected(), so a connected share passes true and an
                        // unconnected one passes false. From SCREEN_CAMERA it passes false and
                        // sets the icon itself before returning.
                        if(model == ShareMode.CAMERA) {
                            ((ActivityCallbacks) getActivity()).updateModel(ShareMode.SCREEN, true);
                        }else if(model == ShareMode.SCREEN) {
                            if (!((ActivityCallbacks) getActivity()).isConnected()) {
                                ((ActivityCallbacks) getActivity()).updateModel(ShareMode.SCREEN, false);
                            } else {
                                ((ActivityCallbacks) getActivity()).updateModel(ShareMode.SCREEN, true);
                            }
                        }else if(model == ShareMode.SCREEN_CAMERA) {
                            ((ActivityCallbacks) getActivity()).updateModel(ShareMode.SCREEN, false);
                            screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop_screen_share_off_36dp), null, null);
                            return;
                        }else {
                            return;
                        }
                        // Only the CAMERA and SCREEN branches reach this redraw, because
                        // SCREEN_CAMERA and NONE have already returned.
                        setupButtons();
                    }
                }
            }
        });

        // Both the close button and a tap on the surrounding frame pop the activity's fragment
        // back stack.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack() ;
            }
        });

        frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack() ;
            }
        });

        // Draws the initial state so the icons are correct before the first refresh tick, which
        // onResume only schedules 1000 ms later.
        setupButtons();
        return view;
    }

    /**
     * Removes any pending refresh and the session listener so that neither keeps a reference to
     * this fragment after it is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
        callSession.unregisterListener(sessionListener);
    }

    /**
     * Stops the refresh loop while the fragment is not resumed; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Starts the loop with a one-second delay, relying on the setupButtons call in
        // onCreateView for the first draw.
        handler.postDelayed(refreshTask, 1000);
    }

    /**
     * Redraws every control purely from the current state, so repeated calls, whether from the
     * timer or after a click, give the same icons for the same state. It dereferences the view
     * fields and getActivity(), so it only works between onCreateView and the fragment's
     * detachment.
     */
    public final void setupButtons(){
        Log.d("AVSettingsFragment", "setupButtons()");
        if(callSession.canTransmit()) {
            txView.setVisibility(View.VISIBLE);
        }else {
            txView.setVisibility(View.GONE);
        }

        // rx audio
        if(callSession.audioRxEnabled) {
            audioRxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_speaker_on_36dp), null, null);
        }else{
            audioRxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_speaker_off_36dp), null, null);
        }

        // rx video
        if(callSession.videoRxEnabled) {
            videoRxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_rx_enabled), null, null);
        }else{
            videoRxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_rx_disabled), null, null);
        }

        // pip
        if(callSession.windowFocusLog.pipWindow.isEmpty()){
            // The PIP button is shown only when windowFocusLog.pipWindow has entries.
            pipButton.setVisibility(View.GONE);
        }else{
            pipButton.setVisibility(View.VISIBLE);
        }
        if(callSession.showPip){
            pipButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_picture_in_picture_36), null, null);
        }else{
            pipButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_picture_in_picture_off_36), null, null);
        }

        // nick label
        nickLabelButton.setVisibility(View.VISIBLE);
        if(callSession.settings.showNickLabel){
            nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_nick_label_36dp), null, null);
        }else{
            nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_nick_label_off_36dp), null, null);

        }

        // audio tx
        if(callSession.micMuted){
            audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic_off_36dp), null, null);
        }else{
            audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic_on_36dp), null, null);
        }
        // video tx & screen share
        ShareMode model = ShareMode.NONE;
        // Falls back to NONE if getChatModel throws, which draws both sharing icons in their off
        // state.
        try {
            model = ((ActivityCallbacks) getActivity()).getChatModel();
        }catch(Exception ex){}
        // Maps the share mode to icons: NONE shows both off; CAMERA shows the screen icon off and
        // the camera icon from isLoading(); SCREEN shows the camera off, and the screen icon off
        // when isConnected() is true and on when it is false; SCREEN_CAMERA shows both on.
        switch (model){
            case NONE:
                videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_off_36dp), null, null);
                screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop_screen_share_off_36dp), null, null);
                break;
            case CAMERA:
                boolean isLoading = false;
                try {
                    isLoading = ((ActivityCallbacks) getActivity()).isLoading();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                if(isLoading){
                    videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_on_36dp), null, null);
                }else{
                    videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_off_36dp), null, null);
                }
                screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop_screen_share_off_36dp), null, null);
                break;
            case SCREEN:
                videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_off_36dp), null, null);
                if(((ActivityCallbacks)getActivity()).isConnected()) {
                    screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop_screen_share_off_36dp), null, null);
                }else{
                    screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_screen_share_on_36dp), null, null);
                }
                break;
            case SCREEN_CAMERA:
                videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_video_on_36dp), null, null);
                screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_screen_share_on_36dp), null, null);
                break;
        }
    }

}
