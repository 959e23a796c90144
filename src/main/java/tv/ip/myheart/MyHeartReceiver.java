package tv.ip.myheart;

import tv.ip.myheart.core.MyEngine;

/**
 * Forwards receive-side settings to MyEngine without checks or stored state: the output audio
 * format, the jitter setting, and whether H.264, H.265 or VP9 decoding is external.
 */
public class MyHeartReceiver{


	private MyEngine engine;

	/**
	 * Creates a new instance
	 * @param engine MyEngine to be used in this instance
	 */
	public MyHeartReceiver(MyEngine engine){
		this.engine = engine;
	}
	public void setAudioFormat(int samplerate, int channelCount)
	{
		engine.setAudioFormat(samplerate, channelCount);
	}

	public void setJitterAuto()
	{
		engine.setJitterAuto();
	}

	public void setExternalDecoderH264(boolean state)
	{
		engine.setExternalDecoderH264(state);
	}

	public void setExternalDecoderH265(boolean state)
	{
		engine.setExternalDecoderH265(state);
	}

	public void setExternalDecoderVP9(boolean state)
	{
		engine.setExternalDecoderVP9(state);
	}
}
