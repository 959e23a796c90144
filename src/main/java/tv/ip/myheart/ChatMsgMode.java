/*
 * Chat message kinds; MyHeartCom sends each one's ordinal to the engine.
 */
package tv.ip.myheart;

public enum ChatMsgMode {

    CHAT_MSG_MODE_NONE,
    CHAT_MSG_MODE_PRIVMSG,
    CHAT_MSG_MODE_NOTICE

}
