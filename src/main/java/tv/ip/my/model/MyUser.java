/*
 * Models a chat partner as a set of relationship flags (following, follower, blocked, contact, bot
 * and others) plus a phone number and a distance. It also decides from those flags and the locally
 * stored privacy settings whether this user may be messaged or called. Each permission check reads
 * its privacy key from MyDatabaseHelper on every call, so a changed setting takes effect without
 * rebuilding the object.
 */
package tv.ip.my.model;

import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;

public class MyUser extends GenericItem {

    private boolean following = false;
    private boolean follower = false;
    private boolean blocked = false;
    private boolean selected = false;
    private boolean chatting = false;
    private boolean irmUser = false;
    /**
     * Stays 0.0 until setDistance is called; no unit is fixed here.
     */
    private double distance;

    private String phone;
    private boolean myContact = false;
    private boolean isBot = false;

    public MyUser() {
    }

    /**
     * Sets the nick field declared in GenericItem; all flags start false.
     */
    public MyUser(String nick) {
        this.nick = nick;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isFollower() {
        return follower;
    }

    public void setFollower(boolean follower) {
        this.follower = follower;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChatting() {
        return chatting;
    }

    public void setChatting(boolean chatting) {
        this.chatting = chatting;
    }

    public boolean isIrmUser() {
        return irmUser;
    }

    public void setIrmUser(boolean irmUser) {
        this.irmUser = irmUser;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isMyContact() {
        return myContact;
    }

    public void setMyContact(boolean myContact) {
        this.myContact = myContact;
    }

    public boolean isBot() {
        return isBot;
    }

    public void setBot(boolean bot) {
        isBot = bot;
    }

    public boolean canReceiveMessage(){
        // A missing setting counts as ENABLE_TO_ALL, so with nothing stored only blocking can
        // deny. The result is true only when the user is not blocked, the key is not DISABLED,
        // and, under FRIENDS_ONLY, both follower and following hold. For example, FRIENDS_ONLY
        // with follower true and following false gives false.
        Integer privacyKey = MyDatabaseHelper.getInstance().getConfigIntValue("privacy_private_chat_key");
        if (privacyKey == null){
            privacyKey = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
        }
        boolean mutual = follower && following;
        return !blocked
                && privacyKey != AppController.PrivacyState.DISABLED.ordinal()
                && ((privacyKey != AppController.PrivacyState.FRIENDS_ONLY.ordinal()) || mutual);
    }

    /**
     * Applies the same rule as canReceiveMessage. It reads the audio call key when isAudio is true
     * and the video call key otherwise, each defaulting to ENABLE_TO_ALL when unset.
     */
    public boolean canReceiveCall(boolean isAudio){
        // Mutual means following in both directions; it is computed once and shared by both
        // branches.
        boolean mutual = follower && following;
        if (isAudio){
            Integer privacyKey = MyDatabaseHelper.getInstance().getConfigIntValue("privacy_audio_call_key");
            if (privacyKey == null){
                privacyKey = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
            }
            return !blocked
                    && privacyKey != AppController.PrivacyState.DISABLED.ordinal()
                    && ((privacyKey != AppController.PrivacyState.FRIENDS_ONLY.ordinal()) || mutual);
        } else {
            Integer privacyKey = MyDatabaseHelper.getInstance().getConfigIntValue("privacy_video_call_key");
            if (privacyKey == null){
                privacyKey = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
            }
            return !blocked
                    && privacyKey != AppController.PrivacyState.DISABLED.ordinal()
                    && ((privacyKey != AppController.PrivacyState.FRIENDS_ONLY.ordinal()) || mutual);
        }
    }
}
