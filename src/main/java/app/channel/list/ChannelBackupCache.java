/*
 * Keeps one JSON channel-list snapshot per category in a static map shared by all instances. Each
 * write also goes to ChatDatabase under "CHANNEL_BKP_KEY_" plus the category. The constructor
 * reloads the snapshots for the category ids listed in the "channels_category_key" setting.
 */
package app.channel.list;

import java.util.Map;
import java.util.TreeMap;

import app.storage.ChatDatabase;
import app.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelBackupCache {
	public static final Map<String, String> channelBackups = new TreeMap<String, String>();

	public void setBackup(String category, String s) {
		Logger2.log("CHANNELLISTLOGBKP", "setChannelListBackupData: " + category + ": " + s);
		channelBackups.put(category, s);
		ChatDatabase.instance.setStringSetting("CHANNEL_BKP_KEY_" + category, s);
	}

	public String getBackup(String category) {
		String bkp;
		if (channelBackups.containsKey(category)) {
			bkp = channelBackups.get(category);
		}
		else {
			// A category with no snapshot gets a document with an empty channel array, which
			// applyResponse merges as no channels.
			bkp = "{\"channels\":[],\"queue_time_ms\":7,\"processing_time_ms\":7}";
		}
		Logger2.log("CHANNELLISTLOGBKP", "getChannelListBackup: " + category);
		return bkp;
	}

	public ChannelBackupCache() {
		String idlist = ChatDatabase.instance.getStringSetting("channels_category_key");
		if (idlist == null)
			return;
		try {
			JSONArray jsonArray = new JSONArray(idlist);
			for (int k = 0; k < jsonArray.length(); ++k) {
				// Each entry has its own catch, so a malformed entry is skipped without stopping
				// the rest.
				try {
					String category = jsonArray.getJSONObject(k).getString("id");
					String bkp = ChatDatabase.instance.getStringSetting("CHANNEL_BKP_KEY_" + category);
					if (bkp != null) {
						channelBackups.put(category, bkp);
					}
				}
				catch (Exception ignored) {
				}
			}
		}
		catch (JSONException e) {
		}
	}
}
