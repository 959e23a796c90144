/*
 * Plays the audio attached to one chat message and keeps a seek bar, play button and duration
 * label in step with it. The constructor checks that the audio exists, on the server for an
 * incoming message that is not downloaded and on disk otherwise, then createPlayer prepares a
 * MediaPlayer in the background, seeks to the seek bar's saved percentage and starts it. A
 * runnable on a Handler then polls every 100 ms, writing the percentage into the seek bar and the
 * ChatMessage, and asks the owner to stop once playback ends without a pause. The owner is an
 * AudioPlayerInterface; the message's player state (0 new, 1 playing, 2 paused) and stored
 * progress let onScroll detach or reattach views when they are reused for another message.
 */
package tv.ip.my.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;

public class AudioPlayer {

    /**
     * The constructor always overwrites this, and createPlayer passes it to setAudioStreamType
     * before setting the data source.
     */
    private int streamType = AudioManager.STREAM_MUSIC;

    private AudioPlayerInterface audioPlayerInterface;
    private Context context;
    public ChatMessage chatMessage;
    private MediaPlayer mediaPlayer;
    private AppCompatSeekBar seekBar;
    private ImageButton btnPlay;
    private TextView txtDuration;
    /**
     * Playback position as an integer percentage, 0 to 100, truncated; for example 45,000 ms of
     * 120,000 ms gives 4,500,000 / 120,000 = 37.
     */
    private int position = 0;
    private Handler playerHandler = new Handler();
    /**
     * Set only when a drag starts while audio is playing, so that ending the drag resumes playback
     * only if it was running before.
     */
    private boolean resumeAfterSeek = false;

    // Media player states: 0 = new, 1 = playing, 2 = paused
    private Runnable playerRunnable = new Runnable() {
        @Override
        public void run() {
            // Any exception, such as one from a player that stop() has released, is swallowed and
            // ends the polling without posting the runnable again.
            try {
                Log.d("LOGAUDIOPLAYER","playerRunnable: run");

                // Despite its name, this holds the current playback position in milliseconds, not
                // the track length.
                int duration = mediaPlayer.getCurrentPosition();
                // Math.max keeps the divisor at least 1 so an unknown or zero duration cannot
                // divide by zero; 30,000 ms of 60,000 ms gives 50.
                position = duration * 100 / Math.max(mediaPlayer.getDuration(), 1);

                // The runnable posts itself again only while the player really plays and the
                // message is in state 1, so pause() or any other state change ends the loop.
                if (mediaPlayer.isPlaying() && chatMessage.getMediaPlayerState() == 1) {
                    // Schedule the next update in 100 ms
                    playerHandler.postDelayed(playerRunnable, 100);

                    if (seekBar != null) {
                        seekBar.setProgress(position);
                    }

                    if (txtDuration != null) {
                        // Formats milliseconds as mm:ss; 75,500 ms gives 1 minute and 75 - 60 = 15
                        // seconds, so "01:15". Minutes are not capped at 59.
                        txtDuration.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                    }

                    if (chatMessage != null) {
                        chatMessage.setProgress(position);
                    }
                } else  {
                    // Playback has stopped without a pause, normally because the track ended, so
                    // progress resets to 0 and the owner is asked to stop this player.
                    if (chatMessage.getMediaPlayerState() != 2) {
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        if (chatMessage != null) {
                            chatMessage.setProgress(0);
                        }

                        audioPlayerInterface.stopMediaPlayer();
                    }
                }
            } catch (Exception e) {

            }
        } // run
    };

    /**
     * Implemented by the owner that creates and stops players; getAudioPlayer returns the player
     * currently in use, which lets late background results detect that this instance is no longer
     * active.
     */
    public interface AudioPlayerInterface {
        void startMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder);
        void resumeMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder);
        void pauseMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder);
        void stopMediaPlayer();
        void onStopMediaPlayer();
        AudioPlayer getAudioPlayer();
    }

    /**
     * Binds the row's views, installs the seek listener and disables the play button, then checks
     * that the audio exists before any MediaPlayer is created.
     */
    public AudioPlayer(Context context, AudioPlayerInterface audioPlayerInterface, int streamType, ChatMessage chatMessage, AppCompatSeekBar seekBar, ImageButton btnPlay, TextView txtDuration) {
        Log.d("LOGAUDIOPLAYER2", "AudioPlayer");

        this.chatMessage = chatMessage;
        this.seekBar = seekBar;
        this.btnPlay = btnPlay;
        this.txtDuration = txtDuration;
        this.context = context;
        this.audioPlayerInterface = audioPlayerInterface;
        this.streamType = streamType;

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBarTemp, int progress, boolean fromUser) {
                // The fromUser check ignores the setProgress calls made by the polling runnable,
                // which would otherwise seek the player back to where it already is on every
                // update.
                if (fromUser && seekBarTemp == AudioPlayer.this.seekBar) {
                    if (mediaPlayer == null) {
                        return;
                    }

                    try {
                        int totalDuration = mediaPlayer.getDuration();
                        // Converts the bar's percentage to milliseconds; 25 on a 200,000 ms track
                        // seeks to 50,000 ms.
                        int currentDuration = (progress * totalDuration) / 100;

                        mediaPlayer.seekTo(currentDuration);

                        if (AudioPlayer.this.chatMessage != null) {
                            AudioPlayer.this.chatMessage.setProgress(progress);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBarTemp) {
                Log.d("SEEKBARLOG", "onStartTrackingTouch");

                // Pausing during the drag removes the pending runnable, so it cannot move the
                // thumb back under the user's finger.
                if (seekBarTemp == AudioPlayer.this.seekBar && isPlaying()) {
                    resumeAfterSeek = true;
                    pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBarTemp) {
                Log.d("SEEKBARLOG", "onStopTrackingTouch");

                if (seekBarTemp == AudioPlayer.this.seekBar && resumeAfterSeek) {
                    resumeAfterSeek = false;
                    resume();
                }
            }

        });

        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.release();
            } catch (Exception e) {
            }

            this.mediaPlayer = null;
        }

        // The button stays dimmed and disabled until createPlayer runs or the missing-audio path
        // re-enables it.
        this.btnPlay.setEnabled(false);
        this.btnPlay.setAlpha(0.5f);
        this.btnPlay.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_pause_36dp));

        // Only an incoming message that has not been downloaded is checked remotely; the network
        // work runs in doInBackground, off the UI thread.
        if (!this.chatMessage.isMyMessage() && !this.chatMessage.wasDownloaded()) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    try {
                        Logger.log("AUDIOBUGMESSAGELOG", "doInBackground: " + AudioPlayer.this.chatMessage.getMediaUri());
                        URL url = new URL(AppController.getInstance().replaceStorageServerUrl(AudioPlayer.this.chatMessage.getMediaUri()));
                        URLConnection fileConnection = url.openConnection();
                        fileConnection.connect();
                        int fileSize = fileConnection.getContentLength();

                        // getContentLength returns -1 when the length is unknown, so an unknown or
                        // zero length counts as missing and leads to the dialog.
                        if (fileSize > 0) {
                            return AudioPlayer.this.chatMessage.getMediaUri();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    // Compares against the owner's active player so a result that arrives after
                    // this player was stopped or replaced neither creates a MediaPlayer nor shows
                    // a dialog.
                    if (AudioPlayer.this.audioPlayerInterface.getAudioPlayer() != AudioPlayer.this) {
                        return; // stopped or replaced while the check ran
                    }
                    if (result != null) {
                        AudioPlayer.this.createPlayer();
                    } else {
                        if (AudioPlayer.this.btnPlay != null) {
                            AudioPlayer.this.btnPlay.setEnabled(true);
                            AudioPlayer.this.btnPlay.setAlpha(1.0f);
                        }

                        AlertDialog dialog = new AlertDialog.Builder(AudioPlayer.this.context)
                                .setTitle(R.string.audio_missing_dialog_title)
                                .setMessage(R.string.audio_missing_dialog_text)
                                .setPositiveButton(R.string.close,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                        // Dismissing the dialog, by its button or any other way, asks the owner to
                        // stop this player.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AudioPlayer.this.audioPlayerInterface.stopMediaPlayer();
                            }
                        });
                        dialog.show();
                    }
                }
            }.execute();
        } else {
            // Own or downloaded messages keep a local file path in getMediaUri, so a plain File
            // check is enough here.
            boolean fileExists = new File(this.chatMessage.getMediaUri()).exists();
            if (fileExists) {
                this.createPlayer();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this.context)
                        .setTitle(R.string.audio_missing_dialog_title)
                        .setMessage(R.string.audio_missing_dialog_text)
                        .setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AudioPlayer.this.audioPlayerInterface.stopMediaPlayer();
                    }
                });
                dialog.show();
            }
        }

    }

    /**
     * Builds the MediaPlayer from a local file or the remote URL and prepares it asynchronously;
     * start, polling and the pause icon follow only in onPrepared, and any setup or playback error
     * ends in clear().
     */
    private void createPlayer() {
        if (this.btnPlay != null) {
            this.btnPlay.setEnabled(true);
            this.btnPlay.setAlpha(1.0f);
        }

        Uri uri;

        if (this.chatMessage.isMyMessage() || this.chatMessage.wasDownloaded()) {
            uri = Uri.parse("file://" + this.chatMessage.getMediaUri());
        } else {
            uri = Uri.parse(AppController.getInstance().replaceStorageServerUrl(this.chatMessage.getMediaUri()));
        }

        this.mediaPlayer = new MediaPlayer();

        try {
            this.mediaPlayer.setAudioStreamType(streamType);
            this.mediaPlayer.setDataSource(context, uri);

            // Read before preparing so playback resumes at the stored percentage; 40 on a 90,000
            // ms track seeks to 36,000 ms.
            final int timeToSeek = seekBar.getProgress();

            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        int duration = mp.getDuration();

                        mp.seekTo(timeToSeek * duration / 100);

                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AudioPlayer.this.clear();
                        return;
                    }

                    // Polling begins only after start() succeeded, and the state is set to 1 right
                    // after, before the runnable's first run checks it.
                    AudioPlayer.this.playerHandler.post(AudioPlayer.this.playerRunnable);

                    AudioPlayer.this.chatMessage.setMediaPlayerState(1);

                    if (AudioPlayer.this.btnPlay != null) {
                        AudioPlayer.this.btnPlay.setEnabled(true);
                        AudioPlayer.this.btnPlay.setAlpha(1.0f);
                        AudioPlayer.this.btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
                    }
                }
            });
            this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AudioPlayer.this.clear();
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // report completion for this failure.
                    return true;
                }
            });
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            this.clear();
            return;
        }
    }

    /**
     * Removes the pending runnable first so it cannot touch the released player, then tells the
     * owner; views are left as they are, and clear() resets them.
     */
    public void stop() {
        Log.d("LOGAUDIOPLAYER2", "stop");

        this.playerHandler.removeCallbacks(this.playerRunnable);

        if (mediaPlayer != null) {
            try {
                this.mediaPlayer.release();
            } catch (Exception e) {
            }
        }

        this.audioPlayerInterface.onStopMediaPlayer();
    }

    /**
     * The state is set to 1 before start so the runnable keeps polling; if start throws, the first
     * update 100 ms later finds the player not playing in state 1 and asks the owner to stop.
     */
    public void resume() {
        Log.d("LOGAUDIOPLAYER2", "resume");

        btnPlay.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_pause_36dp));
        this.chatMessage.setMediaPlayerState(1);

        try {
            this.mediaPlayer.start();
        } catch (Exception e) {
        }

        playerHandler.postDelayed(this.playerRunnable, 100);
    }

    /**
     * State 2 makes the runnable's stopped branch leave the progress as it is instead of resetting
     * it and stopping the player.
     */
    public void pause() {
        Log.d("LOGAUDIOPLAYER2", "pause");

        this.btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
        this.chatMessage.setMediaPlayerState(2);

        this.playerHandler.removeCallbacks(this.playerRunnable);
        try {
            this.mediaPlayer.pause();
        } catch (Exception e) {
        }
    }

    /**
     * Stops the player and returns the row to its idle look: total duration, stored progress, play
     * icon and state 0.
     */
    public void clear() {
        Log.d("LOGAUDIOPLAYER2", "clear");

        this.stop();

        if (this.txtDuration != null) {
            int totalDuration = this.chatMessage.getMediaDuration();
            // getMediaDuration is in seconds here, unlike the milliseconds shown while playing;
            // 125 s gives "02:05".
            txtDuration.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(totalDuration), TimeUnit.SECONDS.toSeconds(totalDuration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(totalDuration))));
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(this.chatMessage.getProgress());
            // Removing the listener and dropping the reference makes later onScroll calls treat
            // this player as having no views bound.
            this.seekBar.setOnSeekBarChangeListener(null);
            this.seekBar = null;
        }

        if (this.btnPlay != null) {
            this.btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
        }

        if (this.chatMessage != null) {
            this.chatMessage.setMediaPlayerState(0);
        }
    }

    public void onScroll(ChatMessage chatMessage, AppCompatSeekBar seekBar, ImageButton btnPlay, TextView txtDuration) {
        // The player's seek bar now shows a different message, so the views are detached and
        // painted with that message's stored progress, play icon and total duration.
        if (this.seekBar == seekBar && this.chatMessage.getSeq() != chatMessage.getSeq()) {
            Log.d("LOGAUDIOPLAYER2", "onScroll 1");

            // The constructor's listener stays on the old bar, but it compares against
            // this.seekBar, now null, so drags there no longer seek this player.
            this.seekBar = null;
            this.btnPlay = null;
            this.txtDuration = null;

            seekBar.setProgress(chatMessage.getProgress());

            btnPlay.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_play_36dp));

            int duration = chatMessage.getMediaDuration();
            txtDuration.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(duration), TimeUnit.SECONDS.toSeconds(duration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))));
        } else if (this.seekBar == null && this.chatMessage.getSeq() == chatMessage.getSeq()) {
            Log.d("LOGAUDIOPLAYER2", "onScroll 2");

            this.seekBar = seekBar;
            this.btnPlay = btnPlay;
            this.txtDuration = txtDuration;

            this.seekBar.setProgress(this.chatMessage.getProgress());

            if (this.chatMessage.getMediaPlayerState() == 1) {
                this.btnPlay.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_pause_36dp));
            } else {
                this.btnPlay.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_play_36dp));
            }
        } else if (this.seekBar != seekBar) {
            Log.d("LOGAUDIOPLAYER2", "onScroll 3");

            seekBar.setProgress(chatMessage.getProgress());

            btnPlay.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_play_36dp));

            int duration = chatMessage.getMediaDuration();
            txtDuration.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(duration), TimeUnit.SECONDS.toSeconds(duration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))));
        }
    }

    public ImageButton getBtnPlay() {
        return btnPlay;
    }

    public void setBtnPlay(ImageButton btnPlay) {
        this.btnPlay = btnPlay;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public TextView getTxtDuration() {
        return txtDuration;
    }

    public void setTxtDuration(TextView txtDuration) {
        this.txtDuration = txtDuration;
    }

    /**
     * Returns the last percentage computed by the runnable or setCurrentPositionMs, not a fresh
     * reading from the player.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public AppCompatSeekBar getSeekBar() {
        return seekBar;
    }

    public void setSeekBar(AppCompatSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /**
     * Reports false both when no player exists and when the call throws, for example on a player
     * stop() has released.
     */
    public boolean isPlaying() {
        if (this.mediaPlayer == null) {
            return false;
        }

        try {
            return this.mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when there is no player or reading the position fails, so callers cannot tell the
     * start of a track from an error.
     */
    public int getCurrentPositionMs() {
        if (this.mediaPlayer == null) {
            return 0;
        }

        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Seeks, then reads the position back to refresh the percentage and label; seeking to 90,000
     * ms of 180,000 ms shows 50 and "01:30".
     */
    public void setCurrentPositionMs(int positionMs) {
        if (this.mediaPlayer == null) {
            return;
        }

        try {
            this.mediaPlayer.seekTo(positionMs);

            int duration = this.mediaPlayer.getCurrentPosition();
            this.position = duration * 100 / Math.max(mediaPlayer.getDuration(), 1);

            if (this.seekBar != null) {
                this.seekBar.setProgress(this.position);
            }

            if (txtDuration != null) {
                this.txtDuration.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
