package app.util;

import tv.ip.myheart.RemoteMessageParser;

public class MessageParser {
    // control messages of the engine are sent as chat text after RemoteMessageParser.CTRL_MSG_PREFIX
    public static boolean isControlMessage(String text) {
        // Null text is never a control message, and the prefix must start the text, not merely
        // appear in it.
        return text != null && text.startsWith(RemoteMessageParser.CTRL_MSG_PREFIX);
    }
}
