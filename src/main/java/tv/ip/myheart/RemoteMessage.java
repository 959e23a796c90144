/*
 * Holds one remote protocol message: a command name, a JSON payload or array, a sequence number, a
 * timestamp, a print prefix and a message type, all filled through setters. Typed accessors read
 * payload fields and return a default when no payload is set. getSrvType maps the command name to
 * a server message kind. toJson serializes the payload, Base64-encodes it and splits the text into
 * numbered fragments, each carrying the command, sequence and timestamp; it needs setData called
 * first, because getMsg dereferences the payload.
 */
package tv.ip.myheart;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.myheart.RemoteMessageParams.SipMessageType;
import tv.ip.myheart.RemoteMessageParser.RemoteSrvMessageType;

public class RemoteMessage {

	private String cmd;
	/**
	 * Payload read by the getParam methods and encoded by toJson; null means no payload, which the
	 * getters treat as a default rather than an error.
	 */
	private JSONObject data;
	private JSONArray dataArray;

	private String prefix;
	private int seq;
	private long timestamp;
	private SipMessageType type;
	
	public boolean paramExist(String id){
		if(data == null){
			return false;
		}
		
		return data.has(id);
	}
	
	/**
	 * With no payload this returns false; otherwise JSONObject throws JSONException when the key
	 * is missing or cannot be coerced. The string, int and double getters follow the same rule,
	 * with no-payload defaults of null, 0 and 0.
	 */
	public boolean getParamBoolean(String param) throws JSONException {
		if(data == null){
			return false;
		}
		return data.getBoolean(param);
	}

	public String getParamString(String param) throws JSONException{
		if(data == null){
			return null;
		}
		return data.getString(param);
	}

	public int getParamNumber(String param) throws JSONException{
		if(data == null){
			return 0;
		}

		return data.getInt(param);
	}

	public double getParamDouble(String param) throws JSONException{
		if(data == null){
			return 0;
		}

		return data.getDouble(param);
	}

	public JSONArray getDataArray() {
		return dataArray;
	}
	
	/**
	 * Returns one JSON object per fragment of the Base64 text. fragmentLength must be positive,
	 * because a zero value reaches the division below and throws ArithmeticException.
	 */
	public List<JSONObject> toJson(int fragmentLength) throws JSONException{
		List<JSONObject> toRet = new ArrayList<JSONObject>();
		// Only the JSON text is encoded, without the prefix; NO_WRAP keeps the output on one line,
		// so fragment boundaries count only payload characters.
		byte[] encodedValue = Base64.encodeToString(getMsg(data, false).getBytes(), Base64.NO_WRAP | Base64.NO_CLOSE).getBytes();
		String str = new String(encodedValue);
		long frags = 1; // number of fragments
		int len = str.length();
		
		// The fragment count is the ceiling of len / fragmentLength: len 250 with fragmentLength
		// 100 gives 2, plus 1 for the remainder, so 3. Text shorter than fragmentLength stays in
		// one fragment, and len exactly 100 gives 100/100 = 1.
		if (len >= fragmentLength){
			frags = len / fragmentLength;
			if (len % fragmentLength != 0) 
				frags++;
		}

		for (int i = 0; i < frags; i++) {	
			JSONObject sipMessage = new JSONObject();
			sipMessage.put("cmd", cmd);
			sipMessage.put("seq", seq);
			sipMessage.put("ts", timestamp);
			sipMessage.put("frags", frags);
			
			// len counts the characters not yet sent, so the last fragment takes only the
			// remainder: for 250 and 100 the sizes are 100, 100, then 50, covering substrings
			// 0-100, 100-200 and 200-250.
			int fragmentSize = len > fragmentLength ? fragmentLength : len;
			if(frags > 1) {
				// subseq is 1-based and appears only when the message is split; a single fragment
				// carries the whole string and no subseq.
				sipMessage.put("subseq", i + 1);
				sipMessage.put("data", str.substring(i * fragmentLength, (i * fragmentLength) + fragmentSize));
			}
			else {
				sipMessage.put("data", str);
			}
			toRet.add(sipMessage);
			len -= fragmentSize;
		}
		
		return toRet;
	}

	/**
	 * The prefix is prepended only when toPrint is true; otherwise the result is just the
	 * payload's toString.
	 */
	private String getMsg(JSONObject data , boolean toPrint) {

		String objStr = data.toString();

		String message = String.format("%s%s", toPrint ? prefix : "", objStr);

		return message;	
	}
	
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public JSONObject getData() {
		return data;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setDataArray(JSONArray data) {
		this.dataArray = data;
	}

	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public SipMessageType getType() {
		return type;
	}

	public void setType(SipMessageType type) {
		this.type = type;
	}

	/**
	 * Compares cmd case-insensitively against each server command name; the names are distinct, so
	 * at most one branch assigns. A null or unrecognised cmd leaves REMOTE_SRV_MESSAGE_NONE.
	 * srv_txstats and srv_tx_stats are separate names mapping to separate constants.
	 */
	public RemoteSrvMessageType getSrvType(){
		RemoteSrvMessageType message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NONE;


		if(cmd != null) {
			if (cmd.equalsIgnoreCase("srv_user_signedin")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERSIGNEDIN;
			if (cmd.equalsIgnoreCase("srv_channel_list")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNELLIST;
			if (cmd.equalsIgnoreCase("srv_enter_channel")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_ENTERCHANNEL;
			if (cmd.equalsIgnoreCase("srv_userlist")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERLIST;
			if (cmd.equalsIgnoreCase("srv_privmsg")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_PRIVMSG;
			if (cmd.equalsIgnoreCase("srv_user_join")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERJOIN;
			if (cmd.equalsIgnoreCase("srv_user_leave")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERLEAVE;
			if (cmd.equalsIgnoreCase("srv_kicked")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_KICKED;
			if (cmd.equalsIgnoreCase("srv_mediastate")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIASTATE;
			if (cmd.equalsIgnoreCase("srv_mediaidrx")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIAIDRX;
			if (cmd.equalsIgnoreCase("srv_txstats")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TXSTATS;
			if (cmd.equalsIgnoreCase("srv_channel_modes"))  message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNELMODES;
			if (cmd.equalsIgnoreCase("srv_user_modes")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERMODES;
			if (cmd.equalsIgnoreCase("srv_tx_state")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TXSTATE;
			if (cmd.equalsIgnoreCase("srv_notify_online_users")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NOTIFY_ONLINE_USERS;
			if (cmd.equalsIgnoreCase("srv_user_event")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USER_EVENT;
			if (cmd.equalsIgnoreCase("srv_status")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_STATUS;
			if (cmd.equalsIgnoreCase("srv_channel_topic")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNEL_TOPIC;
			if (cmd.equalsIgnoreCase("srv_rtp_ports_mapped")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NOTIFY_RTP_PORTS_MAPPED;
			if (cmd.equalsIgnoreCase("srv_rx_quality_avail")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_RX_QUALITY_AVAILABLE;
			if (cmd.equalsIgnoreCase("srv_cloudstream_ack")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CLOUDSTREAM_ACK;
			if (cmd.equalsIgnoreCase("srv_ack")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_ACK;
			if (cmd.equalsIgnoreCase("srv_ping")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_PING;
			if (cmd.equalsIgnoreCase("srv_media_handshake_ack")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIA_HANDSHAKE_ACK;
			if (cmd.equalsIgnoreCase("srv_pkts")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TX_PKTS;
			if (cmd.equalsIgnoreCase("srv_tx_stats")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TX_STATS;
			if (cmd.equalsIgnoreCase("srv_lost_pkts")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_LOST_PKTS;
			if (cmd.equalsIgnoreCase("srv_media_mute")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_MEDIA_MUTE;
			if (cmd.equalsIgnoreCase("srv_ch_ban_list")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_CHANNEL_BAN_LIST;
			if (cmd.equalsIgnoreCase("srv_api_level")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_APILEVEL;
			if (cmd.equalsIgnoreCase("srv_ftp_session_start")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_FTP_SESSION_START;
			if (cmd.equalsIgnoreCase("srv_ftp_session_stop")) message = RemoteSrvMessageType.REMOTE_SRV_MESSAGE_FTP_SESSION_STOP;
		}

		return message;
	}
}
