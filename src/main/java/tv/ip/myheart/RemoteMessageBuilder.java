/*
 * Builds outgoing client command messages as SipMessage objects. Each public factory gathers its
 * arguments into a map under short keys and passes it to getSipMessage. getSipMessage wraps the
 * map in a JSON object whose only key is the command name chosen by getTypeStr, then constructs
 * the SipMessage from the type, the fixed prefix from getPrefix and that object. The factories
 * keep no state, so they can be called in any order; for example, getMsgLeaveChannel("x") yields
 * the object {"cli_leave_channel":{"c":"x"}}.
 */
package tv.ip.myheart;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.myheart.RemoteMessageParams.SipMessageType;

public class RemoteMessageBuilder {

	/**
	 * Maps a message type to its wire command name through the LOCAL_CMD constants. Types without
	 * a case return the empty string, and a null type throws NullPointerException from the switch.
	 */
	private static String getTypeStr(SipMessageType type) {
		String toRet = "";
		switch(type) {
		case SIP_MESSAGE_CLI_IDLE:
			toRet = LOCAL_CMD_IDLE;
			break;
		case SIP_MESSAGE_CLI_LOGIN:
			toRet = LOCAL_CMD_LOGIN;
			break;
		case SIP_MESSAGE_CLI_REGISTER:
			toRet = LOCAL_CMD_REGISTER;
			break;
		case SIP_MESSAGE_CLI_REGISTER_CODE:
			toRet = LOCAL_CMD_REGISTER_CODE;
			break;
		case SIP_MESSAGE_CLI_CHANNEL_AUDIO_MIX:
			toRet = LOCAL_CMD_CHANNEL_AUDIO_MIX;
			break;
		case SIP_MESSAGE_CLI_DEV_PUSH_TOKEN:
			toRet = LOCAL_CMD_DEV_PUSH_TOKEN;
			break;
		case  SIP_MESSAGE_CLI_SERVICES:
			toRet = LOCAL_CMD_SERVICES;
			break;
		case SIP_MESSAGE_CLI_CHANNELLIST:
			toRet = LOCAL_CMD_CHANNELIST;
			break;
		case  SIP_MESSAGE_CLI_TXREQUEST:
			toRet = LOCAL_CMD_TXREQUEST;
			break;
		case SIP_MESSAGE_CLI_RAISEHAND:
			toRet = LOCAL_CMD_RAISEHAND;
			break;
		case SIP_MESSAGE_CLI_ENABLEMIX:
			toRet = LOCAL_CMD_ENABLEMIX;
			break;
		case SIP_MESSAGE_CLI_ENTERCHANNEL:
			toRet = LOCAL_CMD_ENTERCHANNEL;
			break;
		case SIP_MESSAGE_CLI_LEAVECHANNEL:
			toRet = LOCAL_CMD_LEAVECHANNEL;
			break;
		case SIP_MESSAGE_CLI_CHAT:
			toRet = LOCAL_CMD_CHAT;
			break;
		case  SIP_MESSAGE_CLI_MEDIAIDREQUEST:
			toRet = LOCAL_CMD_MEDIAIDREQUEST;
			break;
		case SIP_MESSAGE_CLI_NEXTSTREAM:
			toRet = LOCAL_CMD_NEXTSTREAM;
			break;
		case SIP_MESSAGE_CLI_PREVSTREAM:
			toRet = LOCAL_CMD_PREVSTREAM;
			break;
		case SIP_MESSAGE_CLI_DOWNLOADQUALITY:
			toRet = LOCAL_CMD_DOWNLOADQUALITY;
			break;
		case SIP_MESSAGE_CLI_USERLIST:
			toRet = LOCAL_CMD_USERLIST;
			break;
		case SIP_MESSAGE_CLI_SET_USER_MODE:
			toRet = LOCAL_CMD_SET_USER_MODE;
			break;
		case SIP_MESSAGE_CLI_SET_CHANNEL_MODE:
			toRet = LOCAL_CMD_SET_CHANNEL_MODE;
			break;
		case SIP_MESSAGE_CLI_CHANNEL_CLOSE:
			toRet = LOCAL_CMD_CHANNEL_CLOSE;
			break;
		case SIP_MESSAGE_CLI_SET_CHANNEL_TOPIC:
			toRet = LOCAL_CMD_SET_CHANNEL_TOPIC;
			break;
		case SIP_MESSAGE_CLI_CHECK_ONLINE_USERS:
			toRet = LOCAL_CMD_CHECK_ONLINE_USERS;
			break;
		}

		return toRet;
	}

	/**
	 * Command names sent as the single top-level key of each message; getTypeStr is the only code
	 * here that reads them.
	 */
	private static final String LOCAL_CMD_IDLE = "cli_idle";
	private static final String LOCAL_CMD_LOGIN = "cli_login";
	private static final String LOCAL_CMD_REGISTER = "cli_register";
	private static final String LOCAL_CMD_REGISTER_CODE = "cli_register_code";
	private static final String LOCAL_CMD_DEV_PUSH_TOKEN = "cli_dev_push_token";
	private static final String LOCAL_CMD_CHANNELIST =  "cli_channel_list";
	private static final String LOCAL_CMD_TXREQUEST = "cli_tx_req";
	private static final String LOCAL_CMD_RAISEHAND = "cli_raise_hand";
	private static final String LOCAL_CMD_ENABLEMIX = "cli_enable_mix";
	private static final String LOCAL_CMD_ENTERCHANNEL = "cli_enter_channel";
	private static final String LOCAL_CMD_LEAVECHANNEL = "cli_leave_channel";

	private static final String LOCAL_CMD_CHAT = "cli_chat";
	private static final String LOCAL_CMD_MEDIAIDREQUEST = "cli_mediaidrequest";
	private static final String LOCAL_CMD_NEXTSTREAM = "cli_nextstream";
	private static final String LOCAL_CMD_PREVSTREAM = "cli_prevstream";
	private static final String LOCAL_CMD_DOWNLOADQUALITY = "cli_download_quality";
	private static final String LOCAL_CMD_USERLIST = "cli_userlist";
	private static final String LOCAL_CMD_CHANNEL_AUDIO_MIX = "cli_channel_audio_mix";
	private static final String LOCAL_CMD_SERVICES = "cli_services";
	private static final String LOCAL_CMD_SET_USER_MODE = "cli_set_user_mode";
	private static final String LOCAL_CMD_SET_CHANNEL_MODE = "cli_set_channel_mode";
	private static final String LOCAL_CMD_CHANNEL_CLOSE = "cli_channel_close";
	private static final String LOCAL_CMD_SET_CHANNEL_TOPIC = "cli_set_channel_topic";
	private static final String LOCAL_CMD_CHECK_ONLINE_USERS = "cli_check_online_users";

	/**
	 * A null map stores an empty string as the command's value, while an empty map yields an empty
	 * nested object: idle becomes {"cli_idle":""} but next stream becomes {"cli_nextstream":{}}. A
	 * JSONException is printed and swallowed, and the object is returned anyway, possibly without
	 * the command key.
	 */
	private static JSONObject getJsonObj(SipMessageType type , Map<String , Object> map) {

		JSONObject obj= new JSONObject();

		try {
			if(map != null) {
				obj.put(getTypeStr(type), new JSONObject(map));
			}
			else {
				obj.put(getTypeStr(type), new String(""));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Every builder goes through here, so each message gets the same prefix and a type that agrees
	 * with its JSON key.
	 */
	private static SipMessage getSipMessage(SipMessageType type, Map<String , Object> map) {
		SipMessage msg = new SipMessage(type , getPrefix(), getJsonObj(type, map));

		return msg;
	}

	/**
	 * Idle passes a null map, so it is the one builder here whose command value is a string rather
	 * than an object.
	 */
	public static SipMessage getMsgIdle() {
		SipMessageType cmd = SipMessageType.SIP_MESSAGE_CLI_IDLE;
		return getSipMessage(cmd, null);
	}

	/**
	 * Login fields go under ui, di and pw, with each argument placed in the map as given.
	 */
	public static SipMessage getMsgLogin(String serverId, String deviceId, String password) {
		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("ui", serverId);
		vals.put("di", deviceId);
		vals.put("pw", password);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_LOGIN, vals);
	}

	public static SipMessage getMsgChannelList(String filter) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("fi", filter);
		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_CHANNELLIST, vals);
	}

	/**
	 * fl is passed through unchanged alongside the channel name and password.
	 */
	public static SipMessage getMsgEnterChannel(String channel, String password, String fl) {
		
		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("c", channel);
		vals.put("pw", password);
		vals.put("fl" , fl);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_ENTERCHANNEL, vals);
	}
	
	public static SipMessage getMsgLeaveChannel(String channel) {
		
		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("c", channel);
		
		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_LEAVECHANNEL, vals);
	}

	/**
	 * re is always sent as an empty string.
	 */
	public static SipMessage getMsgCloseChannel(String channel) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("c", channel);
		vals.put("re", "");

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_CHANNEL_CLOSE, vals);
	}

	public static SipMessage getMsgSetTopic(String channel , String topic) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("c", channel);
		vals.put("to", topic);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_SET_CHANNEL_TOPIC, vals);
	}

	public static SipMessage getMsgUserMode(String mode) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("m", mode);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_SET_USER_MODE, vals);
	}

	public static SipMessage getMsgChannelMode(String mode, String channel, String modeParam) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("m", mode);
		vals.put("c", channel);
		vals.put("mp", modeParam);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_SET_CHANNEL_MODE, vals);
	}

	/**
	 * Public and private chat share the cli_chat command; they differ only in ta, which is null
	 * here and the target id in getMsgPrivateChat.
	 */
	public static SipMessage getMsgPublicChat(String message) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("me", message);
		vals.put("ta", null);
		
		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_CHAT, vals);
	}
	
	public static SipMessage getMsgPrivateChat(String message, String targetId) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("me", message);
		vals.put("ta", targetId);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_CHAT, vals);
	}

	public static SipMessage getMsgDownloadQuality(Integer value) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("q", value);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_DOWNLOADQUALITY, vals);
	}

	public static SipMessage getMsgUserList(String channel) {

		Map<String, Object> vals = new HashMap<String, Object>();
		// A null channel becomes an empty string, so the c key is always present with a string
		// value.
		String channelStr = channel == null ? "" : channel;
		vals.put("c", channelStr);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_USERLIST, vals);
	}

	public static SipMessage getMsgEnableMix(boolean enable) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("en", enable);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_ENABLEMIX, vals);
	}

	/**
	 * An empty map, not null, so the command's value is an empty JSON object; the previous-stream
	 * builder does the same.
	 */
	public static SipMessage getMsgRequestNextStream() {

		Map<String, Object> vals = new HashMap<String, Object>();

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_NEXTSTREAM, vals);
	}

	public static SipMessage getMsgRequestMediaIdStream(int mediaID) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("mi", mediaID);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_MEDIAIDREQUEST, vals);
	}

	public static SipMessage getMsgRequestPreviousStream() {

		Map<String, Object> vals = new HashMap<String, Object>();

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_PREVSTREAM, vals);
	}

	public static SipMessage getMsgRaiseHand(boolean enable) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("en", enable);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_RAISEHAND, vals);
	}

	/**
	 * Key en carries the buffering argument and mv carries enable, alongside the target under ta.
	 */
	public static SipMessage getMsgTxRequest(String target, boolean buffering, boolean enable) {

		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("ta", target);
		vals.put("en", buffering);
		vals.put("mv", enable);

		return getSipMessage(SipMessageType.SIP_MESSAGE_CLI_TXREQUEST, vals);
	}

	/**
	 * Fixed prefix passed to every SipMessage built here.
	 */
	private static String getPrefix(){
		return "^-!";
	}
}
