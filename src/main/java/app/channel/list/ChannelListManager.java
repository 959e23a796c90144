/*
 * Manages paged channel lists per category, merging network and cached JSON pages into lists
 * sorted by id. sendRequest either answers a request from a stored backup with no network call, or
 * registers it in pending, schedules refreshTask and shows the backup meanwhile. Replies reach
 * applyResponse through ChannelResponseCallback, which splices each page into the category's list
 * by id. pending is also the lock ChannelListRefresher holds while expiring requests. app, handler
 * and refreshTask must be assigned before sendRequest is called.
 */
package app.channel.list;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.model.CachedChannel;
import app.model.FeaturedIdRefresher;
import app.model.FeaturedIdSaver;
import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelListManager {

	/**
	 * Maps each category to its list. getList fills it lazily, so every category looked up gets an
	 * entry.
	 */
	public final Map<String, ChannelList> lists;
	public final androidx.collection.LongSparseArray<ChannelRequest> pending;
	public AppController app;
	public String currentCategory;
	public long lastLoadTime = 0;
	public Handler handler = null;
	public Runnable refreshTask = null;
	/**
	 * Stays null when AppController.cacheDisabled is set at construction, which skips every backup
	 * read and write guarded by a null check.
	 */
	public ChannelBackupCache cache = null;

	public ChannelListManager() {
		lists = new TreeMap<String, ChannelList>();
		pending = new androidx.collection.LongSparseArray<>();
		if (!AppController.cacheDisabled) {
			cache = new ChannelBackupCache();
		}
	}

	/**
	 * Empties the list and restarts paging; refreshing and lastPage keep their values.
	 */
	public void clearList(String category) {
		ChannelList list = getList(category);
		list.channels.clear();
		list.offset = 0;
		list.lastRank = 0;
	}

	public ChannelList getCurrentList() {
		return getList(this.app.category);
	}

	public ChannelList getList(String category) {
		if (lists.containsKey(category)) {
			return lists.get(category);
		}
		else {
			ChannelList list = new ChannelList();
			list.offset = 0;
			list.lastUpdateTime = 0;
			lists.put(category, list);
			return list;
		}
	}

	// Binary search by rank; a rank of 0 sorts last
	public final int findIndex(List<CachedChannel> channels, int id, int direction) {
		// On a match it returns the index if direction is nonzero and -1 if direction is 0;
		// otherwise it returns the insertion point. Example: ids [2,5,9] searched for 6 end with
		// low 2.
		int low = 0;
		int high = channels.size() - 1;

		while (low <= high) {
			int mid = (low + high) / 2;
			long midVal = (channels.get(mid).id != 0) ? channels.get(mid).id : Long.MAX_VALUE;

			int cmp = Long.valueOf(midVal).compareTo((long) id);

			if (cmp < 0) {
				low = mid + 1;
			}
			else if (cmp > 0) {
				high = mid - 1;
			}
			else {
				if (direction < 0)
					return mid;
				if (direction > 0)
					return mid;
				return -1;
			}
		}
		return low;
	}

	/**
	 * Returns false when the backup answered the request without a network call, and true when the
	 * request was queued. The callback must be a ChannelResponseCallback, because both cache paths
	 * cast it.
	 */
	public final boolean sendRequest(ChannelRequest request) {
		Logger2.log("CHANNELLISTLOG", new StringBuilder("sendCommand (").append(request.requestId).
				append(") ").
				append("".concat(request.listType.value).concat(" ").
				concat(request.subKey).concat(" ").
				concat(String.valueOf(request.requestId)).concat(" ").
				concat(String.valueOf(request.timestamp)).concat(" ").
				concat(request.listType == ChannelListType.ACTIVITY_CHANNELS || request.listType == ChannelListType.FEATURED_CHANNELS
						|| request.category.equalsIgnoreCase("search") || request.category.equalsIgnoreCase("all_cats") ? "all" : request.category).
				concat(" ").concat(String.valueOf(request.offset)).concat(" ").concat(String.valueOf(request.limit)).concat(" ").concat(":").concat(request.query != null && !request.query.isEmpty() ? request.query : "")).
				toString());

		synchronized (pending) {
			ChannelList list = getList(request.category);
			int offset = list.lastRank;
			boolean lastPage = list.lastPage;
			int q = request.offset;
			long deltaTs = this.app.getServerTime() - request.timestamp;


			// Example: with a backup stored and offset 0, a request 10 s old is answered from the
			// backup, while one 40 s old is queued. A nonzero offset uses the backup only once
			// lastPage is set.
			if (cache != null) {
				if (ChannelBackupCache.channelBackups.containsKey(request.category) &&
						request.listType != ChannelListType.ACTIVITY_CHANNELS &&
						((deltaTs < TimeUnit.SECONDS.toMillis(30)) || q > 0) &&
						(q == 0 || lastPage)) {
					String bkp = cache.getBackup(request.category);
					ChannelListManager.applyResponse(((ChannelResponseCallback) request.callback).manager, request, bkp, true);
					Logger2.log("CHANNELLISTLOG", String.format("display cached list: lastPage: %b - offset: %d - deltaTs: %d", lastPage, q, deltaTs));
					return false;
				}
			}

			Logger2.log("CHANNELLISTLOG", String.format("load list: lastPage: %b - offset: %d - deltaTs: %d", lastPage, q, deltaTs));

			list.lastUpdateTime = this.app.getServerTime();
			this.app.trackRequest(request);
			// Keyed by requestId, so resending the same request replaces its entry rather than
			// adding a second one.
			pending.append(request.requestId, request);

			// Starts the timeout check in ChannelListRefresher, which reposts itself while
			// requests are pending.
			handler.postDelayed(refreshTask, 1000);

			// Show the cached list while the request is pending
			if (cache != null) {
				// With no stored backup, getBackup returns an empty channel array, so nothing is
				// shown yet.
				String bkp = cache.getBackup(request.category);
				ChannelListManager.applyResponse(((ChannelResponseCallback) request.callback).manager, request, bkp, true);
			}

			return true;
		}
	}

	/**
	 * Merges one JSON page into the category's list. Returns false only when parsing or merging
	 * throws. A cache payload is ignored once the list has channels, so cached data never
	 * overwrites loaded data.
	 */
	public static boolean applyResponse(ChannelListManager manager, ChannelRequest request, String payload, boolean isCache) {
		ChannelList resourceList = manager.getList(request.category);
		if (isCache && resourceList.channels.size() > 0) {
			return true;
		}
		try {

			try {
				// A cache fill sets refreshing, so the next payload at offset 0 clears the cached
				// channels before merging. The flag then records whether the current payload is
				// cached.
				if (resourceList.refreshing && resourceList.offset == 0)
					manager.clearList(request.category);
				resourceList.refreshing = isCache;
			}
			catch (Exception ignored) {
			}

			JSONObject jsonResponse = new JSONObject(payload);
			List<CachedChannel> channelsResponse = new ArrayList<CachedChannel>();
			JSONArray channelsJsonArray = jsonResponse.getJSONArray("channels");
			for (int k = 0; k < channelsJsonArray.length(); k++) {
				// Missing fields default as follows: topic to the name, audience to 0, class to 4,
				// rank to 0 and category to null.
				CachedChannel channel = new CachedChannel(
						channelsJsonArray.getJSONObject(k).getString("name"),
						(channelsJsonArray.getJSONObject(k).has("topic")) ? channelsJsonArray.getJSONObject(k).getString("topic") : channelsJsonArray.getJSONObject(k).getString("name"),
						(channelsJsonArray.getJSONObject(k).has("audience")) ? channelsJsonArray.getJSONObject(k).getInt("audience") : 0,
						(channelsJsonArray.getJSONObject(k).has("class")) ? channelsJsonArray.getJSONObject(k).getInt("class") : 4,
						(channelsJsonArray.getJSONObject(k).has("rank")) ? channelsJsonArray.getJSONObject(k).getInt("rank") : 0,
						(channelsJsonArray.getJSONObject(k).has("category")) ? channelsJsonArray.getJSONObject(k).getString("category") : null);

				if (channelsJsonArray.getJSONObject(k).has("avatar_id")) {
					channel.featuredId = channelsJsonArray.getJSONObject(k).getString("avatar_id");
					channel.avatarThumbUrl = AppController.instance.settings.getChannelAvatarThumbUrl(channel.channelName);
					AppController.instance.getExecutor().execute(new FeaturedIdRefresher(channel));
				}

				if (channelsJsonArray.getJSONObject(k).has("featured_id")) {
					channel.pendingFeaturedId = channelsJsonArray.getJSONObject(k).getString("featured_id");
					channel.featuredUrl = AppController.instance.settings.getChannelFeaturedUrl(channel.channelName);
					AppController.instance.getExecutor().execute(new FeaturedIdSaver(channel));
				}

				if (channelsJsonArray.getJSONObject(k).has("active_at"))
					channel.activeAt = channelsJsonArray.getJSONObject(k).getLong("active_at");

				if (channelsJsonArray.getJSONObject(k).has("unread"))
					channel.unread = channelsJsonArray.getJSONObject(k).getBoolean("unread");

				if (channelsJsonArray.getJSONObject(k).has("followers"))
					channel.followers = channelsJsonArray.getJSONObject(k).getInt("followers");

				// Duplicates within one page are dropped using CachedChannel.equals.
				if (!channelsResponse.contains(channel)) {
					channelsResponse.add(channel);
				}
			}

			// An empty network page returns early with lastPage still true. A non-empty page
			// resets it to false after merging.
			if (!isCache) {
				resourceList.lastPage = true;
			}

			if (channelsResponse.isEmpty())
				return true;

			int startId = channelsResponse.get(0).id;
			int endId = channelsResponse.get(channelsResponse.size() - 1).id;

			// Example: list ids [1,2,3,4] and page [3,4,5] give start 2 and end 4. [3,4] is
			// removed and [3,4,5] inserted at 2, giving [1,2,3,4,5] and lastRank 5.
			int start = manager.findIndex(resourceList.channels, startId, -1);
			int end = manager.findIndex(resourceList.channels, endId, 1);

			List<CachedChannel> toRemove = new ArrayList<CachedChannel>();
			try {
				// end+1 is clamped to the list size. If the range is inverted, nothing is removed
				// by range and only channels equal to incoming ones are replaced.
				toRemove.addAll(resourceList.channels.subList(start, end + 1 <= resourceList.channels.size() ? end + 1 : end));
			}
			catch (Exception ignored) {
			}

			resourceList.channels.removeAll(toRemove);
			resourceList.channels.removeAll(channelsResponse);
			resourceList.channels.addAll(start, channelsResponse);

			if (!isCache) {
				resourceList.lastPage = false;
			}
			resourceList.lastRank = resourceList.channels.get(resourceList.channels.size() - 1).id;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
