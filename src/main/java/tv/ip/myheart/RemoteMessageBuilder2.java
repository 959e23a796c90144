package tv.ip.myheart;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageBuilder2 {
  /**
   * Sequence counter for this instance. cmdWithData pre-increments it, so after initWithPrefix
   * sets 1 the first message carries seq 2. On an instance created by getInstance alone the
   * counter starts at 0, so the first message carries seq 1.
   */
  private int mSeq;
  /**
   * Copied onto every built message; it stays null unless initWithPrefix set it.
   */
  private String mPrefix;

  /**
   * Process-wide builder that initWithPrefix replaces wholesale, so any reference kept from before
   * that call keeps the old prefix and counter.
   */
  private static RemoteMessageBuilder2 instance;

  /**
   * Creates the shared builder on first use, with a null prefix and counter 0; otherwise returns
   * whichever instance initWithPrefix last installed.
   */
  public static RemoteMessageBuilder2 getInstance() {
    if (null == instance) {
      instance = new RemoteMessageBuilder2();
    }
    return instance;
  }

  /**
   * Ignores the receiver's own state: builds a new instance, sets its counter to 1 and its prefix,
   * stores it in the static field and returns it, so getInstance hands out this object from then
   * on.
   */
  public RemoteMessageBuilder2 initWithPrefix(String prefix) {
    instance = new RemoteMessageBuilder2();
    instance.mSeq = 1;
    instance.mPrefix = prefix;
    return instance;
  }

  /**
   * Wire command names carried in each message's cmd field; getTypeStr maps each SipMessageType to
   * one of these strings.
   */
  private static final String LOCAL_CMD_IDLE = "cli_idle";
  private static final String LOCAL_CMD_LOGIN = "cli_login";
  private static final String LOCAL_CMD_DEV_PUSH_TOKEN = "cli_dev_push_token";
  private static final String LOCAL_CMD_CHANNELLIST = "cli_channel_list";
  private static final String LOCAL_CMD_TXREQUEST = "cli_tx_req";
  private static final String LOCAL_CMD_RAISEHAND = "cli_raise_hand";
  private static final String LOCAL_CMD_ENABLEMIX = "cli_enable_mix";
  private static final String LOCAL_CMD_ENTERCHANNEL = "cli_enter_channel";
  private static final String LOCAL_CMD_LEAVECHANNEL = "cli_leave_channel";
  private static final String LOCAL_CMD_CHAT = "cli_chat";
  private static final String LOCAL_CMD_NEXTSTREAM = "cli_nextstream";
  private static final String LOCAL_CMD_PREVSTREAM = "cli_prevstream";
  private static final String LOCAL_CMD_MEDIAIDREQUEST = "cli_mediaidrequest";
  private static final String LOCAL_CMD_DOWNLOADQUALITY = "cli_download_quality";
  private static final String LOCAL_CMD_USERLIST = "cli_userlist";
  private static final String LOCAL_CMD_REGISTER = "cli_register";
  private static final String LOCAL_CMD_REGISTER_CODE = "cli_register_code";
  private static final String LOCAL_CMD_CHANNEL_AUDIO_MIX = "cli_channel_audio_mix";
  private static final String LOCAL_CMD_SERVICES = "cli_services";
  private static final String LOCAL_CMD_SET_USER_MODE = "cli_set_user_mode";
  private static final String LOCAL_CMD_SET_CHANNEL_MODE = "cli_set_channel_mode";
  private static final String LOCAL_CMD_SET_CHANNEL_TOPIC = "cli_set_channel_topic";
  private static final String LOCAL_CMD_CHANNEL_CLOSE = "cli_channel_close";
  private static final String LOCAL_CMD_CHECK_ONLINE_USERS = "cli_check_online_users";
  private static final String LOCAL_CMD_REQUEST_ADD_IM_USER = "cli_request_add_im_user";
  private static final String LOCAL_CMD_REQUEST_DEL_IM_USER = "cli_request_del_im_user";
  private static final String LOCAL_CMD_SET_MEDIA_RX = "cli_set_media_rx";
  private static final String LOCAL_CMD_REQUEST_CLOUDSTREAM = "cli_request_cloudstream";
  private static final String LOCAL_CMD_REQUEST_KICK = "cli_request_kick_user";
  private static final String LOCAL_CMD_MEDIA_HANDSHAKE_START = "cli_media_handshake_start";
  private static final String LOCAL_CMD_MEDIA_HANDSHAKE_END = "cli_media_handshake_end";

  private static final String LOCAL_CMD_MEDIA_STATE = "cli_media_state";

  /**
   * Common tail of every builder: fills a RemoteMessage with the prefix, the command string for
   * type, the current time and a fresh sequence number, then attaches data as given.
   */
  private RemoteMessage cmdWithData(RemoteMessageParams.SipMessageType type, JSONObject data) {
    RemoteMessage message = new RemoteMessage();
    message.setPrefix(mPrefix);
    // A type with no case in getTypeStr yields an empty command string, not an error.
    String cmd = getTypeStr(type);
    message.setCmd(cmd);
    // Integer division of milliseconds by 1000 truncates to whole seconds since the epoch, e.g.
    // 12999 ms becomes 12.
    message.setTimestamp(System.currentTimeMillis() / 1000);
    // Because of the pre-increment the stored counter always equals the last seq handed out, so
    // two messages built in a row get consecutive numbers.
    message.setSeq(++mSeq);
    message.setData(data);
    message.setType(type);
    return message;
  }

  /**
   * Flags are sent as integers, 1 for true and 0 for false, e.g. enabled=true, mediaVoice=false
   * gives en=1 and mv=0 next to ta=target.
   */
  public RemoteMessage getMsgTxRequestWithTarget(String target, boolean enabled, boolean mediaVoice) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_TARGET, target);
      json.put(RemoteMessageParams.CMD_PARAM_ENABLED, enabled ? 1 : 0);
      json.put(RemoteMessageParams.CMD_PARAM_MEDIAVOICE, mediaVoice ? 1 : 0);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_TXREQUEST, json);
  }

  /**
   * Sends a single en flag, encoded as 1 or 0, under the raise-hand command.
   */
  public RemoteMessage getMsgRaiseHand(boolean enabled) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_ENABLED, enabled ? 1 : 0);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_RAISEHAND, json);
  }

  /**
   * Uses the same 1/0 en encoding as getMsgRaiseHand but is tagged with the enable-mix command.
   */
  public RemoteMessage getMsgEnableMix(boolean enabled) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_ENABLED, enabled ? 1 : 0);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }

    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_ENABLEMIX, json);
  }

  public RemoteMessage getMsgChannelListWithFilter(String filter) {
    // A null filter is sent as an empty string; org.json drops a key whose put value is null, so
    // this keeps fi in the payload.
    if (null == filter) {
      filter = "";
    }
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_FILTER, filter);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_CHANNELLIST, json);
  }

  public RemoteMessage getMsgEnterChannel(String channel, String pwd, String flags) {
    // A null password, or the literal text "null" in any letter case such as "NULL", is replaced
    // by an empty string before packing.
    if (null == pwd || pwd.equalsIgnoreCase("null")) {
      pwd = "";
    }
    if (null == flags) {
      flags = "";
    }

    JSONObject json = new JSONObject();
    try {
      // channel is not defaulted, so a null here leaves the c key out of the payload.
      json.put(RemoteMessageParams.CMD_PARAM_CHANNEL, channel);
      json.put(RemoteMessageParams.CMD_PARAM_PWD, pwd);
      json.put(RemoteMessageParams.CMD_PARAM_FLAGS, flags);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_ENTERCHANNEL, json);
  }

  public RemoteMessage getMsgLeaveChannel(String channel) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_CHANNEL, channel);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_LEAVECHANNEL, json);
  }

  /**
   * The int argument goes out under the media-id key mi; getMsgCloudStream writes the same key
   * with a string value.
   */
  public RemoteMessage getMsgRequestMediaId(int type) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_MEDIAID, type);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_MEDIAIDREQUEST, json);
  }

  /**
   * The next-stream, previous-stream and idle requests all carry an empty JSON object, so only the
   * command string tells them apart.
   */
  public RemoteMessage getMsgRequestNextStream() {
    JSONObject json = new JSONObject();
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_NEXTSTREAM, json);
  }

  public RemoteMessage getMsgRequestPreviousStream() {
    JSONObject json = new JSONObject();
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_PREVSTREAM, json);
  }

  /**
   * Public chat is a chat command with an empty target; getMsgPrivateChat sends the same command
   * with a real target and a mode.
   */
  public RemoteMessage getMsgPublicChat(String chat) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_MESSAGE, chat);
      json.put(RemoteMessageParams.CMD_PARAM_TARGET, "");
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_CHAT, json);
  }

  public RemoteMessage getMsgPrivateChat(String chat, String target, RemoteMessageParams.ChatMsgMode mode) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_MESSAGE, chat);
      json.put(RemoteMessageParams.CMD_PARAM_TARGET, target);
      // The mode is sent as its enum position (NONE 0, PRIVMSG 1, NOTICE 2). A null mode throws
      // NullPointerException here, which the JSONException catch does not handle.
      json.put(RemoteMessageParams.CMD_PARAM_MODE, mode.ordinal());
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_CHAT, json);
  }

  public RemoteMessage getMsgIdle() {
    JSONObject json = new JSONObject();
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_IDLE, json);
  }

  /**
   * quality is passed through unchanged under q; this method checks no range.
   */
  public RemoteMessage getMsgDownloadQuality(int quality) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_QUALITY, quality);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_DOWNLOADQUALITY, json);
  }

  public RemoteMessage getMsgUserList(String channel) {
    // A null channel becomes an empty string so that c is always present in the user-list request.
    if (null == channel) {
      channel = "";
    }
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_CHANNEL, channel);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_USERLIST, json);
  }

  /**
   * Packs user id, device id, password and API level under ui, di, pw and api. Unlike
   * getMsgEnterChannel, this method does not replace a null password with an empty string.
   */
  public RemoteMessage getLoginMsg(String login, String devId, String pwd, int api) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_USERID, login);
      json.put(RemoteMessageParams.CMD_PARAM_DEVID, devId);
      json.put(RemoteMessageParams.CMD_PARAM_PWD, pwd);
      json.put(RemoteMessageParams.CMD_PARAM_API, api);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_LOGIN, json);
  }

  /**
   * Sends the mode text under m with no channel; getMsgMode adds c and mp for the per-channel
   * form.
   */
  public RemoteMessage getMsgUserMode(String mode) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_MODE, mode);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_SET_USER_MODE, json);
  }

  /**
   * The argument order is mode, modeParam, channel, while getMsgSetTopic and getMsgCloseChannel
   * take the channel first.
   */
  public RemoteMessage getMsgMode(String mode, String modeParam, String channel) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_CHANNEL, channel);
      json.put(RemoteMessageParams.CMD_PARAM_MODE, mode);
      json.put(RemoteMessageParams.CMD_PARAM_MODEPARAM, modeParam);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_SET_CHANNEL_MODE, json);
  }

  public RemoteMessage getMsgSetTopic(String channel, String topic) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_CHANNEL, channel);
      json.put(RemoteMessageParams.CMD_PARAM_TOPIC, topic);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_SET_CHANNEL_TOPIC, json);
  }

  public RemoteMessage getMsgCloseChannel(String channel, String reason) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_CHANNEL, channel);
      json.put(RemoteMessageParams.CMD_PARAM_REASON, reason);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_CHANNEL_CLOSE, json);
  }

  /**
   * ssv is passed through as a single string under the ssv key.
   */
  public RemoteMessage getMsgCheckOnlineUsers(String ssv) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_SSV, ssv);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_CHECK_ONLINE_USERS, json);
  }

  /**
   * The add and delete IM-user requests both put the user under ta and differ only in their
   * command type.
   */
  public RemoteMessage getMsgAddImUser(String user) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_TARGET, user);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_REQUEST_ADD_IM_USER, json);
  }

  public RemoteMessage getMsgDelImUser(String user) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_TARGET, user);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_REQUEST_DEL_IM_USER, json);
  }

  /**
   * The audio and video receive toggles share the set-media-rx command, but each sends only its
   * own key (aud or vid). The value is a JSON boolean, not the 1/0 integers used by the enabled
   * flags.
   */
  public RemoteMessage getMsgSetAudioRx(boolean active) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_AUDIO, active);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_SET_MEDIA_RX, json);
  }

  public RemoteMessage getMsgSetVideoRx(boolean active) {
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_VIDEO, active);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_SET_MEDIA_RX, json);
  }

  /**
   * Only complement is defaulted to an empty string; a null chat, reqId, channel, server or
   * mediaid leaves that key out. mediaid is written under mi as a string.
   */
  public RemoteMessage getMsgCloudStream(String chat, String reqId, String channel, String server, String complement, String mediaid) {
    if (null == complement) {
      complement = "";
    }
    JSONObject json = new JSONObject();
    try {
      json.put(RemoteMessageParams.CMD_PARAM_MESSAGE, chat);
      json.put(RemoteMessageParams.CMD_PARAM_CHANNEL, channel);
      json.put(RemoteMessageParams.CMD_PARAM_SERVER, server);
      json.put(RemoteMessageParams.CMD_PARAM_MEDIAID, mediaid);
      json.put(RemoteMessageParams.CMD_PARAM_REQID, reqId);
      json.put(RemoteMessageParams.CMD_PARAM_COMPLEMENT, complement);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return cmdWithData(RemoteMessageParams.SipMessageType.SIP_MESSAGE_CLI_REQUEST_CLOUDSTREAM, json);
  }

  /**
   * Matches by enum constant, not by ordinal, so reordering SipMessageType does not change which
   * command a type maps to. A null type throws NullPointerException at the switch.
   */
  private static String getTypeStr(RemoteMessageParams.SipMessageType type) {
    switch (type) {
      case SIP_MESSAGE_CLI_LOGIN:
        return LOCAL_CMD_LOGIN;
      case SIP_MESSAGE_CLI_TXREQUEST:
        return LOCAL_CMD_TXREQUEST;
      case SIP_MESSAGE_CLI_RAISEHAND:
        return LOCAL_CMD_RAISEHAND;
      case SIP_MESSAGE_CLI_CHANNELLIST:
        return LOCAL_CMD_CHANNELLIST;
      case SIP_MESSAGE_CLI_ENABLEMIX:
        return LOCAL_CMD_ENABLEMIX;
      case SIP_MESSAGE_CLI_ENTERCHANNEL:
        return LOCAL_CMD_ENTERCHANNEL;
      case SIP_MESSAGE_CLI_LEAVECHANNEL:
        return LOCAL_CMD_LEAVECHANNEL;
      case SIP_MESSAGE_CLI_CHAT:
        return LOCAL_CMD_CHAT;
      case SIP_MESSAGE_CLI_MEDIAIDREQUEST:
        return LOCAL_CMD_MEDIAIDREQUEST;
      case SIP_MESSAGE_CLI_NEXTSTREAM:
        return LOCAL_CMD_NEXTSTREAM;
      case SIP_MESSAGE_CLI_PREVSTREAM:
        return LOCAL_CMD_PREVSTREAM;
      case SIP_MESSAGE_CLI_IDLE:
        return LOCAL_CMD_IDLE;
      case SIP_MESSAGE_CLI_DEV_PUSH_TOKEN:
        return LOCAL_CMD_DEV_PUSH_TOKEN;
      case SIP_MESSAGE_CLI_DOWNLOADQUALITY:
        return LOCAL_CMD_DOWNLOADQUALITY;
      case SIP_MESSAGE_CLI_USERLIST:
        return LOCAL_CMD_USERLIST;
      case SIP_MESSAGE_CLI_REGISTER:
        return LOCAL_CMD_REGISTER;
      case SIP_MESSAGE_CLI_REGISTER_CODE:
        return LOCAL_CMD_REGISTER_CODE;
      case SIP_MESSAGE_CLI_CHANNEL_AUDIO_MIX:
        return LOCAL_CMD_CHANNEL_AUDIO_MIX;
      case SIP_MESSAGE_CLI_SERVICES:
        return LOCAL_CMD_SERVICES;
      case SIP_MESSAGE_CLI_SET_USER_MODE:
        return LOCAL_CMD_SET_USER_MODE;
      case SIP_MESSAGE_CLI_SET_CHANNEL_MODE:
        return LOCAL_CMD_SET_CHANNEL_MODE;
      case SIP_MESSAGE_CLI_CHANNEL_CLOSE:
        return LOCAL_CMD_CHANNEL_CLOSE;
      case SIP_MESSAGE_CLI_SET_CHANNEL_TOPIC:
        return LOCAL_CMD_SET_CHANNEL_TOPIC;
      case SIP_MESSAGE_CLI_CHECK_ONLINE_USERS:
        return LOCAL_CMD_CHECK_ONLINE_USERS;
      case SIP_MESSAGE_CLI_REQUEST_ADD_IM_USER:
        return LOCAL_CMD_REQUEST_ADD_IM_USER;
      case SIP_MESSAGE_CLI_REQUEST_DEL_IM_USER:
        return LOCAL_CMD_REQUEST_DEL_IM_USER;
      case SIP_MESSAGE_CLI_SET_MEDIA_RX:
        return LOCAL_CMD_SET_MEDIA_RX;
      case SIP_MESSAGE_CLI_REQUEST_CLOUDSTREAM:
        return LOCAL_CMD_REQUEST_CLOUDSTREAM;
      case SIP_MESSAGE_CLI_REQUEST_KICK:
        return LOCAL_CMD_REQUEST_KICK;
      case SIP_MESSAGE_CLI_MEDIA_HANDSHAKE_START:
        return LOCAL_CMD_MEDIA_HANDSHAKE_START;
      case SIP_MESSAGE_CLI_MEDIA_HANDSHAKE_END:
        return LOCAL_CMD_MEDIA_HANDSHAKE_START;
      // Of the current constants, only SIP_MESSAGE_NONE has no case and lands here, producing an
      // empty command; a constant added without a case would land here as well.
      default:
        return "";
    }
  }
}
