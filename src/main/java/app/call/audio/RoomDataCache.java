/*
 * Holds the room list, the server endpoints and a few chat limits, keeping the last full response
 * in ChatDatabase under ROOM_DATA_KEY. fillData replaces state from a response, appendData adds
 * rooms to memory and to that stored copy, and fillDataWithCache replays the copy, once unless
 * forced. getServer replays it when no servers are known and picks one by hashing a key. Transmit
 * time and sent counts live per channel in ChatDatabase, and canRequestNewData reports whether a
 * reload is due after fifteen minutes.
 */
package app.call.audio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Topic;
import app.storage.ChatDatabase;
import app.util.Logger2;

/**
 * Caches the room server list, the chat room config and the rooms.
 */
public class RoomDataCache {

    public final long longCacheMillis = TimeUnit.HOURS.toMillis(2);
    public final long mediumCacheMillis = TimeUnit.HOURS.toMillis(1);
    public final long shortCacheMillis = TimeUnit.MINUTES.toMillis(15);
    /**
     * Stays -1 until a config supplies msg_per_day.
     */
    public int msgPerDay = -1;
    public boolean attachmentDisabled = false;
    public int txDurationSeconds = 0;
    public boolean cacheApplied = false;
    public long lastUpdateMillis = 0;
    public boolean txResetEnabled = false;
    public List<String> serverList = new ArrayList<>();
    public List<String> hostList = new ArrayList<>();
    /**
     * Keyed by room name in insertion order; a later room with the same name replaces the earlier
     * one but keeps its position.
     */
    public LinkedHashMap<String, Topic> roomsById = new LinkedHashMap<>();


    public RoomDataCache() {
        reset();
    }


    /**
     * Expands a host:port[:lastPort] entry into server urls and host aliases
     */
    public void addServer(String server) {
        // Example: h:5000:5002 adds h:5000, h:5001 and h:5002 to serverList, and to hostList h
        // itself, then its suffix-stripped alias with -a and -b. With no port one entry on port 0
        // is added; a last port below the first adds none, and a non-numeric port throws
        // NumberFormatException, which fillData does not catch.
        String[] parts = server.split(":");
        String host = parts[0];
        int port = 0;
        int portMax = 0;

        if (parts.length > 1) {
            portMax = Integer.parseInt(parts[1]);
            port = portMax;
        }
        if (parts.length > 2) {
            portMax = Integer.parseInt(parts[2]);
        }

        // build aliases
        String aliased = host.replace(".chat.example", "");
        int letter = 0;

        while (port <= portMax) {
            serverList.add(host + ":" + port);
            if (letter == 0) {
                hostList.add(host);
            } else {
                char character = (char) (letter + 96);   //a:97, b:98, etc.
                hostList.add(aliased + "-" + character + ".chat.example");
            }
            ++letter;
            ++port;
        }
    }


    public void appendData(JSONObject data) throws JSONException {
        Logger2.info("ROOMCHATLOG", "appendData()");
        if(data == null) {
            Logger2.warn("ROOMCHATLOG", "appendData: NULL DATA");
            return;
        }

        // Rooms are added without clearing the map; a missing rooms array throws JSONException.
        JSONArray rooms = data.getJSONArray("rooms");
        if (rooms.length() > 0) {
            for (int i = 0; i < rooms.length(); i++) {
                Topic room = new Topic(rooms.getJSONObject(i));
                roomsById.put(room.name, room);
            }
        }

        String cachedData = ChatDatabase.instance.getStringSetting("ROOM_DATA_KEY");
        // The stored copy is extended only if one exists; otherwise the added rooms are not
        // persisted.
        if (cachedData != null) {
            Logger2.info("ROOMCHATLOG", "appendData - current cachedData " + cachedData);
            JSONObject cachedJSONData = new JSONObject(cachedData);
            JSONArray cachedRooms = cachedJSONData.getJSONArray("rooms");
            if (rooms.length() > 0) {
                for (int i = 0; i < rooms.length(); i++) {
                    cachedRooms.put(rooms.getJSONObject(i));
                }
            }
            cachedJSONData.put("rooms", cachedRooms);

            Logger2.info("ROOMCHATLOG", "appendData - current cachedData " + cachedJSONData.toString());
            ChatDatabase.instance.setStringSetting("ROOM_DATA_KEY", cachedJSONData.toString());
        }
    }


    public void fillData(JSONObject data, boolean cached) throws JSONException {
        Logger2.info("ROOMCHATLOG", "fillData()");
        if(data == null) {
            Logger2.warn("ROOMCHATLOG", "fillData: NULL DATA");
            return;
        }

        // Both server and rooms are required and throw JSONException when absent; an empty array
        // keeps the current lists instead of clearing them.
        JSONArray servers = data.getJSONArray("server");
        if (servers.length() > 0) {
            serverList.clear();
            hostList.clear();
            for (int i = 0; i < servers.length(); i++) {
                try {
                    String server = servers.getString(i);
                    addServer(server);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject config = data.optJSONObject("config");
        // Missing config keys fall back to -1, false and 0, replacing earlier values.
        if (config != null) {
            config.optInt("msg_delay", 0);

            msgPerDay = config.optInt("msg_per_day", -1);
            attachmentDisabled = config.optBoolean("attachment_disabled", false);
            txDurationSeconds = config.optInt("tx_duration", 0);
            config.optInt("tx_interval", 0);
        }

        JSONArray rooms = data.getJSONArray("rooms");
        if (rooms.length() > 0) {
            roomsById.clear();
            for (int i = 0; i < rooms.length(); i++) {
                Topic room = new Topic(rooms.getJSONObject(i));
                roomsById.put(room.name, room);
            }
        }

        // update cache
        ChatDatabase.instance.setStringSetting("ROOM_DATA_KEY", data.toString());
        // The whole response was just stored, even on a replay of the cache; only live data
        // updates the load time read by canRequestNewData.
        if (!cached) {
            ChatDatabase.instance.setLongSetting("ROOM_DATA_LAST_LOAD_TS_KEY", System.currentTimeMillis());
        }
    }


    /**
     * @param forceUpdate  apply the cache even if it was already applied
     */
    public void fillDataWithCache(boolean forceUpdate) throws JSONException {
        // Without force, a call is skipped once any attempt finished, even one that found no
        // stored data.
        if (!forceUpdate && cacheApplied) {
            Logger2.info("ROOMCHATLOG", "fillDataWithCache: CACHE ALREADY APPLIED");
            return;
        }

        String cached = ChatDatabase.instance.getStringSetting("ROOM_DATA_KEY");
        if (cached != null) {
            Logger2.info("ROOMCHATLOG", "fillDataWithCache: " + cached);
            JSONObject data = new JSONObject(cached);
            fillData(data, true);
        } else {
            Logger2.warn("ROOMCHATLOG", "fillDataWithCache: NULL Cache");
        }
        // Reached only if parsing succeeded; a JSONException leaves the flag false so the next
        // call tries again.
        cacheApplied = true;
    }


    /**
     * @return FREE tx milliseconds
     */
    public long getFreeTxMillis(String channel) {
        // Example with tx_duration 60: 20 seconds used gives 40000; 60 used leaves 0, which resets
        // the count and returns 60000 when txResetEnabled, else 0; 70 used gives -10000, handled
        // the same way with the negative clamped to 0.
        long txDuration = txDurationSeconds * 1000;
        long txSecondsUsed = ChatDatabase.instance.getTxSecondsUsed(channel);
        Logger2.info("ROOMCHATLOG", "getChannelTxCount: " + channel + " - " + txSecondsUsed);
        long millisLeft = txDuration - txSecondsUsed * 1000L;
        Logger2.info("ROOMCHATLOG", "getTxCount: txDuration: " + txDuration + " - txCount: " + txSecondsUsed + " - free: " + millisLeft);
        if(millisLeft > 1000L) {
            txDuration = millisLeft;
        }
        else if (txResetEnabled) {
            // txDuration keeps the full allowance here, so the caller gets the whole period after
            // the reset.
            ChatDatabase.instance.resetTxSecondsUsed(channel);
        } else {
            txDuration = millisLeft;
        }
        if (txDuration < 0) {
            txDuration = 0;
        }
        return txDuration;
    }


    /**
     * Increments the sent messages count of the channel in the DB
     */
    public int incrementSentCount(String channel) {
        int sentChannelMessages = ChatDatabase.instance.incrementSentMessagesCount(channel);
        Logger2.info("ROOMCHATLOG", "incrementSentMessagesCount: " + channel + " - " + sentChannelMessages );
        return sentChannelMessages;
    }

    /**
     * @return true when the rooms were never loaded or their last load is older than the short cache time
     */
    public boolean canRequestNewData() {
        Long lastLoad = ChatDatabase.instance.getLongSetting("ROOM_DATA_LAST_LOAD_TS_KEY");
        // A null timestamp means no live load was recorded; cache replays never write it.
        return lastLoad == null || System.currentTimeMillis() - lastLoad > shortCacheMillis;
    }

    public Topic getRoom(String roomId) {
        return roomsById.get(roomId);
    }


    public List<Topic> getRooms() {
        return new ArrayList<>(roomsById.values());
    }


    /**
     * Returns url (host:port) for a server disambiguation key.
     */
    public String getServer(String key) {
        // With no servers known, the stored copy is replayed with force; if that still yields
        // none, the empty string is returned, which also keeps hashServerIndex from taking a
        // modulus of zero.
        if (serverList.isEmpty()) {
            try {
                fillDataWithCache(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (serverList.isEmpty()) {
                return "";
            }
        }
        return serverList.get(hashServerIndex(key, serverList.size()));
    }


    /**
     * Example: bob with modulus 3 sums 98 + 3*111 + 7*98 + 11*111 = 2338, and 2338 % 3 = 1; bob-l
     * maps to the same index. A one-character name counts as both first and last, so a sums to 97
     * + 7*97 = 776, and an empty name gives 0.
     */
    public int hashServerIndex(String userName, int modulus) {
        // using multiplication of primes
        int[] prime = new int[4];
        int len;
        // remove "-l"
        if (userName.endsWith("-l")) userName = userName.substring(0, userName.length() - 2);

        len = userName.length();
        switch (len) {
            case 0:
                prime[0] = 0;
                prime[1] = 0;
                prime[2] = 0;
                prime[3] = 0;
                break;
            case 1:
                // first
                prime[0] = userName.charAt(0);
                prime[1] = 0;
                // last
                prime[2] = userName.charAt(0);
                prime[3] = 0;
                break;
            default:
                // first two
                prime[0] = userName.charAt(0);
                prime[1] = userName.charAt(1);
                // last two
                prime[2] = userName.charAt(len - 1);
                prime[3] = userName.charAt(len - 2);
                break;
        }
        return (prime[0] + (3 * prime[1]) + (7 * prime[2]) + (11 * prime[3])) % modulus;
    }


    public void reset() {
        Logger2.info("ROOMCHATLOG", "init()");
        // ChatDatabase, lastUpdateMillis and txResetEnabled are untouched, so fillDataWithCache
        // can repopulate afterwards.
        serverList.clear();
        hostList.clear();
        roomsById.clear();
        msgPerDay = -1;
        attachmentDisabled = false;
        txDurationSeconds = 0;
        cacheApplied = false;
    }

}
