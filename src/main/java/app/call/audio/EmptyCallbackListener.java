package app.call.audio;

import android.content.Context;
import android.location.Location;

import app.model.ChannelListItem;
import app.model.ChatMessage;
import app.model.GroupInfo;
import app.model.PushPayload;
import app.model.RecordingItem;
import app.util.ChatNotification;

import java.util.List;

import app.stream.EngineCallbackInfo;

/**
 * SyncListener that does nothing: users override only the events they need.
 * The owner given at creation is not kept.
 */
public class EmptyCallbackListener implements SyncListener {

    public EmptyCallbackListener() {
    }

    public EmptyCallbackListener(Context owner) {
    }

    @Override
    public void onSyncBegin() {
    }

    @Override
    public void onSyncPaused() {
    }

    @Override
    public void onSyncResumed() {
    }

    @Override
    public void onSyncAborted() {
    }

    @Override
    public void onSyncCompleted() {
    }

    @Override
    public void onListUpdated(List<ChannelListItem> items) {
    }

    @Override
    public void onEntryAdded(RecordingItem item, int position) {
    }

    @Override
    public void onIdsRemoved(List<Long> releasedIds) {
    }

    @Override
    public void onItemSaved(ChatNotification item) {
    }

    @Override
    public void onListLoaded(List<ChannelListItem> items) {
    }

    @Override
    public void onRangeLoaded(long sequence, long sourceId) {
    }

    @Override
    public void onNamesLoaded(List<String> names) {
    }

    @Override
    public void onRefreshStart() {
    }

    @Override
    public void onRefreshDone() {
    }

    @Override
    public void onMessageReceived(String text) {
    }

    @Override
    public void onWaitStart() {
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onEmptyState() {
    }

    @Override
    public void onErrorCode(String code) {
    }

    @Override
    public void onErrorMessage(String msg) {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onFilesLoaded(List<ChannelListItem> files) {
    }

    @Override
    public void onDownloadDone() {
    }

    @Override
    public void onUploadDone() {
    }

    @Override
    public void onQueueEmpty() {
    }

    @Override
    public void onFileUpdated(ChatMessage chatMessage) {
    }

    @Override
    public void onProfileLoaded(ChatNotification notification) {
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onSizeProgress(long seq, long requestId) {
    }

    @Override
    public void onAlbumLoaded(PushPayload item) {
    }

    @Override
    public void onLinkReceived(String url) {
    }

    @Override
    public void onRecordsLoaded(List<ChannelListItem> channels) {
    }

    @Override
    public void onStateChanged(int state) {
    }

    /**
     * Gets the lowercase nick of the open chat's contact when an online check leaves it out.
     */
    @Override
    public void onFolderChanged(String id) {
    }

    /**
     * An engine timeout always passes 0.
     */
    @Override
    public void onTimeout(long ms) {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onModeChanged(boolean isOnline, boolean forced) {
    }

    @Override
    public void onAvailabilityChanged(boolean isNetworkAvailable) {
    }

    @Override
    public void onCallStatus(long sequence, ChatNotification.NotificationStatus status, boolean isOutgoing) {
    }

    /**
     * Gets a lowercase nick once, when it comes online; a nick already marked online does not
     * repeat it.
     */
    @Override
    public void onNameChanged(String name) {
    }

    @Override
    public void onTokenChanged(String token) {
    }

    @Override
    public void onLoginRequired() {
    }

    @Override
    public void onBadgeChanged(int count) {
    }

    @Override
    public void onOpenGraphParsed(String url, String title, String description, String image) {
    }

    @Override
    public void onChunkProgress(String file, int chunk, int total, int loaded) {
    }

    @Override
    public void onFileReady(ChatMessage chatMessage) {
    }

    @Override
    public void onFlagsChanged(boolean latestCondition, boolean nonLatestCondition) {
    }

    @Override
    public void onPairChanged(String sql, String not) {
    }

    @Override
    public void onShareUpdated(GroupInfo share) {
    }

    @Override
    public void onTagAdded(String tagseq, String latestinfo) {
    }

    @Override
    public void onTitleChanged(String topic) {
    }

    @Override
    public void onPermissionsChanged(boolean codeadd, boolean codeselect, String weighered, String finder) {
    }

    @Override
    public void onLogoutWithBlocking(boolean blocking_cond) {
    }

    @Override
    public void onCountChanged(int count) {
    }

    @Override
    public void onOnlineChanged(boolean state) {
    }

    @Override
    public void onSettingsChanged(boolean isapi, boolean isTorch, String id_user) {
    }

    /**
     * EngineDispatcher passes a channel's flags as chunk and its user count as total, once per
     * channel listed.
     */
    @Override
    public void onChunkReady(String file, int chunk, int total) {
    }

    @Override
    public void onDetailsLoaded(int videoid, String address, String summarysign, String course_date, boolean level, String time_zone, int from_page) {
    }

    @Override
    public void onTransferProgress(String file, int chunk, long loaded) {
    }

    @Override
    public void onRouteFound(EngineCallbackInfo route) {
    }

    @Override
    public void onEngineEvent(app.stream.ChatMessage event) {
    }

    @Override
    public void onInfoReceived(String first, String second, String third, String fourth) {
    }

    @Override
    public void onNetworkLost() {
    }

    @Override
    public void onLocationChanged(Location loc) {
    }

    @Override
    public void onCacheCleared() {
    }

    // events outside SyncListener, delivered to listeners of this type

    public void onAuthFailed() {
    }

    public void onAccountUpdated(String user, String serverPbx, String app, String sdk) {
    }

    public void onUploadProgress(RecordingItem item, int percentDone) {
    }

    public void onStartingEngine() {
    }

    public void onStartingSignedIn() {
    }

    public void onConnectionChanged() {
    }

    public void onUiRefresh() {
    }

    public void onAppInBackground() {
    }

    public void onAppInForeground() {
    }

    /**
     * EngineDispatcher calls these hooks on the main thread. joinCode is 0 or 100 when the channel
     * was entered and -1 when the message has none; userCount comes from "vu", pendingUserCount
     * from "fl".
     */
    public void onEnterChannel(String channel, int joinCode, int userCount, int pendingUserCount) {
    }

    /**
     * Both flags are false for a full mode list or a "+C" change. lastModeCode and lastModeParam
     * hold the last letter handled and its parameter, or null.
     */
    public void onChannelMode(boolean added, boolean removed, String lastModeCode, String lastModeParam) {
    }

    public void onUserJoin(String user) {
    }

    /**
     * The reason is always a valid value; an unknown code maps to the first one.
     */
    public void onUserLeave(String user, ChatNotification.ChannelLeftReason reason) {
    }

    public void onUserList(List<ChannelListItem> users) {
    }

    /**
     * app.channelItems already holds the same users when this runs.
     */
    public void onMediaStateChange(List<ChannelListItem> users) {
    }

    public void onTxStateChange(boolean onOff, boolean mediaVoice) {
    }

    public void onMessage(app.stream.ChatMessage msg) {
    }

    /**
     * Carries channel chat and CTCP commands; a private chat message never arrives here.
     */
    public void onNotificationReceived(ChatNotification notification) {
    }

    /**
     * The channel settings are already reset when this runs.
     */
    public void onKicked(String channel, String nick) {
    }

    public void onNeedClose() {
    }

    // events of the channel screen's engine (the channel's lists, file transfers, countdown, audio)

    public void onChannelList(List<ChannelListItem> list) {
    }

    /**
     * Every listener gets both this and onUserList for each user list, each with its own copy.
     */
    public void onUserListPartial(List<ChannelListItem> list) {
    }

    public void onTxStopped() {
    }

    public void onFileTransferRequest(int mediaId, String title, String url, String message, boolean multicast, String extra, int receiverId) {
    }

    public void onFileTransferFinished(int result) {
    }

    public void onChannelMessageCount(String channel, int count, long time) {
    }

    public void onMessageRange(long from, long to) {
    }

    public void onHistoryRange(long from, long to) {
    }

    public void onViewerCount(String channel, int total, int viewers) {
    }

    /**
     * Comes right after onEnterChannel for the same listener; true only for code 0 or 100.
     */
    public void onChatEnabled(boolean enabled) {
    }

    public void onCountdown(int millis) {
    }

    public void onAudioState(boolean enabled, boolean speaker, String message) {
    }

    public void onSpeakerState(boolean speakerOn) {
    }

    public void onBluetoothStateChanged() {
    }

    public void onProfileChanged() {
    }

    /**
     * Comes both from a disconnected status message and from the engine's own disconnect, so a
     * screen may get it twice.
     */
    public void onDisconnected() {
    }

    public void onError(int code) {
    }
}
