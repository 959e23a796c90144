package app.util;

// Result codes of a new user on the IRM server (srv_status, "com")
public enum JoinStatus {
    /**
     * The codes are wire values, so match by code and never by ordinal. New constants need their
     * own code.
     */
    USER_CREATED(0), INVALID_PARAMETERS(1), SOCKET_NOT_FOUND(2), USER_INIT_ERROR(3), CHANNEL_JOIN_ERROR(4),
    CREATE_USER_ERROR(5), INVALID_CHANNEL(6), INVALID_NICKNAME(7), CONNECTION_INIT_ERROR(8), REDIRECT(9),
    INVALID_PROTOCOL(10), SIGNIN_FAILED(11);

    public final int code;

    JoinStatus(int c) {
        code = c;
    }

    /**
     * Linear scan over all values; an unknown code returns null, which callers must handle.
     */
    public static JoinStatus fromCode(int code) {
        for (JoinStatus s : values()) {
            if (s.code == code) {
                return s;
            }
        }

        return null;
    }
}
