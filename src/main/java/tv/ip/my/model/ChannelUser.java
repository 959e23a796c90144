/*
 * Holds the mutable state of one user shown in a channel: identity, media and app-sharing ids,
 * private-message flags, avatar, volume levels, voice flags and list-header data. Only the
 * nickname is set at construction. Every other field starts at the Java default (false, 0 or null)
 * except headerTitle, which starts as an empty string. No method validates or links fields, so
 * callers keep related flags such as mediaVoice and mediaVoiceRequest consistent themselves.
 */
package tv.ip.my.model;

public class ChannelUser {

    private String nickname;
    private String name;
    private boolean txEnabled;
    private int mediaId;
    private int appSharingId;
    private boolean appSharingEnabled;
    private boolean hasPrivateMessage;
    private boolean hasUnreadPrivateMessage;
    private String avatarId;
    private boolean irmUser;
    /**
     * Stored as given with no range check. setVolume never updates lastVolume, so saving the
     * previous level before a change is left to the caller.
     */
    private int volume;
    private int lastVolume;
    private boolean hasHeader;
    /**
     * Starts as an empty string rather than null, so reads before any set need no null check;
     * setHeaderTitle can still store null.
     */
    private String headerTitle = "";
    private boolean active;
    private boolean mediaVoice;
    private boolean mediaVoiceRequest;

    public ChannelUser(String nick) {
        this.nickname = nick;
    }

    public boolean isMediaVoice() {
        return mediaVoice;
    }

    public void setMediaVoice(boolean mediaVoice) {
        this.mediaVoice = mediaVoice;
    }

    public boolean isMediaVoiceRequest() {
        return mediaVoiceRequest;
    }

    public void setMediaVoiceRequest(boolean mediaVoiceRequest) {
        this.mediaVoiceRequest = mediaVoiceRequest;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTxEnabled() {
        return txEnabled;
    }

    public void setTxEnabled(boolean txEnabled) {
        this.txEnabled = txEnabled;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getAppSharingId() {
        return appSharingId;
    }

    public void setAppSharingId(int appSharingId) {
        this.appSharingId = appSharingId;
    }

    /**
     * Backed by the appSharingEnabled field; callers reach it only through the
     * isAppSharringEnabled and setAppSharringEnabled spellings.
     */
    public boolean isAppSharringEnabled() {
        return appSharingEnabled;
    }

    public void setAppSharringEnabled(boolean appSharringEnabled) {
        this.appSharingEnabled = appSharringEnabled;
    }

    public boolean hasPrivateMessage() {
        return hasPrivateMessage;
    }

    public void setHasPrivateMessage(boolean hasPrivateMessage) {
        this.hasPrivateMessage = hasPrivateMessage;
    }

    public boolean hasUnreadPrivateMessage() {
        return hasUnreadPrivateMessage;
    }

    public void setHasUnreadPrivateMessage(boolean hasUnreadPrivateMessage) {
        this.hasUnreadPrivateMessage = hasUnreadPrivateMessage;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public boolean isIrmUser() {
        return irmUser;
    }

    public void setIrmUser(boolean irmUser) {
        this.irmUser = irmUser;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getLastVolume() {
        return this.lastVolume;
    }

    public void setLastVolume(int lastVolume) {
        this.lastVolume = lastVolume;
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }
}
