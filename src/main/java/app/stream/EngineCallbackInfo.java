/*
 * The base payload for engine callbacks is a byte buffer with its length, timestamp and duration,
 * set by setData and reset by clear.
 */
package app.stream;

import java.util.Arrays;

public class EngineCallbackInfo
{
	public byte[] data;
	public int length;
	public long timestamp;
	public long duration;

	/**
	 * duration is left unchanged here.
	 */
	public void clear()
	{
		data = null;
		length = 0;
		timestamp = 0;
	}

	/**
	 * With null data or a length of 0 or less, the data, length and timestamp are zeroed. duration
	 * is stored in every case. With copy, the array is trimmed or padded to dataLength; otherwise
	 * it is shared.
	 */
	public void setData(byte[] rawData, int dataLength, long dataTimestamp, long streamDuration, boolean copy)
	{
		if ((rawData != null) && (dataLength > 0))
		{
			if (copy)
			{
				data = Arrays.copyOf(rawData, dataLength);
			}
			else
			{
				data = rawData;
			}
			length = dataLength;
			timestamp = dataTimestamp;
		}
		else
		{
			this.data = null;
			this.length = 0;
			this.timestamp = 0;
		}

		this.duration = streamDuration;
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();

		data = null;
		length = 0;
		timestamp = 0;
	}

	public EngineCallbackInfo()
	{
	}
}
