/*
 * Holds a chat prefix, delimiter and per-key settings maps, with a static instance slot that
 * ApiClient fills and replaces.
 */
package app.stream;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatConfig
{
	public static ChatConfig instance;

	public String prefix;
	public String delimiter;
	public Map<String, Map<String, String>> settings;

	/**
	 * Returns null instead of throwing when the text is not valid JSON.
	 */
	public final JSONObject parseJson(String json)
	{
		JSONObject res = null;

		try
		{
			res = new JSONObject(json);
		}
		catch (JSONException e)
		{
		}

		return res;
	}
}
