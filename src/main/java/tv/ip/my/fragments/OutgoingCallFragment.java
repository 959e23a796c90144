/*
 * Runs the screen for an outgoing call as a small state machine over CONNECTING, RINGING and BUSY.
 * onCreate reads the first invited nick from AppController, looks it up as a user and otherwise as
 * a group, and arms a 30-second connecting timeout. onCreateView then fills in the name, avatar
 * and speaker button. The host calls changeState: RINGING from CONNECTING starts a looping calling
 * tone with a 60-second limit, and BUSY from RINGING, or that limit expiring, switches to a
 * looping busy tone that ends the call 5 seconds later. Cancelling and the final timeouts go
 * through stopCall, which runs stopHandlers and then asks the host activity to close.
 */
package tv.ip.my.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Group;
import tv.ip.my.model.MyUser;

public class OutgoingCallFragment extends Fragment {
    private TextView mInfo;
    private TextView mName;
    private SimpleDraweeView mAvatar;
    private String mNick;
    private MyUser mUser;
    private Group mGroup;
    /**
     * Created in startRing. busyCall releases it and sets it back to null.
     */
    private MediaPlayer mpCalling;
    private MediaPlayer mpBusy;
    private ImageButton btnMute;
    private ImageButton btnSpeaker;
    private TextView txtMute;
    private TextView txtSpeaker;

    /**
     * Ends the call if no RINGING transition arrives within 30 s of onCreate. startRing removes
     * it.
     */
    private Runnable OnConnectingTimeout = new Runnable() {
        @Override
        public void run() {
            stopCall();
        }
    };

    private Runnable OnBusyTimeout = new Runnable() {
        @Override
        public void run() {
            stopCall();
        }
    };

    /**
     * After 60 s of ringing this switches to the busy tone instead of closing at once, so the
     * caller hears the busy signal before the screen closes.
     */
    private Runnable OnCallTimeout = new Runnable() {
        @Override
        public void run() {
            busyCall();
        }
    };

    /**
     * Takes no arguments, because the call target is read from AppController in onCreate.
     */
    public static OutgoingCallFragment newInstance() {
        OutgoingCallFragment fragment = new OutgoingCallFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ///Recupera o nick do usuário:
        mNick = AppController.getInstance().getFirstUserToInvite();
        // With nobody to invite, stopCall runs before any handler exists. stopHandlers skips the
        // null handlers, and the early return leaves mCurrentState null, so no changeState
        // transition will match afterwards.
        if (mNick == null) {
            stopCall();
            return;
        }
        mUser = MyDatabaseHelper.getInstance().getUser(mNick);
        // The group lookup runs only when no user has this nick. If both lookups return null,
        // onCreateView leaves the name and avatar as the layout defines them.
        if(mUser == null) {
            ///Verificar se corresponde a um grupo.
            mGroup = MyDatabaseHelper.getInstance().getGroup(mNick);
        }
        // new Handler() binds each handler to the looper of the thread running onCreate, so the
        // timeouts run on that same thread.
        handlerCallTimeout = new Handler();
        handlerBusyTimeout = new Handler();
        handlerConnectingTimeout = new Handler();
        handlerConnectingTimeout.postDelayed(OnConnectingTimeout, 30000);
        mCurrentState = StateCall.CONNECTING;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_outgoing_call, container, false);
        mInfo = (TextView) root.findViewById(R.id.txt_info);
        mName = (TextView) root.findViewById(R.id.txt_name);
        mAvatar = (SimpleDraweeView) root.findViewById(R.id.img_avatar);
        ///ImageView do foreground gradiente:
        ImageView imgGradient = (ImageView) root.findViewById(R.id.bottom_screen_gradient);
        // The gradient view is optional in the layout. setBackground needs API 16, so older
        // versions use setBackgroundDrawable.
        if (imgGradient != null) {
            if (Build.VERSION.SDK_INT >= 16)
                imgGradient.setBackground(AppController.getGradient(getContext()));
            else
                imgGradient.setBackgroundDrawable(AppController.getGradient(getContext()));
        }
        // The initial text matches the CONNECTING state set in onCreate.
        mInfo.setText(getString(R.string.outgoing_call_connecting));
        ImageButton btnCancel = (ImageButton) root.findViewById(R.id.btn_cancel_call);
        btnMute = (ImageButton) root.findViewById(R.id.btn_mute);
        btnSpeaker = (ImageButton) root.findViewById(R.id.btn_speaker);
        txtMute = (TextView) root.findViewById(R.id.txt_mic);
        txtSpeaker = (TextView) root.findViewById(R.id.txt_speaker);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ///Envia mensagem para finalizar a chamada:
                AppController.getInstance().sendHangupMessageToTargets();
                stopCall();
            }
        });
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The initial icon and label reflect the speaker mode already held by AppController.
        if(AppController.getInstance().isSpeakerModeOn()){
            btnSpeaker.setImageResource(R.drawable.ic_call_speaker_on);
            txtSpeaker.setText(getResources().getString(R.string.outgoing_call_btn_speaker_on));
        } else {
            btnSpeaker.setImageResource(R.drawable.ic_call_speaker_off);
            txtSpeaker.setText(getResources().getString(R.string.outgoing_call_btn_speaker_off));
        }
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is read back after toggling, so the icon follows AppController's actual
                // state rather than assuming a flip.
                AppController.getInstance().toggleSpeakerMode();
                if(AppController.getInstance().isSpeakerModeOn())
                    btnSpeaker.setImageResource(R.drawable.ic_call_speaker_on);
                else
                    btnSpeaker.setImageResource(R.drawable.ic_call_speaker_off);
            }
        });
        if (mUser != null) {
            ///Busca o Avatar:
            String userAvatar = AppController.getInstance().getAppSettings().getUserAvatarThumbUri(mUser.getNick());
            Uri uri = Uri.parse(userAvatar);
            mAvatar.setImageURI(uri);
            ///Busca o nome:
            String name = (mUser.getName() != null && !mUser.getName().isEmpty() ? mUser.getName() : mUser.getNick());
            mName.setText(name);
        } else if(mGroup != null){
            String groupAvatar = AppController.getInstance().getAppSettings().getGroupAvatarThumbUri(mGroup.getId());
            Uri uri = Uri.parse(groupAvatar);
            mAvatar.setImageURI(uri);
            mName.setText(mGroup.getName());
        }
        // Adds a count of the other invitees. With 3 invited users, for example, "Ana" becomes
        // "Ana +2".
        if (AppController.getInstance().getTotalUserToInvite() > 1) {
            mName.setText(String.format("%s +%d", mName.getText(), (AppController.getInstance().getTotalUserToInvite() - 1)));
        }
        return root;
    }

    private void busyCall() {
        // The state is set first so that a later changeState(BUSY) no longer matches RINGING and
        // cannot start a second busy tone.
        mCurrentState = StateCall.BUSY;
        // The calling tone is stopped, released and nulled so stopHandlers will not touch it
        // again. Exceptions are only logged, so the busy tone still starts.
        if (mpCalling != null) {
            try {
                mpCalling.stop();
                mpCalling.reset();
                mpCalling.release();
                mpCalling = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mpBusy = MediaPlayer.create(getActivity(), R.raw.busy_tone);
        mpBusy.setLooping(true);
        mpBusy.start();
        // Ends the call through stopCall 5 s after the busy tone starts.
        Handler h = new Handler();
        h.postDelayed(OnBusyTimeout, 5000);
    }

    private void stopCall() {
        // Tones and callbacks are stopped before the host is asked to close.
        stopHandlers();
        try {
            ((VideoActivityInterface) getActivity()).closeActivity(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopHandlers() {
        if (handlerCallTimeout != null) handlerCallTimeout.removeCallbacks(OnCallTimeout);
        if (handlerBusyTimeout != null) handlerBusyTimeout.removeCallbacks(OnBusyTimeout);
        if (mpCalling != null) {
            try {
                mpCalling.stop();
                mpCalling.reset();
                mpCalling.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mpBusy != null) {
            try {
                mpBusy.stop();
                mpBusy.reset();
                mpBusy.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only two transitions are accepted: RINGING from CONNECTING and BUSY from RINGING. Repeated
     * or out-of-order states, and ANSWERED or CLOSED, are ignored, so a duplicate RINGING does not
     * restart the tone.
     */
    public void changeState(StateCall state){
        switch (state){
            case RINGING:
                if(mCurrentState == StateCall.CONNECTING){
                    startRing();
                }
                break;
            case BUSY:
                if(mCurrentState == StateCall.RINGING){
                    busyCall();
                }
                break;
        }
    }
    private void startRing() {
        mCurrentState = StateCall.RINGING;
        // Removing the connecting timeout here stops it from ending a call that is already
        // ringing.
        handlerConnectingTimeout.removeCallbacks(OnConnectingTimeout);
        mpCalling = MediaPlayer.create(getActivity(), R.raw.calling_tone);
        mpCalling.setLooping(true);
        mpCalling.start();
        // If changeState(BUSY) does not arrive within 60 s, OnCallTimeout switches to the busy
        // tone.
        handlerCallTimeout.postDelayed(OnCallTimeout, 60000);
        mInfo.setText(getString(R.string.outgoing_call_ringing));
    }

    /**
     * Updates the speaker button icon when speaker mode is switched.
     */
    public void onSpeakerModeChange(){
        if(AppController.getInstance().isSpeakerModeOn())
            btnSpeaker.setImageResource(R.drawable.ic_call_speaker_on);
        else
            btnSpeaker.setImageResource(R.drawable.ic_call_speaker_off);
    }

    /**
     * Created in onCreate. They stay null when onCreate returns early because there is no nick,
     * which is why stopHandlers checks for null.
     */
    private Handler handlerCallTimeout;
    private Handler handlerBusyTimeout;
    private Handler handlerConnectingTimeout;
    /**
     * Null until onCreate sets CONNECTING. changeState compares against it to allow only forward
     * transitions.
     */
    private StateCall mCurrentState;
    /**
     * This class assigns only CONNECTING, RINGING and BUSY to mCurrentState.
     */
    public enum StateCall{
        CONNECTING,
        RINGING,
        ANSWERED,
        BUSY,
        CLOSED
    }

    /**
     * Stops tones and pending callbacks through stopHandlers but, unlike stopCall, does not ask
     * the host activity to close.
     */
    public void closeOutgoingCallView() {
        stopHandlers();
    }
}
