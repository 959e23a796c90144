/*
 * A Runnable that compares a channel's stored avatar id with its featuredId, invalidates the
 * channel when they differ or nothing is stored, and then stores featuredId.
 */
package app.model;

import app.call.audio.AppController;
import app.storage.ChatDatabase;

public class FeaturedIdRefresher implements Runnable {
    public final CachedChannel entry;

    public FeaturedIdRefresher(CachedChannel cachedChannel) {
        this.entry = cachedChannel;
    }

    @Override
    public void run() {
        // Any exception, including one from a null ChatDatabase.instance, ends the run without a
        // report.
        try {
            String channelAvatarId = ChatDatabase.instance.getChannelAvatarId(this.entry.channelName);
            if (channelAvatarId == null || !channelAvatarId.equalsIgnoreCase(this.entry.featuredId)) {
                AppController.invalidateChannel(this.entry.channelName);
            }
            ChatDatabase instance = ChatDatabase.instance;
            CachedChannel cachedChannel = this.entry;
            instance.setChannelAvatarId(cachedChannel.channelName, cachedChannel.featuredId);
        } catch (Exception unused) {
        }
    }
}
