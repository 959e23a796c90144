/*
 * Tracks the YouTube player's state and the synced playlist, and drives the VideoFragment and
 * AudienceFragment attached to it. updatePlaylist switches between a remote playlist, a local
 * queue (used when the queue has items) and no playlist, loading or unloading the player to match.
 * onPlayerStateChange takes player events, refreshes the audience screen, and then advances,
 * rewinds or stops playback. UI work is posted to the main looper. The static helpers sort YouTube
 * URLs into the one-character markers that PlaylistEntry stores in front of each id.
 */
package app.video.playlist;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.call.audio.AppController;
import app.chat.ui.AudienceFragment;
import app.chat.ui.RefreshRunnable;
import app.chat.ui.VideoFragment;
import app.model.ChannelListItem;

public class YouTubePlayerController {
    /**
     * Cast to AudienceFragment each time the audience screen is refreshed.
     */
    public PlayerListener listener;
    /**
     * Cast to SetupYtPlaylistFragment by PlaylistEntry.prepare; null while no setup screen is
     * registered.
     */
    public PlaybackListener host = null;
    /**
     * While true, the playlist getters report no current item, no next item and every flag as
     * false.
     */
    public boolean isLocal = false;
    public PlaylistSync playlist = null;
    public PlayerState state = PlayerState.UNSTARTED;
    /**
     * Copied from the autoplay_error argument of each state change and cleared whenever the
     * playlist changes.
     */
    public boolean isReady = false;
    public PlayerView playerView;
    public String currentPlaylistId = "";
    /**
     * Each single call on this synchronized wrapper is locked, but iterating still needs the
     * list's own lock. A non-empty queue puts updatePlaylist into local mode.
     */
    public List<ChannelListItem> queue;

    public YouTubePlayerController() {
        queue = Collections.synchronizedList(new ArrayList<ChannelListItem>());
    }

    public PlaylistEntry getCurrentItem() {
        return !isLocal && playlist != null ? playlist.currentMedia() : null;
    }

    /**
     * True while the current index is before the last one, for example index 1 in a list of 3.
     */
    public boolean hasNext() {
        return (!isLocal && playlist != null) && (playlist.currentIndex < playlist.mediaList.size() - 1);
    }

    public boolean isPlayable() {
        // isLoaded reports the playlist's shuffle flag, so a shuffled or autoplay playlist is
        // playable only when it has a current item.
        return (isLoaded() || ((!isLocal && playlist != null) && playlist.autoplay)) && getCurrentItem() != null;
    }

    public boolean isLoaded() {
        return !isLocal && playlist != null && playlist.shuffle;
    }

    public boolean isRepeat() {
        return !isLocal && playlist != null && playlist.tvMode;
    }

    public void playNext() {
        if (hasNext()) {
            try {
                // The finished item's position is set to 0 before the index moves, so going back
                // to it starts from the beginning. If currentMedia() throws, the index stays put
                // but the reload is still posted.
                if (playlist.currentIndex < playlist.mediaList.size() - 1) {
                    playlist.currentMedia().position = 0;
                    playlist.currentIndex++;
                }
            } catch (Exception ignore) {
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((VideoFragment) playerView).loadVideo();
                }
            });
        }
    }

    public void onPlayerStateChange(YouTubePlayerController.PlayerState state, int currentTimeSeconds, int videoDuration, boolean autoplay_error, int videoLoadedFraction, boolean end) {
        if (AppController.DEBUG) {
            Log.d("YTPLAYERLOG", "onPlayerStateChange: " + state.name());
        }
        this.state = state;
        isReady = autoplay_error;
        // The audience screen is refreshed on every event, before the handling for the specific
        // state below.
        if (listener != null) {
            AudienceFragment fragment = (AudienceFragment) listener;
            if (fragment != null) {
                new Handler(Looper.getMainLooper()).post(new RefreshRunnable(fragment));
            }
        }

        // ENDED with end set and a next item plays that item. ENDED with end set, no next item and
        // repeat on rewinds to index 0 and reloads through ControlsRefreshTask. Any other ENDED
        // falls through to the stop handling shared with UNSTARTED and PAUSED, and CUED does
        // nothing.
        switch (state) {
            case ENDED:
                if (end && hasNext()) {
                    playNext();
                    break;
                } else if (end && (isLocal || playlist == null ? false : playlist.repeat)) {
                    try {
                        (playlist).currentIndex = 0;
                        playlist.currentMedia().position = 0;
                    } catch (Exception ignore) {
                    }
                    new Handler(Looper.getMainLooper()).post(new ControlsRefreshTask(this));
                    break;
                }
            case UNSTARTED:
            case PAUSED:
                AppController.instance.onVideoStopped();
                break;
            case BUFFERING:
                break;
            case PLAYING:
                // Playback is reported to AppController only after a 500 ms delay, through
                // DelayedPlayTask.
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedPlayTask(this), 500l);
                break;
        }
    }

    // the app came back from the background: the player's screen is brought up to date
    public void onAppForeground() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new RefreshRunnable((AudienceFragment) listener));
        }
    }

    /**
     * Does nothing when no view or no YtFragment is attached.
     */
    public void pauseVideo() {
        if (playerView != null) {
            VideoFragment fragment = (VideoFragment) playerView;
            if (AppController.DEBUG) {
                Log.d("WYTPLAYERLOG", "pauseVideo()");
            }
            YtFragment webView = fragment.youtubePlayer;
            if (webView != null) {
                webView.pauseVideo();
            }
        }
    }

    public void updatePlaylist(String playlistIds) {
        // The same id (ignoring case), or null followed by null, counts as no change and leaves
        // the player alone. The check sees the raw value, before "{}" is mapped to null.
        if ((currentPlaylistId == null && playlistIds == null) || (currentPlaylistId != null && currentPlaylistId.equalsIgnoreCase(playlistIds))) {
            return;
        }
        if (AppController.DEBUG) {
            Log.d("YTPLAYERLOG", "updatePlaylist: " + playlistIds);
        }
        // A "{}" payload means no playlist and takes the null branch below.
        if (playlistIds != null && playlistIds.equalsIgnoreCase("{}")) {
            playlistIds = null;
        }
        // Any real change resets the playback state before the new mode is chosen.
        state = PlayerState.UNSTARTED;
        isReady = false;
        currentPlaylistId = playlistIds;
        if (playlistIds != null) {
            if (playlist == null) {
                // The id string is passed to PlaylistSync as JSON; the playlist is created the
                // first time and reloaded after that.
                playlist = new PlaylistSync(playlistIds);
            } else {
                (playlist).loadFromJson(playlistIds);
            }
            // A non-empty local queue takes over: the remote player is stopped and unloaded,
            // AppController is told that playback stopped, and the audience screen is refreshed.
            if (queue != null && !queue.isEmpty()) {
                isLocal = true;
                if (playerView != null) {
                    ((VideoFragment) playerView).stopVideo();
                    ((VideoFragment) playerView).unloadPlayer();
                    state = PlayerState.UNSTARTED;
                    isReady = false;
                    AppController.instance.onVideoStopped();
                }
                if (listener != null) {
                    AudienceFragment fragment = (AudienceFragment) listener;
                    if (fragment != null) {
                        new Handler(Looper.getMainLooper()).post(new RefreshRunnable(fragment));
                    }
                }
            } else {
                isLocal = false;
                // A remote playlist with neither shuffle nor autoplay stays unloaded; otherwise
                // the player is loaded only when there is a current item.
                if (!playlist.shuffle && !playlist.autoplay) {
                    if (playerView != null) {
                        ((VideoFragment) playerView).stopVideo();
                        ((VideoFragment) playerView).unloadPlayer();
                        AppController.instance.onVideoStopped();
                    }
                } else if (playlist.currentMedia() != null) {
                    if (playerView != null) {
                        ((VideoFragment) playerView).loadPlayer();
                    }
                }
            }
        } else {
            // With no playlist the player is stopped and unloaded, the playlist is dropped and the
            // audience screen is refreshed.
            isLocal = false;
            if (playerView != null) {
                ((VideoFragment) playerView).stopVideo();
                ((VideoFragment) playerView).unloadPlayer();
                AppController.instance.onVideoStopped();
            }
            playlist = null;
            if (listener != null) {
                AudienceFragment fragment = (AudienceFragment) listener;
                if (fragment != null) {
                    new Handler(Looper.getMainLooper()).post(new RefreshRunnable(fragment));
                }
            }
        }
    }

    public enum PlayerState {
        UNSTARTED(-1), ENDED(0), PLAYING(1), PAUSED(2), BUFFERING(3), CUED(5);

        public final int code;

        PlayerState(int c) {
            code = c;
        }

        /**
         * Any unknown code maps to UNSTARTED, so fromCode(4) returns UNSTARTED.
         */
        public static PlayerState fromCode(int code) {
            for (PlayerState s : values()) {
                if (s.code == code) {
                    return s;
                }
            }

            return UNSTARTED;
        }
    }

    public static String getUrlType(String youtubeUrl) {
        if (YouTubePlayerController.isYoutubeUrl(youtubeUrl)) {
            Uri uri = Uri.parse(youtubeUrl);

            if (uri.getPathSegments().contains("watch")
                    && uri.getQueryParameterNames().contains("v")) {

                if (uri.getScheme().equalsIgnoreCase("http")) {
                    return "@";
                } else if (uri.getScheme().equalsIgnoreCase("https")) {
                    return "!";
                }
            } else if (uri.getHost().equalsIgnoreCase("youtu.be")) {
                return "*";
            } else if (YouTubePlayerController.isPlaylistUrl(youtubeUrl)) {
                if (uri.getScheme().equalsIgnoreCase("http")) {
                    return "#";
                } else if (uri.getScheme().equalsIgnoreCase("https")) {
                    return "$";
                }
            }
        }

        return "";
    }

    /**
     * Reverses getUrlType by mapping a marker to the URL text that comes before the id, and any
     * other marker to "". Playlist prefixes stop at the host root, so callers add "playlist?list="
     * themselves. urlType must not be null.
     */
    public static String getUrlPrefix(String urlType) {
        if (urlType.equalsIgnoreCase("@")) {
            return "http://www.youtube.com/watch?v=";
        } else if (urlType.equalsIgnoreCase("!")) {
            return "https://www.youtube.com/watch?v=";
        } else if (urlType.equalsIgnoreCase("*")) {
            return "https://youtu.be/";
        } else if (urlType.equalsIgnoreCase("#")) {
            return "http://www.youtube.com/";
        } else if (urlType.equalsIgnoreCase("$")) {
            return "https://www.youtube.com/";
        }

        return "";
    }

    public static String extractId(String youtubeUrl) {
        if (isYoutubeUrl(youtubeUrl)) {
            Uri uri = Uri.parse(youtubeUrl);
            String type = getUrlType(youtubeUrl);
            if (type.equalsIgnoreCase("@") || type.equalsIgnoreCase("!")) {
                try {
                    String id = uri.getQueryParameter("v");
                    if (id != null && !id.isEmpty()) {
                        return id;
                    }
                } catch (Exception ignore) {
                }
            } else if (type.equalsIgnoreCase("*")) {
                try {
                    String id = uri.getPathSegments().get(0);
                    if (id != null && !id.isEmpty()) {
                        return id;
                    }
                } catch (Exception ignore) {
                }
            } else if (type.equalsIgnoreCase("#") || type.equalsIgnoreCase("$")) {
                try {
                    String id = uri.getQueryParameter("list");
                    if (id != null && !id.isEmpty()) {
                        return id;
                    }
                } catch (Exception ignore) {
                }
            }
        }

        return "";
    }

    /**
     * Needs a recognized YouTube URL whose path has a playlist segment and whose query has a list
     * parameter.
     */
    public static boolean isPlaylistUrl(String youtubeUrl) {
        if (isYoutubeUrl(youtubeUrl)) {
            Uri uri = Uri.parse(youtubeUrl);

            if (uri.getPathSegments().contains("playlist")
                    && uri.getQueryParameterNames().contains("list")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A host ending in youtube.com passes only with a list or v parameter, and a host ending in
     * youtu.be passes only with a non-empty path; null or empty input gives false. Because the
     * checks use endsWith, hosts such as m.youtube.com also pass.
     */
    public static boolean isYoutubeUrl(String youtubeUrl) {
        boolean success = false;
        if (youtubeUrl != null && !youtubeUrl.isEmpty()) {
            Uri uri = Uri.parse(youtubeUrl);
            if (uri == null) {
                return false;
            }
            // Test to identify
            // http://www.youtube.com/watch?v=0DNyGdqM0nM
            // URI [host=www.youtube.com, path=/watch, param=v=0DNyGdqM0nM]
            String host = "youtube.com";
            String param = "v";

            if (uri.getHost() != null
                    && uri.getHost().endsWith(host)) {
                if (uri.getQueryParameterNames().contains("list")
                        || uri.getQueryParameterNames().contains(param)) {
                    success = true;
                } else {
                    success = false;
                }
            } else {
                // Test to identify
                // http://youtu.be/0DNyGdqM0nM
                // URI [host=youtu.be, path=/0DNyGdqM0nM, param=]
                host = "youtu.be";

                if (uri.getHost() != null
                        && uri.getHost().endsWith(host)) {
                    if (uri.getPathSegments().isEmpty()) {
                        success = false;
                    } else {
                        success = true;
                    }
                } else {
                    success = false;
                }
            }
        }
        return success;
    }
}
