/*
 * Holds one media payload with its byte size, timestamp and media id, either sharing the caller's
 * array or keeping its own copy. init fills or empties the bucket, free clears everything except
 * mediaId, and the setters change fields without any checks.
 */
package tv.ip.myheart;

import java.util.Arrays;

public class MediaBucket {
	
	protected byte[] buffer;
	protected int size;
	protected long timestamp;
	protected long mediaId;
	protected boolean dataCopied;

	public void init(byte[] buffer, int size, long timestamp, long mediaId, boolean bufferCopied)
	{
		// A null buffer or non-positive size leaves an empty bucket, but mediaId is still set
		// below.
		if(buffer == null || size <= 0)
		{
			this.buffer = null;
			this.size = 0;
			this.timestamp = 0;
			this.dataCopied = false;
		}
		else
		{
			// Arrays.copyOf truncates or zero-pads to size; without a copy, later changes to the
			// caller's array show through, and dataCopied records which case applies.
			if(bufferCopied)
				this.buffer = Arrays.copyOf(buffer, size);
			else
				this.buffer = buffer;
			this.size = size;
			this.timestamp = timestamp;
			this.dataCopied = bufferCopied;
		}
		this.mediaId = mediaId;
	}

	public void free()
	{
		this.buffer = null;
		this.size = 0;
		this.timestamp = 0;
		this.dataCopied = false;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getMediaId()
	{
		return mediaId;
	}

	public boolean isDataCopied()
	{
		return dataCopied;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		this.buffer = null;
		this.size = 0;
		this.timestamp = 0;
		this.dataCopied = false;
	}
}
