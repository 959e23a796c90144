/*
 * Declares the callbacks a listener implements to receive events from the app controller. The
 * events cover connectivity and presence, channel entry, membership and moderation, chat and
 * private-message status, media transmit and receive including raw audio and video buckets, cloud
 * uploads, groups, FTP sessions and app lifecycle. Every method is abstract, so an implementer
 * must give a body for each one, even for events it ignores.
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

public interface IAppControllerEvents {

	public void onConnectivityChange();

	public void onUserISON(String nick);

	public void onUserISOFF(String nick);

	public void onDisconnected();

	public void onOffline();

	/**
	 * Reports the channel together with its current and maximum population counts.
	 */
	public void onEnterChannel(String channel, int populations, int maxpopulation);

	public void onUserJoin(String nick);

	/**
	 * The leave reason comes from NotificationParams, so a listener can tell different kinds of
	 * departure apart for the same nick.
	 */
	public void onUserLeave(String nick, NotificationParams.ChannelLeftReason left);

	public void onUserSignedIn();

	public void onChannelLeft(String channel);

	public void onChannelTopic(String channelTopic);

	public void onUserList(List<ChannelUser> userList);

	public void onChannelMode(boolean moderated, boolean restricted, String channel, String nickname);

	public void onChannelBanList(List<ChannelUser> userList);

	public void onServerMessage(String nickname, String message);

	public void onNotifyOnlineUsers(final List<String> onlineUsers);

	public void onMessageMediaIdRx(int msgid);

	public void onAppInBackground();

	public void onAppInForeground();

	public void onChannelList(boolean isLoaded);

	public void onUserVersion(String nickname, String appVersion, String OSVersion, String buildId);

	public void onStartChannelListLoad();

	public void onAudioFocusGain();

	public void onAudioFocusLost();

	public void onNeedClose();

	public void onKicked(String nick, String channel);

	public void onDeprecatedAppVersionDetected();

	public void onConnectionFailed();

	public void onReceiveBanner(Banner banner);

	public void onMediaStateChange(List<ChannelUser> userList);

	public void onKick(String nickname, String channel);

  /**
   * These two are written without the public modifier but are still public and abstract, because
   * interface methods are implicitly so.
   */
  void onHeadsetPlugged(boolean isPlugged);

  void onRtpPortsMapped();

	public void onOpenGraphParsed(String url, String title, String description, String image);

	public void onCloudStreamUpload(ClsMedia media, int percent);

	public void onTxStateChange(boolean connected, boolean txidle);

	public void onMediaRxStatus(String status);

	/**
	 * Each call carries a single audio or video bucket, which puts implementations of these two on
	 * the media data path.
	 */
	public void onAudioData(AudioBucket aud);

	public void onVideoData(VideoBucket vid);

	public void onTxProfileChanged();

	public void onMASMissingAuthentication();

	public void onUserChangedProfile();
  public void onMessageTxStats(float cursubrate);

	public void onMediaDownloadCompleted(ChatMessage message);

	public void onMediaDownloadFailed(ChatMessage message);

	public void onNotification(NotificationParams notificationParams);

	/**
	 * The flag separates status changes for received messages from those for sent ones, and the
	 * server id names the message that changed.
	 */
	public void onPrivateMessageStatusChange(long serverId, NotificationParams.NotificationStatus status, boolean incomingMessage);

	public void onMyHeartEngineNotifyRebuffer(int rebufferCount, int rebufferRatio);

	public void onMASRequestStarted(NotificationParams notificationParams);

	public void onMASRequestCompleted(NotificationParams notificationParams);

	/**
	 * Supplies what is needed to serve one FTP session, including credentials, a directory rule
	 * and a request limit. The session is identified by a handle, which is also the only argument
	 * of onFtpSessionStop.
	 */
	public void onFtpSessionStart(int sessionHandle, String sessionIP, String user, String password, boolean allowChangeDirectory, String sessionPath, int maxRequests);

	public void onFtpSessionStop(int sessionHandle);

	public void onGroupInfo(Group group);

	public void onGroupLocked(String groupId);

	public void onGroupMessageConfirm();

	public void onGroupListUpdated();

	public void onFavoriteChannelList(boolean ok);

	public void onDelMessageReceived(List<Long> messageIds);

	public void onSendMessageReceived(long serverId, long replaceDate);

	public void onLoadGetMessages(int messageCount);

	public void onServiceMessagesLoaded();

	public void onStartingEngine();

	public void onSMSCode(String smsCode);

	public void showSponsoredNotification(boolean isAd, boolean isAdLoaded, String longUrl);
}
