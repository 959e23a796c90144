package tv.ip.my.model;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;

public class ChannelDescription implements Comparable<ChannelDescription> {

    public static final int CHANNEL_SECTION_RECENT = 0;
    public static final int CHANNEL_SECTION_FEATURED = 1;
    public static final int CHANNEL_SECTION_FAVORITE = 2;
    public static final int CHANNEL_SECTION_OWN = 3;
    public static final int CHANNEL_SECTION_OTHERS = 4;

    private String mName;
    private String mTopic;
    private int mTotalUsers = 0;
    private boolean mPwdProtected;
    private String mUser;
    private boolean mHasHeader;
    private int mSection;
    private String mAvatar;
    private int mRank;
    private String mCategory;
    private String mFeaturedImage = "";
    private String mAvatarUrl = "";
    private String mFeaturedImageUrl = "";
    private long activeAt;
    private boolean unread;
    private int followers;

    public ChannelDescription(String name, String topic, int totalUsers, int section, int rank, String category) {
        mName = name;
        mTopic = topic;
        mTotalUsers = totalUsers;
        mSection = section;
        mRank = rank;
        mCategory = category;

        String userChannelSuffix = AppController.getInstance().getAppSettings().getUserChannelSuffix();

        // find the user if is an own channel
        if (name.endsWith(userChannelSuffix)) {
            mUser = name.substring(0, name.length() - userChannelSuffix.length());
        } else {
            mUser = null;
        }
    }

    public String getName() {
        return mName;
    }

    public String getTopic() {
        return mTopic;
    }

    public int getTotalUsers() {
        return mTotalUsers;
    }

    public boolean isPwdProtected() {
        return mPwdProtected;
    }

    public int getSection() {
        return mSection;
    }

    public void setSection(int section) {
        mSection = section;
    }

    public String getUser() {
        return mUser;
    }

    public boolean hasHeader() {
        return mHasHeader;
    }

    public void setHasHeader(boolean hasHeader) {
        mHasHeader = hasHeader;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;

        String channelAvatarId = MyDatabaseHelper.getInstance().getChannelAvatarId(mName);
        if (channelAvatarId == null || !channelAvatarId.equalsIgnoreCase(avatar)) {
            //clean cache image
            AppController.invalidateChannelImagesCache(mName);
        }

        MyDatabaseHelper.getInstance().setChannelAvatarId(mName, avatar);
        mAvatarUrl = AppController.getInstance().getAppSettings().getChannelAvatarFullUri(mName);
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setFeaturedImage(String mFeaturedImage) {
        this.mFeaturedImage = mFeaturedImage;

        String channelFeaturedId = MyDatabaseHelper.getInstance().getChannelFeaturedId(mName);
        if (channelFeaturedId == null || !channelFeaturedId.equalsIgnoreCase(mFeaturedImage)) {
            //clean cache image
            AppController.invalidateChannelImagesCache(mName);
        }

        MyDatabaseHelper.getInstance().setChannelFeaturedId(mName, mFeaturedImage);
        mFeaturedImageUrl = AppController.getInstance().getAppSettings().getFeaturedChannelUri(mName);
    }

    public String getFeaturedImageUrl() {
        return mFeaturedImageUrl;
    }

    public boolean hasNews() {

        if (this.unread) {
            return true;
        }

        Long ts = MyDatabaseHelper.getInstance().getChannelTs(mName);
        if (ts != null) {
            return this.activeAt > ts;
        }

        return this.activeAt > AppController.getInstance().getCurrentTimeMillis() - TimeUnit.HOURS.toMillis(6);
    }

    public long getActiveAt() {
        return activeAt;
    }

    public void setActiveAt(long activeAt) {
        this.activeAt = activeAt;
    }

    public static ChannelDescription findChannel(List<ChannelDescription> channelList, String name) {
        for (ChannelDescription channelDescription : channelList) {
            if (channelDescription.getName().equalsIgnoreCase(name)) {
                return channelDescription;
            }
        }

        return null;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getFollowers() {
        return this.followers;
    }

    @Override
    public int compareTo(@NonNull ChannelDescription item) {
        if (this.mSection == CHANNEL_SECTION_OWN) {
            return -1;
        }
        if (item.mSection == CHANNEL_SECTION_OWN) {
            return 1;
        }

        return 0;
    }
}
