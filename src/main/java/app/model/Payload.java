package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a JSON payload.
 */
public interface Payload {

    /**
     * Returns a JSON object with the payload data.
     *
     * @return A JSON object with the payload data.
     * @throws JSONException If there are problems to generate the JSON data.
     */
    JSONObject toJson() throws JSONException;

    /**
     * Returns a string representation of the payload.
     *
     * @return A string representation of the payload.
     * @throws JSONException If there are problems to generate the JSON data.
     */
    String toText() throws JSONException;

    boolean isValid();

    String isDeletable();
}
