package tv.ip.platform.login;

/**
 * Class used to store Platform user Credentials used to authenticate user on IpServices Backends
 *
 */
public class UserCredentials {
    /**
     * These are set only by the constructor, and no setters exist.
     */
    private String mNick;
    private String mPassword;
    private String mDeviceId;

    /**
     * UserCredentials class constructor
     * @param nick needed to user logging in
     * @param password needed to user logging in
     * @param deviceId needed ot user logging in
     */
    public UserCredentials(final String nick, final String password, final String deviceId) {
        mNick = nick;
        mPassword = password;
        mDeviceId = deviceId;
    }

    /**
     * check if current credential data is valid
     * @return is TRUE if credentials exists and are consistent, and FALSE otherwise
     */
    public boolean isValid() {
        // All three values must be non-null and non-empty. For example, an empty device id makes
        // the whole set invalid, and LoginActivity then reports REASON_ERROR_NOT_REGISTERED.
        return (mNick != null && mNick.length() > 0 &&
                mPassword != null && mPassword.length() > 0 &&
                mDeviceId != null && mDeviceId.length() > 0);
    }

    /**
     * Retrieve current cretentials nick value
     * @return mNick current credentials nick value
     */
    public String getNick() {
        return mNick;
    }

    /**
     * Retrieve current cretentials password value
     * @return mPassword current credentials password value
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Retrieve deviceId currently stored on this credentials
     * @return mDeviceId current credentials deviceId value
     */
    public String getDeviceId() {
        return mDeviceId;
    }
}
