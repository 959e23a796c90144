/*
 * Turns a JSON message's "yt" object into PlaylistEntry items with running start timestamps, flag
 * booleans and timing values, and writes the list and flags back as JSON. The constructor loads at
 * once. loadFromJson rebuilds the list, sets the start index and, in TV mode, calls syncTvMode.
 * syncTvMode maps the elapsed time onto the item that should be playing and the position inside
 * it.
 */
package app.video.playlist;

import java.util.ArrayList;
import java.util.List;

import app.call.audio.AppController;
import app.util.Logger2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistSync {

    public List<PlaylistEntry> mediaList = new ArrayList<>();
    public long totalDuration = 0;
    public int currentIndex;

    /**
     * serverTime and offset come from the message; timeDiff is the local server clock minus
     * serverTime, later wrapped into one playlist cycle.
     */
    public long serverTime = 0, timeDiff=0, offset=0;
    public int startIndex = 0;
    public boolean shuffle = false, repeat = false, autoplay = false, tvMode = false;

    public PlaylistSync(String source) {
        loadFromJson(source);
    }

    /**
     * A parse failure is printed and leaves every field unchanged; a missing "yt" object does the
     * same.
     */
    public void loadFromJson(String json_content) {
        JSONObject json = null;
        try {
            json = new JSONObject(json_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null)
            return;

        JSONObject sync = json.optJSONObject("yt");
        if (sync == null)
            return;

        // bit flags: 1 autoplay, 2 shuffle, 4 repeat, 8 tv mode
        long flags = sync.optLong("f");
        autoplay = (flags & 1) != 0;
        shuffle = (flags & 2) != 0;
        repeat = (flags & 4) != 0;
        tvMode = (flags & 8) != 0;

        serverTime = sync.optLong("t",0);
        offset = sync.optLong("o",0);
        startIndex = sync.optInt("i",0);
        // The controller's server time is divided by 1000 before serverTime is subtracted.
        timeDiff = AppController.instance.getServerTime()/1000L - serverTime;
        Logger2.log("YTPLAYERLOG", "srvTime: " + serverTime + ", timeDiff: " + timeDiff + ", offset: " + offset);

        JSONArray playlist = sync.optJSONArray("v");
        totalDuration = 0;
        // Clearing the list and resetting the total makes a reload replace the old playlist
        // instead of appending to it.
        mediaList.clear();
        if (playlist != null) {
            for (int i=0; i<playlist.length(); i++) {
                JSONObject entry = playlist.optJSONObject(i);
                if (entry == null)
                    continue;

                String url = entry.optString("u", "");
                if (url.isEmpty()) {
                    continue;
                }
                String type;

                // A full YouTube URL supplies its own type; otherwise the first character is a
                // type code, and the rest is appended to that type's prefix.
                if (YouTubePlayerController.isYoutubeUrl(url)) {
                    type = YouTubePlayerController.getUrlType(url);
                } else {
                    type = url.substring(0,1);
                    url = YouTubePlayerController.getUrlPrefix(type) + url.substring(1);
                }

                String id = YouTubePlayerController.extractId(url);
                // Entries with no id or type are dropped, so list indices can differ from
                // positions in the JSON array.
                if (id.isEmpty() || type.isEmpty()) {
                    continue;
                }

                boolean isPlaylist = type.equalsIgnoreCase("#")
                        || type.equalsIgnoreCase("$");

                PlaylistEntry media = new PlaylistEntry(entry.optString("n"), type+id, isPlaylist);
                media.duration = entry.optInt("d", 0);
                media.timestamp = totalDuration;
                // Each item adds its duration plus 4 to the total: durations 100 and 50 give
                // timestamps 0 and 104 and a total of 158.
                totalDuration += media.duration + 4;
                mediaList.add(media);
            }
        }

        // Wraps the lag into one cycle: timeDiff 400 with total 158 becomes 84.
        if (totalDuration > 0 && timeDiff > totalDuration) {
            timeDiff %= totalDuration;
        }

        currentIndex = startIndex;
        // currentMedia is null when startIndex is past the end, so no position is set then.
        if (offset != 0 && currentMedia() != null) {
            currentMedia().position = (int)offset;
        }

        if (tvMode) syncTvMode();
    }

    public void syncTvMode() {
        if (!tvMode || mediaList == null || mediaList.isEmpty())
            return;

        Logger2.log("YTPLAYERLOG", "syncTvMode: mediaList: " + mediaList.size() + ", totalDuration: " + totalDuration);
        Logger2.log("YTPLAYERLOG", "syncTvMode: timeDiff: " + timeDiff);

        // Timeline time is the lag plus offset plus the start entry's timestamp, which counts only
        // when the start index is above 0.
        long prevOffset = currentIndex > 0 && currentMedia() != null? currentMedia().timestamp : 0;
        long temp = prevOffset + offset;
        timeDiff += temp;
        if (timeDiff > totalDuration) {
            timeDiff %= totalDuration;
        }

        for (int i=0; i < mediaList.size(); i++) {
            PlaylistEntry media = mediaList.get(i);
            // The first entry whose end, not counting the gap of 4, is past the time wins: with
            // timestamps 0 and 104, durations 100 and 50, time 120 gives index 1 at offset 16. If
            // no entry matches, currentIndex is unchanged.
            if (media.timestamp + media.duration > timeDiff) {
                currentIndex = i;
                // This local shadows the offset field, which keeps its loaded value.
                long offset = timeDiff - media.timestamp;
                Logger2.log("YTPLAYERLOG", "syncTvMode: currentMediaIndex: " + currentIndex);
                Logger2.log("YTPLAYERLOG", "syncTvMode: offset: " + offset);
                if (currentMedia() != null)
                    currentMedia().position = (int)offset;

                break;
            }
        }
    }

    /**
     * Gives null instead of throwing when currentIndex is at or past the end of the list.
     */
    public PlaylistEntry currentMedia() {
        return mediaList.size() > currentIndex? mediaList.get(currentIndex) : null;
    }

    /**
     * Writes {"yt":{"v":[...],"f":flags}} with the bit layout loadFromJson reads, but not the t, o
     * or i values. It gives null for an empty list or a JSON error.
     */
    public String toJson() {
        try {
            JSONArray playlist = new JSONArray();

            for (PlaylistEntry entry : mediaList) {
                try {
                    JSONObject media = new JSONObject();
                    media.put("n", entry.url);
                    media.put("u", entry.getUrl());
                    media.put("d", entry.duration);
                    playlist.put(media);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (playlist.length() == 0) {
                return null;
            }

            JSONObject yt = new JSONObject();
            yt.put("v", playlist);

            long flags = autoplay? 1L: 0L;
            if(shuffle) flags |= 2L;
            if(repeat) flags |= 4L;
            if(tvMode) flags |= 8L;
            yt.put("f", flags);

            JSONObject json = new JSONObject();
            json.put("yt", yt);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
