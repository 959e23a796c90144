/*
 * Wraps a native engine and runs its lifecycle calls either directly or on a dedicated
 * HandlerThread. In threaded mode the constructor, start2, startOffline and destroy post Command
 * messages to CommandHandler. CommandHandler runs them one at a time, in queue order, on that
 * single thread, so initialize runs before a later start even though each caller returns at once.
 * The handle from nativeInitialize is kept in id, which is -1 until that call has run. destroy
 * drops pending commands, queues terminate and shuts the thread down; after that, the posting
 * methods return without doing anything.
 */
package tv.ip.myheart.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;

public class MyEngine {

    /**
     * usethread fixes the mode for the object's whole life. Every posting method and destroy
     * branch on the stored flag.
     */
    public MyEngine(tv.ip.myheart.MyHeartEngine obj, boolean usethread) {
        useThread = usethread;
        if(useThread) {
            thread = new HandlerThread("MyHeartEngine thread");
            thread.start();
            // getLooper blocks until the new thread has created its looper, so the handler is
            // bound to that thread before any message is sent.
            looper = thread.getLooper();
            handler = new CommandHandler(this.looper);
        }
        Log.d(TAG, "initialize");
        if (useThread) {
            if (handler != null) {
                // In threaded mode the constructor returns before nativeInitialize runs, so id can
                // still be -1 right after construction.
                Message msg = handler.obtainMessage();
                msg.what = Command.initialize.ordinal();
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        }
        else {
            // Without a thread, initialize runs synchronously and id is set before the constructor
            // returns.
            this.id = nativeInitialize(obj);
        }
    }

    public void start2(String server, int port, String user, String pass, String channel,
                            int maxWidth, int maxHeight, int maxBitrate,
                            boolean camera, boolean mic,
                            String openSSLKeyStr, boolean renew, boolean server_mode) {
        Log.d(TAG, "start");
        if (useThread) {
            // destroy sets handler to null, so a start requested after destroy is dropped without
            // any error or log beyond "start".
            if (handler == null) {
                return;
            }
            // A Message carries one object, so the thirteen arguments are bundled into a
            // StartRequest and unpacked again in handleMessage.
            StartRequest s = new StartRequest();
            s.server = server;
            s.port = port;
            s.user = user;
            s.pass = pass;
            s.channel = channel;
            s.maxWidth = maxWidth;
            s.maxHeight = maxHeight;
            s.maxBitrate = maxBitrate;
            s.camera = camera;
            s.mic = mic;
            s.openSSLKeyStr = openSSLKeyStr;
            s.renew = renew;
            s.server_mode = server_mode;

            Message msg = handler.obtainMessage();
            msg.what = Command.start.ordinal();
            msg.obj = s;
            handler.sendMessage(msg);
        }
        else {
            // Direct mode ignores the boolean result of nativeStart, just as the threaded path
            // does.
            nativeStart(server, port, user, pass, channel, maxWidth, maxHeight, maxBitrate, camera, mic,
                    openSSLKeyStr, renew, server_mode);
        }
    }

    /**
     * Uses the same routing as start2 but sends no payload, so the message's obj stays null.
     */
    public void startOffline() {
        Log.d(TAG, "startOffline");
        if (useThread) {
            if (handler == null) {
                return;
            }
            Message msg = handler.obtainMessage();
            msg.what = Command.startOffline.ordinal();
            handler.sendMessage(msg);
        }
        else {
            nativeStartOffline();
        }
    }

    /**
     * Holds start2's arguments. As a non-static inner class, each instance also keeps a reference
     * to its MyEngine.
     */
    public class StartRequest {
        public String server;
        public int port;
        public String user;
        public String pass;
        public String channel;
        public int maxWidth;
        public int maxHeight;
        public int maxBitrate;
        public boolean camera;
        public boolean mic;
        public String openSSLKeyStr;
        public boolean renew;
        public boolean server_mode;
    };

    /**
     * -1 marks "not initialized yet". It is replaced by nativeInitialize's return value on
     * whichever thread runs the initialize step.
     */
    public long id = -1L;

    @Keep
    private long getId() {
        return id;
    }

    /**
     * msg.what carries the ordinal, so sender and handler depend on this declaration order. none,
     * at 0, is also the fallback for a what that matches no constant.
     */
    public enum Command {
        none,
        initialize,
        start,
        startOffline,
        stop,
        terminate,
        notifyNetworkChanged,
    }

    public class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            // Maps the integer back by linear search. An unmatched value stays none and is only
            // logged.
            Command cmd = Command.none;
            for (Command value : Command.values()) {
                if (msg.what == value.ordinal()) {
                    cmd = value;
                    break;
                }
            }
            switch (cmd) {
                case none:
                    Log.d(TAG, "none");
                    break;
                case initialize:
                    Log.d(TAG, "nativeInitialize");
                    // The cast relies on the constructor having put the MyHeartEngine in msg.obj
                    // for this command.
                    id = nativeInitialize((tv.ip.myheart.MyHeartEngine) msg.obj);
                    break;
                case start:
                    Log.d(TAG, "nativeStart");
                    // Only start2 sends this command, and it always attaches a StartRequest, so
                    // the cast matches that sender.
                    StartRequest s = (StartRequest) msg.obj;
                    nativeStart(s.server, s.port, s.user, s.pass, s.channel, s.maxWidth, s.maxHeight, s.maxBitrate, s.camera, s.mic,
                            s.openSSLKeyStr, s.renew, s.server_mode);
                    break;
                case startOffline:
                    Log.d(TAG, "nativeStartOffline");
                    nativeStartOffline();
                    break;
                case stop:
                    Log.d(TAG, "nativeStop");
                    nativeStop();
                    break;
                case terminate:
                    Log.d(TAG, "nativeTerminate");
                    // nativeTerminate runs first, then destroy is called from the handler thread
                    // itself to clear the queue and stop this looper.
                    nativeTerminate();
                    destroy();
                    break;
                case notifyNetworkChanged:
                    Log.d(TAG, "nativeNotifyNetworkChanged");
                    nativeNotifyNetworkChanged();
                    break;
            }
        }
    }

    private static final String TAG = "MyEngine";

    public boolean useThread = false;

    public HandlerThread thread = null;
    public Looper looper;
    public CommandHandler handler;

    /**
     * Acts only in threaded mode. Without a thread it just logs, and nativeTerminate is never
     * called from here.
     */
    public void destroy() {
        Log.d(TAG, "destroy");

        if (useThread) {
            if (handler != null) {
                Log.d(TAG, "handler.removeCallbacksAndMessages");
                // Pending messages are dropped first, so queued starts or other commands never run
                // after this point. Only the terminate sent next remains.
                handler.removeCallbacksAndMessages(null);
                Message msg = handler.obtainMessage();
                msg.what = Command.terminate.ordinal();
                handler.sendMessage(msg);
            }

            if (looper != null) {
                Log.d(TAG, "looper.quitSafely()");
                // quitSafely lets messages that are already due, including that terminate, be
                // handled before the looper stops, whereas quit would discard them.
                looper.quitSafely();
            }
            if (thread != null) {
                Log.d(TAG, "thread.quit()");
                thread.quit();
                thread.interrupt();
            }

            // Clearing the fields makes later start2 and startOffline calls hit their null check
            // and return.
            handler = null;
            looper = null;
            thread = null;
        }
    }

    /////////////////////////////////////////////////////////////
    // Native

    public native long nativeInitialize(tv.ip.myheart.MyHeartEngine obj);

    public native void nativeNotifyNetworkChanged();
    public native int nativeStop();
    public native void nativeTerminate();
    /**
     * nativeStart and nativeStartOffline are private, so callers reach them only through start2
     * and startOffline, which choose the thread.
     */
    private native boolean nativeStart(String server, int port, String user, String pass, String channel,
                                              int maxWidth, int maxHeight, int maxBitrate,
                                              boolean camera, boolean mic,
                                              String openSSLKeyStr, boolean renew, boolean server_mode);
    private native boolean nativeStartOffline();

    /**
     * These and the remaining native methods bypass the handler and run on the calling thread. In
     * threaded mode they can therefore run before the queued initialize has set id.
     */
    public native boolean isRunningTx();

    public native boolean setVolume(double val, long media_id);

    public native boolean selectProfile(int profileIdx);
    public native boolean profileExist(int profileIdx);
    public native int profileBitrate(int profileIdx);
    public native int profileVideoWidth(int profileIdx);
    public native int profileVideoHeight(int profileIdx);
    public native int profileVideoFps(int profileIdx);
    public native int selectedProfile();
    public native int currentProfile();

    /**
     * Returns a byte array from native code. width, height, frame_size and rotation are passed
     * through unchanged, with no checks on the Java side.
     */
    public native byte[] rotateVideo(byte[] video, int width, int height, int frame_size, int rotation);

    public native void setPacketMcast(byte[] bytes, int len, boolean startingStreamInfo);

    public native boolean stopAudioEngine();

    public native boolean startAudioEngine(int payload, int freq, int bitspersample, int dwFrameSize, int channels, boolean createFileTest);

    public native int getMaxPktSize();
    public native void setMaxPktSize(int size);

    public native boolean isAudioEngineInitialized();

    public native boolean requestChannelInfo(String channelname);
    public native boolean requestCheckOnlineUsers(String[] users);
    public native boolean requestCloseChannel(String channelname, String reason);
    public native boolean requestEnterChannel(String channelname, String topic, String password,
                                                     boolean audiokey, boolean videokey);
    public native boolean requestKick(String username, String reason);
    public native boolean requestLeaveChannel();
    public native boolean requestMediaMute(int media_id, boolean mute);
    public native boolean requestRxQuality(int quality);
    public native boolean requestSelectMediaIdRx(int media_id);
    public native boolean requestSelectMediaIdRxAll();
    public native boolean requestSelectMediaIdRxSet(int[] media_ids, boolean include, boolean mutual);
    public native boolean requestSetAudioRx(boolean enable);
    public native boolean requestSetChannelTopic(String userpass, String topic);
    public native boolean requestSetUserMode(String mode);
    public native boolean requestSetVideoRx(boolean enable);
    public native boolean requestTransmissionWithTarget(String target, boolean force, boolean stop);
    public native boolean requestUserList(String channelname);
    public native boolean requestChannelList(String search);
    public native boolean requestDelImUser(String username);
    public native boolean requestSetChannelMode(String channelname, String topic, String password);
    public native boolean requestChannelModes();
    public native boolean requestUserModes(String filter);
    public native boolean requestChannelBanList(String channelname);
    public native boolean requestChannelSetChatMuteUsers(String channelname, String users, boolean mute);
    public native boolean requestChannelGetChatMuteUsers(String channelname);
    public native boolean requestAddImUser(String username);
    public native boolean requestFileTransferRcv(boolean status);
    public native boolean requestFileTransferPkts(int start, int count, int count_nack);
    public native boolean requestMediaState();
    public native boolean requestCloudstream(String host, String user, String pass, String sslkeyfile, String downloaddir, String options);

    public native boolean sendPrivateMessage(byte[] message, String target, boolean flag);
    public native boolean sendPublicMessage(byte[] message, boolean flag);

    public native void setMicGain(double gain);
    public native void setJitterAuto();
    public native void setRealtimeMode(boolean on);
    public native void setRealtimeModeAuto();
    public native void setAudioFormat(int sampleRate, int bytesPerSample);

    /**
     * Called directly for each captured buffer, unlike the lifecycle commands, so it never waits
     * behind queued messages.
     */
    public native void onAudioCaptured(byte[] samples,
                               int offsetInBytes, int sizeInShorts, int sampleRateInHz, int nbChannels);

    public native String stats();

    public native void startTx();
    public native void stopTx();

    // DEBUG
    public native int setLogLevel(int level);

    public native void configVideoTx(int w, int h, int fps, int bitrate);
    /**
     * Frames are handed over as raw byte arrays. The rotation and colorspace values are passed
     * through as given, with no range checks here.
     */
    public native void onVideoTxCaptured(byte[] frame, int width, int height, int rotation, int rotation_frontcam, int orientation_user, int colorspace_user);
    public native void onVideoTxCapturedH264(byte[] frame, int width, boolean istherecodecsettings);
    public native void onVideoTxCapturedH265(byte[] frame, int width, boolean istherecodecsettings);

    public native void setExternalDecoderH264(boolean enable);
    public native void setExternalDecoderH265(boolean enable);
    public native void setExternalDecoderVP9(boolean enable);

    /**
     * Takes a plain Object, so the Java side does no type check on the display target before
     * passing it to native code.
     */
    public native int setVideoDisplay(Object vsur);

    public native void configAudioTx(int payloadType);

    public native void configVideoProfile(int bitrate, int width, int height, int fps);

    public native void setAutoProfileReduction(boolean enable, double loss_rate);

    public native void setBluetoothModeOn(boolean bOn);

    public native boolean setAudioEnginePlaybackVolume(float fVolume);
    public native boolean pauseAudioEngine();
    public native boolean resumeAudioEngine();
    public native boolean muteAudioEngine();
    public native boolean unmuteAudioEngine();

    public native void setVideoCodecH264(boolean mutual);
    public native void setVideoCodecVP8(boolean mutual);
    public native void setVideoCodecVP9(boolean mutual);

    public native void setMaskVoicePreset(int preset);
}
