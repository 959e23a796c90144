package tv.ip.myheart.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.RemoteMessageParser;

// Stand-in for the native MyHeart engine (libmyheart-*, and the IRM server behind it), which is not here:
// a Robolectric shadow of MyEngine's natives doing toward the Java side what the native library does.
// Initialising keeps the MyHeartEngine that the library calls back; starting reports the engine connected
// and started through that object's callbacks, stopping reports it stopped. The request and send natives succeed
// and keep what the program sent (calls), for a run to read. The profile natives describe three fixed video profiles.
// receive() hands a server message to MyHeartEngine.onMyHeartEngineMessage(text, sender), as the library
// does when the server sends one. Nothing answers by itself: there is no server and no channel logic here.
@Implements(MyEngine.class)
public class ShadowMyEngine {

    // bitrate (kbit/s), width, height, fps
    private static final int[][] PROFILES = {{192, 432, 240, 15}, {512, 640, 360, 25}, {1024, 1280, 720, 30}};

    public MyHeartEngine owner;
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private int selected;
    private int seq;

    /** A server message as the library passes it on: the control prefix and one fragment of JSON. */
    public void receive(String cmd, String data) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("frags", 1);
        message.put("seq", ++seq);
        message.put("ts", System.currentTimeMillis());
        message.put("cmd", cmd);
        message.put("data", data);
        owner.onMyHeartEngineMessage(RemoteMessageParser.CTRL_MSG_PREFIX + message, 0);
    }

    private boolean keep(String call) {
        calls.add(call);
        return true;
    }

    @Implementation
    protected long nativeInitialize(MyHeartEngine obj) {
        owner = obj;
        return 1;
    }

    @Implementation
    protected boolean nativeStart(String server, int port, String user, String pass, String channel,
                                  int maxWidth, int maxHeight, int maxBitrate, boolean camera, boolean mic,
                                  String openSSLKeyStr, boolean renew, boolean server_mode) {
        keep("start " + server + ":" + port + " " + user);
        owner.onMyHeartEngineConnected();
        owner.onMyHeartEngineStarted();
        return true;
    }

    @Implementation
    protected int nativeStop() {
        keep("stop");
        owner.onMyHeartEngineStopped();
        return 0;
    }

    @Implementation
    protected boolean requestEnterChannel(String channelname, String topic, String password, boolean audiokey, boolean videokey) {
        return keep("requestEnterChannel " + channelname);
    }

    @Implementation
    protected boolean requestLeaveChannel() {
        return keep("requestLeaveChannel");
    }

    @Implementation
    protected boolean requestCloseChannel(String channelname, String reason) {
        return keep("requestCloseChannel " + channelname);
    }

    @Implementation
    protected boolean requestUserList(String channelname) {
        return keep("requestUserList " + channelname);
    }

    @Implementation
    protected boolean requestMediaState() {
        return keep("requestMediaState");
    }

    @Implementation
    protected boolean requestChannelModes() {
        return keep("requestChannelModes");
    }

    @Implementation
    protected boolean requestChannelInfo(String channelname) {
        return keep("requestChannelInfo " + channelname);
    }

    @Implementation
    protected boolean requestKick(String username, String reason) {
        return keep("requestKick " + username);
    }

    @Implementation
    protected boolean requestSetChannelMode(String channelname, String topic, String password) {
        return keep("requestSetChannelMode " + channelname + " " + topic + " " + password);
    }

    @Implementation
    protected boolean requestSetChannelTopic(String userpass, String topic) {
        return keep("requestSetChannelTopic " + topic);
    }

    @Implementation
    protected boolean requestChannelBanList(String channelname) {
        return keep("requestChannelBanList " + channelname);
    }

    @Implementation
    protected boolean requestChannelSetChatMuteUsers(String channelname, String users, boolean mute) {
        return keep("requestChannelSetChatMuteUsers " + channelname + " " + users + " " + mute);
    }

    @Implementation
    protected boolean requestTransmissionWithTarget(String target, boolean force, boolean stop) {
        return keep("requestTransmissionWithTarget " + target + " " + stop);
    }

    @Implementation
    protected boolean requestSetUserMode(String mode) {
        return keep("requestSetUserMode " + mode);
    }

    @Implementation
    protected boolean requestSetAudioRx(boolean enable) {
        return keep("requestSetAudioRx " + enable);
    }

    @Implementation
    protected boolean requestSetVideoRx(boolean enable) {
        return keep("requestSetVideoRx " + enable);
    }

    @Implementation
    protected boolean requestSelectMediaIdRxAll() {
        return keep("requestSelectMediaIdRxAll");
    }

    @Implementation
    protected boolean sendPrivateMessage(byte[] message, String target, boolean flag) {
        return keep("sendPrivateMessage " + target + " " + new String(message, java.nio.charset.StandardCharsets.UTF_8));
    }

    @Implementation
    protected boolean sendPublicMessage(byte[] message, boolean flag) {
        return keep("sendPublicMessage " + new String(message, java.nio.charset.StandardCharsets.UTF_8));
    }

    @Implementation
    protected boolean profileExist(int profileIdx) {
        return profileIdx >= 0 && profileIdx < PROFILES.length;
    }

    @Implementation
    protected int profileBitrate(int profileIdx) {
        return PROFILES[profileIdx][0];
    }

    @Implementation
    protected int profileVideoWidth(int profileIdx) {
        return PROFILES[profileIdx][1];
    }

    @Implementation
    protected int profileVideoHeight(int profileIdx) {
        return PROFILES[profileIdx][2];
    }

    @Implementation
    protected int profileVideoFps(int profileIdx) {
        return PROFILES[profileIdx][3];
    }

    @Implementation
    protected boolean selectProfile(int profileIdx) {
        if (!profileExist(profileIdx)) return false;
        selected = profileIdx;
        return true;
    }

    @Implementation
    protected int selectedProfile() {
        return selected;
    }

    @Implementation
    protected int currentProfile() {
        return selected;
    }
}
