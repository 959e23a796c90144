/*
 * Holds one category's loaded channels with their paging state and saved UI state. getList hands
 * out the live list that ChannelListController edits in place, while getChannelList and getChannel
 * work on copies.
 */
package tv.ip.my.channelLists;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.ip.my.model.ChannelDescription;

public class ChannelListModel {

    /**
     * Set by the controller when the model is created or cleared, and sent as the ts of each
     * request.
     */
    private long timestamp;
    private List<ChannelDescription> list = new ArrayList<>();
    private int offset = 0;
    /**
     * Fixed page size sent as the request limit.
     */
    private int limit = 20;
    private Bundle savedInstance;

    public ChannelListModel() {

    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public List<ChannelDescription> getList() {
        return list;
    }

    public List<ChannelDescription> getChannelList() {
        // Sorted copy in ChannelDescription's natural order; changes to it do not reach the model.
        List<ChannelDescription> channels = new ArrayList<>(list);
        Collections.sort(channels);
        return channels;
    }

    /**
     * Case-insensitive name match returning the first hit in list order; a null name or no match
     * gives null.
     */
    public ChannelDescription getChannel(String name) {

        if (name == null)
            return null;

        List<ChannelDescription> channels = new ArrayList<>(getList());
        for(ChannelDescription channel : channels) {
            if (channel.getName().equalsIgnoreCase(name)) {
                return channel;
            }
        }
        return null;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }

    /**
     * Sets the offset to one past the last element's rank, which assumes the list is ordered by
     * rank; an empty list leaves the offset as it is.
     */
    public void nextOffset() {
        if (!list.isEmpty()) {
            this.offset = list.get(list.size()-1).getRank()+1;
        }
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public Bundle getSavedInstance() {
        return savedInstance;
    }

    public void setSavedInstance(Bundle instance) {
        this.savedInstance = instance;
    }
}
