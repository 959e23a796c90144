package app.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.call.audio.AppController;

/**
 * Represents a topic built from its JSON description.
 */
public class Topic extends Contact implements Serializable {

    /** Name of the topic. */
    public String topic;

    /** Whether the current user is listed as an operator of the topic. */
    public boolean hasOwnOperation = false;

    /** The entries of the topic's operator list. */
    public Set<String> operations = new HashSet<String>();

    /**
     * Creates a Topic from a JSON object.
     *
     * @param json The JSON object containing topic data.
     */
    public Topic(JSONObject json) {
        name = json.optString("name", "");
        // topic falls back to name when the key is missing, and name itself defaults to "".
        topic = json.optString("topic", name);

        JSONArray array = json.optJSONArray("oper");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                // A non-string or missing entry is added as "".
                String s = array.optString(i, "");
                operations.add(s);

                // Checks if the current user is in the operator list.
                if (s.equalsIgnoreCase(AppController.instance.getOwnNick())) {
                    hasOwnOperation = true;
                }
            }
        }
    }

    /**
     * Returns the display name of the topic.
     *
     * @return The name of the topic.
     */
    @Override
    public String getDisplayName() {
        // Always name, unlike Contact, which also depends on group and showUserList.
        return name;
    }
}
