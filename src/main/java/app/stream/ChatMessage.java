/*
 * Adds frame metadata to the callback payload: size, stride, rotation, colour range, time base,
 * codec and format. Each of the three setters stores the bytes through setData, then sets only its
 * own subset of fields.
 */
package app.stream;

public class ChatMessage extends EngineCallbackInfo
{
	public enum PixelFormat { UNKNOWN, RGBA, BGRA, H264, VP9, H265 };

	public int width;
	public int height;
	public int stride;
	public int rotation;
	public int colorRange;
	public int timeBase;
	public int codecId;
	public boolean keyFrame;
	public PixelFormat format;
	public int colorFormat;

	/**
	 * Resets size, stride, rotation, colour range and time base; codecId, keyFrame, format and
	 * colorFormat keep their values.
	 */
	@Override
	public void clear()
	{
		super.clear();

		width = 0;
		height = 0;
		stride = 0;
		rotation = 0;
		colorRange = 0;
		timeBase = 0;
	}

	public void setEncodedFrame(byte[] rawData, int dataLength, int frameWidth, int frameHeight, int codecStride, long dataTimestamp, long streamDuration, boolean copy)
	{
		setData(rawData, dataLength, dataTimestamp, streamDuration, copy);
		width = frameWidth;
		height = frameHeight;
		stride = codecStride;
	}

	public void setFrameSize(byte[] rawData, int dataLength, int frameWidth, int frameHeight, boolean copy)
	{
		// Timestamp and duration are passed as 0, so after this call both are 0 whether or not
		// data was stored.
		setData(rawData, dataLength, 0, 0, copy);
		width = frameWidth;
		height = frameHeight;
	}

	public void setFrameWithCodec(byte[] rawData, int dataLength, int streamCodecId, long frameDuration)
	{
		// copy is false, so data shares the caller's array and later writes to that array show up
		// here.
		setData(rawData,dataLength,0,frameDuration,false);
		codecId = streamCodecId;
	}

	public ChatMessage()
	{
	}
}
