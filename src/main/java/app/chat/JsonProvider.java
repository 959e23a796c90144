/*
 * Contract for objects that render themselves as a JSONObject, such as media added to
 * Message2.files.
 */
package app.chat;

import org.json.JSONObject;

public interface JsonProvider {
    JSONObject toJson();
}
