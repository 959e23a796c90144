/*
 * Holds a message type together with a JSON object and a JSON array; ApiClient has a field for the
 * last one.
 */
package app.stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngineMessage
{
	public JSONObject data;
	public String type;
	public JSONArray items;
}
