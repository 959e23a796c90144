/*
 * Declares the operations a video activity offers to its collaborators: media and camera control,
 * video transmit pause and resume, opening setup and list fragments, moderation actions, overlay
 * and tab-paging toggles. Fragments register the MyVideoActivity callback interfaces they
 * implement through the onChannel...Attach methods.
 */
package tv.ip.my.activities;

import java.util.List;

import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.ChannelUser;
import tv.ip.myheart.MyHeartTransmissor;

public interface VideoActivityInterface{
    void showAVSettings();
    void changeCameraProfile(MyHeartTransmissor.Profile aProfile);
    boolean isSelectedMyCamPreview();
    int getCurrentMediaId();
    void showMediaIdOnConfernceList(boolean show);
    void editTopic();
    void showDatePicker();
    /**
     * isKick tells the implementer whether closing is the result of a kick.
     */
    void closeActivity(boolean isKick);
    void showUserListToResult();
    void showSelectActivityPeriodFragment();
    void showWelcomeMessageSetupFragment();
    void showProfile(String nick);
    void showPrivateMessage(String nick, boolean paramBoolean);
    boolean isFullScreen();
    void requestKick(String nick, String reason);
    ResponseListener getResponseListener();
    boolean isOverlayActive();
    void toggleOverlay();
    void setMediaIdRx(int mediaId);
    boolean hasVideoTx();
    void showBanListFragment();
    /**
     * Only the ban-list fragment has a matching detach method here.
     */
    void onChannelBanUserListFragmentAttach(MyVideoActivity.ChannelAudienceInterface channelAudienceInterface);
    void onChannelOptionsFragmentAttach(MyVideoActivity.ChannelOptionsInterface channelOptionsInterface);
    void onChannelChatFragmentAttach(MyVideoActivity.ChannelChatInterface channelChatInterface);
    void onChannelAConferenceFragmentAttach(MyVideoActivity.ChannelConferenceInterface channelConferenceInterface);
    void onChannelBanUserListFragmentDetach();
    void resumeVideoTx();
    void pauseVideoTx();
    void lockTabPaging();
    void unlockTabPaging();
    void showBannerSetupFragment();
    /**
     * The rule for equality is left to the implementer.
     */
    boolean compareMediaUsersListsAreEquals(List<ChannelUser> curUserListList, List<ChannelUser> prevUserListList);
}
