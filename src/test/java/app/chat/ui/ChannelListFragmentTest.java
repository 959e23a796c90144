package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.call.audio.AppController;
import app.channel.list.ChannelRequest;
import tv.ip.my.activities.ApiServer;
import tv.ip.my.activities.MyMainActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelListFragmentTest {

    @Test
    public void channelsTabAsksForTheListAndShowsTheEngineReply() throws Exception {
        ApiServer.signIn("{}");
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        ChannelListFragment tab = (ChannelListFragment) main.channelsTab;

        // the tab's request waits for the channel service's (css) reply through the native engine
        AppController controller = AppController.instance;
        assertEquals(1, controller.pendingRequests.size());
        ChannelRequest request = controller.pendingRequests.values().iterator().next();
        assertEquals(controller.category, request.category);

        request.callback.onResponse(request, "{\"channels\":[{\"name\":\"news\",\"topic\":\"News\",\"audience\":12,\"rank\":1}]}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, tab.channelList.size());
        assertEquals("news", tab.channelList.get(0).channelName);
        assertTrue(tab.channelAdapter.getItemCount() >= 1);
    }
}
