/*
 * Defines the shared vocabulary of the client message protocol: short JSON key names for message
 * fields, and enums for user events, chat modes and message types that RemoteMessageBuilder2 uses
 * to build payloads and pick commands.
 */
package tv.ip.myheart;

public class RemoteMessageParams {
  /**
   * Key names used inside the message JSON. Writers and readers must use the same strings, so
   * changing a value changes the wire format of every message that uses it.
   */
  public static final String CMD_PARAM = "cmd";
  public static final String CMD_PARAM_MESSAGE = "me";
  public static final String CMD_PARAM_SOURCE = "so";
  public static final String CMD_PARAM_TARGET = "ta";
  public static final String CMD_PARAM_CHANNELMSG = "cm";
  public static final String CMD_PARAM_FLAGS = "fl";
  public static final String CMD_PARAM_CODE = "co";
  public static final String CMD_PARAM_TIMESTAMP = "ts";
  public static final String CMD_PARAM_API = "api";
  public static final String CMD_PARAM_TOPIC = "to";

  public static final String CMD_PARAM_SEQ = "seq";
  public static final String CMD_PARAM_REQID = "rid";
  public static final String CMD_PARAM_PWD_INDEX = "pi";
  /**
   * The builder writes en as the integer 1 or 0, not as a JSON boolean.
   */
  public static final String CMD_PARAM_ENABLED = "en";

  /**
   * Many keys are only one or two letters, so a new key must be checked against every existing
   * value to avoid a clash, e.g. c for channel next to cm, cs and co.
   */
  public static final String CMD_PARAM_CHANNEL = "c";
  public static final String CMD_PARAM_PWDPROTECTED = "p";
  public static final String CMD_PARAM_DATA = "data";
  public static final String CMD_PARAM_USERNAME = "n";
  public static final String CMD_PARAM_USERID = "ui";
  public static final String CMD_PARAM_UMODE = "u";
  public static final String CMD_PARAM_MCAST_IP = "mcastip";
  public static final String CMD_PARAM_MCAST_PORT = "mcastport";
  public static final String CMD_PARAM_MEDIAID = "mi";
  public static final String CMD_PARAM_QUALITY = "q";
  public static final String CMD_PARAM_FILTER = "fi";
  public static final String CMD_PARAM_MEDIAVOICE = "mv";
  public static final String CMD_PARAM_MEDIACLASS = "mc";
  public static final String CMD_PARAM_DEVID = "di";
  public static final String CMD_PARAM_USERCOUNT = "us";
  public static final String CMD_PARAM_CHANNELCOUNT = "cs";
  public static final String CMD_PARAM_LIST = "list";
  public static final String CMD_PARAM_FRAGS = "frags";
  public static final String CMD_PARAM_INDEX = "idx";
  public static final String CMD_PARAM_SUBSEQ = "subseq";
  public static final String CMD_PARAM_MCAST = "mcast";
  public static final String CMD_PARAM_VOICEUSERS = "vu";
  public static final String CMD_PARAM_USERS_INVITED = "uv";
  /**
   * The builder uses pw both for the login password and for the channel-entry password.
   */
  public static final String CMD_PARAM_PWD = "pw";
  public static final String CMD_PARAM_OS = "os";
  public static final String CMD_PARAM_MODE = "m";
  public static final String CMD_PARAM_MODEPARAM = "mp";
  public static final String CMD_PARAM_REASON = "re";
  public static final String CMD_PARAM_SSV = "ssv";
  public static final String CMD_PARAM_COMPLEMENT = "com";
  public static final String CMD_PARAM_COMPLEMENT2 = "com2";
  public static final String CMD_PARAM_COMPLEMENT3 = "com3";
  public static final String CMD_PARAM_SERVER = "srv";
  public static final String CMD_PARAM_DATA_ENCODING = "de";

  /**
   * Per-media packet counters and receive toggles; the media-rx builders write aud and vid as JSON
   * booleans.
   */
  public static final String CMD_PARAM_AUDIO_PKTS_TX = "atx";
  public static final String CMD_PARAM_AUDIO_PKTS_LOST = "alo";
  public static final String CMD_PARAM_VIDEO_PKTS_TX = "vtx";
  public static final String CMD_PARAM_VIDEO_PKTS_LOST = "vlo";
  public static final String CMD_PARAM_AUDIO_ONLY = "ao";
  public static final String CMD_PARAM_AUDIO = "aud";
  public static final String CMD_PARAM_VIDEO = "vid";

  public enum UserEventCode {
    NONE, ISON, ISOFF
  }

  /**
   * Private chat payloads send this enum by ordinal, so the order of the constants is part of the
   * wire format: NONE 0, PRIVMSG 1, NOTICE 2.
   */
  public enum ChatMsgMode {
    CHAT_MSG_MODE_NONE, CHAT_MSG_MODE_PRIVMSG, CHAT_MSG_MODE_NOTICE
  }

  /**
   * getTypeStr selects each command string by constant name; SIP_MESSAGE_NONE has no command there
   * and maps to an empty string.
   */
  public enum SipMessageType {
    SIP_MESSAGE_NONE, SIP_MESSAGE_CLI_IDLE, SIP_MESSAGE_CLI_LOGIN, SIP_MESSAGE_CLI_DEV_PUSH_TOKEN, SIP_MESSAGE_CLI_CHANNELLIST, SIP_MESSAGE_CLI_TXREQUEST, SIP_MESSAGE_CLI_RAISEHAND, SIP_MESSAGE_CLI_ENABLEMIX, SIP_MESSAGE_CLI_ENTERCHANNEL, SIP_MESSAGE_CLI_LEAVECHANNEL, SIP_MESSAGE_CLI_CHAT, SIP_MESSAGE_CLI_MEDIAIDREQUEST, SIP_MESSAGE_CLI_NEXTSTREAM, SIP_MESSAGE_CLI_PREVSTREAM, SIP_MESSAGE_CLI_DOWNLOADQUALITY, SIP_MESSAGE_CLI_USERLIST, SIP_MESSAGE_CLI_REGISTER, SIP_MESSAGE_CLI_REGISTER_CODE, SIP_MESSAGE_CLI_CHANNEL_AUDIO_MIX, SIP_MESSAGE_CLI_SERVICES, SIP_MESSAGE_CLI_SET_USER_MODE, SIP_MESSAGE_CLI_SET_CHANNEL_MODE, SIP_MESSAGE_CLI_SET_CHANNEL_TOPIC, SIP_MESSAGE_CLI_CHANNEL_CLOSE, SIP_MESSAGE_CLI_CHECK_ONLINE_USERS, SIP_MESSAGE_CLI_REQUEST_ADD_IM_USER, SIP_MESSAGE_CLI_REQUEST_DEL_IM_USER, SIP_MESSAGE_CLI_SET_MEDIA_RX, SIP_MESSAGE_CLI_REQUEST_CLOUDSTREAM, SIP_MESSAGE_CLI_REQUEST_KICK, SIP_MESSAGE_CLI_MEDIA_HANDSHAKE_START, SIP_MESSAGE_CLI_MEDIA_HANDSHAKE_END
  }
}
