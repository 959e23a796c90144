package app.stream;

/**
 * Only CHAT_MSG_MODE_NOTICE changes how ApiClient.sendMessage sends; the others behave alike.
 */
public enum ChatMessageMode { CHAT_MSG_MODE_NONE, CHAT_MSG_MODE_PRIVMSG, CHAT_MSG_MODE_NOTICE };
