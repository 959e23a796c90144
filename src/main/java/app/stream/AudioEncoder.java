/*
 * Turns a block of 16-bit audio samples into bytes and stores them through the base class, along
 * with channel count, sample rate and bit depth.
 */
package app.stream;

public class AudioEncoder extends EngineCallbackInfo
{
	public int channels;
	public int sampleRate;
	public int bitDepth;

	public void setSamples(short[] sgnAudioData, int sampleCount, int channels, int sampleRate, int bitDepth, long timestamp, long duration, boolean copy)
	{
		final int len = sgnAudioData.length;
		final byte[] bytes = new byte[len * 2];

		for (int i = 0; i < len; i++)
		{
			// split each 16-bit sample into little-endian bytes and clear the source sample
			bytes[2 * i] = (byte)(sgnAudioData[i] & 0xFF);
			// The arithmetic shift keeps the high byte, so sample -2 (0xFFFE) becomes the bytes
			// 0xFE, 0xFF.
			bytes[2 * i + 1] = (byte)(sgnAudioData[i] >> 8);
			sgnAudioData[i] = (short)0;
		}

		setData(bytes, sampleCount, timestamp, duration, copy);

		// length is taken from the stored array, so with copy false it is two bytes per sample,
		// replacing the sampleCount that setData stored. It is 0 when setData cleared data.
		this.length = this.data != null ? this.data.length : 0;
		
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitDepth = bitDepth;
	}

	@Override
	public void clear()
	{
		super.clear();

		channels = 0;
		sampleRate = 0;
		bitDepth = 0;
	}

	public AudioEncoder()
	{
	}
}
