/*
 * Holds a user's login credentials, optional phone number parts and profile fields that can be
 * changed later, and classifies the account from them. The constructor fixes nick, password,
 * device id, the two prefixes and the number. Email, name, location, avatar and location sharing
 * are filled in afterwards through setters. isValidUserInfo underlies the classification:
 * isRegistered returns it, isMobileAccount adds the three phone parts, and isIRMAccount means
 * registered but lacking them. getQualifiedNumber formats a number only for mobile accounts.
 */
package tv.ip.my.controller;

public class UserInfo {
    private String mNick;
    private String mDeviceId;
    private String mPassword;
    private String mPrefix0;
    private String mPrefix1;
    private String mNumber;

    private String mUserEmail;
    private String mUserName;
    private String mUserPasword;
    private String mUserLocation;

    private String mAvatarId;

    private boolean mIsSharingLocation;
    private boolean mIsGuest;

    /**
     * isGuest is an int flag, so any non-zero value, negatives included, makes the user a guest;
     * no validity or account-type check reads guest status.
     */
    public UserInfo(String user, String password, String deviceId, String prefix0, String prefix1, String mobile, int isGuest) {
        mNick = user;
        mPassword = password;
        mDeviceId = deviceId;
        mPrefix0 = prefix0;
        mPrefix1 = prefix1;
        mNumber = mobile;
        mIsGuest = isGuest != 0;
    }

    /**
     * True only when nick, password and device id are all non-null and non-empty; phone and
     * profile fields play no part.
     */
    public boolean isValidUserInfo() {
        return mNick != null && mNick.length() > 0 &&
                mPassword != null && mPassword.length() > 0 &&
                mDeviceId != null && mDeviceId.length() > 0;
    }

    /**
     * Validity is checked first, so phone parts alone never make a mobile account; each of both
     * prefixes and the number must also be non-null and non-empty.
     */
    public boolean isMobileAccount() {
        if (!isValidUserInfo()) {
            return false;
        }

        return mPrefix0 != null && mPrefix0.length() > 0 &&
                mPrefix1 != null && mPrefix1.length() > 0 &&
                mNumber != null && mNumber.length() > 0;
    }

    /**
     * Valid info with at least one phone part missing; a mobile account is never an IRM account,
     * and invalid info is neither.
     */
    public boolean isIRMAccount() {
        return isRegistered() && !isMobileAccount();
    }

    public boolean isGuest(){
        return mIsGuest;
    }

    public boolean isRegistered() {
        return isValidUserInfo();
    }

    public String getNick() {
        return mNick;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getPrefix0() {
        return mPrefix0;
    }

    public String getPrefix1() {
        return mPrefix1;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String userEmail) {
        this.mUserEmail = userEmail;
    }

    public String getUserLocation() {
        return mUserLocation;
    }

    public void setUserLocation(String userLocation) {
        this.mUserLocation = userLocation;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getUserPasword() {
        return mUserPasword;
    }

    public void setUserPasword(String userPasword) {
        this.mUserPasword = userPasword;
    }

    public boolean isSharingLocation() {
        return mIsSharingLocation;
    }

    public void setIsSharingLocation(boolean isSharingLocation) {
        mIsSharingLocation = isSharingLocation;
    }

    /**
     * The parts are joined with no separators after a plus sign: prefixes "55" and "11" with
     * number "912345678" give "+5511912345678". Non-mobile accounts get an empty string rather
     * than null.
     */
    public String getQualifiedNumber() {
        if (!isMobileAccount()) {
            return "";
        }
        return String.format("+%s%s%s", mPrefix0, mPrefix1, mNumber);
    }

    public String getAvatarId() {
        return mAvatarId;
    }

    public void setAvatarId(String avatarId) {
        this.mAvatarId = avatarId;
    }
}
