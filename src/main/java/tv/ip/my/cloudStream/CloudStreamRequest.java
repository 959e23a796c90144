/*
 * Holds one cloud-stream command and renders it as a single text line through getCommand. Builder
 * creates the request, stamps the creation time and the playlist-command notification tag, and
 * returns the same instance it filled. The line is the command type, action, sequence number and
 * channel, then a playlist or file id for some type and action pairs, then a colon and the
 * serialized params when any param was added. The ts, listener and tag travel with the request so
 * response handling can time it and route the result.
 */
package tv.ip.my.cloudStream;

import java.util.HashMap;
import java.util.Map;

import tv.ip.platform.NotificationParams;

public class CloudStreamRequest {
    private long seq;
    /**
     * Default id, kept whenever the Builder is given a null or empty playlist id.
     */
    private String playlistId = "active";
    private PlaylistCmdType commandType;
    private String fileId = "";
    private PlayListAction action;
    private String channel = "";
    private Map<String, Object> params;
    /**
     * Epoch milliseconds, set when the Builder is constructed; CloudStreamResponseListener
     * subtracts it from the current time to log latency.
     */
    private long ts;
    private CloudStreamResponseListener listener;
    private NotificationParams.NotificationType tag;

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public PlaylistCmdType getCommandType() {
        return commandType;
    }

    public void setCommandType(PlaylistCmdType commandType) {
        this.commandType = commandType;
    }

    public PlayListAction getAction() {
        return action;
    }

    public void setAction(PlayListAction action) {
        this.action = action;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * commandType and action must be set, because toString and the switches dereference both.
     * Example: PLAYER, PLAY, seq 7, channel "c" and no params gives "PLAYER PLAY 7 c active ",
     * which ends in a space.
     */
    public String getCommand() {
        String cmd = "";

        cmd = cmd.concat(commandType.toString()).concat(" ").concat(action.toString()).concat(" ").concat(String.valueOf(seq))
                .concat(" ").concat(channel).concat(" ");

        // Only PLAYER with PLAY and PLAYLISTS with the listed actions append the playlist id, and
        // only FILES with SET or DELETE append the file id; every other pair, including any
        // RECORDER command, carries no id.
        switch (commandType) {
            case PLAYER:
                switch (action) {
                    case PLAY:
                        cmd = cmd.concat(playlistId).concat(" ");
                        break;
                }
                break;
            case PLAYLISTS:
                switch (action) {
                    case DELETE:
                    case LISTFILES:
                    case GET:
                    case ADDFILE:
                    case ADDFILES:
                    case RMFILE:
                    case RMFILES:
                    case SETFILE:
                        cmd = cmd.concat(playlistId).concat(" ");
                        break;
                }
                break;
            case FILES:
                switch (action) {
                    case SET:
                    case DELETE:
                        cmd = cmd.concat(fileId).concat(" ");
                        break;
                }
                break;
        }

        //build params
        if (params != null) cmd = cmd.concat(":").concat(getParamsSerialized());

        return cmd;
    }

    /**
     * Writes each entry as key=value followed by a space; String values are wrapped in double
     * quotes and others use toString. Order follows HashMap iteration, not insertion, so name "x"
     * and count 3 may come out as count=3 name="x" .
     */
    private String getParamsSerialized() {
        if (params == null) return "";

        String serialized = "";

        for (String param : params.keySet()) {
            serialized = serialized.concat(param).concat("=");

            Object obj = params.get(param);
            if (obj instanceof String) {
                serialized = serialized.concat("\"").concat((String) obj).concat("\"");
            } else {
                serialized = serialized.concat(obj.toString());
            }

            serialized = serialized.concat(" ");
        }

        return serialized;
    }

    private Map<String, Object> getParams() {
        return params;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public CloudStreamResponseListener getListener() {
        return listener;
    }

    public void setListener(CloudStreamResponseListener listener) {
        this.listener = listener;
    }

    public NotificationParams.NotificationType getTag() {
        return tag;
    }

    public void setTag(NotificationParams.NotificationType tag) {
        this.tag = tag;
    }

    /**
     * The map is created on first use, so params stays null, and getCommand adds no colon, until a
     * param is added; a repeated key replaces the earlier value.
     */
    public void addParam(String key, Object value) {
        if (params == null) params = new HashMap<>();

        params.put(key, value);
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * Fills one request instance; build returns that instance itself, so builder calls made after
     * build still change it.
     */
    public static class Builder {
        private final CloudStreamRequest request;

        public Builder() {
            request = new CloudStreamRequest();

            // The timestamp is taken here, not in build, so latency measured later includes the
            // time spent building.
            request.setTs(System.currentTimeMillis());
            request.setTag(NotificationParams.NotificationType.NOTIFICATION_PLAYLIST_COMMAND);
        }

        public Builder setSeq(long seq) {
            request.setSeq(seq);
            return this;
        }

        public Builder setCommandType(PlaylistCmdType commandType) {
            request.setCommandType(commandType);
            return this;
        }

        public Builder setAction(PlayListAction action) {
            request.setAction(action);
            return this;
        }

        public Builder setChannel(String channel) {
            request.setChannel(channel);
            return this;
        }

        public Builder setListener(CloudStreamResponseListener listener) {
            request.setListener(listener);
            return this;
        }

        public Builder setPlaylistId(String playlistId) {
            if (playlistId != null && !playlistId.isEmpty()) request.setPlaylistId(playlistId);
            return this;
        }

        public Builder setFileId(String fileId) {
            request.setFileId(fileId);
            return this;
        }

        public Builder addParam(String key, Object value) {
            request.addParam(key, value);
            return this;
        }

        public CloudStreamRequest build() {
            return request;
        }
    }
}
