package tv.ip.platform;

import com.android.volley.VolleyError;

/**
 * The outcome of a platform services request (ServicesController), as its listeners read it: the request type,
 * the server's body or error, and the account fields the body carried.
 */
public class NotificationParams {

    /** The requests of ServicesController; each one's ordinal is sent along as the HTTP request type. */
    public enum NotificationType {
        /**
         * Order matters here, because each ordinal is the request type sent to the server. Add new
         * values only at the end, and never reorder or remove any.
         */
        NOTIFICATION_REG_IDENTIFY,
        NOTIFICATION_REG_CONFIRM,
        NOTIFICATION_REG_BEHALF,
        NOTIFICATION_REALMS,
        NOTIFICATION_REG_ACTIVATE,
        NOTIFICATION_REG_GUEST,
        NOTIFICATION_REG_DESKTOP,
        NOTIFICATION_SET_UNREGISTER,
        NOTIFICATION_SET_NICK,
        NOTIFICATION_GET_USER_INFO,
        NOTIFICATION_UPLOAD_FILE
    }

    public enum NotificationAgent {
        NOTIFICATION_AGENT_MAS
    }

    private NotificationType type;
    private NotificationAgent agent;
    private Object data;
    private VolleyError error;
    private String resourceId;
    private String deviceId;
    private String nick;
    private String password;
    private String userName;
    private String avatarId;
    private String email;
    private String phone;
    private String termsRevision;
    private String newTerms;
    private String termsUrl;
    /**
     * False until set, like every flag a fresh instance carries.
     */
    private boolean noAccountPassword;

    /** The request type whose ordinal is requestType, or null for none. */
    public static NotificationType getNotificationTypeFromNumericValue(int requestType) {
        NotificationType[] types = NotificationType.values();
        // A value out of range, whether negative or past the last ordinal, gives null rather than
        // throwing. With eleven types, 10 gives NOTIFICATION_UPLOAD_FILE and 11 gives null.
        return requestType >= 0 && requestType < types.length ? types[requestType] : null;
    }

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public void setAgent(NotificationAgent agent) {
        this.agent = agent;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public VolleyError getError() {
        return error;
    }

    public void setError(VolleyError error) {
        this.error = error;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTermsRevision(String termsRevision) {
        this.termsRevision = termsRevision;
    }

    public void setNewTerms(String newTerms) {
        this.newTerms = newTerms;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public void setNoAccountPassword(boolean noAccountPassword) {
        this.noAccountPassword = noAccountPassword;
    }
}
