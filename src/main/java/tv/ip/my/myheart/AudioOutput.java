/*
 * Chooses the Android playback stream from the audio type and reports receive pause and resume to
 * AppController; resume also resets the volume to full gain. The query methods return fixed
 * answers: no playback delay and not playing.
 */
package tv.ip.my.myheart;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import tv.ip.my.controller.AppController;

public class AudioOutput {
	private MyAudioTrack track = null;
	private int bufferPlaybackFrame = 0;
    private int streamType = AudioManager.STREAM_MUSIC;
    private int sampleRate;
    private int offset;

	private boolean forcePause = false;
	private boolean paused = false;
	private AudioService.AudioType audioType;

	public AudioOutput(AudioService.AudioType audioType) {
        this.audioType = audioType;
        Log.d("AUDIOLOG", "AudioOutput: audioType: " + this.audioType.name());

        // CALL routes playback to the voice-call stream; every other type uses the music stream.
        if (this.audioType == AudioService.AudioType.CALL)
            streamType = AudioManager.STREAM_VOICE_CALL;
        else
            streamType = AudioManager.STREAM_MUSIC;
    }

    /**
     * Returns the minimum AudioTrack buffer size: a channel count of 2 selects stereo and anything
     * else mono, and a bitsPerSample of 2 selects 16-bit PCM and anything else 8-bit. Also raises
     * the calling thread to urgent-audio priority.
     */
    private int init(int sampleRate, int channels, int bitsPerSample) {
        Log.d("AUDIOLOG", "AudioOutput: init");

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        return AudioTrack.getMinBufferSize(sampleRate, channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, bitsPerSample == 2 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
    }
	
	public void pause() {
        pause(true);
	}

    /**
     * With setRx false only the log happens; with true the controller's receive flag is cleared.
     */
    public void pause(boolean setRx) {
        Log.d("AUDIOLOG", "AudioOutput: pause");
        if (setRx)
            AppController.getInstance().setAudioRx(false);
    }
	
	public void resume() {
        resume(true);
	}

    public void resume(boolean setRx) {
        Log.d("AUDIOLOG", "AudioOutput: resume");

        setVolume(1.0f);

        if (setRx)
            AppController.getInstance().setAudioRx(true);
    }
	
	public void stop() {
        Log.d("AUDIOLOG", "AudioOutput: stop");
	}
	
	public void flushAudioOutput() {
	}
	
	public int getBufferPlaybackDelayMs() {
		return 0;
	}

    public void setVolume(float gain) {
    }
	
	public boolean isPlaying() {
        return false;
	}
}
