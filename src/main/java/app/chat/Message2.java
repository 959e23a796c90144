/*
 * Holds one chat command, either parsed from an incoming JSON object or built directly from an
 * action and routing fields. The JSON constructor gives each known field a default when its key is
 * missing, and asks ChatDatabase whether the target is a group. RenewMediaCallback and
 * UploadCallback add media to files before handing the message to WebChatController.sendCommand.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

import app.storage.ChatDatabase;
import app.util.ChatNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {
    /**
     * Null when the JSON action name matches no ChatAction.
     */
    public ChatAction action;
    public String code;
    public String webSocket;
    public long pushSeq;
    public String webserver;
    public String target = "";
    public String text = "";
    public int limit = 0;
    public long lastId = 0;
    public long sequence = 0;
    public String fileId = "", fileUrl = "";
    public List<Long> ids = new ArrayList<>();
    public List<String> targets = new ArrayList<>();
    public boolean group = false;
    public boolean all = false;
    public ChatNotification.MediaType type = ChatNotification.MediaType.NONE;
    public List<JsonProvider> files = new ArrayList<>();

    public Message2(JSONObject o) {
        String a = o.optString("action");
        ChatAction action = null;
        if (a != null) {
            for (ChatAction ca : ChatAction.values()) {
                // The match ignores case, so "SENDMSG" selects SEND_MSG; an unknown name leaves
                // action null.
                if (ca.toString().equalsIgnoreCase(a)) {
                    action = ca;
                    break;
                }
            }
        }
        this.action = action;

        this.webserver = o.optString("webserver");
        this.code = o.optString("code");
        this.webSocket = o.optString("webSocket");
        this.pushSeq = o.optLong("pushSeq");

        target = o.optString("target", "");
        limit = o.optInt("limit", 0);
        o.optInt("duration", 0);
        fileUrl = o.optString("file_url", "");
        fileId = o.optString("file_id", "");
        o.optInt("status", 0);

        group = o.optBoolean("group", false);
        // A target the JSON does not flag as a group is still treated as one when the local
        // database knows a group with that id.
        if (!group) {
            group = ChatDatabase.instance.getGroup(target) != null;
        }
        all = o.optBoolean("all", false);

        // last_id is read as a string, so quoted and numeric JSON values both work; text that does
        // not parse as a long leaves lastId at 0.
        String lastId_ = o.optString("last_id", "");
        if (!lastId_.isEmpty()) {
            try {
                lastId = Long.parseLong(lastId_);
            } catch (Exception ignore) {
            }
        }

        // Same rule as last_id: "42" or 42 gives 42, while "abc" keeps 0.
        String sequence_ = o.optString("sequence", "");
        if (!sequence_.isEmpty()) {
            try {
                sequence = Long.parseLong(sequence_);
            } catch (Exception ignore) {
            }
        }
        // A bad element stops the copy but keeps the ids read before it, so [1, "x", 3] keeps only
        // 1.
        if (o.has("ids")) {
            try {
                JSONArray array = o.getJSONArray("ids");
                for (int i = 0; i < array.length(); i++) {
                    long id = array.getLong(i);
                    ids.add(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (o.has("targets")) {
            try {
                JSONArray array = o.getJSONArray("targets");
                for (int i = 0; i < array.length(); i++) {
                    String id = array.getString(i);
                    targets.add(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        text = o.optString("text", "");
        // The numeric type is matched against the MediaType codes; an absent or unknown code
        // leaves NONE.
        int n = o.optInt("type", 0);
        ChatNotification.MediaType nt = ChatNotification.MediaType.NONE;
        for (ChatNotification.MediaType t : ChatNotification.MediaType.values()) {
            if (n == t.code) {
                nt = t;
                break;
            }
        }
        type = nt;
        // For links the text is replaced by the data field behind a "link=" marker, so data "abc"
        // gives text "link=abc" and any sent text is dropped.
        if (type == ChatNotification.MediaType.LINK) {
            text = "link=" + o.optString("data", "");
        }
    }

    /**
     * Builds an outgoing command addressed by socket, code and push sequence; every other field
     * keeps its declared default, and webserver stays null.
     */
    public Message2(ChatAction action, String webSocket, String code, long pushSeq, String target) {
        this.action = action;
        this.code = code;
        this.webSocket = webSocket;
        this.pushSeq = pushSeq;
        this.target = target;
    }

    public Message2(ChatAction action) {
        this.action = action;
    }
}
