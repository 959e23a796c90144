package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import app.call.audio.AppController;
import app.channel.list.ChannelRequest;
import tv.ip.mano.R;
import tv.ip.my.activities.ApiServer;
import tv.ip.my.activities.FavoriteChannelsActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.myheart.core.ShadowMyEngine;

@RunWith(RobolectricTestRunner.class)
public class ChannelListFragmentTest {

    @Test
    public void channelsTabAsksTheChannelServiceAndShowsItsAnswer() throws Exception {
        ApiServer.signIn("{}");
        AppController controller = AppController.instance;
        shadowOf(controller.core().looper).idle();
        ShadowMyEngine engine = Shadow.extract(controller.core());
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        ChannelListFragment tab = (ChannelListFragment) main.channelsTab;

        // the tab's request goes to the channel service (css) and waits for its answer
        assertEquals(1, controller.pendingRequests.size());
        ChannelRequest request = controller.pendingRequests.values().iterator().next();
        String sent = "sendPrivateMessage css REALM_CHANNELS mano " + request.requestId + " " + request.timestamp + " all 0 30 :";
        assertTrue(engine.calls.toString(), engine.calls.contains(sent));

        engine.receive("srv_privmsg", "{\"me\":\"REALM_CHANNELS " + request.requestId
                + " {\\\"channels\\\":[{\\\"name\\\":\\\"news\\\",\\\"topic\\\":\\\"News\\\",\\\"audience\\\":12,\\\"rank\\\":1,\\\"category\\\":\\\"sports\\\"}]}\",\"so\":\"css\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.pendingRequests.isEmpty());
        assertEquals(1, tab.channelList.size());
        assertEquals("news", tab.channelList.get(0).channelName);
        assertTrue(tab.channelAdapter.getItemCount() >= 1);
        assertNotNull(controller.getAttachmentCategory("sports"));
    }

    @Test
    public void allFavoritesButtonOfARowOpensTheFavoriteChannels() throws Exception {
        ApiServer.signIn("{}");
        AppController controller = AppController.instance;
        shadowOf(controller.core().looper).idle();
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        ChannelRequest request = controller.pendingRequests.values().iterator().next();
        ShadowMyEngine engine = Shadow.extract(controller.core());
        engine.receive("srv_privmsg", "{\"me\":\"REALM_CHANNELS " + request.requestId
                + " {\\\"channels\\\":[{\\\"name\\\":\\\"news\\\"}]}\",\"so\":\"css\",\"cm\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        ((ChannelListFragment) main.channelsTab).channelRecycler.getChildAt(0).findViewById(R.id.btn_all_favorites).performClick();
        assertEquals(FavoriteChannelsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
