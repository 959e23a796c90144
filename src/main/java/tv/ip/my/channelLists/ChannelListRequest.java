/*
 * Describes one channel-list request and renders it as the space-separated text command sent to
 * the server. It is filled through Builder; ChannelListController then reads its seq, ts, category
 * and listener, and counts resends with incNumRetries.
 */
package tv.ip.my.channelLists;

public class ChannelListRequest {

    private long seq;
    private ChannelListCmdType cmdType;
    private String realm;
    private String category;
    private String filter;
    private int offset;
    private int limit;
    private long ts;
    private ChannelListResponseListener listener;
    /**
     * Raised by the controller's sweep each time the request expires; past 6 the request is
     * dropped.
     */
    private int numRetries = 0;

    public ChannelListRequest() {
    }

    ;

    public long getSeq() {
        return seq;
    }

    public long getTs() {
        return ts;
    }

    /**
     * E.g. REALM_CHANNELS, realm "r", seq 7, ts 1000, category "music", offset 20, limit 20 and
     * filter "rock" give "REALM_CHANNELS r 7 1000 music 20 20 :rock".
     */
    public String getCommand() {
        String command = "";
        command = command.concat(cmdType.toString()).concat(" ");
        command = command.concat(realm).concat(" ");
        command = command.concat(String.valueOf(seq)).concat(" ");
        command = command.concat(String.valueOf(ts)).concat(" ");
        // Activity and featured lists, and the categories "search" and "all_cats" in any case, are
        // requested as "all" instead of a category id.
        if ((cmdType == ChannelListCmdType.ACTIVITY_CHANNELS) ||
                (cmdType == ChannelListCmdType.FEATURED_CHANNELS) ||
                (category.equalsIgnoreCase("search")) ||
                (category.equalsIgnoreCase("all_cats"))) {
            command = command.concat("all").concat(" ");
        } else {
            command = command.concat(category).concat(" ");
        }

        command = command.concat(String.valueOf(offset)).concat(" ");
        command = command.concat(String.valueOf(limit)).concat(" ");
        // The colon is always present; a null or empty filter leaves the command ending in ":".
        command = command.concat(":");
        if ((filter != null) && (!filter.isEmpty())) {
            command = command.concat(filter);
        }

        return command;
    }

    public ChannelListCmdType getCmdType() {
        return cmdType;
    }

    public void setCmdType(final ChannelListCmdType cmdType) {
        this.cmdType = cmdType;
    }

    public String getRealm() {
        return realm;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public String getFilter() {
        return filter;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public ChannelListResponseListener getListener() {
        return listener;
    }

    public int getNumRetries(){
        return numRetries;
    }
    public void incNumRetries(){
        numRetries++;
    }

    public static class Builder {

        /**
         * The builder fills this single instance directly and build returns it without copying, so
         * setter calls made after build still change the built request.
         */
        private final ChannelListRequest request = new ChannelListRequest();

        public Builder setRealm(final String data) {
            request.realm = data;
            return this;
        }

        public Builder setSeq(final long data) {
            request.seq = data;
            return this;
        }

        public Builder setTs(final long data) {
            request.ts = data;
            return this;
        }

        public Builder setCmdType(final ChannelListCmdType data) {
            request.cmdType = data;
            return this;
        }

        public Builder setCategory(final String data) {
            request.category = data;
            return this;
        }

        public Builder setFilter(final String data) {
            request.filter = data;
            return this;
        }

        public Builder setOffset(final int data) {
            request.offset = data;
            return this;
        }

        public Builder setLimit(final int data) {
            request.limit = data;
            return this;
        }

        public Builder setListener(final ChannelListResponseListener data) {
            request.listener = data;
            return this;
        }

        public ChannelListRequest build() {
            return request;
        }
    }
}
