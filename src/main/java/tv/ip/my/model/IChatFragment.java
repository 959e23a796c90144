/*
 * Callbacks a chat screen offers its message items: opening web, channel, profile and marketplace
 * views, refreshing the list, audio playback access and message selection state.
 */
package tv.ip.my.model;

import tv.ip.my.util.AudioPlayer;

public interface IChatFragment {

    void openWebView(String url);
    void openChannel(String channelName);
    void showProfile(String userNick);
    void openMarketplaceView(String url);
    void notifyDataSetChanged();
    AudioPlayer.AudioPlayerInterface getAudioPlayerInterface();
    boolean isMessageSelected(ChatMessage chatMessage);
    void selectMessage(int position, boolean selected);
    boolean isSelectionModeActive();
}
