/*
 * Captures mono 16-bit PCM from the voice-communication microphone source and keeps that capture
 * alive with a watchdog. A capture thread running AudioInputRunnable calls init, which sizes the
 * buffer, builds the AudioRecord, attaches whichever echo, noise and gain effects the device
 * offers, and starts recording. The capture loop sets dataReceived after every read, while
 * timerTask clears it on each tick; a tick that still finds it false while transmitting sets
 * needRestart and calls stop. stop clears recording and interrupts the thread so the loop ends,
 * and the thread's cleanup then posts restartTask, which starts a new capture thread if
 * transmission is still active.
 */
package app.audio.input;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import app.call.audio.AppController;
import app.call.audio.AudioController;

public class AudioInput {
    public NoiseSuppressor noiseSuppressor;
    /**
     * Set by the capture thread after each read and cleared by each timer tick, so a false value
     * at a tick means no read returned during the last interval.
     */
    public boolean dataReceived = false;
    public AutomaticGainControl gainControl;
    public AudioController.AudioMode audioType;
    public boolean muted;
    public boolean recording;
    public int sampleRate;
    public int bufferSize;
    public AudioRecord recorder;
    public Thread thread = null;
    public AcousticEchoCanceler echoCanceler;
    /**
     * Set only by timerTask; the ending capture thread checks it to decide whether to post
     * restartTask, which clears it again.
     */
    public boolean needRestart = false;
    public int audioSource;
    /**
     * Both handlers bind to the looper of the thread that constructs this object, so timerTask and
     * restartTask run there and never on the capture thread.
     */
    public Handler timerHandler = new Handler();
    // stops capture and schedules a restart when nothing was read since the previous tick
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // The watchdog acts only while transmitting; otherwise it just rearms. Returning
            // without reposting ends the tick chain, and the restart is left to the capture
            // thread's cleanup.
            if (!dataReceived && AppController.instance.isTransmitting()) {
                Log.e("AUDIOLOG", "AudioInput: timer");
                needRestart = true;
                stop();
                return;
            }
            // Clearing the flag means the next read must set it again within the next 100 ms for
            // the following tick to pass.
            dataReceived = false;
            timerHandler.postDelayed(this, 100);
        }
    };
    public Handler restartHandler = new Handler();
    public Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            Log.d("AUDIOLOG", "AudioInput: restartRunnable");
            // needRestart is cleared even when transmission has stopped, so a stale request cannot
            // start a thread on some later post.
            if (needRestart)
                if (AppController.instance.isTransmitting()) {
                    Log.d("AUDIOLOG", "AudioInput: start");
                    thread = new Thread(new AudioInputRunnable(AudioInput.this));
                    thread.start();
                }
            needRestart = false;
        }
    };

    /**
     * Only records mode, source and rate; no recorder exists until init runs on a capture thread.
     */
    public AudioInput(final AudioController.AudioMode type, final int sampleRate) {
        audioType = type;
        Log.d("AUDIOLOG", "AudioInput: audioType: " + audioType.name());
        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        this.sampleRate = sampleRate;
    }

    /**
     * Called on the capture thread, so the priority change applies to that thread. Returns false,
     * with recorder set back to null, when startRecording throws.
     */
    public static boolean init(AudioInput audioInput) {
        Log.d("AUDIOLOG", "AudioInput: init");
        boolean success = true;

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // The minimum size is in bytes, yet it also serves as the count of shorts in the capture
        // loop's read buffer.
        audioInput.bufferSize = AudioRecord.getMinBufferSize(audioInput.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        audioInput.recorder = new AudioRecord(audioInput.audioSource, audioInput.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioInput.bufferSize);

        // Each effect is created on the recorder's session only when available, so any of the
        // three effect fields may stay null.
        if (AcousticEchoCanceler.isAvailable()) {
            audioInput.echoCanceler = AcousticEchoCanceler.create(audioInput.recorder.getAudioSessionId());
            audioInput.echoCanceler.setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable()) {
            audioInput.noiseSuppressor = NoiseSuppressor.create(audioInput.recorder.getAudioSessionId());
            audioInput.noiseSuppressor.setEnabled(true);
        }
        if (AutomaticGainControl.isAvailable()) {
            audioInput.gainControl = AutomaticGainControl.create(audioInput.recorder.getAudioSessionId());
            audioInput.gainControl.setEnabled(true);
        }

        try {
            Log.d("AUDIOLOG", "AudioInput: record.startRecording()");
            audioInput.recorder.startRecording();
            audioInput.recording = true;
        } catch (Exception e) {
            Log.d("AUDIOLOG", "AudioInput: Exception: " + e.getMessage());

            audioInput.recording = false;
            // stop can throw on a recorder that never started; that failure is ignored so release
            // still runs.
            try {
                audioInput.recorder.stop();
            } catch (Exception ignored) {
            }
            audioInput.recorder.release();
            audioInput.recorder = null;
            success = false;
        }
        return success;
    }

    /**
     * Does not wait for the capture thread. Clearing recording ends the read loop on its next pass
     * and the interrupt makes it throw at its next check; the recorder is only stopped here and is
     * released by the capture thread's cleanup. The return value is always 1.
     */
    public int stop() {
        Log.d("AUDIOLOG", "AudioInput: stop");
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        recording = false;
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (gainControl != null) {
            gainControl.setEnabled(false);
            gainControl.release();
            gainControl = null;
        }
        try {
            // Uses the same lock as the capture thread's cleanup, which nulls recorder inside it,
            // so stop is not called on a recorder that cleanup has already released.
            synchronized (this) {
                if (recorder != null) {
                    recorder.stop();
                }
            }
        } catch (Exception e) {
            Log.d("AUDIOLOG", "AudioInput: stop: " + e.getMessage());
        } finally {
            Log.d("AUDIOLOG", "AudioInput: close stream thread");
        }
        return 1;
    }

}
