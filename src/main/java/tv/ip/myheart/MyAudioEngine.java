/*
 * Forwards audio playback control to MyEngine and tracks only whether playback is paused, so pause
 * and resume skip the engine call when already in the requested state.
 */
package tv.ip.myheart;

import tv.ip.myheart.core.MyEngine;

public class MyAudioEngine {

	private MyEngine engine;
	private boolean isPaused = false;
	
	public MyAudioEngine(MyEngine engine) 
	{
		this.engine = engine;
	}

	public boolean start(int format, int channels, int samplerate, int flags, int samples, boolean isBT)
	{
		return engine.startAudioEngine(format, channels, samplerate, flags, samples, isBT);
	}

	public boolean stop()
	{
		boolean ret = engine.stopAudioEngine();
		// Clearing the flag on a successful stop lets the next pause reach the engine.
		if(ret)
			isPaused = false;

		return ret;
	}

	public boolean isInitialized()
	{
		return engine.isAudioEngineInitialized();
	}

	public boolean pause()
	{
		// A repeated pause returns true without calling the engine.
		if(isPaused)
			return true;

		boolean ret = engine.pauseAudioEngine();
		if(ret)
			isPaused = true;

		return ret;
	}

	public boolean resume()
	{
		if(!isPaused)
			return true;

		boolean ret = engine.resumeAudioEngine();
		if(ret)
			isPaused = false;

		return ret;
	}

	public boolean mute()
	{
		return engine.muteAudioEngine();
	}

	public boolean unmute()
	{
		return engine.unmuteAudioEngine();
	}

	public boolean setVolume(float volume)
	{
		return engine.setAudioEnginePlaybackVolume(volume);
	}

	public void setBluetoothModeOn(boolean predis)
	{
		engine.setBluetoothModeOn(predis);
	}

	/**
	 * Goes to engine.setVolume with a seat, not to the playback volume used by setVolume above.
	 */
	public boolean setAttenuationFactor(double level, int seat)
	{
		return engine.setVolume(level,seat);
	}
}
