/*
 * Mutable record of one channel-list request; the manager keys pending requests by requestId and
 * expires them by timestamp and retryCount.
 */
package app.channel.list;

public class ChannelRequest {
	public long timestamp;
	public long requestId;
	public int retryCount = 0;
	public String category;
	public ChannelListType listType;
	public String subKey;
	public int offset;
	public int limit;
	public String query;
	public ChannelRequestCallback callback;
}
