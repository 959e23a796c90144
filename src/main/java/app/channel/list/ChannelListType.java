/*
 * Kinds of channel list a request can target; each value is the text sendRequest writes into its
 * command log.
 */
package app.channel.list;

public enum  ChannelListType {

    ACTIVITY_CHANNELS("ACTIVITY_CHANNELS"),
    FEATURED_CHANNELS("FEATURED_CHANNELS"),
    REALM_CHANNELS("REALM_CHANNELS");

    public final String value;

    ChannelListType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
