/*
 * Turns prefixed JSON control messages into RemoteMessage objects, and rebuilds messages that were
 * split into numbered fragments. One shared parser is reached through getInstance, and
 * initWithPrefix replaces it with a new one that holds the prefix and an empty fragment table.
 * setMessage needs that call first, because the prefix and the table both start out null. Each
 * setMessage call strips the prefix and reads frags, seq, ts, data and cmd. It then returns the
 * finished message, or stores the fragment in mMsgFrag and returns null until every fragment for
 * that seq has arrived.
 */
package tv.ip.myheart;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageParser {
    /**
     * Shared parser returned by getInstance; initWithPrefix swaps a new object in here.
     */
    private static RemoteMessageParser instance;
    /**
     * Pending fragments: the outer key is seq as a decimal string, the inner key is subseq as a
     * decimal string, and the value is that fragment's data text.
     */
    private Map<String, Map<String, String>> mMsgFrag;
    /**
     * Messages that do not start with this text are rejected; it is also copied into each
     * RemoteMessage built.
     */
    private String mPrefix;
    private JSONObject mJsonObj;

    public static final String CTRL_MSG_PREFIX = "^-!";

    /**
     * Command names carried in the cmd field; setMessage copies cmd into the result without
     * comparing it with these.
     */
    public static final String REMOTE_CMD_CHANNELLIST = "srv_channel_list";
    public static final String REMOTE_CMD_ENTERCHANNEL = "srv_enter_channel";
    public static final String REMOTE_CMD_PRIVMSG = "srv_privmsg";
    public static final String REMOTE_CMD_TXSTATE = "srv_tx_state";
    public static final String REMOTE_CMD_TXSTATS = "srv_txstats";
    public static final String REMOTE_CMD_STATUS = "srv_status";
    public static final String REMOTE_CMD_USERJOIN = "srv_user_join";
    public static final String REMOTE_CMD_USERSIGNEDIN = "srv_user_signedin";
    public static final String REMOTE_CMD_USERLEAVE = "srv_user_leave";
    public static final String REMOTE_CMD_MEDIASTATE = "srv_mediastate";
    public static final String REMOTE_CMD_MEDIAIDRX = "srv_mediaidrx";
    public static final String REMOTE_CMD_USERLIST = "srv_userlist";
    public static final String REMOTE_CMD_KICKED = "srv_kicked";
    public static final String REMOTE_CMD_CHANNELMODES = "srv_channel_modes";
    public static final String REMOTE_CMD_USERMODES = "srv_user_modes";
    public static final String REMOTE_CMD_AUTHERROR = "srv_user_autherror";
    public static final String REMOTE_CMD_NOTIFY_ONLINE_USERS = "srv_notify_online_users";
    public static final String REMOTE_CMD_NOTIFY_USER_EVENT = "srv_user_event";
    public static final String REMOTE_CMD_CHANNEL_TOPIC = "srv_channel_topic";
    public static final String REMOTE_CMD_NOTIFY_RTP_PORTS_MAPPED = "srv_rtp_ports_mapped";
    public static final String REMOTE_CMD_NOTIFY_CLOUDSTREAM_ACK = "srv_cloudstream_ack";
    public static final String REMOTE_CMD_SRV_CHANNEL_BAN_LIST = "srv_ch_ban_list";
    public static final String REMOTE_CMD_SRV_MEDIA_MUTE = "srv_media_mute";
    public static final String REMOTE_CMD_NOTIFY_PING = "srv_ping";
    public static final String REMOTE_CMD_SRV_FTP_SESSION_START = "srv_ftp_session_start";
    public static final String REMOTE_CMD_SRV_FTP_SESSION_STOP = "srv_ftp_session_stop";
    public static final String REMOTE_CMD_RX_QUALITY_AVAILABLE = "srv_rx_quality_avail";
    public static final String REMOTE_CMD_MEDIA_HANDSHAKE_ACK = "srv_media_handshake_ack";
    public static final String REMOTE_CMD_NOTIFY_ACK = "srv_ack";
    public static final String REMOTE_CMD_TX_STATS = "srv_tx_stats";
    public static final String REMOTE_CMD_SRV_LOST_PKTS = "srv_lost_pkts";
    public static final String REMOTE_CMD_PKTS = "srv_pkts";
    public static final String REMOTE_CMD_SRV_APILEVEL = "srv_api_level";


    public enum RemoteSrvMessageType {
            REMOTE_SRV_MESSAGE_NONE,
            REMOTE_SRV_MESSAGE_TXSTATE,
            REMOTE_SRV_MESSAGE_CHANNELLIST,
            REMOTE_SRV_MESSAGE_ENTERCHANNEL,
            REMOTE_SRV_MESSAGE_PRIVMSG,
            REMOTE_SRV_MESSAGE_USERJOIN,
            REMOTE_SRV_MESSAGE_USERLEAVE,
            REMOTE_SRV_MESSAGE_KICKED,
            REMOTE_SRV_MESSAGE_MEDIASTATE,
            REMOTE_SRV_MESSAGE_MEDIAIDRX,
            REMOTE_SRV_MESSAGE_USERLIST,
            REMOTE_SRV_MESSAGE_USERSIGNEDIN,
            REMOTE_SRV_MESSAGE_AUTHERROR,
            REMOTE_SRV_MESSAGE_TXSTATS,
            REMOTE_SRV_MESSAGE_CHANNELMODES,
            REMOTE_SRV_MESSAGE_USERMODES,
            REMOTE_SRV_MESSAGE_NOTIFY_ONLINE_USERS,
            REMOTE_SRV_MESSAGE_STATUS,
            REMOTE_SRV_MESSAGE_USER_EVENT,
            REMOTE_SRV_MESSAGE_CHANNEL_TOPIC,
            REMOTE_SRV_MESSAGE_NOTIFY_RTP_PORTS_MAPPED,
            REMOTE_SRV_MESSAGE_RX_QUALITY_AVAILABLE,
            REMOTE_SRV_MESSAGE_CLOUDSTREAM_ACK,
            REMOTE_SRV_MESSAGE_PING,
            REMOTE_SRV_MESSAGE_ACK,
            REMOTE_SRV_MESSAGE_MEDIA_HANDSHAKE_ACK,
            REMOTE_SRV_MESSAGE_TX_PKTS,
            REMOTE_SRV_MESSAGE_TX_STATS,
            REMOTE_SRV_MESSAGE_SRV_LOST_PKTS,
            REMOTE_SRV_MESSAGE_SRV_MEDIA_MUTE,
            REMOTE_SRV_MESSAGE_SRV_CHANNEL_BAN_LIST,
            REMOTE_SRV_MESSAGE_APILEVEL,
            REMOTE_SRV_MESSAGE_FTP_SESSION_START,
            REMOTE_SRV_MESSAGE_FTP_SESSION_STOP,
    };

    /**
     * Creates the parser lazily without a prefix or a fragment table, so initWithPrefix must run
     * before setMessage.
     */
    public static RemoteMessageParser getInstance() {
        if(instance == null)
            instance = new RemoteMessageParser();
        return instance;
    }

    /**
     * Builds a new parser and makes it the shared instance. The prefix and an empty table are set
     * on both this object and the new one, so either can parse, but later getInstance calls return
     * the new one.
     */
    public RemoteMessageParser initWithPrefix(String prefix) {
        instance = new RemoteMessageParser();
        mPrefix = prefix;
        reset();
        instance.mPrefix = prefix;
        instance.reset();
        return instance;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object, so setMessage can try
     * the object form and the array form on the same text.
     */
    private JSONObject jsonStringToJSONObject(final String msg)
    {
        JSONObject resultObj = null;
        try {
            resultObj = new JSONObject(msg);
        } catch (JSONException e) {
        }
        return resultObj;
    }

    private JSONArray jsonStringToJSONArray(final String msg)
    {
        JSONArray resultObj = null;
        try {
            resultObj = new JSONArray(msg);
        } catch (JSONException e) {
        }
        return resultObj;
    }

    /**
     * Returns null when the prefix does not match, when the text after it is not a JSON object,
     * when a required field is missing or has the wrong type, or while fragments are still
     * awaited; otherwise it returns the assembled message.
     */
    public RemoteMessage setMessage(final String message)
    {
        Boolean isCompleted = false;
        int frags = 1;
        int seq = 0;
        long ts = 0;
        String cmd = "";
        JSONObject data = null;
        JSONArray dataArr = null;

        if (!message.startsWith(mPrefix)) {
            return null;
        }

        JSONObject payload = jsonStringToJSONObject(message.substring(mPrefix.length(), message.length()));
        if(payload == null) {
            return null;
        }

        try {
            frags = payload.getInt("frags");
            seq = payload.getInt("seq");
            ts = payload.getLong("ts");
            String strData = payload.getString("data");
            cmd = payload.getString("cmd");

            // Unfragmented data is plain JSON text; it is parsed both ways, and whichever form
            // does not fit stays null.
            if (frags == 1){
                data = jsonStringToJSONObject(strData);
                dataArr = jsonStringToJSONArray(strData);
                isCompleted = true;
            }
            else {
                // Fragments are collected per sequence number, keyed by their subsequence index
                Map<String, String> map = null;
                Integer key = Integer.valueOf(seq);
                if (mMsgFrag.containsKey(key.toString())) {
                    map = mMsgFrag.get(key.toString());
                }
                if(map == null) {
                    map = new HashMap<String, String>();
                }
                try {
                    // A fragment without subseq is not stored; the stack trace is printed and
                    // processing goes on.
                    Integer k = Integer.valueOf(payload.getInt("subseq"));
                    map.put(k.toString(), strData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The count alone is not enough, because the keys must be exactly 1..frags.
                // Example: frags=3, seq=7, with subseq 1,2,3 carrying a,b,c, gives b64msg "abc",
                // which is Base64-decoded to UTF-8 JSON before the entry for "7" is removed. A
                // repeated subseq overwrites its slot and does not raise the count.
                if (map.size() == frags){
                    String b64msg = "";
                    isCompleted = true;
                    for(int i=1; i<=frags; i++) {
                        String out = map.get(String.valueOf(i));
                        if(out == null) {
                            isCompleted = false;
                            break;
                        }
                        b64msg = b64msg + out;
                    }

                    if (isCompleted){
                        try {
                            String decodedMsg = new String(Base64.decode(b64msg, Base64.DEFAULT), "UTF-8");
                            dataArr = jsonStringToJSONArray(decodedMsg);
                            data = jsonStringToJSONObject(decodedMsg);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Removing the finished set lets the same seq start a new message later.
                        mMsgFrag.remove(key.toString());
                    }
                }
                else {
                    // Stores the partial map under seq so that the next fragment of this seq finds
                    // it.
                    if(mMsgFrag.containsKey(key.toString())) {
                        mMsgFrag.remove(key.toString());
                    }
                    mMsgFrag.put(key.toString(), map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (isCompleted){
            RemoteMessage msg = new RemoteMessage();
            msg.setPrefix(mPrefix);
            msg.setCmd(cmd);
            msg.setTimestamp(ts);
            msg.setSeq(seq);
            msg.setData(data);
            msg.setDataArray(dataArr);
            return msg;
        }

        return null;
    }

    public void reset()
    {
        mMsgFrag = new HashMap<String, Map<String, String>>();
    }

}
