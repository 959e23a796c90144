/*
 * Implements every IAppControllerEvents callback with an empty body, so an instance ignores all
 * controller events: channel and user changes, media data, file transfers, groups, connectivity
 * and app lifecycle. A subclass can override only the callbacks it needs and inherit no-ops for
 * the rest. No base method does any work, so overrides need not call super, and there is no state
 * shared between callbacks.
 */
package tv.ip.my.controller;

import java.util.List;

import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.model.Group;
import tv.ip.myheart.AudioBucket;
import tv.ip.myheart.VideoBucket;
import tv.ip.platform.NotificationParams;

/**
 * Holds no fields and each callback returns at once, so a plain instance works as a listener that
 * discards every event.
 */
public class AppControllerEvents implements IAppControllerEvents {
    @Override
    public void onServiceMessagesLoaded() {

    }

    @Override
    public void onSMSCode(String code) {

    }

    @Override
    public void onReceiveBanner(Banner banner) {

    }

    @Override
    public void onFavoriteChannelList(boolean populate) {

    }

    @Override
    public void onStartChannelListLoad() {

    }

    @Override
    public void onServerMessage(String message, String args) {

    }

    @Override
    public void onEnterChannel(String channel, int flagChannelDefault, int mode) {

    }

    @Override
    public void onChannelMode(boolean flagRemoveMode, boolean flagSetMode, String remove, String set) {

    }

    @Override
    public void onChannelTopic(String topic) {

    }

    @Override
    public void onLoadGetMessages(int lastMessageId) {

    }

    /**
     * Generic notification hook; the default ignores the NotificationParams it receives.
     */
    @Override
    public void onNotification(NotificationParams params) {
    }

    /**
     * Media buckets passed to the defaults are neither read nor kept.
     */
    @Override
    public void onVideoData(VideoBucket vb) {

    }

    @Override
    public void onAudioData(AudioBucket ab) {

    }

    @Override
    public void onNotifyOnlineUsers(List<String> nicknameList) {

    }

    @Override
    public void onStartingEngine() {

    }

    @Override
    public void onKick(String nickname, String channel) {

    }

    @Override
    public void onKicked(String nickname, String channel) {

    }

    @Override
    public void onUserISON(String nickname) {

    }

    @Override
    public void onUserJoin(String nickname) {

    }

    @Override
    public void onUserLeave(String nickname, NotificationParams.ChannelLeftReason crl) {

    }

    @Override
    public void onMyHeartEngineNotifyRebuffer(int rendererID, int t) {

    }

    @Override
    public void onMediaStateChange(List<ChannelUser> userList) {

    }

    @Override
    public void onUserList(List<ChannelUser> userList) {

    }

    @Override
    public void onChannelBanList(List<ChannelUser> userList) {

    }

    @Override
    public void onRtpPortsMapped() {

    }

    @Override
    public void onAudioFocusLost() {

    }

    @Override
    public void onAudioFocusGain() {

    }

    @Override
    public void showSponsoredNotification(boolean isNewMessage, boolean isChannel, String data) {
    }

    @Override
    public void onAppInBackground() {

    }

    @Override
    public void onAppInForeground() {

    }

    @Override
    public void onTxProfileChanged() {

    }

    @Override
    public void onUserChangedProfile() {

    }

    @Override
    public void onChannelLeft(String nick) {

    }

    @Override
    public void onFtpSessionStart(int protocolType, String strEventInfo, String filename, String resource, boolean group, String host, int port) {

    }

    @Override
    public void onFtpSessionStop(int sessionId) {

    }

    @Override
    public void onMediaDownloadCompleted(ChatMessage cm) {

    }

    @Override
    public void onMediaDownloadFailed(ChatMessage cm) {

    }

    @Override
    public void onMessageTxStats(float kbsSent) {

    }

    @Override
    public void onMessageMediaIdRx(int mediaId) {

    }

    @Override
    public void onDeprecatedAppVersionDetected() {

    }

    @Override
    public void onOpenGraphParsed(String url, String title, String desc, String imageBase64) {

    }

    @Override
    public void onMediaRxStatus(String msg) {

    }

    @Override
    public void onGroupInfo(Group group) {

    }

    @Override
    public void onGroupLocked(String groupID) {

    }

    @Override
    public void onGroupListUpdated() {

    }

    @Override
    public void onConnectionFailed() {

    }

    @Override
    public void onConnectivityChange() {

    }

    /**
     * The default drops the client message id, the status and the isNew flag.
     */
    @Override
    public void onPrivateMessageStatusChange(long clientMessageId, NotificationParams.NotificationStatus status, boolean isNew) {

    }

    @Override
    public void onDelMessageReceived(List<Long> messageIds) {

    }

    /**
     * The default does not record the mapping from the old client message id to the new one.
     */
    @Override
    public void onSendMessageReceived(long oldClientMessageId, long newClientMessageId) {

    }

    @Override
    public void onHeadsetPlugged(boolean plugged) {

    }

    @Override
    public void onCloudStreamUpload(ClsMedia clsMedia, int status) {

    }

    @Override
    public void onTxStateChange(boolean flag, boolean b1) {

    }

    @Override
    public void onGroupMessageConfirm() {

    }

    @Override
    public void onChannelList(boolean startup) {

    }

    @Override
    public void onUserVersion(String nickName, String platformName, String version, String hw) {

    }

    @Override
    public void onUserISOFF(String nickName) {

    }

    @Override
    public void onMASMissingAuthentication() {

    }

    @Override
    public void onOffline() {

    }

    @Override
    public void onNeedClose() {

    }

    @Override
    public void onUserSignedIn() {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * The request start and completion hooks both default to no-op, so nothing is tracked between
     * the two calls.
     */
    @Override
    public void onMASRequestStarted(NotificationParams params) {

    }

    @Override
    public void onMASRequestCompleted(NotificationParams params) {

    }
}
