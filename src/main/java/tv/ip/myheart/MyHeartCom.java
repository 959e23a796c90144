/*
 * Forwards chat, channel, media selection and file transfer requests to MyEngine and returns its
 * boolean result, and turns incoming text into RemoteMessage objects. The parser comes from
 * RemoteMessageParser.getInstance and is given its prefix in the constructor, before any message
 * is parsed. parseMessage stores its result as the last received message: popMessage hands that
 * message out once and clears it, while lastMessageRcv only reads it. Outgoing chat text is
 * encoded as UTF-8, and the ChatMsgMode is passed as its ordinal.
 */
package tv.ip.myheart;

import java.io.UnsupportedEncodingException;
import java.util.List;

import tv.ip.myheart.core.MyEngine;

public class MyHeartCom{


	private MyEngine engine;
	private RemoteMessageParser parser;
	private RemoteMessage lastMsgRcv;

	/**
	 * Creates a new instance
	 * @param engine MyEngine to be used in this instance
	 */
	public MyHeartCom(MyEngine engine){
		this.engine = engine;
		this.lastMsgRcv = null;
		this.parser = RemoteMessageParser.getInstance();
		this.parser.initWithPrefix("^-!");
	}

	public RemoteMessage parseMessage(String msg, int sender)
	{
		// Each parse replaces the stored message, even if the previous one was never popped.
		lastMsgRcv = parser.setMessage(msg);
		return lastMsgRcv;
	}

	/**
	 * Pops out the Remote Message stored Internally in this engine, setting the remote message store to null
	 * after the method returns
	 * @return The remote message that the engine has stored or null if none is stored
	 */
	public RemoteMessage popMessage(){
		RemoteMessage ret = lastMsgRcv;
		lastMsgRcv = null;
		return ret;
	}

	public RemoteMessage lastMessageRcv()
	{
		// Unlike popMessage, this leaves the stored message in place.
		return lastMsgRcv;
	}

	public boolean requestChannelList(String filter)
	{
		return engine.requestChannelList(filter);
	}

	public boolean requestEnterChannel(String channel, String password, String userMode)
	{
		return engine.requestEnterChannel(channel, password, userMode);
	}

	public boolean requestLeaveChannel()
	{
		return engine.requestLeaveChannel();
	}

	public boolean requestTransmissionWithTarget(String userList, boolean up, boolean stream)
	{
		return engine.requestTransmissionWithTarget(userList, up, stream);
	}

	// Talk to all chatters 
	public boolean sendPublicMessage(String msg, ChatMsgMode privmsg)
	{
		// UTF-8 is a charset every Java platform must support, so the catch branch returning false
		// is not expected to run.
		try {
			byte[] message =  msg.getBytes("UTF-8");
			// The ordinal is sent, NONE 0, PRIVMSG 1, NOTICE 2, so reordering the enum changes
			// what the engine receives.
			return engine.sendPublicMessage(message, privmsg.ordinal());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean sendPrivateMessage(String msg, String nick, ChatMsgMode priv)
	{
		try {
			byte[] message =  msg.getBytes("UTF-8");
			// Same encoding and ordinal rule as sendPublicMessage, with the target nick added.
			return engine.sendPrivateMessage(message, nick, priv.ordinal());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean requestSelectMediaIdRx(int id)
	{
		return engine.requestSelectMediaIdRx(id);
	}

	public boolean requestSelectMediaIdRxSet(List<Integer> idlist)
	{
		// Each Integer is unboxed into a plain array, and a null element throws
		// NullPointerException.
		int[] ids = new int[idlist.size()];

		for(int i=0; i < idlist.size(); i++)
		{
			ids[i] = idlist.get(i);
		}

		return engine.requestSelectMediaIdRxSet(ids);
	}

	public boolean requestSelectMediaIdRxAll()
	{
		return engine.requestSelectMediaIdRxAll();
	}

	public boolean requestRaiseHand(boolean raise)
	{
		return engine.requestRaiseHand(raise);
	}

	public boolean requestNextStream()
	{
		return engine.requestNextStream();
	}

	public boolean requestPreviousStream()
	{
		return engine.requestPreviousStream();
	}

	public boolean requestRxQuality(int qualityIndex)
	{
		return engine.requestRxQuality(qualityIndex);
	}

	public boolean requestUserList(String channel)
	{
		// A null channel is rejected here, returning false without calling the engine.
		if(channel == null)
			return false;
		return engine.requestUserList(channel);
	}

	public boolean requestChannelBanList(String channel)
	{
		if(channel == null)
			return false;
		return engine.requestChannelBanList(channel);
	}

	public boolean requestSetUserMode(String mode)
	{
		return engine.requestSetUserMode(mode);
	}

	public boolean requestChannelModes()
	{
		return engine.requestChannelModes();
	}

	public boolean requestSetChannelMode(String channel, String user, String mode)
	{
		return engine.requestSetChannelMode(channel, user, mode);
	}

	public boolean requestSetChannelTopic(String text, String title)
	{
		return engine.requestSetChannelTopic(text, title);
	}

	public boolean requestCloseChannel(String channelName, String reason)
	{
		return engine.requestCloseChannel(channelName, reason);
	}

	public boolean requestCheckOnlineUsers(List<String> userList)
	{
		// Copies the list in order into an array for the engine; an empty list sends an empty
		// array.
		String[] users = new String[userList.size()];

		for(int i=0; i < userList.size(); i++)
		{
			users[i] = userList.get(i);
		}

		return engine.requestCheckOnlineUsers(users);
	}

	public boolean requestAddImUser(String user)
	{
		return engine.requestAddImUser(user);
	}

	public boolean requestDelImUser(String user)
	{
		return engine.requestDelImUser(user);
	}

	public boolean requestSetAudioRx(boolean enable)
	{
		return engine.requestSetAudioRx(enable);
	}

	public boolean requestSetVideoRx(boolean enable)
	{
		return engine.requestSetVideoRx(enable);
	}

	public boolean requestCloudstream(String prefix, String suffix, String dongleIP, String dongleUName, String dongleUPassword, String channelName)
	{
		return engine.requestCloudstream(prefix, suffix, dongleIP, dongleUName, dongleUPassword, channelName);
	}

	public boolean requestKick(String nick, String channel)
	{
		return engine.requestKick(nick, channel);
	}

	public boolean requestMediaState()
	{
		return engine.requestMediaState();
	}

	public boolean requestUserModes(String channel)
	{
		return engine.requestUserModes(channel);
	}

	public boolean requestFileTransferRcv(boolean forceUpdate)
	{
		return engine.requestFileTransferRcv(forceUpdate);
	}

	public boolean requestFileTransferPkts(int fileId, int packetInitNum, int cCount)
	{
		return engine.requestFileTransferPkts(fileId, packetInitNum, cCount);
	}

	public boolean requestMediaMute(int mediaid, boolean mute)
	{
		return engine.requestMediaMute(mediaid, mute);
	}

	public String stats()
	{
		return engine.stats();
	}
}
