/*
 * Captures mono 16-bit PCM from the microphone on its own thread and hands each read block to
 * AppController.onAudioCaptured as an AudioBucket. start() spawns the thread, which calls init()
 * to build and start the AudioRecord with effects, then loops until running is cleared or TX
 * stops. A watchdog Handler checks the reading flag; when reads stall it sets needRestart and
 * calls stop(), and the exiting thread posts restartRunnable to call start() again. The record
 * field is shared between caller and stream thread and is only stopped or nulled while holding
 * this object's lock.
 */
package tv.ip.my.myheart;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import tv.ip.my.controller.AppController;
import tv.ip.myheart.AudioBucket;

public class AudioInput {
    private int channels = 1;
    private int rate = 22050;
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int bufsize = 0;
    /**
     * Set by pause() and cleared by resume(); while set, reads continue and keep the watchdog fed,
     * but the captured samples are dropped.
     */
    private boolean paused;
    private AudioService.AudioType audioType;

    public AudioInput(AudioService.AudioType audioType, int sampleRate) {
        this.audioType = audioType;
        Log.d("AUDIOLOG", "AudioInput: audioType: " + this.audioType.name());

        this.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        this.rate = sampleRate;
    }

    /**
     * Runs on the stream thread, so the urgent-audio priority applies to capture only. Returns
     * false and leaves record null when startRecording throws; start() ignores the return value
     * and relies on its own null check instead.
     */
    private boolean init() {
        Log.d("AUDIOLOG", "AudioInput: init");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Minimum size reported for mono 16-bit at the configured rate; it is also used below as
        // the length of the sample array.
        bufsize = AudioRecord.getMinBufferSize(rate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        record = new AudioRecord(audioSource, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize);

        // Each effect attaches to the record's audio session and is kept in a field so stop() can
        // disable and release it.
        if (Build.VERSION.SDK_INT >= 16) {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(record.getAudioSessionId());
                aec.setEnabled(true);
            }

            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(record.getAudioSessionId());
                ns.setEnabled(true);
            }

            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(record.getAudioSessionId());
                agc.setEnabled(true);
            }
        }

        try {
            Log.d("AUDIOLOG", "AudioInput: record.startRecording()");
            record.startRecording();
            running = true;
        } catch (Exception e) {
            Log.d("AUDIOLOG", "AudioInput: Exception: " + e.getMessage());

            try {
                record.stop();
            } catch (Exception e1) {
            }

            record.release();
            record = null;
            running = false;
            return false;
        }
        return true;
    }

    public void pause() {
        Log.d("AUDIOLOG", "AudioInput: pause");
        paused = true;
    }

    public void resume() {
        Log.d("AUDIOLOG", "AudioInput: resume");
        paused = false;
    }

    /**
     * Interrupts the stream thread and clears running so its loop exits, then releases the effects
     * and stops the record under the lock so this cannot race the thread's own release in its
     * finally block. Always returns 1.
     */
    public int stop() {
        Log.d("AUDIOLOG", "AudioInput: stop");
        if (streamThread != null) {
            try {
                streamThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        running = false;

        if (Build.VERSION.SDK_INT >= 16) {
            if (aec != null) {
                aec.setEnabled(false);
                aec.release();
                aec = null;
            }

            if (ns != null) {
                ns.setEnabled(false);
                ns.release();
                ns = null;
            }

            if (agc != null) {
                agc.setEnabled(false);
                agc.release();
                agc = null;
            }
        }

        try {
            synchronized (this) {
                if (record != null) {
                    record.stop();
                }
            }
        } catch (Exception ex) {
            Log.d("AUDIOLOG", "AudioInput: stop: " + ex.getMessage());
        } finally {
            Log.d("AUDIOLOG", "AudioInput: close stream thread");
        }

        return 1;
    }

    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;
    private AutomaticGainControl agc;

    private Thread streamThread = null;
    private boolean running;
    private AudioRecord record;

    /**
     * Set after every read and cleared by each watchdog tick, so a false value at a tick means no
     * read returned during the last 100 ms.
     */
    private boolean reading = false;
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so the watchdog
     * and the restart run there rather than on the stream thread.
     */
    private Handler timerHandler = new Handler();
    // Watchdog: if nothing was read since the last tick while TX is running, stop and request a restart.
    private Runnable timer = new Runnable() {

        @Override
        public void run() {

            if (!reading && AppController.getInstance().isTxRunning()) {
                Log.e("AUDIOLOG", "AudioInput: timer");
                // Set before calling stop() so the exiting stream thread sees it and posts
                // restartRunnable.
                needRestart = true;
                stop();
                return;
            }

            reading = false;
            timerHandler.postDelayed(this, 100);
        }
    };

    /**
     * Raised only by the watchdog and cleared by restartRunnable after it runs, whether or not it
     * restarted.
     */
    private boolean needRestart = false;
    private Handler restartHandler = new Handler();
    private Runnable restartRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d("AUDIOLOG", "AudioInput: restartRunnable");
            // Restarts only while TX is still on; otherwise the stall ends capture for good.
            if (needRestart && AppController.getInstance().isTxRunning())
                start();
            needRestart = false;
        }
    };

    public void start() {
        Log.d("AUDIOLOG", "AudioInput: start");

        streamThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    init();

                    if (record == null)
                        throw new Exception("record is NULL");

                    short[] samples = new short[bufsize];

                    // The first tick waits 5 s for recording to start; later ticks come every 100
                    // ms, so if no read returns between the ticks at 5.1 s and 5.2 s, the 5.2 s
                    // tick restarts capture.
                    timerHandler.postDelayed(timer, 5000);
                    while (running) {
                        // Needed because stop() interrupts this thread; the thrown exception sends
                        // the exit through the finally block.
                        if (Thread.interrupted())
                            throw new Exception("Thread.interrupted()");

                        if (record == null)
                            throw new Exception("record is NULL");

                        if (!AppController.getInstance().isEngineInitialized() || !AppController.getInstance().isTxRunning())
                            throw new Exception("Tx NOT Running");

                        int res = record.read(samples, 0, samples.length);

                        reading = true;

                        if (!paused && res > 0) {
                            if (res == AudioRecord.ERROR)
                                continue;

                            AudioBucket bucket = new AudioBucket();
                            // Wraps the first res shorts at 2 bytes per sample with the current
                            // wall-clock time; the bucket is freed as soon as onAudioCaptured
                            // returns, and the samples array is reused on the next read.
                            bucket.init(samples, res, channels, record.getSampleRate(), 2, System.currentTimeMillis(), 0, false);
                            AppController.getInstance().onAudioCaptured(bucket);
                            bucket.free();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AUDIOLOG", "AudioInput: Exception: " + e.getMessage());
                } finally {
                    try {
                        // Uses the same lock as stop(), and nulls the field so a later stop()
                        // skips the released record.
                        synchronized (AudioInput.this) {
                            if (record != null) {
                                record.stop();
                                record.release();
                                record = null;
                            }
                        }
                    } catch (Exception ex) {
                        Log.d("AUDIOLOG", "AudioInput: stop: " + ex.getMessage());
                    } finally {
                        Log.d("AUDIOLOG", "AudioInput: close stream thread");
                        Log.d("AUDIOLOG", "AudioInput: need restart: " + needRestart);
                        // Defers start() to the handler's thread, after this thread has already
                        // released the record.
                        if (needRestart)
                            restartHandler.post(restartRunnable);
                    }

                    // Cancels any pending watchdog tick once the thread ends.
                    timerHandler.removeCallbacks(timer);
                }
            }
        });

        streamThread.start();
    }

    public boolean isRunning() {
        return running;
    }
}
