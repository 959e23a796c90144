/*
 * Orders channels alphabetically by name, ignoring case, by comparing lower-cased copies. It keeps
 * no state, so one instance can be shared.
 */
package app.channel.list;

import java.util.Comparator;

import app.model.CachedChannel;

public class ChannelNameComparator implements Comparator<CachedChannel> {

    public ChannelNameComparator(ChannelListManager m) {
    }

    @Override
    public int compare(CachedChannel lhs, CachedChannel rhs) {
        return lhs.channelName.toLowerCase().compareTo(rhs.channelName.toLowerCase());
    }
}
