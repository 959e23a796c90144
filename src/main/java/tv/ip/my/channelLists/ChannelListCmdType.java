/*
 * Names the three kinds of channel-list command; toString returns the exact word that opens each
 * command's text.
 */
package tv.ip.my.channelLists;

public enum ChannelListCmdType {

    ACTIVITY_CHANNELS("ACTIVITY_CHANNELS"),
    FEATURED_CHANNELS("FEATURED_CHANNELS"),
    REALM_CHANNELS("REALM_CHANNELS");

    private final String text;

    ChannelListCmdType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

}
