/*
 * Holds one chunk of PCM audio as bytes, together with its channel count, sample rate and bytes
 * per sample, on top of the buffer, size, timestamp and id kept by MediaBucket. Samples given as
 * shorts are packed into little-endian bytes on init and unpacked the same way by getShortBuffer,
 * so short-based producers and consumers see the same values. free resets the audio fields along
 * with the base ones.
 */
package tv.ip.myheart;

public class AudioBucket extends MediaBucket {
	
	private int bytesPerSample;
	private int channels;
	private int sampleRate;

	public void init(byte[] buffer,
					 int size,
					 int channels,
					 int sampleRate,
					 int bytesPerSample,
					 long timestamp,
					 long mediaId,
	                 boolean bufferCopied)
	{
		super.init(buffer, size, timestamp, mediaId, bufferCopied);
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bytesPerSample = bytesPerSample;
	}

	public void init(short[] buffer,
					 int size,
					 int channels,
					 int sampleRate,
					 int bytesPerSample,
					 long timestamp,
					 long mediaId,
	                 boolean bufferCopied)
	{
		// short2byte allocates a new array of twice the input length and zeroes the caller's
		// shorts; size counts shorts, so it is doubled to a byte count, e.g. 480 samples become
		// 960 bytes.
		super.init(short2byte(buffer), size * 2, timestamp, mediaId, bufferCopied);
		// Keeps size at zero whenever base init left the buffer empty, e.g. for a size of 0.
		this.size = this.buffer != null ? size * 2 : 0;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bytesPerSample = bytesPerSample;
	}

	@Override
	public void free()
	{
		super.free();
		this.channels = 0;
		this.sampleRate = 0;
		this.bytesPerSample = 0;
	}

	public short[] getShortBuffer()
	{
		// Converts the whole backing array, so its length (not size) sets how many shorts come
		// back; an odd trailing byte is dropped.
		return byte2short(buffer, true);
	}

	public int getShortSize()
	{
		// size is in bytes, so 960 bytes give 480 shorts.
		return size/2;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getBytesPerSample()
	{
		return bytesPerSample;
	}

	// Converts to little-endian bytes and clears the source array
	private byte[] short2byte(short[] shortArr)
	{
		int len = shortArr.length;
        byte[] bytes = new byte[len * 2];

        for(int i=0; i<len; i++)
        {
	        // Low byte goes first, then the high byte: 0x1234 becomes 0x34, 0x12.
	        bytes[i * 2] = (byte) (shortArr[i] & 0xff);
	        bytes[i * 2 + 1] = (byte) (shortArr[i] >> 8);
	        shortArr[i] = 0;
        }

        return bytes;
	}

	private short[] byte2short(byte[] bytes, boolean littleEndian)
	{
		short[] shortArr = new short[bytes.length/2];
		if(!littleEndian)
		{
			// Big-endian branch: the first byte of each pair is the high byte.
			for(int i=0, j=0; i<shortArr.length;i++, j+=2)
				shortArr[i] = (short)((bytes[j]<<8)+(bytes[j+1] & 0xFF));
		}
		else
		{
			// Both bytes are masked so a negative low byte cannot spread sign bits; 0x34, 0x12
			// rebuild 0x1234.
			for(int i=0; i<shortArr.length;i++)
				shortArr[i] = (short)(((bytes[i*2 + 1] & 0xFF)<<8)+((bytes[i*2+0] & 0xFF)<<0));
		}
		return shortArr;
	}
}
