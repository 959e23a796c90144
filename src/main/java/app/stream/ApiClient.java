/*
 * Sends private messages and channel mode changes through the engine, returning the engine's
 * boolean result, or false when the input is rejected. The constructor takes the shared
 * ChatConfig, creating it if absent. It then fills this client's copy with a prefix, a delimiter
 * and an empty settings map.
 */
package app.stream;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import tv.ip.myheart.core.MyEngine;

public class ApiClient
{
	public MyEngine engine;
	public EngineMessage lastMessage;
	public ChatConfig config;

	public boolean setChannelMode(String channel, String mode, String settings)
	{
		boolean res = false;

		// Both channel and mode must be non-null and non-empty; otherwise the engine is never
		// called and false is returned.
		if ((channel != null) && ! channel.isEmpty() && (mode != null) && ! mode.isEmpty())
		{
			// the engine expects an empty string instead of null
			if (settings == null) settings = "";

			res = engine.requestSetChannelMode(channel, mode, settings);
		}

		return res;
	}

	public boolean sendMessage(String msg, String uid, ChatMessageMode mode)
	{
		boolean res = false;

		// mode must not be null, or equals throws. Only NOTICE sets the notice flag; NONE and
		// PRIVMSG both send as a regular private message.
		final boolean isNotice = mode.equals(ChatMessageMode.CHAT_MSG_MODE_NOTICE);

		try
		{
			// UTF-8 is a standard charset in Java, so the catch is not expected to run; if it did,
			// false would be returned.
			byte[] bytes = msg.getBytes("UTF-8");
			res = engine.sendPrivateMessage(bytes, uid, isNotice);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return res;
	}

	public ApiClient(MyEngine engine)
	{
		this.engine = engine;
		lastMessage = null;

		if (ChatConfig.instance == null)
		{
			ChatConfig.instance = new ChatConfig();
		}

		config = ChatConfig.instance;

		// the shared instance is replaced; this client keeps the previous one
		ChatConfig.instance = new ChatConfig();

		config.prefix = "^-!";
		config.delimiter = "@";
		config.settings = new HashMap<String, Map<String, String>>();
	}
}
