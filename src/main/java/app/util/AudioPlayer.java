/*
 * Plays one chat audio message and keeps a seek bar, play button and time label in step with it.
 * The constructor hooks the seek bar and greys out the button. For sent or downloaded messages it
 * checks that the local file exists; for others it probes the remote URL in the background. Only
 * then does it call startPlayback. startPlayback prepares a MediaPlayer asynchronously, seeks to
 * the saved percentage, starts it and posts progressUpdater, which reposts itself every 100 ms
 * while playing. Progress percent lives in item.extraCount and play state in item.extraIndex (1
 * playing, 2 paused, 0 cleared), which lets rebindViews repaint recycled rows.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import app.call.audio.AppController;
import app.model.ChatMessage;
import tv.ip.mano.R;

public class AudioPlayer {
    public ChatMessage item;
    public AppCompatSeekBar seekBar;
    public ImageButton playButton;
    public TextView timeLabel;
    public Context context;
    public MediaPlayer player;
    public PlayerListener listener;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so progress ticks
     * and view updates run there.
     */
    public Handler handler = new Handler();
    public int streamType = AudioManager.STREAM_MUSIC;
    /**
     * Last computed position as a 0–100 percentage of the track length.
     */
    public int progressPercent = 0;
    /**
     * Set only when a drag began while audio was playing, so that releasing the thumb resumes only
     * in that case.
     */
    public boolean userSeeking = false;

    /**
     * getAudioPlayer lets the background check see whether this instance is still the listener's
     * current player.
     */
    public interface PlayerListener {
        void onStopped();
        void onCompleted();

        AudioPlayer getAudioPlayer();

        void onItemPlaying(final ChatMessage item, final ChatMessage.ChatItemHolder holder);
        void onItemPaused(final ChatMessage item, final ChatMessage.ChatItemHolder holder);
        void onItemStateChanged(final ChatMessage item, final ChatMessage.ChatItemHolder holder);
    }

    public AudioPlayer(final Context context, final PlayerListener listener, int streamType, ChatMessage item, AppCompatSeekBar seekBar, ImageButton playButton, TextView timeLabel) {
        Log.d("LOGAUDIOPLAYER2", "AudioPlayer");

        this.item = item;
        this.seekBar = seekBar;
        this.playButton = playButton;
        this.timeLabel = timeLabel;
        this.context = context;
        this.listener = listener;
        this.streamType = streamType;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar rb, int percent, boolean changedByUser) {
                // Only user drags seek the player. Calls from setProgress in progressUpdater
                // arrive with changedByUser false and are ignored. Example: duration 200000 ms at
                // 25 percent seeks to 50000 ms, and 25 is stored in item.extraCount.
                if (changedByUser) {
                    if (rb == AudioPlayer.this.seekBar && player != null) {
                        try {
                            int duration = player.getDuration();
                            player.seekTo((duration * percent) / 100);

                            if (AudioPlayer.this.item != null) {
                                AudioPlayer.this.item.extraCount = percent;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar rb) {
                Log.d("SEEKBARLOG", "onStartTrackingTouch");

                if (rb == AudioPlayer.this.seekBar) {
                    // Pausing during the drag removes the progress ticks, so they don't move the
                    // thumb away from the user's finger.
                    if (isPlaying()) {
                        userSeeking = true;
                        pause();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar rb) {
                Log.d("SEEKBARLOG", "onStopTrackingTouch");

                if (rb == AudioPlayer.this.seekBar && userSeeking) {
                    userSeeking = false;
                    resume();
                }
            }
        });

        if (player != null) {
            try {
                player.release();
            } catch (Exception ex) {
            }
            player = null;
        }

        // The button stays disabled and half transparent, showing the pause icon, until playback
        // is prepared or the remote check fails.
        playButton.setEnabled(false);
        playButton.setAlpha(.5f);
        playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));

        // Sent or downloaded messages hold a local file path in mediaUri; any other message is
        // fetched from the media server.
        if (item.isSent() ||  item.mediaDownloaded) {
            File file = new File(item.mediaUri);
            if (!file.exists()) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.audio_missing_dialog_title)
                        .setMessage(R.string.audio_missing_dialog_text)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Dismissing the missing-file dialog, by any means, reports completion to the
                // listener.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AudioPlayer.this.listener.onCompleted();
                    }
                });
                dialog.show();
            } else {
                startPlayback();
            }
        } else {
            new AsyncTask<String, Integer, String>() {
                @Override
                public String doInBackground(String... params) {
                    try {
                        URL url = new URL(AppController.instance.getMediaUrl(AudioPlayer.this.item.mediaUri));
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        int fileLength = connection.getContentLength();
                        if (fileLength <= 0) {
                            return null;
                        }

                        return AudioPlayer.this.item.mediaUri;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }

                @Override
                public void onPostExecute(String result) {
                    if (listener.getAudioPlayer() != AudioPlayer.this) {
                        return; // stopped or replaced while the check ran
                    }
                    if (result != null) {
                        startPlayback();
                    } else {
                        // On failure the button is re-enabled before the missing-audio dialog is
                        // shown.
                        AudioPlayer.this.playButton.setEnabled(true);
                        AudioPlayer.this.playButton.setAlpha(1);

                        AlertDialog dialog = new AlertDialog.Builder(AudioPlayer.this.context)
                                .setTitle(R.string.audio_missing_dialog_title)
                                .setMessage(R.string.audio_missing_dialog_text)
                                .setPositiveButton(R.string.close, new DialogCloseListener(this))
                                .create();
                        dialog.setOnDismissListener(new PlayerDismissListener(AudioPlayer.this));
                        dialog.show();
                    }
                }
            }.execute();
        }
    }

    /**
     * Stops playback and paints the row as idle. The label shows the full length, which
     * mediaDuration gives in seconds: 125 becomes 2 minutes and 125 − 120 = 5, so "02:05". The
     * seek bar keeps the saved percent, the icon switches to play, and extraIndex goes to 0.
     */
    public void clear() {
        Log.d("LOGAUDIOPLAYER2", "clear");

        stop();

        if (timeLabel != null) {
            int duration = item.mediaDuration;
            timeLabel.setText(String.format("%02d:%02d",
                    TimeUnit.SECONDS.toMinutes(duration),
                    TimeUnit.SECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))
            ));
        }

        if (seekBar != null) {
            seekBar.setProgress(item.extraCount);
            // Detaching the listener before dropping the reference stops the old view from seeking
            // this player afterwards.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar = null;
        }

        if (playButton != null) {
            playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
        }

        if (item != null) {
            item.extraIndex = 0;
        }
    }

    /**
     * Reconciles this player with views bound to a list row. If its own seek bar now shows another
     * message, it lets go of the views and paints them idle for that message. If it holds no views
     * and its own message is shown again, it takes the views back and restores the icon from
     * extraIndex. If it already holds that seek bar for the same message, nothing changes.
     * Otherwise it paints the views idle without binding them.
     */
    public void rebindViews(ChatMessage item, AppCompatSeekBar seekBar, ImageButton playButton, TextView timeLabel) {
        if (this.seekBar == seekBar && this.item.sequence != item.sequence) {
            Log.d("LOGAUDIOPLAYER2", "onScroll 1");

            this.seekBar = null;
            this.playButton = null;
            this.timeLabel = null;

            seekBar.setProgress(item.extraCount);
            playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));

            int duration = item.mediaDuration;
            timeLabel.setText(String.format("%02d:%02d",
                    TimeUnit.SECONDS.toMinutes(duration),
                    TimeUnit.SECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))
            ));
        } else if (this.seekBar == null && this.item.sequence == item.sequence) {
            Log.d("LOGAUDIOPLAYER2", "onScroll 2");

            this.seekBar = seekBar;
            this.playButton = playButton;
            this.timeLabel = timeLabel;

            seekBar.setProgress(this.item.extraCount);

            if (this.item.extraIndex == 1) {
                this.playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
            } else {
                this.playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
            }
        } else if (this.seekBar == seekBar) {
            // already bound to this view
        } else {
            Log.d("LOGAUDIOPLAYER2", "onScroll 3");

            seekBar.setProgress(item.extraCount);
            playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));

            int duration = item.mediaDuration;
            timeLabel.setText(String.format("%02d:%02d",
                    TimeUnit.SECONDS.toMinutes(duration),
                    TimeUnit.SECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))
            ));
        }
    }

    public final void startPlayback() {
        playButton.setEnabled(true);
        playButton.setAlpha(1);

        String mediaUri;

        if ( item.isSent() ||  item.mediaDownloaded) {
            mediaUri = "file://" + item.mediaUri;
        } else {
            mediaUri = AppController.instance.getMediaUrl(item.mediaUri);
        }

        Uri myUri = Uri.parse(mediaUri);

        player = new MediaPlayer();

        try {
            player.setAudioStreamType(streamType);
            player.setDataSource(context, myUri);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        // Resumes from the bound seek bar's percent, or from item.extraCount when
                        // no views are bound. Example: duration 180000 ms at 50 percent seeks to
                        // 90000 ms.
                        int progress = seekBar != null ? seekBar.getProgress() : item.extraCount;
                        int duration = mp.getDuration();
                        int seek = (duration * progress) / 100;
                        mp.seekTo(seek);
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        clear();
                        return;
                    }

                    handler.post(progressUpdater);

                    // extraIndex 1 is what keeps progressUpdater rescheduling itself and what
                    // rebindViews reads to show the pause icon.
                    item.extraIndex = 1;

                    if (playButton != null) {
                        playButton.setEnabled(true);
                        playButton.setAlpha(1);
                        playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    clear();
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call its completion listener.
                    return true;
                }
            });
            // Preparation runs in the background; the listeners above receive the result, so this
            // call returns before the audio is ready.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            clear();
            return;
        }
    }

    /**
     * Setting extraIndex to 2 tells progressUpdater that a stop is a pause and not the end of the
     * track. Any exception is swallowed, and the steps after the failing one do not run.
     */
    public void pause() {
        Log.d("LOGAUDIOPLAYER2", "pause");

        try {
            playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
            item.extraIndex = 2;

            handler.removeCallbacks(progressUpdater);
            player.pause();
        } catch (Exception ex) {
        }
    }

    public void resume() {
        Log.d("LOGAUDIOPLAYER2", "resume");

        try {
            playButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
            item.extraIndex = 1;
            player.start();
        } catch (Exception ex) {
        }

        // The tick is scheduled even if start threw; the first tick then sees nothing playing and
        // acts on extraIndex.
        handler.postDelayed(progressUpdater, 100);
    }

    public boolean isPlaying() {
        // False when no player exists or the call throws, for example on a released player.
        if (player != null) {
            try {
                return player.isPlaying();
            } catch (Exception e) {
            }
        }

        return false;
    }

    public void seekTo(int position) {
        if (player != null) {
            try {
                player.seekTo(position);

                int currentPosition = player.getCurrentPosition();
                // Math.max keeps a zero duration from dividing by zero. Example: 45000 ms of
                // 180000 gives 25 percent, and the label shows "00:45".
                progressPercent = 100 * currentPosition / Math.max(player.getDuration(), 1);

                if (seekBar != null) {
                    seekBar.setProgress(progressPercent);
                }

                if (timeLabel != null) {
                    timeLabel.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                            TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))
                    ));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each tick computes the percent. While the player is playing and extraIndex is 1, it pushes
     * that value to the seek bar, label and item. When playback has stopped but was not paused, as
     * at the natural end, it resets progress to 0 and reports completion. Any exception ends the
     * loop silently.
     */
    public Runnable progressUpdater = new Runnable() {
        public void run() {
            try {
                Log.d("LOGAUDIOPLAYER", "playerRunnable: run");

                int currentPosition = player.getCurrentPosition();
                int duration = player.getDuration();
                progressPercent = 100 * currentPosition / Math.max(duration, 1);

                if (player.isPlaying() && item.extraIndex == 1) {
                    // Rescheduling before touching views keeps the loop alive even if a view
                    // update below throws into the swallowing catch.
                    handler.postDelayed(progressUpdater, 100);

                    if (seekBar != null) {
                        seekBar.setProgress(progressPercent);
                    }
                    if (timeLabel != null) {
                        timeLabel.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                                TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))
                        ));
                    }

                    if (item != null) {
                        item.extraCount = progressPercent;
                    }
                } else if (item.extraIndex != 2) {
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    if (item != null) {
                        item.extraCount = 0;
                    }

                    listener.onCompleted();
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Removing the ticks before releasing the player keeps a queued tick from calling into a
     * released MediaPlayer; the listener is notified last.
     */
    public void stop() {
        Log.d("LOGAUDIOPLAYER2", "stop");

        handler.removeCallbacks(progressUpdater);

        if (player != null) {
            try {
                player.release();
            } catch (Exception ex) {
            }
        }

        listener.onStopped();
    }

}
