/*
 * Holds one category's channels and the paging state (offset, lastRank, lastPage, refreshing) that
 * ChannelListManager reads and updates while merging pages. toJson writes the channels with the
 * keys applyResponse parses, so the result can be stored and replayed as a backup.
 */
package app.channel.list;

import java.util.ArrayList;
import java.util.List;

import app.model.CachedChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelList {
	public boolean refreshing = false;
	public int pendingCount;
	public List<CachedChannel> channels = new ArrayList<CachedChannel>();
	public int offset = 0;
	public int lastRank = 0;
	public int pageSize = 50;
	public boolean lastPage = false;
	public long lastUpdateTime;

	/**
	 * Matches case-insensitively and loops over a copy of channels, so changes to the list during
	 * the scan do not affect it. A null name gives null.
	 */
	public CachedChannel findChannel(String name) {
		if (name == null) return null;
		for (CachedChannel cachedChannel : new ArrayList<CachedChannel>(channels)) {
			if (cachedChannel.channelName.equalsIgnoreCase(name)) {
				return cachedChannel;
			}
		}
		return null;
	}

	/**
	 * The "rank" key carries id and "class" carries rank, which are the keys applyResponse reads
	 * back. Empty featured ids are left out. On a JSONException the partly built object is
	 * returned, which may be "{}".
	 */
	public String toJson() {
		JSONObject jsonObject = new JSONObject();
		JSONArray channelsJsonArray = new JSONArray();

		try {
			for (CachedChannel channel : channels) {

				JSONObject channelJsonObject = new JSONObject();
				channelJsonObject.put("name", channel.channelName);
				channelJsonObject.put("topic", channel.displayName);
				channelJsonObject.put("audience", channel.audience);
				channelJsonObject.put("class", channel.rank);
				channelJsonObject.put("rank", channel.id);
				channelJsonObject.put("category", channel.categoryId);
				if (channel.featuredId != null && !channel.featuredId.isEmpty())
					channelJsonObject.put("avatar_id", channel.featuredId);
				if (channel.pendingFeaturedId != null && !channel.pendingFeaturedId.isEmpty())
					channelJsonObject.put("featured_id", channel.pendingFeaturedId);
				channelJsonObject.put("active_at", channel.activeAt);
				channelJsonObject.put("unread", channel.unread);
				channelJsonObject.put("followers", channel.followers);

				channelsJsonArray.put(channelJsonObject);
			}

			jsonObject.put("channels", channelsJsonArray);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

}
