/*
 * Body of the capture thread: it initialises the shared AudioInput, then reads PCM blocks and
 * passes each unmuted, non-empty block to the app controller inside a new AudioEncoder. The loop
 * runs while recording is set and leaves by exception on interrupt, a missing recorder, or
 * transmission stopping. Every exit goes through cleanup, which stops and releases the recorder,
 * posts restartTask when the watchdog asked for a restart, and removes any queued timerTask.
 */
package app.audio.input;

import android.util.Log;

import app.call.audio.AppController;
import app.stream.AudioEncoder;

public class AudioInputRunnable implements Runnable {
    public final AudioInput audioInput;

    public AudioInputRunnable(AudioInput audioInput) {
        this.audioInput = audioInput;
    }

    @Override
    public void run() {
        try {
            // A failed init is turned into the same exception path, so the finally block handles
            // both failures alike.
            if (AudioInput.init(audioInput)) {
                short[] buffer = new short[audioInput.bufferSize];
                int shortsRead;
                if (audioInput.recorder == null) throw new Exception("record is NULL");
                // The first watchdog check comes 5 s after capture starts, giving the recorder
                // time to deliver data; later ticks follow every 100 ms.
                audioInput.timerHandler.postDelayed(audioInput.timerTask, 5000);
                while (audioInput.recording) {
                    // Thread.interrupted also clears the flag; an interrupt from stop ends the
                    // loop here even before recording is seen as false.
                    if (Thread.interrupted())
                        throw new Exception("Thread.interrupted()");
                    if (audioInput.recorder == null)
                        throw new Exception("record is NULL");
                    if (!AppController.instance.running || !AppController.instance.isTransmitting())
                        throw new Exception("Tx NOT Running");
                    // The read blocks until data arrives, so a device that stops delivering leaves
                    // dataReceived false, which is what the watchdog detects.
                    shortsRead = audioInput.recorder.read(buffer, 0, buffer.length);
                    audioInput.dataReceived = true;
                    // Muted input is still read and still marks dataReceived, so the watchdog
                    // stays quiet, but nothing is sent. Only shortsRead samples are passed, since
                    // a read may return fewer than the buffer holds.
                    if (!audioInput.muted && shortsRead > 0) {
                        AudioEncoder audioEncoder = new AudioEncoder();
                        audioEncoder.setSamples(buffer, shortsRead, 1, audioInput.recorder.getSampleRate(), 2, System.currentTimeMillis(), 0L, false);
                        AppController.instance.sendAudio(audioEncoder);
                        audioEncoder.clear();
                    }
                }
            } else
                throw new Exception("record is NULL");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AUDIOLOG", "AudioInput: Exception: " + e.getMessage());
        } finally {
            try {
                synchronized (audioInput) {
                    if (audioInput.recorder != null) {
                        audioInput.recorder.stop();
                        audioInput.recorder.release();
                        audioInput.recorder = null;
                    }
                }
            } catch (Exception e) {
                Log.d("AUDIOLOG", "AudioInput: stop: " + e.getMessage());
            } finally {
                Log.d("AUDIOLOG", "AudioInput: close stream thread");
                Log.d("AUDIOLOG", "AudioInput: need restart: " + audioInput.needRestart);
                // The restart is posted only after the old recorder has been stopped and released,
                // so the new thread's init starts without it.
                if (audioInput.needRestart)
                    audioInput.restartHandler.post(audioInput.restartTask);
            }
            // Drops any queued watchdog tick so this finished capture cannot trigger another
            // restart; the next capture thread arms its own.
            audioInput.timerHandler.removeCallbacks(audioInput.timerTask);
        }
    }
}
