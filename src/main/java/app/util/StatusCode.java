package app.util;

// Codes of the IRM server status message (srv_status, "co"); NEW_USER carries a JoinStatus
public enum StatusCode {
    NONE(0), CONNECTED(1), DISCONNECTED(2), AUTH_REQUIRED(3), AUTH_FAILED(4), CHANNEL_STATUS(5), NEW_USER(6);

    public final int code;

    StatusCode(int c) {
        code = c;
    }

    /**
     * An unknown code gives null rather than NONE, so callers must check the result.
     */
    public static StatusCode fromCode(int code) {
        for (StatusCode s : values()) {
            if (s.code == code) {
                return s;
            }
        }

        return null;
    }
}
