package app.video.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.call.audio.AppController;
import app.chat.ui.VideoFragment;

@RunWith(RobolectricTestRunner.class)
public class YtFragmentTest {

    @Test
    public void playlistLoadsThePlayerPageAndThePageReportsItsState() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoFragment video = new VideoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, video).commitNow();

        YouTubePlayerController controller = AppController.instance.youTubePlayerController;
        // Each entry of v has a URL (u) and a name (n).
        controller.updatePlaylist("{\"yt\":{\"f\":3,\"v\":[{\"u\":\"https://www.youtube.com/watch?v=abc123\",\"n\":\"Praia\"}]}}");
        shadowOf(Looper.getMainLooper()).idle();

        YtFragment player = video.youtubePlayer;
        String page = shadowOf(player.webView).getLastLoadDataWithBaseURL().data;
        // The id comes from the watch URL's v parameter, abc123 here.
        assertTrue(page.contains("new YT.Player('player', {height: '100%',width: '100%',videoId: 'abc123',playerVars: {'autoplay': 1,"));

        // what the page's onPlayerStateChange sends when the video plays
        YtFragment.PlayerBridge page2app = (YtFragment.PlayerBridge) shadowOf(player.webView).getJavascriptInterface("WebAppPlayerInterface");
        // State 1 is playing in the YouTube IFrame API.
        page2app.onPlayerStateChange(1, "abc123", "Praia", 60, 5, false, 100, true);
        assertEquals(YouTubePlayerController.PlayerState.PLAYING, controller.state);
    }

    @Test
    public void anEntryThatIsNoYoutubeVideoIsSkippedAndTheNextOnePlays() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoFragment video = new VideoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, video).commitNow();

        // The vimeo entry comes first and has no YouTube id, so abc123 is the one loaded.
        AppController.instance.youTubePlayerController.updatePlaylist("{\"yt\":{\"f\":3,\"v\":[{\"u\":\"https://vimeo.com/42\",\"n\":\"Outro\"},"
                + "{\"u\":\"https://www.youtube.com/watch?v=abc123\",\"n\":\"Praia\"}]}}");
        shadowOf(Looper.getMainLooper()).idle();

        String page = shadowOf(video.youtubePlayer.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("videoId: 'abc123'"));
    }
}
