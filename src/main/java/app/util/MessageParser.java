package app.util;

public class MessageParser {
    // control messages of the engine are sent as chat text after this prefix
    public static final String CONTROL_PREFIX = "^-!";

    public static boolean isControlMessage(String text) {
        return text != null && text.startsWith(CONTROL_PREFIX);
    }
}
